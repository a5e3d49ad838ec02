/*
 * Shows one book's detail screen from a book URI. It queries the book row, fills the title, page
 * count, size, description, creators and cover, and sets the single action button from the book's
 * state. While the screen is resumed, a content observer re-queries the row and rebuilds the view
 * whenever the books table changes. The action button opens the book's pages once it is downloaded
 * and otherwise starts a download. The options menu archives or shares the book, and tapping the
 * cover opens it enlarged in a dialog. Page views and actions go to the analytics tracker, whose
 * session lasts from onCreate to onDestroy.
 */
package com.altevan.digital.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altevan.digital.R;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.provider.DownloadContract;
import com.altevan.digital.util.Constants;
import com.altevan.digital.util.FileManager;
import com.altevan.digital.util.OptionsItemManager;
import com.altevan.digital.widget.LegacyActionBarOnClickListener;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class BookDetailActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "BookDetailActivity";

    private FileManager mFileManager;

    /**
     * Drives the action button's label and enabled flag in setBookState.
     */
    private enum BookState {
        IS_NOT_OWNED,
        IS_OWNED,
        IS_DOWNLOADING,
        IS_DOWNLOADED;
    }

    private GoogleAnalyticsTracker mTracker;

    private Uri mBookUri;

    private Cursor mBookCursor;

    /**
     * Both flags are copied from the book row in initView and refreshed on every observer
     * callback. They stay false until a row has been read.
     */
    private boolean mIsDownloaded = false;
    private boolean mIsOwned = false;

    /**
     * Cached series name, filled lazily by getSeriesName. An empty value makes it query again.
     */
    private String mBookSeries;
    private String mBookUuid;
    private String mBookTitle;
    private String mBookDownloadUrl;
    private String mBookMoreInfoUrl;

    /**
     * The Handler is created with the activity, so callbacks run on its thread. Each change
     * re-runs the book query and rebuilds all views from the new row.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mBookCursor = managedQuery(mBookUri, null, null,
                    null, null);
            initView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book_detail);

        // The session started here is stopped in onDestroy. The tracker returned by
        // initTrackerWithUserData replaces the reference, so all later calls use that tracker.
        mTracker = GoogleAnalyticsTracker.getInstance();
        mTracker.startNewSession("UA-00000000-0", 30, this);
        mTracker = SettingsActivity.initTrackerWithUserData(getApplicationContext(), mTracker);

        mFileManager = FileManager.getInstance(this);

        if (findViewById(R.id.action_bar) != null) {
            LegacyActionBarOnClickListener onClickListener = new LegacyActionBarOnClickListener(this);
            findViewById(R.id.action_bar_app_icon).setOnClickListener(onClickListener);
        }

        Intent intent = getIntent();

        mBookUri = intent.getData();

        // Migrate legacy URIs.
        if (mBookUri != null && "x-altevan".equals(mBookUri.getScheme())) {
            // The first path segment is handed to getBookUri. For example, a legacy URI with path
            // /abc becomes getBookUri("abc"). A null intent URI passes through unchanged.
            mBookUri = BookContract.Books.getBookUri(mBookUri.getPathSegments().get(0));
        }

        // managedQuery ties the cursor to the activity lifecycle. initView reads only its first
        // row, so an empty result leaves the layout's default views.
        mBookCursor = managedQuery(mBookUri, null, null,
                null, null);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mBookTitle is set by initView during onCreate, so the page path carries the title. It
        // stays null if no row was found.
        mTracker.trackPageView(String.format("/book_detail/%s", mBookTitle));

        // Observes the whole books URI and its descendants, not just this book, so any book change
        // triggers a re-query. onPause unregisters, so no callbacks arrive while the screen is
        // paused.
        getContentResolver().registerContentObserver(BookContract.Books.CONTENT_URI, true, mContentObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mTracker.stopSession();
    }

    /**
     * Reads every field from the cursor's first row and pushes it into the views. Does nothing
     * when the cursor is null or empty. Called from onCreate and from each observer change.
     */
    private void initView() {
        if (mBookCursor != null && mBookCursor.moveToFirst()) {
            mBookUuid = mBookCursor.getString(mBookCursor.getColumnIndex("book_uuid"));
            mBookTitle = mBookCursor.getString(mBookCursor.getColumnIndex("title"));
            mBookDownloadUrl = mBookCursor.getString(mBookCursor.getColumnIndex("book_archive"));
            mBookMoreInfoUrl = mBookCursor.getString(mBookCursor.getColumnIndex("more_info_url")).trim();

            // The row stores these as integers, and any positive value counts as true.
            mIsDownloaded = mBookCursor.getInt(mBookCursor.getColumnIndex("is_downloaded")) > 0;
            mIsOwned = mBookCursor.getInt(mBookCursor.getColumnIndex("is_owned")) > 0;

            // Creators are queried under the book URI's creators sub-path, sorted by sort_order so
            // the list keeps its set order.
            Uri creatorsDir = mBookUri.buildUpon().appendPath("creators").build();
            Cursor creatorCursor = managedQuery(creatorsDir, null, null, null, "sort_order ASC");

            setBookTitle(mBookTitle);
            setBookLength(mBookCursor.getInt(mBookCursor.getColumnIndex("page_count")));
            setBookDescription(mBookCursor.getString(mBookCursor.getColumnIndex("description")));
            setBookCreators(formatCreators(creatorCursor));

            // Only a cover already on disk is shown. With none cached, the cover button keeps its
            // layout image and gets no click listener here, so the enlarged dialog cannot open.
            Bitmap cachedCover = mFileManager.getCoverBitmapFromDisk(mBookUuid, null);

            if (cachedCover != null) {
                setBookCover(cachedCover);
            }

            // setBookSize appends to the same view setBookLength wrote, giving "120 Pages | "
            // followed by the formatted size. It must therefore run after setBookLength.
            if (isDownloaded()) {
                setBookSize(FileManager.formattedSizeOfDirectory(mFileManager.getBookDir(mBookUuid)));
            }

            setBookState(getBookState());
        }
    }

    private void setBookTitle(String title) {
        TextView titleView = (TextView)findViewById(R.id.book_title);

        if (titleView != null) {
            titleView.setText(title);

            // Makes the TextView scroll to accommodate the length of the text.
            titleView.setSelected(true);
        }
    }

    private void setBookCover(Bitmap coverBitmap) {
        ImageButton cover = (ImageButton)findViewById(R.id.book_cover);

        if (cover != null) {
            cover.setImageBitmap(coverBitmap);
            cover.setOnClickListener(this);
        }
    }

    private void setBookLength(int pages) {
        TextView size = (TextView)findViewById(R.id.book_size);

        if (size != null) {
            // TODO: Pull "Pages" from R.string
            size.setText(String.format("%d Pages", pages));
        }
    }

    private void setBookSize(String size) {
        TextView sizeView = (TextView)findViewById(R.id.book_size);

        if (sizeView != null) {
            sizeView.append(String.format(" | %s", size));
        }
    }

    private void setBookDescription(String description) {
        TextView descriptionView = (TextView)findViewById(R.id.book_description);

        if (descriptionView != null) {
            descriptionView.setText(Html.fromHtml(description));
        }
    }

    private void setBookCreators(String creators) {
        TextView creatorsView = (TextView)findViewById(R.id.book_creators);

        if (creatorsView != null) {
            creatorsView.setText(Html.fromHtml(creators));
        }
    }

    /**
     * Checks in priority order: downloaded beats an entry in the downloads table, which beats
     * ownership. A book with none of these is IS_NOT_OWNED.
     */
    private BookState getBookState() {
        BookState state = BookState.IS_NOT_OWNED;

        if (isDownloaded()) {
            state = BookState.IS_DOWNLOADED;
        } else if (isDownloading()) {
            state = BookState.IS_DOWNLOADING;
        } else if (isOwned()) {
            state = BookState.IS_OWNED;
        }

        return state;
    }

    /**
     * Re-enables the button on each call, so leaving IS_DOWNLOADING restores it. IS_NOT_OWNED
     * matches no case, so the current label stays and the button is enabled.
     */
    private void setBookState(final BookState state) {
        Button button = (Button)findViewById(R.id.action_button);

        if (button != null) {
            button.setOnClickListener(this);
            button.setEnabled(true);

            switch (state) {
                case IS_DOWNLOADED:
                    button.setText(R.string.read_book);
                    break;
                case IS_DOWNLOADING:
                    button.setText(R.string.download_enqueued);
                    button.setEnabled(false);
                    break;
                case IS_OWNED:
                    button.setText(R.string.download_book);
                    break;
            }
        }
    }

    /**
     * One HTML bullet line per creator, e.g. role "Writer", name "A" gives "<b>&#8226; Writer</b>:
     * A<br>". A null or empty cursor gives "".
     */
    private String formatCreators(final Cursor creatorCursor) {
        StringBuilder creators = new StringBuilder();

        if (creatorCursor != null && creatorCursor.moveToFirst()) {
            int nameIndex = creatorCursor.getColumnIndex("name");
            int roleIndex = creatorCursor.getColumnIndex("role");

            do {
                String name = creatorCursor.getString(nameIndex);
                String role = creatorCursor.getString(roleIndex);

                creators.append(String.format("<b>&#8226; %s</b>: %s<br>", role, name));
            } while (creatorCursor.moveToNext());
        }

        return creators.toString();
    }

    private boolean isOwned() {
        return mIsOwned;
    }

    private boolean isDownloaded() {
        return mIsDownloaded;
    }

    /**
     * Counts rows under the downloads URI for this book's uuid, and one or more rows counts as
     * downloading. A null cursor counts as not downloading. The cursor is closed here because it
     * is not a managed one.
     */
    private boolean isDownloading() {
        boolean isDownloading = false;

        Uri uri = DownloadContract.Downloads.CONTENT_URI.buildUpon().appendPath(mBookUuid).build();

        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        if (cursor != null) {
            isDownloading = cursor.getCount() > 0;
            cursor.close();
        }

        return isDownloading;
    }

    /**
     * Looks up the series name by the book row's series_id on first use and caches it. A missing
     * series caches the empty string, which makes the next call query again.
     */
    private String getSeriesName() {
        if (TextUtils.isEmpty(mBookSeries)) {
            int seriesId = mBookCursor.getInt(mBookCursor.getColumnIndex("series_id"));

            Cursor seriesCursor = getContentResolver().query(BookContract.Series.CONTENT_URI, null,
                    "_id = ?", new String[] { Integer.toString(seriesId) }, null);

            if (seriesCursor.moveToFirst()) {
                mBookSeries = seriesCursor.getString(seriesCursor.getColumnIndex("name"));
            } else {
                mBookSeries = "";
            }

            seriesCursor.close();
        }

        return mBookSeries;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.book_detail_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem archive = menu.findItem(R.id.archive);

        // Archive is offered only for a downloaded book, as of the last initView.
        if (isDownloaded()) {
            archive.setEnabled(true);
        } else {
            archive.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;

        int id = item.getItemId();

        switch (id) {
            case R.id.archive:
                // Disables the item and shows the owned state immediately, before FileManager
                // archives the book.
                item.setEnabled(false);
                setBookState(BookState.IS_OWNED);
                mTracker.trackEvent("archive", "book details", mBookTitle, 1);
                mFileManager.archiveBook(mBookUuid);
                break;
            case R.id.share:
                mTracker.trackEvent("share", "book details", mBookTitle, 1);
                // The share text combines the series name with the more-info URL, followed by
                // Constants.GOOGLE_ANALYTICS_UTM_STRING.
                String message = String.format("I'm reading %s digital #comics @AlteVanComics %s", getSeriesName(), mBookMoreInfoUrl + Constants.GOOGLE_ANALYTICS_UTM_STRING);
                OptionsItemManager.requestShare(this, mBookTitle, message);
                break;
            default:
                // Let OptionsItemManager handle the remaining items.
                isConsumed = OptionsItemManager.selected(id, this);
                break;
        }

        return isConsumed;
    }

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.book_cover:
                final Dialog dialog = new Dialog(this, R.style.BlankDialog);
                dialog.setContentView(R.layout.large_cover_dialog);
                ImageButton imageButton = (ImageButton) dialog.findViewById(R.id.cover_entry);
                // The enlarged cover is read from disk again, and tapping it closes the dialog.
                imageButton.setImageBitmap(mFileManager.getCoverBitmapFromDisk(mBookUuid, null));
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                mTracker.trackPageView(String.format("/book_detail/cover/%s", mBookTitle));
                break;
            case R.id.action_button:
                if (isDownloaded()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, BookContract.Books.getPagesUri(mBookUuid));

                    startActivity(intent);
                } else {
                    // The button switches to the disabled downloading state before the download
                    // request, so further taps are not delivered while it waits.
                    setBookState(BookState.IS_DOWNLOADING);
                    OptionsItemManager.startBookDownload(this, mBookUuid, mBookDownloadUrl, mBookTitle);
                }
                break;
            default:
                break;
        }
    }
}
