/*
 * Drives the detail screen for one book: it resolves the book from the launching intent and reads
 * it through three cursor loaders. Loader 2 fetches the book row and loader 3 its creators, and
 * the book row then starts loader 4 for the volume. onLoadFinished copies the row into fields,
 * renders the description and creators as HTML in a WebView through formatDetails, and requests an
 * enlarged cover once while online. A connectivity receiver registered in onResume and removed in
 * onPause re-syncs missing details on reconnect. The archive menu goes through FileManager and the
 * action button through BillingManager, and most view updates are launched on a MainScope that
 * onDestroy cancels.
 */
package com.altevan.digital.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.billing.BillingManager
import app.billing.BookButtonListener
import app.net.DigitalClient
import app.net.NetworkMonitor
import org.apache.commons.lang3.StringUtils
import com.altevan.digital.util.AnalyticsWrapper
import app.util.AppLogger
import app.util.BookListUtils
import app.util.DeviceUtils
import app.util.FileManager
import app.util.OptionsItemManager
import com.altevan.digital.util.Constants
import com.altevan.digital.R
import com.altevan.digital.provider.BookContentProvider
import com.altevan.digital.provider.BookContract.BookEntry
import com.altevan.digital.provider.BookContract.VolumeEntry
import com.altevan.digital.receiver.ConnectionChangeReceiver
import com.altevan.digital.ui.BookButton
import com.squareup.picasso.Picasso
import com.squareup.picasso.OkHttpDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.Locale

/**
 * Loader, click, connectivity and book-button callbacks all land on this one instance, so they
 * share the fields below and see each other's writes.
 */
class BookDetailActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ConnectionChangeReceiver.ConnectionListener, BookButtonListener {
    /**
     * Set to the FileManager instance in onCreate; used to archive the book and to find its
     * directory when measuring the downloaded size.
     */
    private var repository: FileManager? = null
    private var loaderManager: LoaderManager? = null
    private var optionsMenu: Menu? = null
    private var actionBar: ActionBar? = null

    /**
     * Built lazily by showLargeCover, reused on later taps, and dismissed in onStop.
     */
    private var coverDialog: Dialog? = null
    private var actionButton: BookButton? = null
    /**
     * Either built from the uuid in an x-altevan link or taken as the intent's own data URI;
     * creatorsUri is derived from it.
     */
    private var bookUri: Uri? = null
    private var creatorsUri : Uri? = null

    private var bookUuid: String? = null
    private var bookTitle: String? = null
    private var coverImageUrl: String? = null
    /**
     * Bitmap taken from the small cover button once it is no longer the placeholder;
     * showLargeCover falls back to it when no enlarged cover has arrived.
     */
    private var defaultCover: Bitmap? = null
    /**
     * Bitmap returned by DigitalClient.getCoverImage; showLargeCover prefers it over defaultCover.
     */
    private var enlargedCover: Bitmap? = null
    private var moreInfoUrl: String? = null
    private var description: String? = null
    private var volumeName: String? = null
    private var volumeUuid: String? = null
    /**
     * Role mapped to names in cursor order; an empty map means "not loaded yet", which
     * formatDetails shows as loading and onConnectionChange treats as a reason to re-sync.
     */
    private var creators = mutableMapOf<String, MutableList<String>>()

    /**
     * Decides whether the archive menu item is shown and whether the book directory size is
     * measured; set in onCreate, in onLoadFinished and by the archive dialog.
     */
    private var downloaded = false
    /**
     * Set just before the enlarged cover request so later cursor deliveries don't start another
     * download.
     */
    private var fetchStarted = false
    private var owned = false
    private var geoRestricted = false

    private var analytics: AnalyticsWrapper? = null
    private var price: Float = 0.0f

    /**
     * Coroutines launched here run on the main thread unless a dispatcher is given; onDestroy
     * cancels the scope.
     */
    private val scope: CoroutineScope = MainScope()

    private val connectionReceiver = ConnectionChangeReceiver()

