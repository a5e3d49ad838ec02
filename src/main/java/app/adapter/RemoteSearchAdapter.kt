/*
 * Runs one remote catalog search when constructed and shows the hits as rows with a title and a
 * cover. The init block starts a coroutine that calls DigitalClient, reports failures, and narrows
 * the hits to the first result's children when a subtree uuid is given. A second coroutine waits
 * for that result, calls onResults, and adds any hits to the adapter. getView reuses rows through
 * a ViewHolder stored in each row's tag and loads covers with Picasso.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.books.CatalogItem
import app.books.Outcome
import app.books.Resource
import app.net.DigitalClient
import app.util.AppLogger
import com.altevan.digital.R
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class RemoteSearchAdapter<T : CatalogItem>(context: Context,
                                           resource: Int,
                                           private val query: String,
                                           private val type: String,
                                           private val subtreeUuid: String?,
                                           private val onResults: () -> Unit = {})
    : ArrayAdapter<CatalogItem?>(context, resource) {

    private val layoutResource = resource

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // Caches a row's child views, so findViewById runs only when a row is inflated.
    class ViewHolder {
        var coverView: ImageView? = null
        var newMarkerView: ImageView? = null
        var downloadingView: LinearLayout? = null
        var titleView: TextView? = null
        var pageCountView: TextView? = null
    }

    init {
        // The scope runs on the main dispatcher, so the adapter is changed on the UI thread. The
        // scope is not stored anywhere.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).apply {
            val searchResults = async {
                val searchResult = DigitalClient.getInstance().remoteSearch(this@RemoteSearchAdapter.type,
                    context, this@RemoteSearchAdapter.subtreeUuid, this@RemoteSearchAdapter.query)

                return@async when (searchResult) {
                    is Outcome.Failure -> {
                        AppLogger.reportError("altevan.RemoteSearchAdapter", searchResult.error)
                        null
                    }
                    is Outcome.Loaded -> {
                        // Unchecked cast: a Loaded outcome whose data is not an ItemList throws
                        // ClassCastException here.
                        val resourceItemList = searchResult.result.data as Resource.ItemList<CatalogItem>
                        val results = resourceItemList.data
                        // With a subtree uuid, the hits are the children of the first result; an
                        // empty result list gives null, which leaves the list empty.
                        if(subtreeUuid == null) results
                        else results.firstOrNull()?.children
                    }
                }
            }
            // addAll runs on the main dispatcher, where adapter changes must happen. onResults runs
            // first, whether or not the search found anything.
            launch {
                val result = searchResults.await()
                onResults()
                if(result != null) {
                    // ArrayAdapter's addAll notifies the attached list of the change while
                    // notifyOnChange is left at its default.
                    this@RemoteSearchAdapter.addAll(result)
                }
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)

        val rowView: View
        val holder: ViewHolder

        // A null convertView means a fresh row, which is inflated and tagged with a new holder. A
        // recycled row brings its holder back in its tag.
        if (convertView == null) {
            rowView = inflater.inflate(layoutResource, parent, false)
            holder = ViewHolder()
            holder.coverView = rowView.findViewById<ImageView>(R.id.cover_entry)
            holder.newMarkerView = rowView.findViewById<ImageView>(R.id.new_marker)
            holder.downloadingView = rowView.findViewById<LinearLayout>(R.id.downloading)
            holder.titleView = rowView.findViewById<TextView>(R.id.book_title)
            holder.pageCountView = rowView.findViewById<TextView>(R.id.book_page_count)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = rowView.tag as ViewHolder
        }

        // Throws if the item at this position is null, which the adapter's CatalogItem? element
        // type allows.
        holder.titleView!!.text = item!!.name
        // Remote hits carry no new or downloading state, so both markers are hidden. INVISIBLE
        // keeps their space in the row layout.
        holder.newMarkerView!!.visibility = View.INVISIBLE
        holder.downloadingView!!.visibility = View.INVISIBLE

        // Picasso shows loading_cover until the image arrives, then fits the image to the cover
        // view's size.
        Picasso.with(context)
            .load(item.coverImage)
            .placeholder(R.drawable.loading_cover)
            .fit()
            .into(holder.coverView)

        return rowView
    }
}
