/*
 * Hosts a paged comic reader. It loads a book's pages and their viewports from the content
 * provider, hands them to a ReaderPagerAdapter on a ReaderViewPager, and keeps the seek bar, the
 * visibility of the chrome and the saved reading position in step with the pager. On a fresh start
 * or a new intent, page rows arrive through a CursorLoader, and onLoadFinished builds the adapter
 * once. A recreated instance instead rebuilds the adapter at once from parceled pages. Both paths
 * end in initReaderPagerActivity, which reads book metadata, wires the seek bar and pager, and
 * jumps to the stored page and viewport. From then on the pager reports page, viewport, start, end
 * and chrome-toggle events, which persist progress to the book's user-data row and drive the UI.
 */
package com.altevan.digital.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altevan.digital.R;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.util.CompatibilityManager;
import com.altevan.digital.util.Constants;
import com.altevan.digital.util.FileManager;
import com.altevan.digital.util.NotificationHelper;
import com.altevan.digital.util.OptionsItemManager;
import com.altevan.digital.util.Page;
import com.altevan.digital.util.Viewport;
import com.altevan.digital.widget.ReaderPagerAdapter;
import com.altevan.digital.widget.ReaderViewPager;
import com.altevan.digital.widget.ToggleVisibleView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own seek bar listener, pager state listener and loader callback, so every reader
 * event funnels into the fields below.
 */