    /**
     * onLoadFinished reads these columns by name through getColumnIndexOrThrow, so removing one
     * here makes that read throw; book_uuid alone is qualified through BookEntry.qualifyColumn.
     */
    private val bookProjection = arrayOf(
            BookEntry.qualifyColumn("book_uuid"),
            "description",
            "price",
            "more_info_url",
            "book_volume_uuid",
            "title",
            "page_count",
            "cover_image",
            "is_downloaded",
            "book_archive",
            "release_date",
            "is_owned",
            "book_version",
            "downloaded_version",
            "is_rtl",
            "user_is_new",
            "is_geo_restricted")

    /**
     * Read by bindCreators; onCreateLoader orders these rows by sort_order.
     */
    private val creatorsProjection = arrayOf(
            "role",
            "name")

    /**
     * Inserts the text into an h2 without HTML escaping; callers pass literal headings or string
     * resources.
     */
    private fun wrapHeading(text: String): String {
        val sb = StringBuilder()
        sb.append("<h2>")
        sb.append(text)
        sb.append("</h2>")
        return sb.toString()
    }

    /**
     * Returns the bitmap currently shown on the book_cover button, or null when the view or
     * drawable is missing, the drawable is not a BitmapDrawable, or the lookup throws.
     */
    private val coverBitmap: Bitmap?
        get() {
            try {
                val imageButton = this.findViewById<View>(R.id.book_cover) ?: return null
                val drawable = (imageButton as ImageButton).drawable ?: return null
                val bitDrawable = drawable as? BitmapDrawable
                return bitDrawable?.bitmap
            } catch (ex: Exception) {
                return null
            }
        }

    /**
     * Picks the large or small popup width dimension by screen size and caps it at 1024 px, so
     * 1200 becomes 1024 and 800 stays 800; this is the width requested from getCoverImage.
     */
    private val coverWidth: Int
        get() {
            val width = when {
                DeviceUtils.isLargeScreen(this) -> this.resources.getDimensionPixelSize(R.dimen.large_details_popup_cover_width_dp)
                else -> this.resources.getDimensionPixelSize(R.dimen.small_details_popup_cover_width_dp)
            }
            return when {
                // Limit enlarged cover images to a max size of 1024 pixels.
                width >= 1024 -> 1024
                else -> width
            }
        }

    /**
     * Makes the small cover tappable and loads coverImageUrl into it through Picasso; the
     * loading_cover drawable is shown until the image arrives, and fit() scales it to the button's
     * size.
     */
    private fun getSmallCover() {
        val coverButton = findViewById<ImageButton>(R.id.book_cover)!!
        coverButton.tag = null
        coverButton.setOnClickListener(this)
        scope.launch {
            val t = OkHttpDownloader(this@BookDetailActivity)
            Picasso.Builder(this@BookDetailActivity)
                    .downloader(t)
                    .build()
            Picasso.with(this@BookDetailActivity).load(coverImageUrl).placeholder(R.drawable.loading_cover).fit().into(coverButton)
        }
    }

