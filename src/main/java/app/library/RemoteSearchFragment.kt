package app.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.adapter.RemoteSearchAdapter
import app.books.Book
import app.books.CatalogItem
import app.settings.SettingsUtils
import app.util.OptionsItemManager
import com.altevan.digital.R
import com.altevan.digital.activity.RemoteSearchActivity

/**
 * Shows the remote search results for one level at a time. Tapping a brand, series or volume asks
 * RemoteSearchActivity to search inside it; tapping a book opens its details.
 */
class RemoteSearchFragment : Fragment() {

    private var query: String? = null
    private var currentType: String = "brands"
    private var uuid: String? = null
    private var listPosition: Int = 0
    private var useListLayout: Boolean = false
    private var entryLayout: Int = 0
    private var resultsShown: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            query = args.getString(SEARCH_QUERY)
            // A missing type starts the search at the brands level.
            currentType = args.getString(CURRENT_TYPE) ?: currentType
            uuid = args.getString(SEARCH_UUID)
        }
        savedInstanceState?.let { listPosition = it.getInt(LIST_POSITION, listPosition) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // listView looks up R.id.list or R.id.grid from this flag, so it must match the layout.
        useListLayout = SettingsUtils.isListLayout(requireContext())
        entryLayout = if (useListLayout) R.layout.book_list_entry else R.layout.book_grid_entry
        val layout = if (useListLayout) R.layout.book_list_fragment else R.layout.book_grid_fragment
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every new view starts a new search; the loading view shows until it answers.
        resultsShown = false
        listView!!.adapter = RemoteSearchAdapter<CatalogItem>(requireActivity(), entryLayout, query!!,
            currentType, uuid) {
            resultsShown = true
            setListShown(true)
        }
    }

    override fun onStart() {
        super.onStart()
        val listView = listView!!
        requireView().findViewById<View>(R.id.empty)?.let { listView.emptyView = it }
        listView.isTextFilterEnabled = false
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val item = parent.adapter.getItem(position) as CatalogItem? ?: return@OnItemClickListener
            if (item is Book) {
                OptionsItemManager.startBookDetailActivity(requireActivity(), item.uuid!!, lifecycleScope)
            } else {
                (requireActivity() as RemoteSearchActivity).showSearchFragment(item)
            }
        }
        listView.setSelection(listPosition)
        if (!resultsShown) setListShown(false)
    }

    override fun onPause() {
        super.onPause()
        listPosition = listView!!.firstVisiblePosition
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(LIST_POSITION, listPosition)
        super.onSaveInstanceState(outState)
    }

    // Shows the loading view while results are pending, else the empty view; the list hides the
    // empty view itself once it has rows.
    private fun setListShown(shown: Boolean) {
        val view = view ?: return
        view.findViewById<View>(R.id.loading)!!.visibility = if (shown) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.empty)!!.visibility = if (shown) View.VISIBLE else View.GONE
    }

    private val listView: AbsListView?
        get() = view?.findViewById(if (useListLayout) R.id.list else R.id.grid)

    companion object {
        private const val SEARCH_QUERY = "search_query"
        private const val SEARCH_UUID = "search_uuid"
        private const val CURRENT_TYPE = "current_type"
        private const val LIST_POSITION = "list_position"
    }
}
