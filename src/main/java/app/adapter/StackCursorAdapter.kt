package app.adapter

import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import android.view.View
import android.widget.AlphabetIndexer
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.cursoradapter.widget.SimpleCursorAdapter
import app.fragment.base.FlatFragment
import app.library.BannersFragment
import app.browse.BrowseLevel
import app.util.FileManager
import app.util.Pluralizer
import com.altevan.digital.R
import com.altevan.digital.activity.BaseActivity
import com.altevan.digital.activity.BookshelfActivity
import com.altevan.digital.provider.BookContract
import com.altevan.digital.util.LocalCoverDownloader
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.text.Collator
import java.util.Locale

/**
 * Custom CursorAdapter that handles the complexities of the stack view
 */
abstract class StackCursorAdapter(
    protected val context: Context, layout: Int, cursor: Cursor?,
    from: Array<String>, to: IntArray, flags: Int, customViewBinder: SimpleCursorAdapter.ViewBinder
) :
    SimpleCursorAdapter(context, layout, cursor, from, to, flags) {

    /**
     * Set only during construction, from the activity's current fragment. Null when the activity
     * is not a BaseActivity or its fragment is not a FlatFragment.
     */
    protected var hostFragment: FlatFragment? = null
        private set

    /**
     * Picasso instance with the app's downloader, used for loading cover images.
     */
    private val picasso: Picasso


    /**
     * Scope the cover loads are launched from
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Indexer used to bucket the current dataset.
     */
    private var indexer: AlphabetIndexer? = null

    init {
        //Set the host fragment when the activity shows one
        if (context is BaseActivity) {
            val fragment = context.currentFragment
            hostFragment = fragment as? FlatFragment
        }
        //Set up the custom picasso instance, built once and shared by every adapter
        picasso = sharedPicasso ?: run {
            val picassoBuilder = Picasso.Builder(context.applicationContext)
            // This downloader only serves the bookshelf fallback when no local cover file exists. The
            // other paths use the shared Picasso.with(context) instance.
            picassoBuilder.downloader(LocalCoverDownloader(context.applicationContext))
            picassoBuilder.build().also { sharedPicasso = it }
        }
        // Assigned after the superclass constructor runs, so the binder is in place before any row
        // is bound.
        viewBinder = customViewBinder
    }

    /**
     * Change the cursor on the adapter and rebuild the indexer
     * @param cursor the new cursor
     */
    override fun changeCursor(cursor: Cursor?) {
        val localIndexer = indexer
        // A null cursor keeps the old indexer but detaches it from the closed data. A new cursor
        // always gets a fresh indexer on its name column.
        if (cursor == null && localIndexer != null) {
            localIndexer.setCursor(null)
        } else if (cursor != null) {
            indexer = LetterIndexer(
                cursor,
                cursor.getColumnIndex(nameColumn),
                " ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            )
        }
        // The indexer is rebuilt before the superclass swaps the data, so section lookups follow
        // the new cursor.
        super.changeCursor(cursor)
    }

    /**
     * Swap the cursor on the adapter and rebuild the indexer
     * @param cursor the new cursor
     */
    override fun swapCursor(cursor: Cursor?): Cursor? {
        val localIndexer = indexer
        // Same indexer handling as changeCursor. The old cursor is still returned for the caller
        // to close.
        if (cursor == null && localIndexer != null) {
            localIndexer.setCursor(null)
        } else if (cursor != null) {
            indexer = LetterIndexer(
                cursor,
                cursor.getColumnIndex(nameColumn),
                " ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            )
        }
        return super.swapCursor(cursor)
    }

    /**
     * Alphabet indexer that takes into account a leading "The " on book titles
     */
    private inner class LetterIndexer(cursor: Cursor, sortedColumnIndex: Int, alphabet: CharSequence) :
        AlphabetIndexer(cursor, sortedColumnIndex, alphabet) {

        private val collator: Collator = Collator.getInstance()

        init {
            // PRIMARY strength ignores case and accents, so "é" falls in the "E" bucket alongside
            // "e".
            collator.strength = Collator.PRIMARY
        }

        /**
         * Modifies the behavior of AlphabetIndexer to handle words which may begin with "The ", by
         * stripping that from the beginning before comparison.
         * @param word word the cursor is currently on
         * @param letter letter we are testing against
         */
        override fun compare(word: String, letter: String): Int {
            var firstChar: String
            if (word.isEmpty()) {
                // An empty word maps to the space bucket, the first section of the alphabet.
                firstChar = " "
            } else {
                // Length over 4 guarantees a fifth character exists. "The Hobbit" is bucketed
                // under "H", while a bare "The " keeps "T".
                firstChar = if (word.length > 4) {
                    val lowercase = word.lowercase(Locale.ROOT)
                    if (lowercase.startsWith("the ")) {
                        word.substring(4, 5) // Get the 5th letter.
                    } else {
                        word.substring(0, 1) // Get the 1st letter.
                    }
                } else {
                    word.substring(0, 1) // Get the 1st letter.
                }
            }
            return collator.compare(firstChar, letter)
        }

    }

    /**
     * Loads the cover image into the cover view, or shows or hides the new marker.
     * @param v the image view to load in to
     * @param type the bound column value
     */
    override fun setViewImage(v: ImageView, type: String) {
        val cursor = cursor
        val uuid: String
        when(v.id) {
            R.id.cover_entry -> {
                //Nothing to bind without a cursor
                if (cursor == null) {
                    return
                }
                //See if there is a query image
                var image: String? = hostFragment?.getSearchQuery()
                //If not, default to the full image
                if (image.isNullOrEmpty()) {
                    image = type
                }
                //No image to load
                if (TextUtils.isEmpty(image)) {
                    return
                }
                //On the bookshelf, prefer the locally stored cover file
                if (context.javaClass == BookshelfActivity::class.java) {
                    uuid = cursor.getString(cursor.getColumnIndex(uuidColumn))
                    val cover = FileManager.instance.getCoverFile(uuid)
                    if (cover.exists()) {
                        // Picasso's into() must run on the main thread, so each load is launched
                        // on Dispatchers.Main.
                        scope.launch(Dispatchers.Main) {
                            Picasso.with(context).load(cover)
                                .placeholder(R.drawable.loading_cover).fit().into(v)
                        }
                    } else {
                        scope.launch(Dispatchers.Main) {
                            picasso.load(image).placeholder(R.drawable.loading_cover)
                                .fit()
                                .into(v)
                        }
                    }
                } else {
                    scope.launch(Dispatchers.Main) {
                        Picasso.with(context).load(image).placeholder(R.drawable.loading_cover).fit()
                            .into(v)
                    }
                }
            }
            R.id.new_marker -> {
                val show: Boolean
                // On the bookshelf, the marker follows the new-books count column rather than the
                // bound value. An empty count hides it.
                show = if (context.javaClass == BookshelfActivity::class.java && cursor != null) {
                    val count = cursor.getString(cursor.getColumnIndex(newCountColumn))
                    if (!TextUtils.isEmpty(count)) {
                        count.toInt() > 0
                    } else {
                        false
                    }
                } else {
                    // The bound value is parsed as a number, so "0" or an empty value hides the
                    // marker.
                    if (!TextUtils.isEmpty(type) && type.toFloat() > 0) {
                        true
                    } else {
                        false
                    }
                }
                if (show) {
                    v.visibility = View.VISIBLE
                } else {
                    v.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Changes the text for an arbitrary textview. Custom behavior is needed for the final numeric
     * textviews
     * @param v view to change the text on
     * @param text string to set
     */
    override fun setViewText(v: TextView, text: String) {
        var parsed = text
        when (v.id) {
            R.id.book_page_count -> {
                //Resets to default text color
                v.setTextColor(ContextCompat.getColor(v.context, R.color.light_text_secondary))
                v.text = ""
                //Without a count, entries that have no cover are shown as pre-release
                if (TextUtils.isEmpty(parsed)) {
                    val c = cursor
                    val cover = c.getString(c.getColumnIndex(coverColumn))
                    if (TextUtils.isEmpty(cover)) {
                        v.text = context.getString(R.string.prerelease)
                        v.setTextColor(
                            ContextCompat.getColor(
                                v.context,
                                R.color.attention_text
                            )
                        )
                    }
                } else {
                    // Above the Books level, the bound value is replaced by a count of books under
                    // this brand, series or volume that also match the Books-level selection.
                    if (hostFragment is BannersFragment
                        && (hostFragment as BannersFragment).getCurrentType() !== BrowseLevel.Books
                    ) {
                        val columnToQuery: String?
                        val bannersFragment = hostFragment as BannersFragment?
                        val levelType = bannersFragment!!.getCurrentType()
                        val columnI = cursor.getColumnIndex(uuidColumn)
                        val uuid: String? = cursor.getString(columnI)
                        columnToQuery = when (levelType) {
                            BrowseLevel.Brands -> BookContract.BookEntry.qualifyColumn("book_brand_uuid")
                            BrowseLevel.Series -> BookContract.BookEntry.qualifyColumn("book_series_uuid")
                            BrowseLevel.Volumes -> BookContract.BookEntry.qualifyColumn("book_volume_uuid")
                            else -> null
                        }
                        val mUri = BookContract.BookEntry.contentUri
                        val projection = arrayOf("book_uuid")
                        // The uuid is bound ahead of the fragment's own selection arguments
                        val cursor = hostFragment!!.requireActivity().contentResolver.query(
                            mUri,
                            projection,
                            "$columnToQuery=? AND " + bannersFragment.getSelection(BrowseLevel.Books),
                            arrayOf<String?>(uuid.toString()) +
                                (bannersFragment.getSelectionArgs(BrowseLevel.Books) ?: emptyArray()),
                            null
                        )
                        val count = cursor!!.count
                        cursor.close()
                        parsed = count.toString()
                    }
                    // The count is parsed as an integer. Only a positive count is written to the
                    // view.
                    val count = parsed.toInt()
                    if (count > 0) {
                        v.text = Pluralizer.pluralize(
                            "$count Book",
                            count
                        )
                    }
                }
            }
            else -> {
                v.text = parsed
            }
        }
    }

    //*******************************************
    // Abstract methods
    //******************************************

    /**
     * Return the banner label for the current cursor entry.
     */
    abstract fun getBannerLabel(fragment: BannersFragment): String?

    abstract val shortLabel: String?

    abstract val subtitle: String?

    abstract val coverColumn: String

    abstract val nameColumn: String

    abstract val newCountColumn: String

    abstract val uuidColumn: String

    companion object {
        // Each Picasso keeps its own threads for good, so one serves every adapter.
        private var sharedPicasso: Picasso? = null
    }
}