    /**
     * Reports true when the cover button has no bitmap at all, and otherwise compares its pixels
     * with the loading_cover resource through sameAs; any exception yields false, so callers then
     * skip reloading the cover.
     */
    private fun isPlaceholderCover(): Boolean {
        try {
            val coverImage = this.findViewById<View>(R.id.book_cover)
            val coverButton = coverImage as? ImageButton
            val drawable = coverButton?.drawable ?: return true
            val coverBitmap = (drawable as? BitmapDrawable)?.bitmap ?: return true
            val placeholder = ResourcesCompat.getDrawable(resources, R.drawable.loading_cover, null)
                val placeholderBitmap = (placeholder as? BitmapDrawable)?.bitmap
            return coverBitmap.sameAs(placeholderBitmap) 
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Confirmation dialog for archiving. OK disables the menu item, archives through FileManager,
     * clears downloaded and pushes the new state to the action button; cancel only dismisses. It
     * always returns true.
     */
    private fun showArchiveDialog(item: MenuItem): Boolean {
        val alert = AlertDialog.Builder(this).create()
        alert.setCancelable(true)
        alert.setCanceledOnTouchOutside(true)
        alert.setIcon(R.drawable.ic_launcher_altevan)
        alert.setTitle("Archive Book")
        val messageText = String.format(getString(R.string.archive_confirm), bookTitle)
        alert.setMessage(messageText)
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok)) { di, _ ->
            item.isEnabled = false
            repository?.archiveBook(bookUuid!!)
            downloaded = false
            updateAndEnableButton()
            di.dismiss()
        }
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no)) { di, _ ->
            di.dismiss()
        }
        alert.show()
        return true
    }

    /**
     * Fills the map only while it is empty, so a cursor delivered again does not add duplicate
     * names; refreshBook clears the map so that fresh rows are taken in.
     */
    private fun bindCreators(data: Cursor?) {
        if (data != null) {
            if (creators.isEmpty()) {
                // Rows (Writer, A), (Artist, B), (Writer, C) give {Writer: [A, C], Artist: [B]},
                // with each role's names in cursor order.
                while (data.moveToNext()) {
                    val role = data.getString(data.getColumnIndexOrThrow("role"))
                    val name = data.getString(data.getColumnIndexOrThrow("name"))
                    if (creators.containsKey(role)) {
                        creators[role]!!.add(name)
                    } else {
                        val list = LinkedList<String>()
                        list.add(name)
                        creators[role] = list
                    }
                }
                // Re-renders the WebView so the creators replace the loading text.
                formatDetails()
            }
        }
    }

    // Create and show a Dialog with a larger version of the cover image.
    private fun showLargeCover() {

        // Cache the default cover image, in case we want to re-use it later.
        if (defaultCover == null && !isPlaceholderCover()) {
            // Caching only a non-placeholder bitmap keeps the loading image out of the enlarged
            // dialog when no enlarged cover has arrived.
            defaultCover = coverBitmap
        }

        // Chosen before the dialog is built, so an enlarged cover that arrived earlier is
        // preferred on every call.
        var coverToShow: Bitmap? = enlargedCover ?: defaultCover

        // Create the dialog only once.
        if (coverDialog == null) {
            coverDialog = Dialog(this, R.style.BlankDialog)
            coverDialog!!.setContentView(R.layout.large_cover_dialog)
            // check if device is large enough for scaled dialog and resize
            val displayWidth = resources.displayMetrics.widthPixels
            val displayHeight = resources.displayMetrics.heightPixels
            val isLargeDevice = DeviceUtils.isLargeScreen(this)
            val coverWidth = when {
                isLargeDevice -> this.resources.getDimensionPixelSize(R.dimen.large_details_popup_cover_width_dp)
                else -> this.resources.getDimensionPixelSize(R.dimen.small_details_popup_cover_width_dp)
            }
            val coverHeight = when {
                isLargeDevice -> this.resources.getDimensionPixelSize(R.dimen.large_details_popup_cover_height_dp)
                else -> this.resources.getDimensionPixelSize(R.dimen.small_details_popup_cover_height_dp)
            }
            // The window is given the cover dimensions only when the display is strictly larger on
            // both axes; otherwise the dialog keeps the size from its layout.
            if (displayHeight > coverHeight && displayWidth > coverWidth) {
                coverDialog?.window?.setLayout(coverWidth, coverHeight)
            }
            coverDialog?.setCancelable(true)
            coverDialog?.setCanceledOnTouchOutside(true)
        }

        // Clicking this button inside the dialog reaches onClick, which dismisses the dialog.
        val coverButton = coverDialog!!.findViewById<ImageButton>(R.id.cover_entry)!!
        val descriptionText = String.format("%s: %s", bookTitle, getString(R.string.enlarged_book_cover_content_description))
        setBookCoverContentDescription(coverButton, descriptionText)

        // Prefer the enlarged cover, fall back to the cached default cover.
        coverButton.setImageBitmap(coverToShow)
        coverButton.setOnClickListener(this)
    }

    // Re-render HTML content and sync the book details again, in full (no stored etag), so unchanged details return too.
    private suspend fun refreshBook() {
        // Clearing these makes formatDetails show loading text again, and reopens the null check
        // in onLoadFinished and the empty check in bindCreators so new data is accepted.
        description = null
        creators.clear()
        // Clear webview of previous data and re-render UI.
        formatDetails()
        // Suspends, so callers launch refreshBook inside scope.
        OptionsItemManager.syncBookDetails(this, bookUuid!!, true, scope)
    }

    /**
     * Posts to the main dispatcher so that it can be called from the Default-dispatcher coroutine
     * in onLoadFinished.
     */
    private fun setBookCoverContentDescription(view: View, text: String) {
        scope.launch(Dispatchers.Main) {
            view.contentDescription = text
        }
    }

    /**
     * Turns a yyyy-MM-dd string into "MMMM dd, yyyy" with US month names; a null or unparsable
     * string leaves the date view empty, and a parse failure is logged.
     */
    private fun setBookDate(dateString: String?) {
        var dateText = ""
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val target = SimpleDateFormat("MMMM dd, yyyy", Locale.US)
        // The release date may not be loaded yet.
        if (dateString != null) {
            try {
                val date = formatter.parse(dateString)!!
                // Now format the date
                dateText = target.format(date)
            } catch (parseException:ParseException) {
                AppLogger.reportError("Inkwell.BookDetailActivity", "could not parse date from string $dateString")
            }
        }

        scope.launch(Dispatchers.Main) {
            val textView = findViewById<TextView>(R.id.book_date)!!
            textView.text = dateText
        }
    }

    /**
     * Writes "N Pages" into book_size; setBookSize later appends the size after a " | " separator.
     */
    private fun setBookLength(length: Int) {
        scope.launch(Dispatchers.Main) {
            val textView = findViewById<TextView>(R.id.book_size)!!
            textView.text = String.format("%d Pages", length)
        }
    }

    /**
     * Keeps only the text before the first " | " and appends the size, so repeated calls replace
     * the size: "120 Pages | 5 MB" with "6 MB" becomes "120 Pages | 6 MB".
     */
    private fun setBookSize(size: String) {
        scope.launch(Dispatchers.Main) {
            val textView = findViewById<TextView>(R.id.book_size)!!
            textView.text = String.format("%s | %s", textView.text.split(" | ")[0], size)
        }
    }

    private fun setBookTitle(title: String?) {
        scope.launch(Dispatchers.Main) {
            val textView = findViewById<TextView>(R.id.book_title)!!
            textView.text = title
            textView.isSelected = true // for marquee
        }
    }

    /**
     * Re-finds the action button and pushes the current ownership, download, restriction and price
     * state. bookUuid and bookTitle must already be set, and a missing more-info URL is passed as
     * an empty string.
     */
    private fun updateAndEnableButton() {
        scope.launch(Dispatchers.Main) {
            actionButton = findViewById(R.id.action_button)
            actionButton?.updateButtonInfo(this@BookDetailActivity, bookUuid!!, bookTitle!!, moreInfoUrl ?: "", downloaded, owned, geoRestricted, price)
            actionButton?.isEnabled = true
        }
    }

    /**
     * Uses the main looper and a weak reference to the activity, so messages run on the UI thread
     * and a pending message cannot keep a finished activity alive. Any message scrolls the details
     * view to the top, and exceptions are swallowed.
     */
    private val uiHandler = ScrollHandler(this)
    private class ScrollHandler(activity: BookDetailActivity) : Handler(Looper.getMainLooper()) {
        private val activityRef: WeakReference<BookDetailActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            try {
                val activity = activityRef.get() ?: return
                val scrollView = activity.findViewById<ScrollView>(R.id.details_scroll_view)!!
                scrollView.scrollTo(0, 0)
                scrollView.requestLayout()
            } catch (exception:Exception) {
                // Unknown exception
            }
        }
    }

    /**
     * Id 3 loads creators sorted by sort_order and id 2 loads the book row; any other id, in
     * practice 4 from onLoadFinished, loads the volume matching volumeUuid. The matching URI or
     * uuid must be set before initLoader, or the !! throws.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val cursor: CursorLoader
        cursor = when (id) {
            3 -> {
                CursorLoader(this, creatorsUri!!, creatorsProjection, null, null, "sort_order ASC")
            }
            2 -> {
                CursorLoader(this, bookUri!!, bookProjection, null, null, null)
            }
            else -> {
                CursorLoader(this, VolumeEntry.contentUri, null,
                        "volume_uuid = ?", arrayOf(volumeUuid!!), null)
            }
        }
        return cursor
    }

    /**
     * Runs only when the device is online: it re-syncs the book if the description or creators are
     * still missing, and reloads the small cover if only the placeholder shows.
     */
    override fun onConnectionChange() {
        if (NetworkMonitor.isOnline) {
            if (description == null || creators.isEmpty()) {
                    scope.launch {
                        refreshBook()
                    }
            }
            if (isPlaceholderCover() ){ getSmallCover() }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun formatDetails() {
        scope.launch(Dispatchers.Main) {
            val content = findViewById<WebView>(R.id.book_description)!!
            content.settings.javaScriptEnabled = true
            content.isHorizontalScrollBarEnabled = false
            content.isVerticalScrollBarEnabled = false

            val sb = StringBuilder()

            val descriptionDiv: String
            val creatorsDiv: String
            val geoRestrictDiv: String

            // The expandText class is added only once a real description is present.
            if (description != null) {
                descriptionDiv = "<div class=\"content expandText\">"
                sb.append(descriptionDiv)
                // Description heading.
                sb.append(wrapHeading("Description"))
                // Description body.
                sb.append(description)
            } else {
                descriptionDiv = "<div class=\"content\">"
                sb.append(descriptionDiv)
                sb.append(wrapHeading("Description"))
                if (NetworkMonitor.isOnline) {
                    sb.append(getString(R.string.loading))
                } else {
                    sb.append(getString(R.string.details_no_connection))
                }
            }
            sb.append("</div>")

            // Creators heading.
            creatorsDiv = "<div class=\"content\">"
            sb.append(creatorsDiv)
            sb.append(wrapHeading("Creators"))
            if (creators.isNotEmpty()) {
                sb.append("<ul>")
                // Creators body.
                for ((key, value) in creators) {
                    sb.append("<li><b>").append(TextUtils.htmlEncode(key)).append("</b>: ")
                    for (name in value) {
                        sb.append(TextUtils.htmlEncode(name))
                        // A separator follows a name unless that name's last index is the final
                        // slot, so [A, B, C] renders "A, B, C".
                        if (value.lastIndexOf(name) < value.size - 1) {
                            sb.append(", ")
                        }
                    }
                    sb.append("</li>")
                }
                sb.append("</ul>")
            } else {
                if (NetworkMonitor.isOnline) {
                    sb.append(getString(R.string.loading))
                }
            }
            sb.append("</div>")

            // This div is always emitted, but it holds a heading and body only when geoRestricted
            // is set.
            geoRestrictDiv = "<div class=\"content geoRestrict\">"
            sb.append(geoRestrictDiv)
            if (geoRestricted) {
                sb.append(wrapHeading(getString(R.string.geo_restriction_heading)))
                sb.append("<p>").append(getString(R.string.geo_restriction_body)).append("</p>")
            }
            sb.append("</div>")

            // Close body and html tags.
            sb.append("</body></html>")
            content.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "UTF-8", null)
            // Add js bridge functions for hooking custom HTML stuff into the app.
            content.addJavascriptInterface(JsBridge(uiHandler), "AlteVan")
        }
    }

    /**
     * Nothing is released here; the fields keep the last values read from the cursors.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    /**
     * Called as soon as the loader has finished loading the data.
     *
     * @param loader set data accordingly.
     * @param data   data to display.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // Results are routed by loader id: 3 goes to bindCreators, 4 only supplies volume_name for
        // the share text, 2 fills the book fields, and any other id is ignored.
        if (loader.id == 3) {
            bindCreators(data)
            return
        }
        if (loader.id == 4) {
            if (data.moveToFirst()) {
                volumeName = data.getString(data.getColumnIndexOrThrow("volume_name"))
            }
            return
        }
        if (loader.id != 2) return

        var uuid : String? = null
        // Make sure cursor has results and move to that first record.
        if (data.moveToFirst()) {
            uuid = data.getString(data.getColumnIndexOrThrow("book_uuid"))
            bookUuid = uuid
        }
        // Everything in this block depends on a row having been found; an empty cursor leaves the
        // previous field values in place.
        if (uuid != null) {
            volumeUuid = data.getString(data.getColumnIndexOrThrow("book_volume_uuid"))
            // Using bookUuid, now load the volume to get our volume info.
            val volumeLoader = LoaderManager.getInstance(this)
            // initLoader reuses an existing loader with id 4, so a later book row does not restart
            // the volume query with a new volumeUuid.
            volumeLoader.initLoader(4, null, this)
            bookTitle = data.getString(data.getColumnIndexOrThrow("title"))
            setBookTitle(bookTitle)
            val isIncludedColumn = data.getColumnIndexOrThrow("is_owned")
            owned = data.getInt(isIncludedColumn) > 0
            price = data.getFloat(data.getColumnIndexOrThrow("price"))
            val isDownloads = data.getColumnIndexOrThrow("is_downloaded")
            downloaded = data.getInt(isDownloads) > 0
            val isGeoRestrictedColumn = data.getColumnIndexOrThrow("is_geo_restricted")
            geoRestricted = data.getInt(isGeoRestrictedColumn) > 0

            // The description is taken only while it is null, so repeated deliveries do not
            // re-render unless refreshBook has cleared it.
            if (description == null) {
                description = data.getString(data.getColumnIndexOrThrow("description"))
                // Clear webview of previous data and re-render creators and description UI.
                formatDetails()
            }

            val coverIndex = data.getColumnIndexOrThrow("cover_image")
            coverImageUrl = data.getString(coverIndex)

            val moreInfoIndex = data.getColumnIndexOrThrow("more_info_url")
            val moreInfoString = data.getString(moreInfoIndex)
            // An empty or null URL leaves moreInfoUrl unset and hides the share item in any menu
            // already created.
            if (!TextUtils.isEmpty(moreInfoString)) {
                moreInfoUrl = moreInfoString
            } else {
                val errorMessage = "Book more info url is null, disabling share button."
                AppLogger.warn("Inkwell.BookDetailActivity", errorMessage)
                optionsMenu?.findItem(R.id.share)?.isVisible = false
            }
            // The menu may have been prepared before this row: share and archive follow it now.
            invalidateOptionsMenu()
            updateAndEnableButton()
            setBookLength(data.getInt(data.getColumnIndexOrThrow("page_count")))

            setBookDate(data.getString(data.getColumnIndexOrThrow("release_date")))
        }

        // Runs even when the cursor was empty, so a missing small cover is still requested.
        if (isPlaceholderCover() ){ getSmallCover() }
        // set content description with book title and cover
        scope.launch(Dispatchers.Default) {
            val coverImage = findViewById<View>(R.id.book_cover)!!
            val descriptionText = String.format("%s: %s", bookTitle, getString(R.string.default_book_cover_content_description))
            setBookCoverContentDescription(coverImage, descriptionText)
        }

        // Only load a larger cover version if the devices is online and a fetch isn't already in progress.
        if (!NetworkMonitor.isOnline || fetchStarted) {
            // When no fetch starts, the downloaded size is still measured and shown.
            if (downloaded) {
                scope.launch {
                    val dirSize = FileManager.formattedSizeOfDirectory(repository!!.getBookDir(bookUuid!!))
                    setBookSize(dirSize)
                }
            }
            return
        }
        // onLoadFinished runs on the main thread, so posts through this handler set enlargedCover
        // and touch views there.
        val mainHandler = Handler()
        // Without a cover URL there is nothing to fetch; fetchStarted stays false, so a later
        // delivery can still try.
        if (StringUtils.isEmpty(coverImageUrl)) {
            return
        }

        val client = DigitalClient.getInstance()
        // Ensure that we only start one download for the cover.
        fetchStarted = true
        scope.launch {
            val bitmap = client.getCoverImage(coverImageUrl!!, coverWidth)
            mainHandler.post {
                enlargedCover = bitmap
                // This only prepares the dialog with the enlarged bitmap; it is shown only after a
                // cover tap in onClick.
                showLargeCover()
            }
        }
        // Runs alongside the cover request, so the size appears without waiting for the cover.
        if (downloaded) {
            scope.launch {
                val dirSize = FileManager.formattedSizeOfDirectory(repository!!.getBookDir(bookUuid!!))
                setBookSize(dirSize)
            }
        }

    }

    /**
     * Handler for clicks on the cover images.
     *
     * @param view clicked view.
     */
    override fun onClick(view: View) {
        // A tap on the small cover prepares and shows the enlarged dialog, and a tap on the
        // enlarged image closes it.
        when (view.id) {
            R.id.book_cover -> {
                showLargeCover()
                coverDialog?.show()
            }
            R.id.cover_entry -> coverDialog?.dismiss()
        }
    }

    /**
     * Sets the view from layout, resolves the book from the intent and starts the loaders.
     *
     * @param savedInstanceState bundle from previous state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        analytics = AnalyticsWrapper.getInstance()

        setContentView(R.layout.book_detail)

        actionBar = supportActionBar
        repository = FileManager.getInstance()

        val intentUri = intent.data
        // For x-altevan links the first path segment is the book uuid and the content URI is built
        // from it; otherwise the intent data is already the book URI and its last segment is the
        // uuid.
        if ("x-altevan" == intentUri?.scheme) {
            bookUuid = intentUri!!.pathSegments[0]
            bookUri = BookEntry.getBookUri(bookUuid!!)
        } else {
            bookUuid = intentUri?.lastPathSegment
            this.bookUri = intentUri
        }

        scope.launch {
            // onLoadFinished later overwrites this flag from the is_downloaded column, so the flag
            // holds whichever value was written last.
            downloaded = BookListUtils.isBookDownloaded(this@BookDetailActivity, bookUuid!!)
        }

        // Appends a "creators" segment to the book URI; stays null if bookUri is null.
        creatorsUri = bookUri?.buildUpon()?.appendPath("creators")?.build()
        creators = mutableMapOf()

        // Configure the action bar.
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Bind action button to purchasing activity
        val billingManager = BillingManager
        // Starts connecting early so billing is more likely to be ready by the time the action
        // button is tapped; onBookButtonClick checks again.
        if (!billingManager.isBillingReady()) {
            billingManager.connectToPlayBillingService()
        }
        actionButton = findViewById<View>(R.id.action_button) as BookButton
        actionButton?.setPurchaseActivity(this)

        // Prepare the loaders.
        loaderManager = LoaderManager.getInstance(this)
        // Only loaders 2 and 3 start here; loader 4 needs volumeUuid, which the book row supplies.
        loaderManager!!.initLoader(2, null, this)
        loaderManager!!.initLoader(3, null, this)
    }

    /**
     * Set the details screen menu.
     *
     * @param menu main options menu.
     * @return true for success.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.book_detail_menu, menu)
        optionsMenu = menu
        return true
    }

    override fun onDestroy() {
        // Cancelling first stops queued UI coroutines from touching views of a destroyed activity.
        scope.cancel()
        loaderManager!!.destroyLoader(2)
        loaderManager!!.destroyLoader(3)
        super.onDestroy()
    }

    /**
     * Archive and refresh run in coroutines, and share builds its text from volumeName and
     * moreInfoUrl; every other item is handed to OptionsItemManager, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        val consumed: Boolean
        if (itemId == R.id.archive) {
            lifecycleScope.launch {
                showArchiveDialog(item)
            }
            consumed = true
        }
        else if (itemId == R.id.request_refresh) {
            scope.launch {
                if (NetworkMonitor.isOnline) {
                    refreshBook()
                } else {
                    Toast.makeText(this@BookDetailActivity, R.string.details_no_connection, Toast.LENGTH_LONG).show()
                }
            }
            consumed = true
        }
        else if (itemId == R.id.share) {
            analytics?.trackShare(bookUuid!!, bookTitle!!)
            // moreInfoUrl is non-null whenever the share item is visible, because
            // onPrepareOptionsMenu hides it otherwise; the UTM constant is appended to the URL.
            val shareText = String.format("I'm reading %s digital #comics @InkwellPress %s", volumeName, moreInfoUrl!! + Constants.GOOGLE_ANALYTICS_UTM_STRING)
            scope.launch {
                OptionsItemManager.shareText(this@BookDetailActivity, bookTitle!!, shareText, scope)
            }
            consumed = true
        }
        else {
            consumed = OptionsItemManager.onOptionsItemSelected(itemId, this, scope)
        }
        return consumed
    }

    /**
     * Unregister the connection receiver.
     */
    override fun onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
        // and that case is ignored here.
        try {
            this.unregisterReceiver(connectionReceiver)
        } catch (ignoreException: IllegalArgumentException) {
            // Receiver was not registered.
        }
        super.onPause()
    }

    /**
     * Runs again after invalidateOptionsMenu in onLoadFinished, so the menu follows the loaded
     * row: archive is visible and enabled only when downloaded, and share only when a more-info
     * URL is set.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Update our menu options per our downloaded state.
        super.onPrepareOptionsMenu(menu)
        val archiveItem = menu.findItem(R.id.archive)
        if (downloaded) {
            archiveItem.isEnabled = true
            archiveItem.isVisible = true
        } else {
            archiveItem.isEnabled = false
            archiveItem.isVisible = false
        }
        // A book without a more info url has nothing to share.
        menu.findItem(R.id.share).isVisible = moreInfoUrl != null
        return true
    }

    /**
     * Register the connection receiver.
     */
    override fun onResume() {
        super.onResume()
        // Register to receive any connection changes.
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // Paired with the unregister in onPause, so connectivity callbacks arrive only while the
        // activity is in the foreground.
        registerReceiver(connectionReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        // Keeps the enlarged cover dialog from staying attached to a window that is no longer
        // visible.
        coverDialog?.dismiss()
    }

    /**
     * When billing is not ready, a toast is shown. Otherwise the purchase uuid is resolved on the
     * Default dispatcher, the purchase flow starts, the book is marked as purchasing in the
     * provider, and the button shows the purchasing state.
     */
    override fun onBookButtonClick(uuid: String, button: BookButton) {
        val resolver = this.contentResolver
        scope.launch {
            if (!BillingManager.isBillingReady()) {
                Toast.makeText(this@BookDetailActivity, getString(R.string.in_app_billing_unsupported), Toast.LENGTH_LONG).show()
            } else {
                val overrideUuid = withContext(scope.coroutineContext + Dispatchers.Default) { BookListUtils.getGoogleUuid(resolver, uuid) }
                BillingManager.beginPurchase(this@BookDetailActivity, overrideUuid, button)
                AppLogger.debug("Inkwell.BookDetailActivity", "IAP request sent to Google Play for book purchaseUuid: $overrideUuid")
                BookContentProvider.setPurchasing(resolver, uuid, true)
                button?.setBookState(BookButton.BookState.IS_PURCHASING)
            }
        }
    }

    /**
     * Bridge to html defined javascript to push custom html functions into the app.
     *
     * @param handler handler that scrolls the details view.
     */
    private inner class JsBridge(private val handler: Handler) {
        /**
         * Scroll the details view to the top.
         */
        @JavascriptInterface
        fun scrollToTop() {
            // The message's what value is not read; any message makes ScrollHandler scroll to the
            // top.
            handler.sendEmptyMessage(0)
        }
    }

    companion object
}
