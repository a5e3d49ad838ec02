/*
 * Shows a book collection from a content provider as either a list or a grid, chosen from settings
 * each time the view is created, and handles the per-book long-press menu. Subclasses supply the
 * adapter, projection and selection string. initLoader installs a fresh adapter and restarts
 * loader 1, whose CursorLoader queries the current uri, and onLoadFinished swaps the resulting
 * cursor into the adapter and sets the empty-state text. onStart attaches click, focus and
 * context-menu handling to the list and then calls reloadData, so the uri must be set from the
 * arguments or through setUri before the loader is created. The list position and menu flag are
 * restored in onCreate, and the coroutine scope is replaced whenever the view is destroyed.
 */
package app.fragment.base

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.adapter.StackCursorAdapter
import app.billing.BookButtonListener
import app.net.DigitalClient
import app.net.NetworkMonitor
import app.settings.SettingsUtils
import com.altevan.digital.util.AnalyticsWrapper
import app.util.AppLogger
import app.util.BookListUtils
import app.util.FileManager
import app.util.OptionsItemManager
import com.altevan.digital.R
import com.altevan.digital.activity.BaseActivity
import com.altevan.digital.activity.BaseSearchActivity
import com.altevan.digital.activity.BookshelfActivity
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.auth.AuthenticatorActivity
import com.altevan.digital.provider.BookContentProvider
import com.altevan.digital.receiver.BookDownloadCancelReceiver
import com.altevan.digital.service.BookDownloadService
import com.altevan.digital.ui.BookButton
import com.altevan.digital.ui.BookItemClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The fragment is its own loader callback, so the single loader with id 1 reports straight back to
 * onCreateLoader, onLoadFinished and onLoaderReset.
 */
