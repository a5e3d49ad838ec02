/*
 * Displays a downloaded comic book one page at a time and keeps the reading position in step with
 * the content provider and the server. onCreate takes the book uuid from saved state or the
 * launching intent and starts a cursor loader. onLoadFinished builds a BookBean and a
 * ReaderPagerAdapter, then initReaderPager checks the book directory, may fetch remote progress to
 * offer a jump dialog, and wires up the ReaderViewPager, seek bar and action bar. From then on the
 * pager's BookStateListener callbacks move the seek bar, write local progress and, on the last
 * page, look up the next book in the series for the end dialog. Guided mode and whether the remote
 * sync already ran are saved in onSaveInstanceState and read back in onCreate.
 */
package com.altevan.digital.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.adapter.ReaderPagerAdapter
import app.net.DigitalClient
import app.net.NetworkMonitor
import app.settings.SettingsUtils
import org.apache.commons.lang3.StringUtils
import com.altevan.digital.util.AnalyticsWrapper
import app.util.AppLogger
import app.util.DeviceUtils
import app.util.FileManager
import app.util.OptionsItemManager
import com.altevan.digital.R
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.beans.BookBean
import com.altevan.digital.provider.BookContract.BookEntry
import com.altevan.digital.provider.BookContract.SeriesEntry
import com.altevan.digital.ui.EndOfBookDialog
import com.altevan.digital.ui.ReaderViewPager
import com.altevan.digital.ui.ToggleVisibleView
import com.altevan.digital.util.Constants
import com.altevan.digital.util.NotificationHelper
import com.altevan.digital.util.ReviewNag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ReaderActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener,
    ReaderViewPager.BookStateListener, LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Coroutines launched here run on the main thread unless a dispatcher is given; onDestroy
   * cancels the scope so pending dialogs, toasts and progress uploads stop with the activity.
   */
  private val scope = MainScope()
  private lateinit var analyticsWrapper: AnalyticsWrapper
  private var pager: ReaderViewPager? = null
  private var pagerAdapter: ReaderPagerAdapter? = null
  private var pageSeekBar: SeekBar? = null
  private var pageLabel: TextView? = null
  private var optionsMenu: Menu? = null
  /**
   * Held so that onDestroy can dismiss the end-of-book dialog and not leave it attached to a dead
   * window.
   */
  private var endDialog: AlertDialog? = null

  private var book: BookBean? = null
  /**
   * First read from the cursor in onLoadFinished, then overridden by the intent extra in
   * initReaderPager; recordPageIndex sends it to the server along with the page.
   */
  private var viewportIndex: Int = 0
  private var currentPageIndex = 0
  private var isGuidedMode = false
  /**
   * Saved across recreation so the remote progress check and its dialog happen once per reading
   * session, not again after every rotation.
   */
  private var isProgressSyncAttempted = false
  /**
   * Set by onReady in onLoadFinished so that a later cursor delivery skips the one-time setup of
   * the book and pager.
   */
  private var cursorLoaded = false
  /**
   * Filled from the book row and used only by getSeriesName when the share text is built.
   */
  private var seriesUuid = ""

  /**
   * Clears the adapter's views only when both the adapter and the pager exist, that is only after
   * initReaderPager has run.
   */
  private fun releasePagerMemory() {
    if (pagerAdapter != null && pager != null) {
      pagerAdapter!!.clearViews()
    }

    System.gc()
  }

  /**
   * On success the returned cursor is open and positioned on the first row, and the caller must
   * close it. Returns null when the book has no nextInSeries uuid or no catalog row matches; in
   * the second case the empty cursor is closed here.
   */
  private fun findNextBookCursor(): Cursor? {
    val book = this@ReaderActivity.book!!
    val nextBookUuid = book.nextInSeries ?: return null

    val contentUri = BookEntry.catalogUri
    val projection = arrayOf(
        "title", "book_uuid",
        "book_archive", "is_rtl",
        "is_downloaded", "is_owned")
    val selection = "book_uuid=?"
    val selectionArgs = arrayOf(nextBookUuid)
    val c = contentResolver.query(contentUri, projection, selection, selectionArgs, null)
    if (c != null && c.moveToFirst()) {
      return c
    }
    c?.close()
    return null
  }

  /**
   * Returns an empty string when no series row matches or the series_name column is absent, so the
   * share text still forms.
   */
  private fun getSeriesName(): String {
    var seriesName = ""
    val c = contentResolver.query(SeriesEntry.contentUri, null,
        "series_uuid = ?", arrayOf<String>(seriesUuid), null)
    if (c != null && c.moveToFirst()) {
      val index = c.getColumnIndex("series_name")
      if (index >= 0) {
        seriesName = c.getString(index)
      }
    }
    c?.close()
    return seriesName
  }

  /**
   * Runs on the IO dispatcher and yields a Bundle that pairs the local progress row with the
   * server manifest for applyRemoteProgress. It yields null when offline, before the book is
   * loaded, when no local user row exists, or when the manifest request fails.
   */
  private fun loadUserBookDetails() = scope.async(Dispatchers.IO) {
    if (!NetworkMonitor.isOnline) return@async null
    val book: BookBean = book ?: return@async null

    val uri = BookEntry.getUserDataUri(book.bookUuid)
    // The !! makes a null cursor from the provider throw inside the deferred, and await rethrows
    // it in initReaderPager.
    val c = contentResolver.query(uri, null, null, null, null)!!
    if (!c.moveToFirst()) {
      c.close()
      return@async null
    }

    val digitalClient = DigitalClient.getInstance()
    val pageIndexCol = c.getColumnIndex("page_index")
    val viewportIndexCol = c.getColumnIndex("viewport_index")
    val modifiedCol = c.getColumnIndex("modified_at")
    // Defaults of 1 and "error" apply only when the matching column is absent from the user-data
    // row.
    var pageIndex = 1
    var viewportIndex = 1
    var modified = "error"

    if (pageIndexCol >= 0) pageIndex = c.getInt(pageIndexCol)

    if (viewportIndexCol >= 0) viewportIndex = c.getInt(viewportIndexCol)

    if (modifiedCol >= 0) modified = c.getString(modifiedCol)

    // The cursor is closed in both branches before returning, because the manifest call sits
    // between opening it and the return.
    when (val result = digitalClient.getBookManifest(book.bookUuid, this@ReaderActivity)) {
      is app.books.Result.Error -> {
        c.close()
        return@async null
      }

      is app.books.Result.Success -> {
        val data = Bundle().apply {
          putInt("local_page", pageIndex)
          putInt("local_viewport", viewportIndex)
          putString("local_modified", modified)
          putInt("remote_page", result.result.currentPage)
          putInt("remote_viewport", result.result.currentViewPort)
          putString("remote_modified", result.result.modifiedAt)
        }
        c.close()
        return@async data
      }
    }
  }

  /**
   * A null bundle means the check was skipped or failed, so the reader stays where local progress
   * put it.
   */
  private fun applyRemoteProgress(data: Bundle?) {
    if (data == null) return

    val remotePage = data.getInt("remote_page")
    val remoteViewport = data.getInt("remote_viewport")
    val localPage = data.getInt("local_page")
    val localViewport = data.getInt("local_viewport")
    // The server reports 1-based numbers while local progress is stored zero-based. For example
    // remote page 12, viewport 3 becomes 11 and 2; if the local row also holds 11 and 2 no dialog
    // is shown.
    val serverPageIndex: Int = remotePage - 1
    val serverViewportIndex: Int = remoteViewport - 1

    if (localPage == serverPageIndex && localViewport == serverViewportIndex) return

    showJumpToPageDialog(serverPageIndex, serverViewportIndex)
  }

  /**
   * Runs on the main thread and suspends at the await for remote progress, so the pager is only
   * built after that check finishes. The restored indices must be set on the pager before its
   * adapter is assigned and restorePosition is called.
   */
  private fun initReaderPager(adapter: ReaderPagerAdapter) = scope.launch {
    val fileManager = FileManager.instance
    val bookDir = fileManager.getBookDir(book!!.bookUuid)

    // With no readable book files the activity closes; a separate message explains the case where
    // the external storage in use has been unmounted.
    if(!isBookAvailable(bookDir)) {
      AppLogger.reportError("ReaderApp.ReaderActivity", "Book data ${bookDir.absolutePath} is unavailable!")

      if (SettingsUtils.isStorageLocationExternal(this@ReaderActivity)
          && !FileManager.instance.isSecondaryStorageAvailable()) {
        Toast.makeText(this@ReaderActivity, R.string.external_storage_unmounted, Toast.LENGTH_LONG).show()
      } else {
        Toast.makeText(this@ReaderActivity, R.string.book_data_missing, Toast.LENGTH_LONG).show()
      }

      finish()
      return@launch
    }

    // Only logged-in users get the remote check, but the flag is set either way so it is not
    // retried in this session.
    if (!isProgressSyncAttempted) {
      if (AuthManager.getInstance().isLoggedIn) {
        val data = loadUserBookDetails().await()

        applyRemoteProgress(data)
      }

      isProgressSyncAttempted = true;
    }

    NotificationHelper(this@ReaderActivity).cancel(book!!.bookUuid)

    pageSeekBar = findViewById(R.id.seek_pages)!!

    // A maximum of count - 1 makes the seek bar progress equal the zero-based page index.
    pageSeekBar?.max = adapter.count - 1
    pageSeekBar?.setOnSeekBarChangeListener(this@ReaderActivity)

    pageLabel = findViewById(R.id.seekbar_page)

    val container = findViewById<LinearLayout>(R.id.reader_pager)!!

    pager = ReaderViewPager(this@ReaderActivity)
    pager?.offscreenPageLimit = 2

    container.addView(pager)

    pager?.setOnBookStateChangeListener(this@ReaderActivity)

    val intent = intent
    // Extras from the launching intent override the loaded position. They are removed and the
    // intent is stored back, so a later run of this method, for example after recreation, does not
    // jump again.
    val initialPage = intent.getIntExtra("com.altevan.digital.EXTRA_INITIAL_PAGE", currentPageIndex)
    // Besides storing the index, this logs a page view and pushes the position to the server when
    // online.
    recordPageIndex(initialPage)
    viewportIndex = intent.getIntExtra("com.altevan.digital.EXTRA_INITIAL_VIEWPORT", viewportIndex)
    intent.removeExtra("com.altevan.digital.EXTRA_INITIAL_PAGE")
    intent.removeExtra("com.altevan.digital.EXTRA_INITIAL_VIEWPORT")
    setIntent(intent)

    updateProgressBar(currentPageIndex)

    pager?.restoredPageIndex = currentPageIndex
    pager?.restoredViewportIndex = viewportIndex
    pager?.setRtLft(book!!.isRtl)
    pager?.guidedMode = isGuidedMode
    pager?.adapter = adapter
    pager?.pageMargin = 10
    pager?.restorePosition()

    val actionBar = supportActionBar

    actionBar?.setBackgroundDrawable(ResourcesCompat.getDrawable(resources, R.color.action_bar_background, null))
    actionBar?.setTitle(book!!.title)

    // without a more-info URL there is nothing to share, so hide the share button
    if (TextUtils.isEmpty(book!!.moreInfoUrl)) {
      AppLogger.warn("ReaderApp.ReaderActivity", "Book more info url is null, disabling share button.")

      // When the options menu has not been created yet, nothing is hidden here and the share item
      // keeps its visibility.
      val menu = optionsMenu
      if (menu != null) {
        val item = menu.findItem(R.id.share)
        item?.isVisible = false
      }
    }
  }

  /**
   * Returns the negation of the bottom panel's isVisible() when the panel is a ToggleVisibleView,
   * and otherwise whether the action bar is showing. toggleControls and onPageSelected branch on
   * this value.
   */
  private fun isControlsVisible(): Boolean {
    val vis = findViewById<View>(R.id.seekbar_container) as? ToggleVisibleView

    return if (vis != null) !vis.isVisible() else supportActionBar?.isShowing ?: false
  }

  /**
   * Always returning true keeps touches on the bottom panel from reaching the pager underneath.
   */
  private fun consumeTouch(v: View?, event: MotionEvent?): Boolean = true

  /**
   * Takes zero-based indices and displays them 1-based, so serverPage 11 and serverViewport 2 show
   * as "page 12.3".
   */
  private fun showJumpToPageDialog(serverPage: Int, serverViewport: Int) {
    val message = String.format(
        "It looks like you have read to page %s.%s on another device.",
        serverPage + 1, serverViewport + 1)

    scope.launch {
      val dialog = AlertDialog.Builder(this@ReaderActivity).create()

      dialog.setCancelable(true)
      dialog.setCanceledOnTouchOutside(true)
      dialog.setIcon(R.drawable.ic_launcher_altevan)
      dialog.setTitle(R.string.user_book_details_dialog_title)
      dialog.setMessage(message)

      val positiveButtonText = String.format("Jump to page %s.%s",
          serverPage + 1, serverViewport + 1)
      // Jumping sets the restored indices and reuses restorePosition. In guided mode the current
      // page is also moved to the viewport, because restorePosition alone sets the page.
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText) { di, _ ->
        pager?.restoredPageIndex = serverPage
        pager?.restoredViewportIndex = serverViewport

        pager?.restorePosition()

        if (pager!!.guidedMode) {
          pager?.currentPage?.showViewport(false, serverViewport)
        }

        di.dismiss()
      }

      val negativeButtonText = getString(R.string.user_book_details_dialog_negative_button_text)
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText) { di, _ ->
        di.dismiss()
      }

      // show() throws BadTokenException if the activity window is already gone when this coroutine
      // runs; the error is only logged.
      try { dialog.show() }
      catch (e: WindowManager.BadTokenException) {
        AppLogger.error("ReaderApp.ReaderActivity", "onGetUserBookDetailsResult", e)
      }
    }
  }

  /**
   * Marks the user row dirty and stamps modified_at in GMT as "yyyy-MM-dd HH:mm:ss" with a US
   * locale, so the stamp does not depend on the device's zone or language.
   */
  private fun saveProgress(pageIndex: Int, viewportIndex: Int) {
    val values = ContentValues()
    values.put("page_index", pageIndex)
    values.put("viewport_index", viewportIndex)
    values.put("is_dirty", true)
    val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    df.timeZone = TimeZone.getTimeZone("GMT")
    val dateNow = Date()
    values.put("modified_at", df.format(dateNow))
    contentResolver.update(BookEntry.getUserDataUri(book!!.bookUuid), values, null, null)
  }

  /**
   * true enters immersive fullscreen and hides the action bar and bottom panel; false shows both.
   */
  private fun setControlsVisible(show: Boolean) {
    val vis = findViewById<ToggleVisibleView>(R.id.seekbar_container)!!

    if (show) {
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

      supportActionBar!!.hide()

      vis.hide()
    } else {
      // The only difference from the branch above is the missing SYSTEM_UI_FLAG_FULLSCREEN, so the
      // status bar comes back while the navigation bar stays hidden.
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

      supportActionBar!!.show()

      vis.show()
    }
  }

  private fun setLoadingVisible(visible: Boolean) {
    // The layout may lack a loading view, in which case nothing changes.
    val view = findViewById<View>(R.id.loading) ?: return
    if (visible) {
      view.visibility = View.VISIBLE
    } else {
      view.visibility = View.GONE
    }
  }

  /**
   * Stores the zero-based index and logs the view with a 1-based number, so index 0 is logged as
   * page 1.
   */
  private fun recordPageIndex(progressValue: Int) {
    currentPageIndex = progressValue
    val pageIndex = currentPageIndex + 1

    val bookIdentifier = book!!.bookUuid
    val bookTitle = book!!.title
    analyticsWrapper.logPageView(bookIdentifier, bookTitle, pageIndex,
        book!!.pageCount, viewportIndex, "tbd")

    AppLogger.debug("ReaderApp.ReaderActivity", "****************\npage number: $pageIndex\n****************")

    if (NetworkMonitor.isOnline) {
      // The upload reads book and currentPageIndex when the coroutine runs, not when it is
      // launched.
      scope.launch {
        DigitalClient.getInstance().updatePageProgress(book!!.bookUuid, currentPageIndex, viewportIndex)
      }
    }
  }

  /**
   * Setting the seek bar to the value it already holds does not call onProgressChanged, so for 0
   * on a bar already at 0 the label is written here directly. Any other value reaches
   * updatePageLabel through that listener.
   */
  private fun updateProgressBar(progressValue: Int) {
    var progress = progressValue
    val bar = pageSeekBar ?: return
    if (progress == 0) {
      if (bar.progress == 0) {
        updatePageLabel(0)
        bar.progress = 0

        return
      }
    }

    bar.progress = progress
  }

  /**
   * Converts the zero-based progress to a 1-based label and counts from the other end for
   * right-to-left books. With 20 pages, progress 0 gives "20 / 20" for RTL and "1 / 20" otherwise;
   * progress 19 gives "1 / 20" for RTL.
   */
  private fun updatePageLabel(progress: Int) {
    @Suppress("NAME_SHADOWING") var progress = progress
    progress++
    val total = pagerAdapter!!.count

    if (book!!.isRtl) {
      progress = pagerAdapter!!.count - progress + 1
    }

    val text = String.format("%s / %s", progress, total)
    pageLabel!!.text = text
  }

  /**
   * Posts to the main dispatcher so callers on any thread can show the centered toast.
   */
  private fun showToast(stringResId: Int) {
    scope.launch(Dispatchers.Main) {
      val toast = Toast.makeText(this@ReaderActivity, stringResId, Toast.LENGTH_SHORT)
      toast.setGravity(Gravity.CENTER, 0, 0)
      toast.show()
    }
  }

  /**
   * Persists the new mode to settings so later books open in it, applies it to the live pager, and
   * retitles the menu item.
   */
  private fun togglePanelZoom() {
    isGuidedMode = !isGuidedMode

    val context = application

    SettingsUtils.setPanelZoom(context, isGuidedMode)
    pager?.guidedMode = isGuidedMode

    if (isGuidedMode) {
      showToast(R.string.toast_panel_zoom_mode)
    } else {
      showToast(R.string.toast_full_page_mode)
    }

    updatePanelZoomMenuItem()
  }

  private fun toggleControls() {
    if (isControlsVisible()) {
      setControlsVisible(false)
    } else {
      setControlsVisible(true)
    }
  }

  /**
   * The options menu must already exist; onPrepareOptionsMenu calls this again each time the menu
   * is prepared.
   */
  private fun updatePanelZoomMenuItem() {
    val item = optionsMenu!!.findItem(R.id.panel_zoom) ?: return
    if (isGuidedMode) {
      item.setTitle(R.string.full_page_button_text)
    } else {
      item.setTitle(R.string.panel_zoom_button_text)
    }
  }

  /**
   * The arguments must carry the book uuid, as onCreate supplies; a missing bundle or uuid throws.
   */
  override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
    val uri = BookEntry.getBookUri(args!!.getString("com.altevan.digital.EXTRA_BOOK_UUID")!!)
    return CursorLoader(this@ReaderActivity, uri, null, null, null, null)
  }

  /**
   * onReady hides the spinner, stops the loader and sets cursorLoaded, so later deliveries return
   * right away. An empty cursor also just finishes loading. The book setup below runs only when
   * the book_series_uuid column is present.
   */
  override fun onLoadFinished(loader: Loader<Cursor>, result: Cursor) {
    val onReady = {
      setLoadingVisible(false)
      loader.stopLoading()

      cursorLoaded = true
    }

    if (cursorLoaded || !result.moveToFirst())
      return onReady()

    book = BookBean(result)

    val seriesColumn = result.getColumnIndex("book_series_uuid")
    val pageIndexColumn = result.getColumnIndex("page_index")
    val viewportIndexColumn = result.getColumnIndex("viewport_index")

    if (seriesColumn >= 0) {
      seriesUuid = result.getString(seriesColumn) ?: ""

      // 1 is used only when the row has no page_index column.
      var initialPageIndex = 1
      if (pageIndexColumn >= 0) {
        initialPageIndex = result.getInt(pageIndexColumn)
      }

      currentPageIndex = initialPageIndex

      viewportIndex = 1

      if (viewportIndexColumn >= 0) {
        viewportIndex = result.getInt(viewportIndexColumn)
      }

      // Clears the user_is_new flag when it is set, so the book is no longer marked new once
      // opened.
      val isNewColumn = result.getColumnIndex("user_is_new")
      if (isNewColumn > 0) {
        val isNew = result.getInt(isNewColumn)
        if (isNew > 0) {
          val values = ContentValues()
          values.put("user_is_new", 0)

          contentResolver.update(BookEntry.getUserDataUri(book!!.bookUuid),
              values, null, null)
        }
      }

      // The adapter gets the guided mode decided in onCreate, from saved state or settings.
      pagerAdapter = ReaderPagerAdapter(this@ReaderActivity, book!!.bookUuid,
          book!!.pages, isGuidedMode)

      initReaderPager(pagerAdapter!!)

      ReviewNag.bookStart(book!!.pageCount)

      return onReady()
    }
  }

  override fun onLoaderReset(loader: Loader<Cursor>) {}

  public override fun onCreate(savedInstanceState: Bundle?) {
    // Window features must be requested before super.onCreate and setContentView. The overlay lets
    // the action bar float over the pages.
    window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY)

    super.onCreate(savedInstanceState)

    setContentView(R.layout.reader_pager)

    val actionBar = supportActionBar
    actionBar?.setDisplayShowHomeEnabled(true)
    actionBar?.setDisplayHomeAsUpEnabled(true)

    analyticsWrapper = AnalyticsWrapper.getInstance()

    var bookUuid: String?

    if (savedInstanceState != null) {
      bookUuid = savedInstanceState.getString("book_uuid");
      isGuidedMode = savedInstanceState.getBoolean("is_guided");
      isProgressSyncAttempted = savedInstanceState.getBoolean("progress_sync_attempted")
    }
    else {
      isGuidedMode =  SettingsUtils.isPanelZoomEnabled(this);
      val intent = intent
      bookUuid = intent?.getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID")
    }

    // Without a uuid no loader starts and the screen stays empty.
    if (StringUtils.isEmpty(bookUuid)) return

    setLoadingVisible(true)

    val data = Bundle()
    data.putString("com.altevan.digital.EXTRA_BOOK_UUID", bookUuid)

    // restartLoader drops any loader with id 1 and starts a new query for this uuid.
    LoaderManager.getInstance(this).restartLoader(1, data, this)
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean    {
    val inflater = menuInflater
    inflater.inflate(R.menu.book_reader_menu, menu)

    // Kept for the share-item hiding in initReaderPager and the panel zoom title updates.
    optionsMenu = menu

    return true
  }

  override fun onDestroy() {
    releasePagerMemory()

    scope.cancel()

    if (endDialog != null) {
      endDialog!!.dismiss()
      endDialog = null
    }

    super.onDestroy()
  }

  /**
   * Finishes this instance and starts the new intent, so a different book gets a fresh activity
   * and the full load path.
   */
  override fun onNewIntent(intent: Intent) {
    finish()
    super.onNewIntent(intent)
    startActivity(intent)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val item = when (item.itemId) {
      R.id.panel_zoom -> {
        togglePanelZoom();
        true;
      }

      R.id.share -> {
        val bookTitle = book!!.title;
        analyticsWrapper.logShare(book!!.bookUuid, bookTitle);
        // The share text combines the series name with the book's more-info URL and the Constants
        // suffix.
        val shareMeme = String.format("I'm reading %s digital #comics @ExamplePublisher %s", getSeriesName(),
            book!!.moreInfoUrl + Constants.GOOGLE_ANALYTICS_UTM_STRING);
        OptionsItemManager.shareText(this, book!!.title, shareMeme, scope);

        true;
      }
      else -> OptionsItemManager.onOptionsItemSelected(item.itemId, this@ReaderActivity, scope);
    }

    return item;
  }

  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    updatePanelZoomMenuItem()
    return true
  }

  /**
   * The label follows the thumb while dragging; the pager only moves on release in
   * onStopTrackingTouch.
   */
  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    updatePageLabel(progress)
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onResume() {
    val window = window

    // The keep-screen-on flag is re-read on every resume so a change made in settings takes effect
    // on return.
    val keepScreenOnEnabled = SettingsUtils.isWakeLockEnabled(application)

    if (keepScreenOnEnabled) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    val bottomPanel = findViewById<ToggleVisibleView>(R.id.seekbar_container)!!
    bottomPanel.setOnTouchListener { v, event ->
      consumeTouch(v,event)
    }

    // Extra bottom padding is added only when DeviceUtils reports that device type.
    if (DeviceUtils.isKindleFire()) {
      bottomPanel.setPadding(10, 10, 10, 30)
    }

    setControlsVisible(true)

    super.onResume()
  }

  /**
   * The uuid is stored only once the book has loaded; before that onCreate finds no uuid and
   * starts no loader.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    if (book != null)
      outState.putString("book_uuid", book!!.bookUuid)

    outState.putBoolean("is_guided", isGuidedMode)
    outState.putBoolean("progress_sync_attempted", isProgressSyncAttempted)
    super.onSaveInstanceState(outState)
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {}

  override fun onStopTrackingTouch(seekBar: SeekBar) {
    // Jumps straight to the chosen page without a scroll animation.
    pager!!.setCurrentItem(seekBar.progress, false)
  }

  /**
   * Reapplies the immersive flags whenever focus returns, for example after a dialog closes;
   * losing focus changes nothing.
   */
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)

    if (!hasFocus) {
      return
    }

    setControlsVisible(true)
  }

  override fun onCenterTap() = toggleControls()

  /**
   * Shows the right-to-left hint only for RTL books, where reaching the first page means the
   * reader is moving toward the end.
   */
  override fun onFirstPageReached() {
    if (!book!!.isRtl) return

    showToast(R.string.book_rtl)
  }

  override fun onDoubleTap2() = togglePanelZoom()

  /**
   * Each page change feeds the review prompt, moves the seek bar, restores the immersive layout
   * when isControlsVisible reports false, saves progress and asks the new page to upscale.
   */
  override fun onPageSelected(page: Int, viewport: Int) {
    ReviewNag.pageViewed(this, page)

    updateProgressBar(page)

    if (!isControlsVisible()) setControlsVisible(true)

    saveProgress(page, viewport)

    pager?.currentPage?.upscale()
  }

  /**
   * Only the seek bar is synced for the first page shown; no progress is written.
   */
  override fun onInitialPage(page: Int, viewport: Int) {
    updateProgressBar(page)
  }

  /**
   * Viewport moves within a page are saved too, so guided reading can resume at the exact panel.
   */
  override fun onPageNavigated(page: Int, viewport: Int) {
    saveProgress(page, viewport)
  }

  override fun onLastPageReached() {
    ReviewNag.bookEnd(this)
    // Progress is reset to the start so a finished book reopens at its first page.
    saveProgress(0, 0)

    val cursor: Cursor? = findNextBookCursor()
    val bookTitle = book!!.title

    // Without a next book in the catalog, the end dialog offers only the finished title.
    if (cursor == null) {
      endDialog = EndOfBookDialog(this, bookTitle).show()

      AppLogger.debug("ReaderApp.ReaderActivity", "end onBookEnd")

      return
    }

    val uuidColumn = cursor.getColumnIndex("book_uuid")
    val titleColumn = cursor.getColumnIndex("title")
    val isDownloadedColumn = cursor.getColumnIndex("is_downloaded")
    val isOwnedColumn = cursor.getColumnIndex("is_owned")

    // The "error" and false defaults apply only when a column is absent from the catalog row.
    var bookUuid = "error"
    var title = "error"
    var isNextBookDownloaded = false
    var isNextBookOwned = false

    if (uuidColumn >= 0) { bookUuid = cursor.getString(uuidColumn) }
    if (titleColumn >= 0) { title = cursor.getString(titleColumn) }
    if (isDownloadedColumn >= 0) { isNextBookDownloaded = cursor.getInt(isDownloadedColumn) > 0 }
    if (isOwnedColumn >= 0) { isNextBookOwned = cursor.getInt(isOwnedColumn) > 0 }

    cursor.close()

    endDialog = EndOfBookDialog(this, bookTitle, bookUuid, title, isNextBookOwned,
        isNextBookDownloaded).show()

    AppLogger.debug("ReaderApp.ReaderActivity", "end onBookEnd")
  }

  companion object {
    // a book is readable only if its directory exists and holds files
    private fun isBookAvailable(bookDir: File): Boolean =
        bookDir.exists() && bookDir.list()?.isNotEmpty() ?: false
  }
}