public class ReaderPagerActivity 
    extends FragmentActivity
    implements SeekBar.OnSeekBarChangeListener, ReaderViewPager.OnBookStateChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final  String TAG = "ReaderPagerActivity";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. PARAM_PAGES also
     * serves as the marker that a full restore is possible.
     */
    private static final String PARAM_IS_RTL = "is_rtl";
    private static final String PARAM_IS_GUIDED = "is_guided";
    private static final String PARAM_NEXT_UUID = "next_uuid";
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_UUID = "book_uuid";
    private static final String PARAM_INFO = "info_url";
    private static final String PARAM_PAGE_INDEX = "page";
    private static final String PARAM_VP_INDEX = "viewport";
    private static final String PARAM_PAGES = "pages";
    /**
     * Id of the single loader, which queries page rows for the URI carried by the current intent.
     */
    private static final int    PAGES_LOADER = 1;

    /**
     * One shared analytics instance; its session is started in onCreate and stopped in onDestroy.
     */
    private GoogleAnalyticsTracker   mTracker;
    private ReaderViewPager          mPager;
    private ReaderPagerAdapter       mPageAdapter;
    private SeekBar                  mSeekBar;
    private TextView                 mBookProgress;
    private ToggleVisibleView        mSeekBarContainer;
    private String                   mBookUUID;
    private String                   mBookTitle;
    private String                   mBookMoreInfoUrl;
    /**
     * True when pages read right to left; both the pager and the seek bar label use it.
     */
    private boolean                  mBookIsRTL;
    /**
     * Series name cached lazily by getSeriesName. A missing series row caches an empty string,
     * which TextUtils.isEmpty treats as uncached, so the lookup runs again next time.
     */
    private String                   mBookSeries;
    private boolean                  mGuidedMode;
    /**
     * True only between a bundle restore in onCreate and the end of initReaderPagerActivity, so
     * that initBook skips the database read exactly once.
     */
    private boolean                  mInstanceRestored;
    /**
     * Filled from the book row in initBook and used as the key into the series table when sharing.
     */
    private int                      mBookSeriesId = 0;
    /**
     * Opening position. It comes from the book row on a fresh load and from the bundle on a
     * restore, and is handed to the pager as its restored position. It is not updated as the
     * reader pages.
     */
    private int                      mActivePageIndex;
    private int                      mActiveViewportIndex;
    /**
     * Uuid of the next book in the series, read from next_in_series and used by the end-of-book
     * dialog.
     */
    private String                   mNextBookUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = GoogleAnalyticsTracker.getInstance();
        mTracker.startNewSession("UA-XXXXXXXX-X", 30, this);
        // The tracker kept from here on is whatever SettingsActivity returns after attaching user
        // data.
        mTracker = SettingsActivity.initTrackerWithUserData(getApplicationContext(), mTracker);

        // request fullscreen mode 
        final Window window = getWindow();
        // Window features must be requested before setContentView, so the chrome mode is chosen
        // here. Honeycomb and later overlay the action bar on the content; older platforms go
        // fullscreen and let the layout extend past the screen limits.
        if (CompatibilityManager.isHoneycomb()) {
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } else { // for earlier platforms
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        setContentView(R.layout.reader_pager);

        // A restored instance rebuilds the adapter synchronously from the parceled pages. A fresh
        // start, or a state saved before the pages loaded, has no pages yet, so they arrive later
        // through the loader in onLoadFinished.
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_PAGES)) { // restore from saved instance state
            mInstanceRestored = true;
            mBookUUID = savedInstanceState.getString(PARAM_UUID);
            mBookIsRTL = savedInstanceState.getBoolean(PARAM_IS_RTL);
            mGuidedMode = savedInstanceState.getBoolean(PARAM_IS_GUIDED);
            mNextBookUUID = savedInstanceState.getString(PARAM_NEXT_UUID);
            mBookTitle = savedInstanceState.getString(PARAM_TITLE);
            mBookMoreInfoUrl = savedInstanceState.getString(PARAM_INFO);
            mActivePageIndex = savedInstanceState.getInt(PARAM_PAGE_INDEX);
            mActiveViewportIndex = savedInstanceState.getInt(PARAM_VP_INDEX);
            List<Page> pages = savedInstanceState.getParcelableArrayList(PARAM_PAGES);
            mPageAdapter = new ReaderPagerAdapter(pages, mBookUUID, this, mGuidedMode);
            initReaderPagerActivity(mPageAdapter);
        } else { // no saved instance state
            mInstanceRestored = false;
            // Guided mode starts from the stored panel-zoom preference; a restore uses the bundled
            // value instead.
            mGuidedMode = SettingsActivity.getPanelZoom(getApplicationContext());

            // this book has not been opened yet, load its pages
            Uri pagesUri = getIntent().getData();
            // book uuid is always at position 1 in the path list
            mBookUUID = pagesUri.getPathSegments().get(1);
            // onCreateLoader queries the same intent URI, and onLoadFinished builds the adapter
            // once rows arrive.
            getSupportLoaderManager().initLoader(PAGES_LOADER, null, this);
        }
    }

    /**
     * Runs once per loaded book, after the adapter exists. initBook must come first because it
     * fills the title, the RTL flag and the stored page and viewport that the pager setup below
     * reads.
     */
    private void initReaderPagerActivity(ReaderPagerAdapter pageAdapter) {
        initBook();
        mSeekBar = (SeekBar) findViewById(R.id.seek_pages);
        // Progress is a zero-based page index, so a 12-page book gives the seek bar a max of 11.
        mSeekBar.setMax(pageAdapter.getCount() - 1);
        mSeekBar.setOnSeekBarChangeListener(this);
        mBookProgress = (TextView) findViewById(R.id.seekbar_page);
        mPager = (ReaderViewPager) findViewById(R.id.reader_pager); 
        mPager.setOnBookStateChangeListener(this);
        // The restored position and the RTL and guided flags are handed over before setAdapter,
        // and goToRestored runs after it, once the pager has pages to move to.
        mPager.setRestoredPage(mActivePageIndex);
        mPager.setRestoredViewport(mActiveViewportIndex);
        mPager.setIsRTL(mBookIsRTL);
        mPager.setGuidedMode(mGuidedMode);
        mPager.setAdapter(pageAdapter);
        mPager.setPageMargin(10);
        mPager.goToRestored();

        if (CompatibilityManager.isHoneycomb()) {
            final ActionBar actionBar = getActionBar();
            actionBar.setBackgroundDrawable(
                getResources().getDrawable(R.color.action_bar_background)
            );
            actionBar.setTitle(mBookTitle);

            // catch system visibility change
            mPager.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() { 
                    @Override
                    public void onSystemUiVisibilityChange(int layout) {
                        // when first loading the activity and tapping
                        // on the screen, the system notification bar becomes
                        // visible. we need to catch this event, and show the chrome
                        if (!getActionBar().isShowing() && layout == 0) {
                            setLightsOutMode(false);
                        }
                    }
                }
            );
        }

        // Clearing the flag means a later book loaded through onNewIntent reads its metadata from
        // the database again.
        mInstanceRestored = false;
    }

    @Override
    protected void onResume() {
        // set screen on or off based on preferences
        final Window window = getWindow();
        // onResume runs on every return to the foreground, so the wake-lock preference and
        // lights-out mode are reapplied each time, not only on first launch.
        if (SettingsActivity.getWakeLock(getApplicationContext())) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // clear any existing notification for this book
        NotificationHelper notificationHelper = new NotificationHelper(this);
        notificationHelper.cancel(mBookUUID);

        mSeekBarContainer = (ToggleVisibleView) findViewById(R.id.seekbar_container);
        // consume touches on the seekbar container
        mSeekBarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                // Returning true stops touches on the bar's background from passing through to the
                // views beneath it.
                return true;
            }
        });

        if (CompatibilityManager.isKindleFire()) {
            // Gives extra bottom padding on devices matched by isKindleFire.
            mSeekBarContainer.setPadding(10, 10, 10, 30);
        }

        // start lights out mode
        setLightsOutMode(true);

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // cleanUp recycles the adapter's page views before teardown; the analytics session ends
        // last.
        cleanUp();
        super.onDestroy();
        mTracker.stopSession();
    }

    @Override 
    protected void onNewIntent(Intent intent) {
        // Reuses this activity for a different book. The old views are recycled, the pager and
        // adapter references are dropped, and the loader is restarted, so onLoadFinished sees a
        // null adapter and builds a fresh one.
        super.onNewIntent(intent);

        // clean up from previously loaded book
        cleanUp();

        mInstanceRestored = false;
        // setIntent must precede the loader restart, because onCreateLoader reads the URI from
        // getIntent().
        setIntent(intent);

        // new book uri is available; destroy current loader, pager, and adapter
        // and then reload asynchronously
        Uri pagesUri = getIntent().getData();
        mBookUUID = pagesUri.getPathSegments().get(1);
        mPager = null;
        mPageAdapter = null;
        // destroyLoader before initLoader forces a new query. initLoader alone would reuse the
        // existing loader with this id and redeliver its old cursor.
        getSupportLoaderManager().destroyLoader(PAGES_LOADER);
        getSupportLoaderManager().initLoader(PAGES_LOADER, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.book_reader_menu, menu);
        return true;
    }

    /**
     * Share and guided-mode items are handled here. Any other id goes to OptionsItemManager, and
     * its return value becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();

        switch (id) {
            case R.id.share:
                mTracker.trackEvent("share", "read book", mBookTitle, 1);
                // getSeriesName may query the database on first use. The link is the book's info
                // URL with the campaign suffix appended.
                final String text = String.format(
                    "I'm reading %s digital #comics @ExamplePublisher %s",
                    getSeriesName(),
                    mBookMoreInfoUrl + Constants.GOOGLE_ANALYTICS_UTM_STRING
                );
                OptionsItemManager.requestShare(this, mBookTitle, text);
                break;
            case R.id.panel_zoom:
                toggleGuidedMode();
                break;
            default:
                result = OptionsItemManager.selected(id, this);
                break;
        }

        return result;
    }

    /**
     * Flips guided mode and saves it as the preference that a later fresh start reads in onCreate.
     * Each switch shows a centred toast naming the new mode.
     */
    public void toggleGuidedMode() {
        mGuidedMode = !mGuidedMode; // toggle it

        // update preferences and send toasts 
        SettingsActivity.setPanelZoom(getApplicationContext(), mGuidedMode);
        // Before the pages load there is no pager yet; it takes the mode when it is set up.
        if (mPager != null) mPager.setGuidedMode(mGuidedMode);

        if (mGuidedMode) {
            showToast(R.string.toast_panel_zoom_mode);
        } else {
            showToast(R.string.toast_full_page_mode);
        }
    }

    /**
     * Reads the book row into the metadata and position fields. It is skipped on a restore because
     * those fields came from the bundle, and it needs mBookUUID to be set first.
     */
    private void initBook() {
        if (!mInstanceRestored) {
            File bookDir = FileManager.getInstance(this).getBookDir(mBookUUID);

            // check that the book data is really available. if not, show
            // an error and finish
            if (!isBookDataAvailable(bookDir)) {
                Log.e(TAG, String.format("Book data %s is unavailable!", bookDir.getAbsolutePath()));
                mTracker.trackEvent("error", "book data unavailable", mBookTitle, 1);

                // show a toast and finish this activity
                if (SettingsActivity.getExternalStoragePreference(this) &&
                    !FileManager.isExternalStorageMounted()) {
                    Toast.makeText(this, 
                        R.string.external_storage_unmounted, 
                        Toast.LENGTH_LONG
                    ).show();
                } else {
                    Toast.makeText(this, 
                        R.string.book_data_missing, 
                        Toast.LENGTH_LONG
                    ).show();
                }
                // finish() only schedules the end of the activity. This method keeps running and
                // still reads the book row below.
                finish();
            }

            // book not instantiated, retrieve from db
            final Uri bookUri = BookContract.Books.getBookUri(mBookUUID);
            ContentResolver cr = getContentResolver();
            Cursor book = cr.query(bookUri, null, null, null, null);
            // If no row matches, the metadata and position fields keep whatever values they
            // already held.
            if (book.moveToFirst()) {
                // store for later retrieval on orientation change
                mNextBookUUID = book.getString(book.getColumnIndex("next_in_series"));
                mBookTitle = book.getString(book.getColumnIndex("title"));
                mBookMoreInfoUrl = book.getString(book.getColumnIndex("more_info_url")).trim();

                mActivePageIndex = book.getInt(book.getColumnIndex("page_index"));
                mActiveViewportIndex = book.getInt(book.getColumnIndex("viewport_index"));

                // flag for right-to-left books
                final int bookIsRtl = book.getInt(book.getColumnIndex("is_rtl"));
                // Any positive is_rtl value means right to left; 0 means left to right.
                mBookIsRTL = (bookIsRtl > 0);

                // retrieve the series id for use with sharing
                mBookSeriesId = book.getInt(book.getColumnIndex("series_id"));

                final int isNew = book.getInt(book.getColumnIndex("is_new"));
                // Opening a book clears its new flag in the user-data row. Later opens read 0 and
                // skip the write.
                if (isNew > 0) {
                    ContentValues values = new ContentValues();
                    values.put("is_new", 0);
                    cr.update(BookContract.Books.getBookUserDataUri(mBookUUID), values, null, null);
                }

                mTracker.trackPageView(String.format("/read_book/%s", mBookTitle));
            }

            book.close();
        }
    }

    /**
     * Queries the series table by mBookSeriesId only while the cached name is empty. When no row
     * matches, it returns and caches an empty string.
     */
    private String getSeriesName() {
        if (TextUtils.isEmpty(mBookSeries)) {
            ContentResolver cr = getContentResolver();
            Cursor c = cr.query(
                BookContract.Series.CONTENT_URI, 
                null, 
                BaseColumns._ID + " = ?",
                new String[] { Integer.toString(mBookSeriesId) },
                null
            );

            if (c.moveToFirst()) {
                mBookSeries = c.getString(c.getColumnIndex("name"));
            } else {
                mBookSeries = "";
            }
            c.close();
        }
        return mBookSeries;
    }

    /**
     * Writes the position into the book's user-data row, the same columns initBook reads to reopen
     * there. It is called on every page and viewport change, and with 0, 0 at the end of the book.
     */
    private void setBookProgress(int pageIndex, int viewportIndex) {
        ContentValues values = new ContentValues();
        values.put("page_index", pageIndex);
        values.put("viewport_index", viewportIndex);
        getContentResolver().update(BookContract.Books.getBookUserDataUri(mBookUUID), values, null, null);
    }

    /**
     * On Honeycomb and later the action bar is checked first. When the seek bar container exists,
     * its visibility is checked second and decides the result.
     */
    public boolean isLightsOutModeOn() {
        boolean lightsOutOn = false;
        final ToggleVisibleView seekBarContainer = (ToggleVisibleView) findViewById(R.id.seekbar_container);

        if (CompatibilityManager.isHoneycomb()) {
            ActionBar actionBar = getActionBar();
            if (getActionBar() != null) {
                lightsOutOn = (!actionBar.isShowing()) ? true : false;
            }
        } 

        if (seekBarContainer != null) {
            lightsOutOn = (!seekBarContainer.isShowing()) ? true : false;
        }

        return lightsOutOn;
    }

    public void toggleLightsOutMode() {
        // Flips whichever state isLightsOutModeOn reports.
        if (isLightsOutModeOn()) {
            setLightsOutMode(false);
        } else {
            setLightsOutMode(true);
        }
    }

    /**
     * Hides (true) or shows (false) all reader chrome together: the action bar plus the
     * low-profile system bar on Honeycomb and later, the window fullscreen flag on older
     * platforms, and the seek bar container on both.
     */
    public void setLightsOutMode(boolean toggleLightsOut) {
        final View canvas = findViewById(R.id.reader_canvas);
        final ToggleVisibleView seekBarContainer = (ToggleVisibleView) findViewById(R.id.seekbar_container);

        ActionBar actionBar = null;
        if (CompatibilityManager.isHoneycomb()) {
            actionBar = getActionBar();
        }

        if (toggleLightsOut) {
            if (actionBar != null) {
                actionBar.hide();
                canvas.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (seekBarContainer != null) {
                seekBarContainer.hide();
            }
        } else {
            if (actionBar != null) {
                actionBar.show();
                canvas.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else if (!CompatibilityManager.isKindleFire()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (seekBarContainer != null) {
                seekBarContainer.show();
            }
        }
    }

    /**
     * Builds the end-of-book prompt. By default it shows the end notice, a "Keep Reading" neutral
     * button and a home button. Only when the next book's row exists and is owned or downloaded
     * does it add a positive button and a question, and the neutral label switches to the
     * negative-button string. For example, a next book that is owned but not downloaded gets
     * "Would you like to download" plus its title.
     */
    public AlertDialog makeEndOfBookDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(null);

        String message = "Keep Reading";
        String eob = String.format("You've reached the end of %s.", mBookTitle.trim());

        Cursor nextBook = getNextBook();
        if (nextBook != null) { // some data found for the next book
            final String nextUUID = nextBook.getString(nextBook.getColumnIndex("book_uuid"));
            final String nextTitle = nextBook.getString(nextBook.getColumnIndex("title"));
            final String nextArchive = nextBook.getString(nextBook.getColumnIndex("book_archive"));
            final boolean isDownloaded = (nextBook.getInt(nextBook.getColumnIndex("is_downloaded")) > 0);
            final boolean isOwned = (nextBook.getInt(nextBook.getColumnIndex("is_owned")) > 0);
            
            if (isOwned || isDownloaded) {
                message = getString(R.string.dialog_negative_button_text);
                if (isDownloaded) {
                    eob += String.format(" Would you like to read %s?", nextTitle.trim());
                } else {
                    eob += String.format(" Would you like to download %s?", nextTitle.trim());
                }

                // Copied into finals so the anonymous listener can capture them.
                final boolean downloaded = isDownloaded;
                final Context activity = this;
                builder.setPositiveButton(R.string.dialog_positive_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (downloaded) { // load next book using reader
                            mTracker.trackEvent("end_of_book", "read next", mBookTitle, 1);
                            // Opens the uuid held in mNextBookUUID, which initBook took from
                            // next_in_series, rather than nextUUID from the cursor.
                            OptionsItemManager.startReaderActivity(activity, mNextBookUUID);
                        } else { // download next book and send user to home
                            mTracker.trackEvent("end_of_book", "download next", mBookTitle, 1);
                            // Starts the download and sends the user home instead of waiting on
                            // the reader.
                            OptionsItemManager.startBookDownload(activity, nextUUID, nextArchive, nextTitle);
                            OptionsItemManager.startHomeActivity(activity);
                        }
                    }
                });
            }

            // The needed values were copied out above, so the listeners never touch the closed
            // cursor.
            nextBook.close();
        }

        builder.setMessage(eob);
        builder.setNeutralButton(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mTracker.trackEvent("end_of_book", "keep reading", mBookTitle, 1);
                dialog.dismiss();
            }
        });

        final Context parentActivity = this;
        // The home button is added in every case, whether or not a next book was found.
        builder.setNegativeButton(R.string.home_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mTracker.trackEvent("end_of_book", "go back", mBookTitle, 1);
                OptionsItemManager.startHomeActivity(parentActivity);
            }
        });

        return builder.create();
    }

    /**
     * Returns a cursor already on the next book's first row, or null when no row matches. The
     * caller must close it.
     */
    private Cursor getNextBook() {
        Cursor book = null;
        final Uri bookUri = BookContract.Books.getBookUri(mNextBookUUID);
        final String[] projection = new String[] {
            "title",
            "book_uuid",
            "book_archive",
            "is_rtl",
            "is_downloaded",
            "is_owned"
        };

        ContentResolver res = getContentResolver();
        book = res.query(bookUri, projection, null, null, null);
        if (!book.moveToFirst()) {
            book.close();
            book = null;
        }
        return book;
    }

    public void setSeekBarProgress(int pageIndex) {
        if (mSeekBar != null) {
            // setProgress with the value the bar already holds fires no change callback, so for
            // page 0 at progress 0 the label would never be drawn; it is set directly in that
            // case.
            if (pageIndex == 0 && mSeekBar.getProgress() == 0) {
                setSeekbarText(0);        
            }
            mSeekBar.setProgress(pageIndex);
        }
    }

    /**
     * Labels are one-based. For RTL books the number counts from the other end: with 10 pages,
     * progress 0 shows "10 / 10" and progress 9 shows "1 / 10".
     */
    public void setSeekbarText(int progress) {
        int currentPage = progress + 1;
        int totalPages = mPageAdapter.getCount(); 

        if (mBookIsRTL) {
            currentPage = mPageAdapter.getCount() - progress;
        }

        String progressText = String.format("%s / %s", currentPage, totalPages);
        mBookProgress.setText(progressText);
    }

    // Seek Bar methods
    public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
        // Updates the label both while dragging and on programmatic changes; the pager itself only
        // moves when the drag ends.
        setSeekbarText(progress);
    }

    /**
     * Recycles the adapter's page views only when a pager is also attached, then asks the VM to
     * collect garbage.
     */
    private void cleanUp() {
        if (mPageAdapter != null &&
            mPager != null) {
            mPageAdapter.recycleViews();
        }
        System.gc();
    }

    public void onStartTrackingTouch(SeekBar bar) {
        // do nothing for now
    }

    public void onStopTrackingTouch(SeekBar bar) {
        // The seek bar index maps straight to the pager item, and the jump is made without a
        // scroll animation.
        mPager.setCurrentItem(bar.getProgress(), false);
    }

    private void showToast(int resource) {
        Toast toast = Toast.makeText(this, resource, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A directory counts as usable only if it exists and lists at least one entry; an empty
     * directory fails.
     */
    public static boolean isBookDataAvailable(File bookDir) {
        return bookDir.exists() && bookDir.list().length > 0;
    }

    // save state handlers
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pages are saved only once the adapter exists. onCreate treats a missing PARAM_PAGES as a
        // fresh start and reloads through the loader. Page and viewport come from the pager's live
        // position rather than from the fields, which hold only the opening position.
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_IS_RTL, mBookIsRTL);
        outState.putBoolean(PARAM_IS_GUIDED, mGuidedMode);
        outState.putString(PARAM_NEXT_UUID, mNextBookUUID);
        outState.putString(PARAM_TITLE, mBookTitle);
        outState.putString(PARAM_INFO, mBookMoreInfoUrl);
        outState.putString(PARAM_UUID, mBookUUID);
        // TODO: does this crush performance when pages are very large?
        // if so, only store image file paths. but parcelize instead of 
        // building from cursor on restore 
        if (mPageAdapter != null) outState.putParcelableArrayList(PARAM_PAGES, (ArrayList<Page>) mPageAdapter.getPages());
        if (mPager != null) {
            outState.putInt(PARAM_PAGE_INDEX, mPager.getPageIndex());
            outState.putInt(PARAM_VP_INDEX, mPager.getViewportIndex());
        }
    }

    // loader manager callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // get an asynch loader to fetch page data from db
        final String[] projection = new String[] { 
            BaseColumns._ID,
            "page_book_uuid", // TODO: must this be passed?
            "height",
            "width",
            "sort_order",
            "src_image"
        };
        // Queries the page rows for the URI in the current intent, ordered by sort_order so that
        // list position equals reading order.
        return new CursorLoader(this, getIntent().getData(), projection, null, null, "sort_order ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Once an adapter exists, later deliveries are ignored. An empty result leaves the reader
        // without a pager.
        if (data.getCount() > 0 && mPageAdapter == null) { // pages have been found, and this is the first load
            List<Page> pages = initPages(data);
            mPageAdapter = new ReaderPagerAdapter(pages, mBookUUID, this, mGuidedMode);
            initReaderPagerActivity(mPageAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    // helper methods
    private List<Page> initPages(Cursor data) {
        // Relies on the cursor sitting before its first row, so that moveToNext visits each row
        // once.
        List<Page> pages = new ArrayList<Page>();
        while (data.moveToNext()) {
            Page page = Page.singleFromCursor(data);
            // Each page triggers its own viewport query on this thread before it joins the list.
            initViewports(page);
            pages.add(page);
        }
        return pages;
    }

    private void initViewports(Page page) {
        final String pageId = new Integer(page.getId()).toString();
        // Viewports are fetched per page id, ordered by sort_order, and attached to the page.
        final Uri viewportsUri = BookContract.Pages.getViewportsUri(pageId);

        ContentResolver res =  getContentResolver();
        Cursor viewports = res.query(
            viewportsUri,
            new String[] { "pos_x", "pos_y", "width", "height", "sort_order" },
            null, null, "sort_order ASC"
        );

        page.setViewports(Viewport.fromCursor(viewports));
        viewports.close();
    }

    // OnBookStateChangeListener callbacks
    @Override
    public void onBookEnd() {
        // the book has ended, reset progress and show the end of book dialog
        setBookProgress(0, 0);
        // Progress is reset before the dialog shows, so reopening a finished book starts at the
        // first page.
        makeEndOfBookDialog().show();
    }

    @Override
    public void onBookStart() {
        // display a toast message that the book is read backwards
        if (mBookIsRTL) {
            showToast(R.string.book_rtl);
        }
    }

    @Override
    public void onBookPageChange(int pageIndex, int viewportIndex) {
        // A page change syncs the seek bar, hides any visible chrome and then persists the
        // position. A viewport change within a page only persists.
        setSeekBarProgress(pageIndex);
        if (!isLightsOutModeOn()) {
            setLightsOutMode(true); // hide the chrome on page change
        }
        setBookProgress(pageIndex, viewportIndex);
    }

    @Override
    public void onBookViewportChange(int pageIndex, int viewportIndex) {
        setBookProgress(pageIndex, viewportIndex);
    }

    @Override
    public void onBookRestored(int pageIndex, int viewportIndex) {
        // After the pager jumps to the restored spot, only the seek bar needs syncing, since the
        // position is already stored.
        setSeekBarProgress(pageIndex);
    }

    @Override
    public void onToggleBookChrome() {
        // The pager reports taps through this callback, and each one flips the chrome.
        toggleLightsOutMode();
    }
}