abstract class FlatFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Replaced in onDestroyView, so coroutines from the focus listener and from the details and
     * read menu actions are tied to one view's lifetime; getScope returns whichever instance is
     * current.
     */
    private var scope = MainScope()
    private lateinit var prefs: AnalyticsWrapper
    private lateinit var sanitizedTag: String
    /**
     * Content uri queried by onCreateLoader; it must be non-null when the loader is first created,
     * or the !! there throws.
     */
    private var uri: Uri? = null
    /**
     * First visible row, recorded on resume and restored from saved state; the focus listener
     * selects it again.
     */
    private var listPosition: Int = 0
    private var fragmentLayout: Int = 0
    private var entryLayout: Int = 0
    /**
     * True means the ListView with id list and the list layouts, false means the GridView with id
     * grid; absListView uses it to pick which id to look up.
     */
    private var useListView: Boolean = false
    /**
     * Mirrors the last value passed to setMenuVisibility and is applied again in onViewCreated.
     */
    private var hasMenu: Boolean = false

    /**
     * Subclasses hold the adapter; onCreate and initLoader store a newly created one here and read
     * it back through getAdapter.
     */
    abstract fun setAdapter(adapter: StackCursorAdapter?)
    abstract fun getAdapter(): StackCursorAdapter?
    abstract fun getProjection(): Array<String>?
    abstract fun getSelection(): String?
    abstract fun createAdapter(): StackCursorAdapter?

    fun initLoader() {
        // A new adapter is built on every call and has no rows until onLoadFinished swaps in the
        // cursor from the restarted loader.
        setAdapter(createAdapter())
        // Throws if createAdapter returned null.
        val cursorAdapter = getAdapter()!!
        applyAdapter(cursorAdapter)
        // Restarting makes the loader call onCreateLoader again, so a changed uri is loaded.
        LoaderManager.getInstance(this).restartLoader(1, null, this)
    }

    private fun applyAdapter(cursorAdapter: StackCursorAdapter) {
        // The cast matches the view type that absListView looked up; when there is no view the
        // nullable cast yields null and no adapter is set.
        if (useListView) {
            (absListView as ListView?)?.adapter = cursorAdapter
        } else {
            (absListView as GridView?)?.adapter = cursorAdapter
        }
    }

    // Cancels any touch gesture still in progress on the list.
    private fun cancelTouch() {
        val list = absListView!!
        val eventTime = SystemClock.uptimeMillis()
        // Builds an ACTION_CANCEL event at coordinates 0,0 with its down time and event time both
        // set to the current uptime.
        list.dispatchTouchEvent(MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        // Read on every view creation, so a changed layout setting applies the next time the view
        // is built.
        useListView = SettingsUtils.isListLayout(context)

        if (useListView) {
            setFragmentLayout(R.layout.book_list_fragment)
            setEntryLayout(R.layout.book_list_entry)
        } else {
            setFragmentLayout(R.layout.book_grid_fragment)
            setEntryLayout(R.layout.book_grid_entry)
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(fragmentLayout, container, false)
    }

    override fun onDestroyView() {
        // Work tied to the old view stops; a new scope serves the view created next.
        scope.cancel()
        scope = MainScope()
        super.onDestroyView()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The sixth CursorLoader argument is the sort order, so the string from getSelection
        // orders the rows, while the selection and its arguments are passed as null.
        return CursorLoader(requireActivity(), uri!!, getProjection(), null, null, getSelection())
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Kept so that onSaveInstanceState can store it and onViewCreated can apply it again.
        hasMenu = menuVisible
    }

    /**
     * TreeFragment overrides this to choose the uri and mode before loading.
     */
    protected open fun reloadData() {
        initLoader()
    }

    override fun onResume() {
        super.onResume()
        val list = absListView ?: return
        cancelTouch()
        // Only a list with rows records its position; an empty list or one without an adapter
        // keeps the previously stored value.
        if (list.adapter?.isEmpty == false) {
            setScrollPosition(list.firstVisiblePosition)
        }
    }

    protected open fun restoreState(savedInstanceState: Bundle?) {
        // Keys missing from the bundle fall back to the current values, leaving those fields
        // unchanged.
        savedInstanceState ?: return
        setListPosition(savedInstanceState.getInt(LIST_POSITION, getListPosition()))
        hasMenu = savedInstanceState.getBoolean(HAS_MENU, hasMenu)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both keys are written only while the view exists; otherwise restoreState later keeps the
        // current values.
        absListView?.let {
            outState.putInt(LIST_POSITION, it.firstVisiblePosition)
            outState.putBoolean(HAS_MENU, hasMenu)
        }

        uri?.let {
            outState.putString(URI, it.toString())
        }
        super.onSaveInstanceState(outState)
    }

    open fun getSearchQuery(): String? = null

    override fun onStart() {
        super.onStart()
        // Without a view no listeners can be attached, but the data is still reloaded.
        val listView = absListView
        if (listView == null) {
            reloadData()
            return
        }
        val f = requireView()
        val emptyView = f.findViewById<View>(R.id.empty)
        // The empty view is optional here, whereas toggleEmptyView throws when it is missing.
        if (null != emptyView) {
            listView.emptyView = emptyView
        }
        listView.isTextFilterEnabled = false
        listView.onItemClickListener = createItemClickListener()
        listView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                return@OnFocusChangeListener
            }
            // On gaining focus, a started loader is forced to reload and the selection returns to
            // the stored list position.
            val lvLoader = LoaderManager.getInstance(this@FlatFragment).getLoader<Cursor>(1)
            if (lvLoader?.isStarted == true) {
                lvLoader.forceLoad()
            }

            (v as AbsListView).setSelection(getListPosition())

            // Only a BookshelfActivity host gets the sync check: when its user data is empty and
            // no sync is running, it starts a collection sync through its book list service.
            when (val activity = getActivity()) {
                !is BookshelfActivity -> Unit
                else -> scope.launch(Dispatchers.Main) {
                    if (BookListUtils.isUserDataEmpty(activity)) {
                        if (!activity.isSyncingNow) {
                            activity.startBookListService("com.altevan.digital.ACTION_SYNC_COLLECTION", null)
                        }
                    }
                }
            }
        }
        // Long presses on rows reach onCreateContextMenu and onContextItemSelected below.
        registerForContextMenu(listView)

        // Runs last, so the list already has its listeners when initLoader replaces the adapter.
        reloadData()
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // Hides the loading indicator; the AdapterView also shows or hides the empty view that
        // onStart gave it as the data changes.
        toggleEmptyView(true)
        getAdapter()?.swapCursor(cursor)

        when (val tempActivity = activity) {
            is BaseSearchActivity -> {
                val query = tempActivity.searchQuery

                // In a search activity the empty text names the query, for example a query of
                // tolstoy gives the no-results string, a space, then tolstoy in double quotes.
                val emptyResultsText = requireView().findViewById<View?>(R.id.empty_text) as? TextView
                val emptyText = getString(R.string.no_search_results) + " \"" + query + "\""
                emptyResultsText?.text = emptyText
            }

        else -> view?.findViewById<View?>(R.id.empty_text)?.let {
            if (it is TextView) {
                it.text = getString(R.string.empty_booklist)
            }
        }
        }

        // After every finished load, a BaseActivity host hides its action bar controls.
        when (val tempActivity = activity) {
            is BaseActivity -> tempActivity.hideActionBarControls()
            else -> Unit
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Takes the adapter off the cursor the loader is releasing.
        getAdapter()?.swapCursor(null)
    }

    private fun createItemClickListener(): AdapterView.OnItemClickListener {
        return BookItemClickListener(this)
    }

    open fun setListPosition(listPosition: Int) {
        this.listPosition = listPosition;
    }

    open fun setScrollPosition(position: Int) {
        setListPosition(position)
    }

    open fun scrollToTop() {
        // Throws when called without a view.
        val list = absListView!!
        list.setSelection(0)
        cancelTouch()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // A menu info of another type is logged and the item is reported as not handled.
        val info = try {
            item.menuInfo as AdapterView.AdapterContextMenuInfo
        } catch (e: ClassCastException) {
            AppLogger.error(TAG, "Failed to cast ContextMenuInfo to AdapterContextMenuInfo!", e)
            null
        } ?: return false

        val position = info.position
        val listView = absListView!!
        val listAdapter = listView.adapter as ListAdapter
        // The adapter item at the row is expected to be a Cursor; any other item returns false.
        val cursor = listAdapter.getItem(position) as? Cursor ?: return false
        val uuidColumnIndex = cursor.getColumnIndex("book_uuid")
        val titleColumnIndex = cursor.getColumnIndex("title")
        val bookUUID = cursor.getString(uuidColumnIndex)
        val bookTitle = cursor.getString(titleColumnIndex)
        var handled = false
        val itemId = item.itemId
        // Taking a free book requires a login: a logged-out user is sent to the login screen with
        // a message, and the item counts as handled.
        if (itemId == R.id.free) {
            val authManager = AuthManager.getInstance()
            if (!authManager.isLoggedIn) {
                val intent = android.content.Intent(activity, AuthenticatorActivity::class.java)
                requireActivity().startActivity(intent)
                Toast.makeText(activity, R.string.free_login, Toast.LENGTH_LONG).show()
                return true
            }
        }
        when (itemId) {
            // A free book for a logged-in user is downloaded directly.
            R.id.download,
            R.id.free -> {
                // Both the general network check and the download-network preference must pass;
                // either failure shows a message and still consumes the item.
                if (!NetworkMonitor.isOnline) {
                    Toast.makeText(activity, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show()
                    return true
                }
                if (!DigitalClient.isDownloadAllowed(requireActivity())) {
                    Toast.makeText(activity, getString(R.string.preferred_network_unavailable), Toast.LENGTH_LONG)
                            .show()
                    return true
                }
                handled = true
                // A missing price column counts as 0, so such a book is treated as free.
                val bookPrice = cursor.getColumnIndex("price").let { priceIndex ->
                    if (priceIndex >= 0) cursor.getFloat(priceIndex) else 0f
                }
                // A price of 0 or less marks the book owned in the provider before the download is
                // queued, for example 0.0 marks it and queues it, while 1.99 only queues it.
                if (bookPrice <= 0f) {
                    val contentResolver = requireActivity().contentResolver
                    BookContentProvider.markBookOwned(contentResolver, bookUUID)
                }
                BookDownloadService.enqueueDownload(requireActivity(), bookUUID, bookTitle)
            }

            R.id.cancel_download -> {
                handled = true
                // The cancel request is broadcast to BookDownloadCancelReceiver with the book uuid
                // as the cancel_book_uuid extra.
                val intent = android.content.Intent(activity, BookDownloadCancelReceiver::class.java)
                intent.action = "com.altevan.digital.ACTION_CANCEL_BOOK_DOWNLOAD"
                intent.putExtra("cancel_book_uuid", bookUUID)
                requireActivity().sendBroadcast(intent)
            }

            R.id.archive -> {
                handled = true
                val fileManager = FileManager.instance
                fileManager.archiveBook(bookUUID)
            }

            R.id.details -> {
                handled = true
                // These actions receive the view-tied scope rather than a longer-lived one.
                OptionsItemManager.startBookDetailActivity(requireActivity(), bookUUID, scope)
            }

            R.id.read -> {
                handled = true
                OptionsItemManager.startReaderActivity(requireActivity(), bookUUID, null, scope)
            }

            R.id.purchase -> {
                // Unlike a download, a purchase checks only general connectivity, not the
                // download-network preference.
                if (!NetworkMonitor.isOnline) {
                    Toast.makeText(activity, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show()
                    return true
                }
                handled = true
                val authManager = AuthManager.getInstance()
                if (!authManager.isLoggedIn) {
                    startActivity(android.content.Intent(activity, AuthenticatorActivity::class.java))
                    Toast.makeText(activity, "Please log in to make a purchase!", Toast.LENGTH_LONG).show()
                } else {
                    // Requires the hosting activity to implement BookButtonListener and the pressed
                    // row to contain a BookButton with id action_button. Otherwise these casts throw.
                    val activity = getActivity() as BookButtonListener
                    val button = info.targetView.findViewById<View>(R.id.action_button) as BookButton
                    activity.onBookButtonClick(bookUUID, button)
                }
            }

            else -> Unit
        }
        // Ids not matched above return false, leaving them to other handlers.
        return handled
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        val info = try {
            // A null menu info casts to null, so the method returns without inflating any items.
            menuInfo as AdapterView.AdapterContextMenuInfo?
        } catch (e: Exception) {
            AppLogger.error(TAG, "Failed to cast ContextMenuInfo to AdapterContextMenuInfo", e)
            null
        } ?: return
        val position = info.position
        val listView = absListView!!
        val listAdapter = listView.adapter as ListAdapter
        val cursor = listAdapter.getItem(position) as? Cursor ?: return
        val titleColumnIndex = cursor.getColumnIndex("title")
        val priceColumnIndex = cursor.getColumnIndex("price")
        val geoColumnIndex = cursor.getColumnIndex("is_geo_restricted")
        // Missing columns fall back to a title of error, a price of 0 and a geo restriction of
        // true, and that restriction hides both purchase and free.
        val bookTitle = if (titleColumnIndex >= 0) cursor.getString(titleColumnIndex) else "error"
        val bookPrice: Number = if (priceColumnIndex >= 0) cursor.getFloat(priceColumnIndex) else 0f
        val isGeoLocked = if (geoColumnIndex >= 0) (cursor.getInt(geoColumnIndex) > 0) else true
        menu.setHeaderTitle(bookTitle)

        val menuInflater = requireActivity().menuInflater
        menuInflater.inflate(R.menu.book_context_menu, menu)
        val downloadedColumnIndex = cursor.getColumnIndex("is_downloaded")
        val ownedColumnIndex = cursor.getColumnIndex("is_owned")
        val uuidColumnIndex = cursor.getColumnIndex("book_uuid")

        // Unlike the three columns above, these are read without index checks.
        val bookDownloaded = cursor.getInt(downloadedColumnIndex) > 0
        val bookOwned = cursor.getInt(ownedColumnIndex) > 0
        val bookUUID = cursor.getString(uuidColumnIndex)

        // Download status from BookListUtils shows the cancel item when pending and blocks
        // purchase or free while pending or in progress.
        val downloadPending = BookListUtils.isBookPresent(activity, bookUUID)
        val downloadInProgress = BookListUtils.isBookPurchasing(activity, bookUUID)
        var archiveVisibility = false
        var downloadVisibility = false
        var cancelVisibility = false
        var readVisibility = false
        // At most one of read and archive, cancel, or download is shown, in this priority:
        // downloaded comes before pending, which comes before owned.
        if (bookDownloaded) {
            archiveVisibility = true
            readVisibility = true
        } else if (downloadPending) {
            cancelVisibility = true
        } else if (bookOwned) {
            downloadVisibility = true
        }
        // An available book offers "purchase" when it has a price and "free" otherwise.
        var purchaseVisibility = false
        var freeVisibility = true
        if (!bookOwned && !bookDownloaded && !downloadPending && !isGeoLocked && !downloadInProgress) {
            if (bookPrice != 0f) {
                val purchaseItem = menu.findItem(R.id.purchase)
                var purchaseTitle = purchaseItem.title as String
                // For a price of 4.5 and an item titled Buy the title becomes Buy ($4.50),
                // formatted with the default locale, so the decimal separator may differ.
                purchaseTitle = String.format("%s ($%.2f)", purchaseTitle, bookPrice)
                purchaseItem.title = purchaseTitle
                freeVisibility = false
                purchaseVisibility = true
            }
        } else {
            freeVisibility = false
        }

        // Visibility is applied once, after all the decisions above.
        menu.findItem(R.id.archive).isVisible = archiveVisibility
        menu.findItem(R.id.download).isVisible = downloadVisibility
        menu.findItem(R.id.cancel_download).isVisible = cancelVisibility
        menu.findItem(R.id.read).isVisible = readVisibility
        menu.findItem(R.id.purchase).isVisible = purchaseVisibility
        menu.findItem(R.id.free).isVisible = freeVisibility
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the stored flag again to each newly created view.
        setMenuVisibility(hasMenu)
    }

    protected fun setEntryLayout(layoutResourceId: Int) {
        entryLayout = layoutResourceId
    }

    protected fun setFragmentLayout(layoutResourceId: Int) {
        fragmentLayout = layoutResourceId
    }

    /**
     * Looked up from the current view on each access, so it is null before onCreateView, after
     * onDestroyView, and when the found view is not an AbsListView.
     */
    val absListView: AbsListView?
        get() {
            val mainView = view ?: return null
            val foundView = if (useListView) {
                mainView.findViewById<View>(R.id.list)
            } else {
                mainView.findViewById<View>(R.id.grid)
            }
            return foundView as? AbsListView
        }
    val listView: AbsListView?
        get() = absListView
    /**
     * Returns the current scope; a caller that keeps it across a view recreation holds a cancelled
     * one.
     */
    fun getScope(): CoroutineScope {
        return scope
    }

    open fun toggleEmptyView(showEmpty: Boolean) {
        val mainView = view ?: return

        // Throws if either view is missing from the layout.
        val loadingView = mainView.findViewById<View>(R.id.loading)!!
        val emptyView = mainView.findViewById<View>(R.id.empty)!!

        // Loading and empty views are mutually exclusive. Both ids must exist in the inflated
        // layout. The empty view shows only while the list has no rows.
        if (showEmpty) {
            loadingView.visibility = View.GONE
            emptyView.visibility = if (absListView?.adapter?.isEmpty == false) View.GONE else View.VISIBLE
        } else {
            loadingView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    fun getUri(): Uri? {
        return uri
    }

    open fun getListPosition(): Int {
        return listPosition
    }

    protected fun getFragmentLayout(): Int {
        return fragmentLayout
    }

    protected fun getEntryLayout(): Int {
        return entryLayout
    }

    protected fun isListMode(): Boolean {
        return useListView
    }

    fun setUri(uri: Uri?) {
        this.uri = uri
    }

    protected fun setListMode(listMode: Boolean) {
        this.useListView = listMode
    }

    protected fun setHasMenu(hasMenu: Boolean) {
        this.hasMenu = hasMenu
    }

    open fun getDisplayedViewIds(): IntArray {
        return intArrayOf(
            R.id.cover_entry,
            R.id.book_title,
            R.id.book_page_count,
            R.id.downloading,
            R.id.new_marker,
            R.id.action_button,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An adapter exists from creation on, before initLoader replaces it.
        setAdapter(createAdapter())
        prefs = AnalyticsWrapper.getInstance()
        // Requires the fragment to have a tag; one added without a tag throws here.
        sanitizedTag = tag!!.replace(" ", "")

        val bundle = arguments
        if (bundle != null) {
            // Arguments supply the initial uri, then restoreState restores the list position and
            // menu flag.
            readUriArgument(bundle)
        }
        restoreState(savedInstanceState)
    }

    private fun readUriArgument(arguments: Bundle) {
        val stringUri = arguments.getString(URI)
        // A null or empty string leaves the uri unchanged.
        if (!stringUri.isNullOrEmpty()) {
            uri = Uri.parse(stringUri)
        }
    }

    companion object {
        private const val TAG = "AlteVan.FlatFragment"
        private const val LIST_POSITION = "list_position"
        private const val HAS_MENU = "has_menu"
        private const val URI = "uri"
    }
}
