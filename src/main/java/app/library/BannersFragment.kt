/*
 * Shows a web page of featured banners in a WebView and, when the user taps a banner, replaces it
 * with a list or grid of books drawn from the content provider. The page's script calls a
 * JavaScript bridge off the main thread. The bridge posts messages to a weakly bound handler,
 * which turns banner payloads into per-level selection strings and arguments held in three
 * EnumMaps. onCreateLoader reads those maps to build a CursorLoader, and applyCursor decides
 * whether to show the list, drill into a single row, step back or return to the banners. Load
 * state lives in pageLoaded and pageLoading, list restoration in restoringFromList, and the maps
 * are written to the instance state so a restored fragment reopens its list instead of reloading
 * the page.
 */
package app.library

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.adapter.StackCursorAdapter
import app.browse.BrowseLevel
import app.fragment.base.TreeFragment
import app.net.DigitalClient
import app.net.NetworkMonitor
import app.settings.SettingsUtils
import app.util.AppLogger
import app.util.DeviceUtils
import app.util.OptionsItemManager
import com.altevan.digital.R
import com.altevan.digital.activity.BaseActivity
import com.altevan.digital.provider.BookContentProvider
import com.altevan.digital.provider.BookContract
import com.altevan.digital.ui.TreeGridView
import com.altevan.digital.ui.TreeListView
import java.lang.ref.WeakReference
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BannersFragment : TreeFragment(), View.OnClickListener {

    /**
     * Stays null until onStart finds it in the inflated view, and is cleared again in
     * onDestroyView, so each new view is set up exactly once.
     */
    private var webView: WebView? = null

    /**
     * Set in onPause and restoreState when the book list (not the banner page) was on screen; it
     * stops onStart from reloading the page and lets reloadData run.
     */
    private var restoringFromList: Boolean = false
    /**
     * True only after a main-frame load finishes without error; markLoading and onDestroyView
     * reset it.
     */
    private var pageLoaded: Boolean = false
    /**
     * Set from onPageStarted or markLoading until onPageFinished; canRestoreList treats a page
     * still loading as not restorable.
     */
    private var pageLoading: Boolean = false
    /**
     * Mirrors the flag passed to setTreeView and is what isDrillable reports.
     */
    private var partialRequest: Boolean = false

    /**
     * Bound arguments per browse level, matched position by position to the '?' placeholders in
     * the same level's selection.
     */
    private var selectionArgsMap: EnumMap<BrowseLevel, Array<String>> = EnumMap(BrowseLevel::class.java)
    /**
     * Per-level parent filter of the form "<column>='<uuid>' AND ", placed in front of the level's
     * selection by getSelectionFor.
     */
    private var selectionPrefixesMap: EnumMap<BrowseLevel, String> = EnumMap(BrowseLevel::class.java)
    /**
     * Per-level WHERE clause, normally an IN clause built for the matching arguments in
     * selectionArgsMap.
     */
    private var selectionsMap: EnumMap<BrowseLevel, String> = EnumMap(BrowseLevel::class.java)

    private val emptyTitle = ""
    private val weakFragment = WeakReference(this)
    /**
     * Created on the thread that constructs the fragment, so bridge calls arriving on the
     * WebView's script thread are handled on that thread instead.
     */
    private val bannerHandler = BannerHandler(weakFragment)

    /**
     * Holds the fragment only through a WeakReference; once the fragment has been collected, get()
     * returns null and any pending message is dropped.
     */
    class BannerHandler(
        private val fragmentRef: WeakReference<BannersFragment>
    ) : Handler() {
        override fun handleMessage(msg: Message) {
            // Message 1 carries the string sent by one of the bridge's click methods; message 2
            // has no payload and is sent only by handleNewMoreClick.
            when (msg.what) {
                1 -> {
                    fragmentRef.get()?.onBannerClick(msg.obj as String)
                }
                2 -> {
                    fragmentRef.get()?.notifyActivity(1)
                }
            }
        }
    }


    companion object {
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh instance has restoringFromList false, so forward drilling starts disabled until
        // a banner or list action turns it on.
        if (!this.restoringFromList) {
            setForwardDrilling(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The layout setting picks both the fragment layout and the per-row entry layout, and
        // applyCursor later casts listView to TreeListView or TreeGridView using the same mode.
        setListMode(SettingsUtils.isListLayout(this.requireContext()))
        if (isListMode()) {
            setFragmentLayout(R.layout.banners_list_fragment)
            setEntryLayout(R.layout.book_list_entry)
        } else {
            setFragmentLayout(R.layout.banners_grid_fragment)
            setEntryLayout(R.layout.book_grid_entry)
        }

        val rootView: View = inflater.inflate(getFragmentLayout(), container, false)

        // The failure panel's button is handled by onClick, which asks the activity to select
        // navigation item 3.
        val failureButton: Button = rootView.findViewById(R.id.connection_failure_button)!!
        failureButton.setOnClickListener(this)

        return rootView
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onStart() {
        super.onStart()

        // The null check keeps the clients and bridge from being attached twice; after
        // onDestroyView clears webView, a recreated view gets a fresh setup.
        if(webView == null && view != null) {
            webView = requireView().findViewById(R.id.webview)
            webView?.setBackgroundColor(Color.TRANSPARENT)
            webView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

            webView?.webViewClient = object : WebViewClient() {
                // Reset to true when each page starts, and set to false only by a main-frame
                // error, so onPageFinished can tell a failed load from a good one.
                private var loadSucceeded: Boolean = true

                @SuppressLint("SourceLockedOrientationActivity")
                override fun onPageStarted(webView: WebView, url: String, facIcon: Bitmap?) {
                    this.loadSucceeded = true
                    pageLoading = true

                    if(activity == null) return

                    val activity: FragmentActivity = activity!!
                    // On phone-sized screens the orientation is held at portrait while the banner
                    // page is showing; onPause and the banner-click paths release it again.
                    if(!DeviceUtils.isLargeScreen(activity)) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    }
                }

                override fun onPageFinished(webView: WebView, url: String) {
                    // WebView still calls onPageFinished after an error. The flag keeps a failed
                    // page hidden and pageLoaded false, so the next onStart tries again.
                    if (this.loadSucceeded && this@BannersFragment.webView != null) {
                        pageLoaded = true
                        if (!isWebViewVisible()) {
                            toggleWebView(true)
                        }
                    }
                    pageLoading = false
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    // Errors for images or scripts inside the page are ignored; only a failed
                    // top-level document switches to the connection-failure panel.
                    if (!request.isForMainFrame) return
                    this.loadSucceeded = false
                    resetWebView()
                }
            }

            webView?.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)

                    // The progress label shows the loading text followed by the percentage, for
                    // example 42 gives the text then "42%"; at 100 it drops back to the plain
                    // text.
                    var progressTV: TextView? = null
                    val rootView: View? = this@BannersFragment.view
                    if(rootView != null) {
                        progressTV = rootView.findViewById(R.id.book_list_loading_text)
                        progressTV?.text = "${activity!!.getText(R.string.loading)} $newProgress%"
                    }
                    if(newProgress >= 100) {
                        if(progressTV != null) {
                            progressTV.text = activity!!.getText(R.string.loading)
                        }
                        // Reset both banner carousels to their first slide.
                        view.loadUrl("javascript: window.large_swiper.slide(0); window.small_swiper.slide(0);")
                    }
                }
            }

            val webSettings: WebSettings = webView!!.settings
            webSettings.javaScriptEnabled = true
            // Cached content is used even when stale; freshness comes from loadBannersUrl and
            // reload, which clear the cache once the featured cache date has expired.
            webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

            // The page's script calls the JavascriptBridge methods through this name; they run on
            // a WebView thread, which is why the bridge posts to bannerHandler instead of touching
            // views itself.
            webView?.addJavascriptInterface(JavascriptBridge(bannerHandler), "AlteVan")
        }
        // Offline shows the failure panel at once. Online, the page is reloaded only if no list is
        // being restored and the page either never loaded or its cache has expired; otherwise the
        // existing page or list is kept.
        if(!NetworkMonitor.isOnline) {
            resetWebView()
        } else if (!this.restoringFromList && (!pageLoaded || SettingsUtils.isFeaturedCacheExpired(requireContext()))) {
            if(this.isWebViewVisible()) {
                toggleWebView(false)
            }
            loadBannersUrl()
        }
    }

    override fun onPause() {
        super.onPause()

        // The list counts as restorable only when it is what the user sees: web view hidden, no
        // failure panel, and no page load in progress.
        restoringFromList = canRestoreList()

        // The portrait lock is released only when the fragment is no longer visible, so another
        // screen can rotate freely.
        if(!DeviceUtils.isLargeScreen(activity) && !isVisible) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()

        // Locks portrait again if the user returns to the banner page rather than the list.
        if(!DeviceUtils.isLargeScreen(activity) && isWebViewVisible()) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing pageLoaded makes the next onStart load the page into the new view's WebView.
        pageLoaded = false
        webView?.stopLoading()
        webView = null
    }

    override fun setTreeView(treeView: Boolean) {
        this.partialRequest = treeView
    }

    /**
     * The result depends only on the current level and points one level down; drillForward calls
     * this before advancing the level, so leaving Brands yields the series URI.
     */
    override fun buildUri(uuid: String?): Uri? {
        return when (getCurrentType()) {
            BrowseLevel.Brands -> BookContract.SeriesEntry.contentUri
            BrowseLevel.Series -> BookContract.VolumeEntry.contentUri
            BrowseLevel.Volumes -> BookContract.BookEntry.contentUri
            BrowseLevel.Books -> null
            else -> null
        }
    }

    /**
     * Same per-level fields as getProjection, but given as unqualified column names.
     */
    override fun getProjection2(): Array<String>? {
        return when (getCurrentType()) {
            BrowseLevel.Brands -> arrayOf(
                "brand_cover_image",
                "brand_name",
                "brand_books_count",
                "_id",
                "brand_new_books_count"
            )
            BrowseLevel.Series -> arrayOf(
                "series_cover_image",
                "series_name",
                "series_books_count",
                "_id",
                "series_new_books_count"
            )
            BrowseLevel.Volumes -> arrayOf(
                "volume_cover_image",
                "volume_name",
                "volume_books_count",
                "_id",
                "volume_new_books_count"
            )
            BrowseLevel.Books -> arrayOf(
                "cover_image",
                "title",
                "page_count",
                "_id",
                "book_is_new",
                "price",
                "is_geo_restricted",
                "more_info_url"
            )
            else -> null
        }
    }

    override fun onCreateLoader(
        id: Int,
        args: Bundle?
    ): Loader<Cursor> {

        // Books sort newest release first, then by title descending; every other level passes its
        // getSelection() value as the sort order.
        val sort: String? =
            if (getCurrentType() != BrowseLevel.Books) getSelection()
            else "release_date DESC, title DESC"

        // The selection is the level's parent prefix plus its IN clause from getSelectionFor, and
        // the arguments are that level's stored uuids.
        return CursorLoader(
            requireActivity(),
            getUri()!!, getProjection(), getSelectionFor(getCurrentType()!!), getSelectionArgs(getCurrentType()!!), sort
        )
    }

    override fun readInsertedCount(): Int {
        // Returns -1 instead of 0 or a negative count when nothing was inserted.
        return if (getInsertedCount() > 0) getInsertedCount() else -1
    }

    override fun getSelection(): String? {
        return getCurrentType()?.prefix
    }

    /**
     * Columns shared by several joined tables are table-qualified so the query stays unambiguous;
     * the Books projection leaves the book-only columns bare.
     */
    override fun getProjection(): Array<String>? {
        return when (getCurrentType()) {
            BrowseLevel.Brands -> arrayOf(
                BookContract.BrandEntry.qualifyColumn("_id"),
                BookContract.BrandEntry.qualifyColumn("brand_uuid"),
                BookContract.BrandEntry.qualifyColumn("brand_etag"),
                BookContract.BrandEntry.qualifyColumn("brand_name"),
                BookContract.BrandEntry.qualifyColumn("brand_cover_image"),
                BookContract.BrandEntry.qualifyColumn("brand_books_count"),
                BookContract.BrandEntry.qualifyColumn("brand_new_books_count")
            )
            BrowseLevel.Series -> arrayOf(
                BookContract.SeriesEntry.qualifyColumn("_id"),
                BookContract.SeriesEntry.qualifyColumn("series_uuid"),
                BookContract.SeriesEntry.qualifyColumn("series_etag"),
                BookContract.SeriesEntry.qualifyColumn("series_name"),
                BookContract.SeriesEntry.qualifyColumn("series_cover_image"),
                BookContract.SeriesEntry.qualifyColumn("series_books_count"),
                BookContract.SeriesEntry.qualifyColumn("series_new_books_count")
            )
            BrowseLevel.Volumes -> arrayOf(
                BookContract.VolumeEntry.qualifyColumn("_id"),
                BookContract.VolumeEntry.qualifyColumn("volume_uuid"),
                BookContract.VolumeEntry.qualifyColumn("volume_etag"),
                BookContract.VolumeEntry.qualifyColumn("volume_name"),
                BookContract.VolumeEntry.qualifyColumn("volume_cover_image"),
                BookContract.VolumeEntry.qualifyColumn("volume_books_count"),
                BookContract.VolumeEntry.qualifyColumn("volume_new_books_count")
            )
            BrowseLevel.Books -> arrayOf(
                BookContract.BookEntry.qualifyColumn("_id"),
                BookContract.BookEntry.qualifyColumn("book_uuid"),
                "title",
                "page_count",
                "cover_image",
                "is_downloaded",
                "book_archive",
                "is_owned",
                "book_version",
                "downloaded_version",
                "is_rtl",
                "user_is_new",
                BookContract.BookEntry.qualifyColumn("book_is_new"),
                "price",
                "is_geo_restricted",
                "more_info_url"
            )
            else -> null
        }
    }

    override fun isDrillable(): Boolean {
        return partialRequest
    }

    override fun getUriPrefix(): String {
        return emptyTitle
    }

    /**
     * Cases: no rows or a blank uuid in the first row only logs; exactly one row either drills
     * into it (forward) or goes back a level, or shows the banners at the top level; two or more
     * rows show the list.
     */
    override fun applyCursor(data: Cursor) {
        var makePartialRequest = false
        var showList = false

        if(data.moveToFirst()) {
            val uuid: String? = getUuidFromCursor(data)

            if(uuid == null || uuid.isBlank()) {
                makePartialRequest = true
            } else if(data.count == 1) {
                if(isForwardDrilling()) {
                    getAdapter()?.swapCursor(data)
                    // Clicking row 0 programmatically moves on to the single child's level, so a
                    // chain of one-item levels is skipped automatically.
                    listView?.performItemClick(requireView(), 0, listView!!.adapter.getItemId(0))
                } else {
                    // types[0] is taken as the top level here: at the top the banners return,
                    // while at deeper levels a lone row sends the user back.
                    if(getCurrentType() != types[0]) {
                        requireActivity().onBackPressed()
                    } else {
                        this.toggleWebView(true)
                    }
                }
            } else {
                showList = true
            }
        } else {
            makePartialRequest = true
        }

        if(makePartialRequest) {
            // not yet implemented
            AppLogger.debug("AlteVan.BannersFragment", "makePartialRequest set to true, which is not yet implemented.")
        } else if (showList) {
            getAdapter()?.swapCursor(data)
            toggleEmptyView(true)
            // Enables forward drilling so that a later single-row result is entered automatically.
            setForwardDrilling(true)
            if(isListMode()) {
                (listView as TreeListView).relayout()
            } else {
                (listView as TreeGridView).relayout()
            }
        }
    }

    /**
     * Reloads only while a list is being restored; otherwise the data comes from a banner click.
     */
    override fun reloadData() {
        if(this.restoringFromList) {
            super.reloadData()
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun toggleWebView(show: Boolean) {
        if(webView == null) return
        if(show) {
            restartLoader()
            if(pageLoaded) {
                if(!SettingsUtils.isFeaturedCacheExpired(this.requireContext())) {
                    // MainScope uses the main dispatcher, so the visibility change is posted to
                    // the UI thread whichever thread calls this.
                    MainScope().launch {
                        webView!!.visibility = View.VISIBLE
                    }
                }
                else {
                    loadBannersUrl()
                }
            } else {
                loadBannersUrl()
            }

            if (!DeviceUtils.isLargeScreen(activity)) {
                requireActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        } else {
            MainScope().launch {
                webView!!.visibility = View.GONE
            }
        }
    }

    /**
     * If the failure panel is up, a full reload is tried; if it is not up but the page never
     * loaded and the device is offline, the panel is shown.
     */
    fun retryLoad() {
        if (isConnectionFailed()) {
            this.reload()
        } else if (!pageLoaded && !NetworkMonitor.isOnline) {
            resetWebView()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Maps are saved when the list was showing: either recorded in onPause while hidden, or
        // true now while visible. restoreState reads them back under the same keys.
        if((!isVisible && restoringFromList) || (isVisible && canRestoreList())) {
            outState.putBoolean("restore_from_list", true)
            outState.putSerializable("selections_map", selectionsMap)
            outState.putSerializable("selection_args_map", selectionArgsMap)
            outState.putSerializable("selection_prefixes_map", selectionPrefixesMap)
        } else {
            super.onSaveInstanceState(outState)
            return
        }
        super.onSaveInstanceState(outState)
    }

    fun getSelectionArgs(
        whichBranch: BrowseLevel
    ): Array<String>? {
        return this.selectionArgsMap[whichBranch]
    }

    override fun getSearchQuery(): String? {
        // Returns null unless the list's adapter is a StackCursorAdapter.
        val stack: StackCursorAdapter = listView?.adapter as? StackCursorAdapter?: return null
        return stack.getBannerLabel(this)
    }

    private inner class JavascriptBridge(private val handler: Handler) {

        @JavascriptInterface
        fun handleTargetClick(href: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
            activity!!.startActivity(intent)
        }

        /**
         * Every string-carrying click is sent as message 1, so featured, new and banner clicks all
         * end in onBannerClick with the raw string.
         */
        private fun sendMessage(message: String) {
            val msg = handler.obtainMessage().apply {
                what = 1
                obj = message
            }
            handler.sendMessage(msg)
        }

        @JavascriptInterface
        fun handleBannerClick(bannerJsonArray: String) {
            sendMessage(bannerJsonArray)
        }

        @JavascriptInterface
        fun handleFeaturedBookClick(bookUuid: String) {
            sendMessage(bookUuid)
        }

        @JavascriptInterface
        fun handleNewBookClick(bookUuid: String) {
            sendMessage(bookUuid)
        }

        @JavascriptInterface
        fun handleFeaturedMoreClick(bookUuids: String) {
            sendMessage(bookUuids)
        }

        @JavascriptInterface
        fun handleNewMoreClick() {
            // Message 2 carries no data; the handler turns it into notifyActivity(1).
            val msg = handler.obtainMessage().apply { what = 2 }
            handler.sendMessage(msg)
        }
    }

    private fun loadBannersUrl() {

        if(this.webView == null) {
            AppLogger.warn("AlteVan.BannersFragment", "Load attempt failed. Is the webview inflated? Is the banners url provided?")
            return
        }

        // Marked as loading before the request, so pageLoaded stays false until onPageFinished
        // reports success.
        this.markLoading()

        // Once the featured cache date has expired the HTTP cache is wiped and the date renewed,
        // so LOAD_CACHE_ELSE_NETWORK has to fetch fresh content.
        if(SettingsUtils.isFeaturedCacheExpired(this.requireContext())) {
            this.webView!!.clearCache(true)
            SettingsUtils.updateFeaturedCacheDate(this.requireContext())
        }

        val url = DigitalClient.buildCoverUrl(this.requireActivity())
        AppLogger.verbose("AlteVan.BannersFragment", "loading banners from: $url")

        val additionalHeaders: MutableMap<String, String> = HashMap()
        val connSpeed: Int = NetworkMonitor.downstreamBandwidthKbps
        // The current downstream bandwidth estimate in kbps is sent as the conn_speed request
        // header.
        additionalHeaders["conn_speed"] = connSpeed.toString()
        AppLogger.verbose("AlteVan.BannersFragment", "with conn_speed: $connSpeed")

        this.webView!!.loadUrl(url, additionalHeaders)
    }

    /**
     * Also reached from onReceivedError and from offline checks; setConnectionFailureVisible(true)
     * drops the loader as well.
     */
    private fun resetWebView() {
        this.webView?.stopLoading()
        this.toggleWebView(false)
        this.setConnectionFailureVisible(true)
    }

    fun notifyActivity(what: Int) {
        // Does nothing unless the host activity is a BaseActivity; the code passed in is used as
        // the navigation item to select.
        when (activity) {
            is BaseActivity -> {
                (activity as BaseActivity).selectNavItem(what)
            }
        }
    }

    fun onBannerClick(bannerExpression: String) {
        getScope().launch {
            // Quotes and square brackets are removed, then the string is split on commas:
            // ["a","b","c"] becomes a,b,c and then three uuids. Trailing empty pieces are dropped,
            // so an empty payload gives zero items.
            val pattern = """["\[\]]""".toRegex()
            val str = pattern.replace(bannerExpression, "")

            val items = str.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            setInsertedCount(items.size)

            // More than 15 uuids open the brand/series/volume tree through loadBookAncestry,
            // exactly 1 opens that book's detail screen, and any other count (including 0) shows a
            // flat list of the books.
            if(getInsertedCount() > 15) {
                this@BannersFragment.loadBookAncestry(items)
            } else if(getInsertedCount() == 1) {
                OptionsItemManager.startBookDetailActivity(requireActivity(), items[0], getScope())
            } else {
                // load the books
                toggleWebView(false)
                this@BannersFragment.putSelectionArgs(BrowseLevel.Books, items)
                // The IN clause is built for as many placeholders as there are uuids, matching the
                // arguments stored just above for the Books level.
                this@BannersFragment.putSelection(
                    BrowseLevel.Books,
                    BookContentProvider.buildInClause(
                        BookContract.UserDataEntry.qualifyColumn("user_data_book_uuid"),
                        getInsertedCount()
                    )
                )
                if(!DeviceUtils.isLargeScreen(activity)) requireActivity()
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                // loadFlat clears the parent prefixes first, so the flat list is filtered only by
                // the IN clause.
                loadFlat()
            }
        }
    }

    private fun loadBookAncestry(bookUuids: Array<String>) {

        // The provider lookup runs on the IO dispatcher and execution resumes in getScope() to
        // update selections and views.
        getScope().launch {
            // Selects the volumes, series and brands that contain the given books, then loads the tree
            val ancestry: HashMap<String, HashSet<String>> = withContext(Dispatchers.IO) { BookContentProvider.getBookRelatedUuids(
                requireActivity().contentResolver, bookUuids) }

            this@BannersFragment.putSelectionArgs(BrowseLevel.Books, bookUuids)

            try {
                // A missing "volumes", "series" or "brands" key throws at !!. It is caught below,
                // logged with the first and last uuid, and the launch ends before any selection
                // strings are written.
                putSelectionArgs(
                    BrowseLevel.Volumes,
                    ancestry["volumes"]!!.toTypedArray<String>()
                )
                putSelectionArgs(
                    BrowseLevel.Series,
                    ancestry["series"]!!.toTypedArray<String>()
                )
                putSelectionArgs(
                    BrowseLevel.Brands,
                    ancestry["brands"]!!.toTypedArray<String>()
                )
            } catch (ne: NullPointerException) {
                val rangeBeg = bookUuids[0]
                val rangeEnd = bookUuids[bookUuids.size - 1]
                AppLogger.warn("AlteVan.BannersFragment",
                    String.format("Error getting book ancestry from banner starting with book %s and ending with book %s",
                        rangeBeg, rangeEnd)
                )
                return@launch
            }

            // Each level gets an IN clause with as many placeholders as the uuids stored for it,
            // so every level shows only the ancestors of the banner's books.
            putSelection(BrowseLevel.Books, BookContentProvider.buildInClause(
                BookContract.UserDataEntry.qualifyColumn("user_data_book_uuid"),
                bookUuids.size))
            putSelection(BrowseLevel.Volumes, BookContentProvider.buildInClause(
                BookContract.VolumeEntry.qualifyColumn("volume_uuid"),
                ancestry["volumes"]!!.size))
            putSelection(BrowseLevel.Series, BookContentProvider.buildInClause(
                BookContract.SeriesEntry.qualifyColumn("series_uuid"),
                ancestry["series"]!!.size))
            putSelection(BrowseLevel.Brands, BookContentProvider.buildInClause(
                BookContract.BrandEntry.qualifyColumn("brand_uuid"),
                ancestry["brands"]!!.size))

            this@BannersFragment.setForwardDrilling(true)
            this@BannersFragment.toggleWebView(false)
            if(!DeviceUtils.isLargeScreen(activity)) requireActivity()
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            this@BannersFragment.loadTree()
        }
    }

    /**
     * The returned column holds the parent uuid for the current level; Brands is the top and has
     * no parent filter.
     */
    private fun getSelectionPrefix(): String? {
        return when (this.getCurrentType()) {
            BrowseLevel.Series -> BookContract.SeriesEntry.qualifyColumn("series_brand_uuid")
            BrowseLevel.Volumes -> BookContract.VolumeEntry.qualifyColumn("volume_series_uuid")
            BrowseLevel.Books -> BookContract.BookEntry.qualifyColumn("book_volume_uuid")
            BrowseLevel.Brands -> null
            else -> null
        }
    }

    private fun putSelectionPrefix(type: BrowseLevel, uuid: String?) {
        // Called after drillForward has advanced the level, so drilling into brand X yields the
        // series brand-uuid column followed by ='X' AND , which getSelectionFor places before the
        // Series IN clause.
        selectionPrefixesMap[type] = this.getSelectionPrefix() + "='" + uuid + "' AND "
    }

    override fun drillForward(data: Cursor) {

        this.toggleEmptyView(false)
        this.setForwardDrilling(true)

        val uuid: String? = this.getUuidFromCursor(data)

        // buildUri must run before setCurrentType, since it maps the level being left to the next
        // level's URI.
        this.setUri(this.buildUri(uuid))

        this.setCurrentType(this.getCurrentType()!!.child())

        putSelectionPrefix(this.getCurrentType()!!, uuid)
        this.initLoader()
    }

    fun isConnectionFailed(): Boolean {
        // The failure panel's visibility doubles as the connection-failed state; it is false when
        // there is no view.
        return view?.findViewById<View>(R.id.connection_failure)?.visibility == View.VISIBLE
    }

    private fun setConnectionFailureVisible(value: Boolean) {

        if(view == null) return
        val connectionFailure: View? = this.view!!.findViewById(R.id.connection_failure)

        if(value) {
            // Showing the failure panel also drops the list loader; the !! below expects the
            // failure view to exist whenever the root view does.
            this.restartLoader()
            connectionFailure!!.visibility = View.VISIBLE
        } else {
            connectionFailure!!.visibility = View.GONE
        }
    }

    private fun markLoading() {
        this.pageLoading = true
        this.pageLoaded = false
    }

    fun isWebViewVisible(): Boolean {
        return if(webView != null) webView!!.visibility == View.VISIBLE else false
    }

    private fun putSelection(which: BrowseLevel, selection: String) {
        this.selectionsMap[which] = selection
    }

    private fun putSelectionArgs(whichLevel: BrowseLevel, ids: Array<String>) {
        this.selectionArgsMap[whichLevel] = ids
    }

    private fun restartLoader() {
        this.toggleEmptyView(false)
        // Only the loader with id 1 is destroyed, so a later initLoader builds a new query from
        // the current maps.
        LoaderManager.getInstance(this).destroyLoader(1)
        this.setForwardDrilling(false)
    }

    private fun getSelectionUri():  Uri? {
        // The reverse of buildUri: it gives the parent level's URI and is called by goUp before
        // the level moves up.
        return when (this.getCurrentType()) {
            BrowseLevel.Series -> BookContract.BrandEntry.contentUri
            BrowseLevel.Volumes -> BookContract.SeriesEntry.contentUri
            BrowseLevel.Books -> BookContract.VolumeEntry.contentUri
            BrowseLevel.Brands -> null
            else -> null
        }
    }

    private fun getSelectionFor(whichType: BrowseLevel): String? {
        // Without a prefix only the level's own clause is returned; with one, e.g. a Volumes
        // prefix plus an IN clause of two placeholders, the result is the parent filter ANDed with
        // that IN clause.
        val prefix = this.selectionPrefixesMap[whichType] ?: return this.selectionsMap[whichType]
        return prefix + this.selectionsMap[whichType]
    }

    /**
     * Returns the stored clause without the parent prefix that getSelectionFor would add.
     */
    fun getSelection(whichType: BrowseLevel): String? {
        return this.selectionsMap[whichType]
    }

    private fun setSelectionPrefixesMap(prefixMap: EnumMap<BrowseLevel, String>) {
        this.selectionPrefixesMap = prefixMap
    }

    private fun setSelectionArgsMap(selectionArgsMap: EnumMap<BrowseLevel, Array<String>>) {
        this.selectionArgsMap = selectionArgsMap
    }

    override fun loadFlat() {
        // A flat load must not carry parent filters left from an earlier tree drill-down.
        this.selectionPrefixesMap.clear()
        super.loadFlat()
    }

    private fun setSelectionsMap(selectionsMap: EnumMap<BrowseLevel, String>) {
        this.selectionsMap = selectionsMap
    }

    override fun goUp() {
        // Forward drilling is turned off so that a single row at the parent level is not
        // re-entered automatically.
        this.toggleEmptyView(false)
        this.setForwardDrilling(false)
        this.setUri(this.getSelectionUri())
        this.setCurrentType(this.getCurrentType()!!.parent())
        this.initLoader()
    }

    override fun restoreState(data: Bundle?) {

        if(data == null) return

        // When the flag is absent this defaults to false, and the base state is restored without
        // the maps.
        this.restoringFromList = data.getBoolean("restore_from_list", false)

        if(!this.restoringFromList) {
            super.restoreState(data)
            return
        }

        this.setForwardDrilling(true)

        // Casts are unchecked against the map's key and value types. If one fails it is reported,
        // and any maps not yet assigned keep their current contents.
        try {
            this.setSelectionsMap(
                data.getSerializable("selections_map", EnumMap::class.java) as EnumMap<BrowseLevel, String>
            )
            this.setSelectionArgsMap(
                data.getSerializable("selection_args_map", EnumMap::class.java) as EnumMap<BrowseLevel, Array<String>>
            )
            this.setSelectionPrefixesMap(
                data.getSerializable("selection_prefixes_map", EnumMap::class.java) as EnumMap<BrowseLevel, String>
            )
        } catch(castException: ClassCastException) {
            AppLogger.reportError("AlteVan.BannersFragment", "Unable to cast selection map from serializable" +
                    " passed through instance state bundle.")
        }

        super.restoreState(data)
    }

    fun canRestoreList(): Boolean {
        return !this.isWebViewVisible() && !this.isConnectionFailed() && !this.pageLoading
    }

    override fun scrollToTop() {
        // Scrolling to the top also brings the banner page back in front of the list.
        this.toggleWebView(true)
        super.scrollToTop()
    }

    override fun getPreferenceKey(): String {
        return ""
    }

    fun reload() {
        // Offline goes straight to the failure panel without touching the cache.
        if(!NetworkMonitor.isOnline) {
            this.resetWebView()
            return
        }
        // The order matters: state is reset, the loader dropped and the page hidden, then the
        // failure panel is hidden and the cache wiped before the page is fetched.
        this.markLoading()
        this.restartLoader()
        this.toggleWebView(false)
        this.setConnectionFailureVisible(false)
        this.webView!!.clearCache(true)
        SettingsUtils.updateFeaturedCacheDate(this.requireContext())
        this.loadBannersUrl()
    }

    override fun onClick(v: View) {
        if (R.id.connection_failure_button == v.id) {
            this.notifyActivity(3)
        }
    }
}
