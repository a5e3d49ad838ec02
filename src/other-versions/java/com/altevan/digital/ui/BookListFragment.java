/*
 * Shows the books under a URI passed in the arguments, as a list or a grid backed by a
 * CursorLoader. onCreate reads the arguments and any saved state, picks the layouts and starts the
 * loader. onActivityCreated builds the adapter with no cursor and shows the loading indicator
 * until onLoadFinished swaps the cursor in. The scroll position is saved in onPause and
 * onSaveInstanceState and restored on start and resume, and the options-menu flag is carried
 * across recreation the same way. A long-press menu can archive, download or open details for a
 * book, and showing the collection while the catalog is empty triggers a sync request.
 */
package com.altevan.digital.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.altevan.digital.R;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.util.CompatibilityManager;
import com.altevan.digital.util.FileManager;
import com.altevan.digital.util.OptionsItemManager;
import com.altevan.digital.widget.BookListAdapter;
import com.altevan.digital.widget.OnBookItemClickListener;

public class BookListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // Bundle keys.
    public static final String PARAM_BOOK_LIST_URI      = "uri";
    public static final String PARAM_BOOK_LIST_TITLE    = "title";
    public static final String PARAM_USE_LIST_LAYOUT    = "use_list_layout";
    /**
     * This key and the next are written only to saved instance state, not read from the arguments.
     */
    public static final String PARAM_LIST_POSITION      = "list_position";
    public static final String PARAM_HAS_MENU           = "has_menu";

    // LoaderManager ID.
    public static final int LIST_LOADER_ID = 1;

    private BookListAdapter mBookListAdapter;

    private Uri mBooksUri;
    private int mListLayoutResource;
    private int mListEntryLayoutResource;
    /**
     * First visible row, captured in onPause and saved state, and reapplied as the selection in
     * onStart and onResume.
     */
    private int mListPosition = 0;

    private boolean mUseListLayout = false;
    private boolean mHasMenu = false;

    /**
     * Columns the loader fetches. _id and book_uuid are passed through getQualifiedColumn, while
     * the rest are bare names.
     */
    private String[] mBooksProjection = {
            BookContract.Books.getQualifiedColumn("_id"),
            BookContract.Books.getQualifiedColumn("book_uuid"),
            "title",
            "page_count",
            "cover_image",
            "is_downloaded",
            "book_archive",
            "is_owned",
            "book_version",
            "downloaded_version",
            "cover_version",
            "is_rtl",
            "is_new"
    };

    /**
     * Paired by index with mBookCursorTo: cover_image binds to cover_entry, title to book_title,
     * and so on. Both arrays must keep the same length and order.
     */
    private final String[] mBookCursorFrom = { "cover_image", "title", "page_count", "is_downloaded", "is_new" };
    private final int[] mBookCursorTo = { R.id.cover_entry, R.id.book_title, R.id.book_page_count, R.id.downloading, R.id.new_marker };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // The URI argument is required: every loader query and URI comparison below uses
            // mBooksUri.
            mBooksUri = Uri.parse(bundle.getString(PARAM_BOOK_LIST_URI));
            mUseListLayout = bundle.getBoolean(PARAM_USE_LIST_LAYOUT);
        }

        // Saved values override the defaults, so a recreated fragment keeps its scroll position
        // and menu flag.
        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt(PARAM_LIST_POSITION, mListPosition);
            mHasMenu = savedInstanceState.getBoolean(PARAM_HAS_MENU, mHasMenu);
        }

        if (mUseListLayout) {
            mListLayoutResource = R.layout.book_list_fragment;
            mListEntryLayoutResource = R.layout.book_list_entry;
        } else {
            mListLayoutResource = R.layout.book_grid_fragment;
            mListEntryLayoutResource = R.layout.book_grid_entry;
        }

        // Started here, after mBooksUri is set, because onCreateLoader reads it. The loaded cursor
        // reaches the adapter only through onLoadFinished.
        getLoaderManager().initLoader(LIST_LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(mListLayoutResource, container, false);

        return fragmentLayout;
    }

    /**
     * Records the flag so onSaveInstanceState can store it and onActivityCreated can reapply it
     * after recreation.
     */
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);

        mHasMenu = hasMenu;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the loading indicator and hides the empty view until the first load finishes. The
        // adapter starts with a null cursor.
        setListShown(false);

        mBookListAdapter = new BookListAdapter(getActivity(), mListEntryLayoutResource, null,
                mBookCursorFrom, mBookCursorTo, 0);
        setListAdapter(mBookListAdapter, mUseListLayout);

        // Reapplies the menu flag restored in onCreate, and the override above stores it again.
        setHasOptionsMenu(mHasMenu);
    }

    @Override
    public void onStart() {
        super.onStart();

        AbsListView listView = getListView();

        // The empty view is optional in the layout. Without it, no empty view or message is set.
        View emptyView = getView().findViewById(android.R.id.empty);

        if (emptyView != null) {
            listView.setEmptyView(emptyView);

            // Change the empty view to an "Empty Bookshelf" message.
            if (mBooksUri.equals(BookContract.Books.BOOKSHELF_URI)) {
                setEmptyText(R.string.empty_bookshelf);
            }
        }

        listView.setTextFilterEnabled(false);
        listView.setOnItemClickListener(new OnBookItemClickListener(mBooksUri));
        listView.setSelection(mListPosition);

        registerForContextMenu(listView);
    }

    @Override
    public void onResume() {
        super.onResume();

        getListView().setSelection(mListPosition);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here and reapplied in onResume, so returning to the fragment scrolls back to the
        // same first visible row.
        mListPosition = getListView().getFirstVisiblePosition();
    }

    /**
     * Stops the adapter's cover downloader whenever the fragment stops. This needs the list to
     * still hold a BookListAdapter.
     */
    @Override
    public void onStop() {
        super.onStop();

        ((BookListAdapter)getListView().getAdapter()).getCoverDownloader().stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AbsListView listView = getListView();

        // Skipped when the view is gone, in which case neither the position nor the menu flag is
        // saved.
        if (listView != null) {
            outState.putInt(PARAM_LIST_POSITION, listView.getFirstVisiblePosition());
            outState.putBoolean(PARAM_HAS_MENU, mHasMenu);
        }
    }

    /**
     * Provides access to the AbsListView implementation currently in use by this Fragment.
     *
     * @return AbsListView implementation in use by this Fragment.
     */
    public AbsListView getListView() {
        // Returns null before onCreateView or after the view is destroyed. The layout must put a
        // ListView or GridView under android.R.id.list.
        AbsListView listView = null;

        View fragmentView = getView();

        if (fragmentView != null) {
            listView = (AbsListView)fragmentView.findViewById(android.R.id.list);
        }

        return listView;
    }

    /**
     * Set the ListAdapter for the bookshelf.
     *
     * @param cursorAdapter to use for this view
     */
    private void setListAdapter(BookListAdapter cursorAdapter, boolean usingList) {
        boolean catalogEmpty = OptionsItemManager.isCatalogEmpty(getActivity());

        if (mBooksUri.equals(BookContract.Books.COLLECTION_URI) && catalogEmpty) {
            // The collection is shown but the catalog is empty, so request a sync.
            OptionsItemManager.requestSync(getActivity());
        }

        // The cast must match the widget type under android.R.id.list in the layout chosen by
        // mUseListLayout.
        if (usingList) {
            ((ListView)getListView()).setAdapter(cursorAdapter);
        } else {
            ((GridView)getListView()).setAdapter(cursorAdapter);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The menu is built only when CompatibilityManager.isHoneycomb() is true or the list is
        // the bookshelf. Otherwise it stays empty.
        if (CompatibilityManager.isHoneycomb() || mBooksUri.equals(BookContract.Books.BOOKSHELF_URI)) {
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

                final int position = info.position;
                // A cursor adapter's item is its cursor moved to that row, so the columns below
                // are read for the pressed book.
                Cursor cursor = (Cursor)getListView().getAdapter().getItem(position);

                if (cursor != null) {
                    final String title = cursor.getString(cursor.getColumnIndex("title"));

                    menu.setHeaderTitle(title);

                    getActivity().getMenuInflater().inflate(R.menu.book_context_menu, menu);

                    // A downloaded book has Download disabled and an undownloaded one has Archive
                    // disabled, so only the action that applies stays usable.
                    boolean isDownloaded = (cursor.getInt(cursor.getColumnIndex("is_downloaded")) > 0) ? true : false;

                    MenuItem item;

                    if (isDownloaded) {
                        item = menu.findItem(R.id.download);
                    } else {
                        item = menu.findItem(R.id.archive);
                    }

                    if (item != null) {
                        item.setEnabled(false);
                    }
                }
            } catch (ClassCastException e) {
                Log.e("AlteVan", "Failed to cast ContextMenuInfo to AdapterContextMenuInfo!", e);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays false unless one of the three book actions ran, so other items are reported as not
        // handled.
        boolean handled = false;

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            final int position = info.position;
            Cursor cursor = (Cursor)getListView().getAdapter().getItem(position);

            if (cursor != null) {
                String uuid = cursor.getString(cursor.getColumnIndex("book_uuid"));
                String url = cursor.getString(cursor.getColumnIndex("book_archive"));
                String title = cursor.getString(cursor.getColumnIndex("title"));

                switch (item.getItemId()) {
                    case R.id.archive:
                        FileManager.getInstance(getActivity()).archiveBook(uuid);
                        handled = true;
                        break;
                    case R.id.download:
                        OptionsItemManager.startBookDownload(getActivity(), uuid, url, title);
                        handled = true;
                        break;
                    case R.id.details:
                        OptionsItemManager.startBookDetailActivity(getActivity(), uuid);
                        handled = true;
                        break;
                    default:
                        break;
                }
            }
        } catch (ClassCastException e) {
            Log.e("AlteVan", "Failed to cast ContextMenuInfo to AdapterContextMenuInfo!", e);
        }

        return handled;
    }

    /**
     * Sets the empty text for our list's empty view.
     */
    private void setEmptyText(int stringResource) {
        TextView emptyView = (TextView)getView().findViewById(android.R.id.empty);

        if (emptyView != null) {
            emptyView.setText(getString(stringResource));
        }
    }

    /**
     * Switches between the loading indicator and the list's empty view.
     *
     * @param shown If true, the loading indicator is hidden and the empty view shown; if false, the reverse.
     */
    public void setListShown(boolean shown) {
        View view = getView();

        if (view != null) {
            View progressView = view.findViewById(R.id.loading);

            TextView emptyView = (TextView)view.findViewById(android.R.id.empty);

            if (shown) {
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> cursorLoader = new CursorLoader(getActivity(), mBooksUri, mBooksProjection, null, null, "sort_key");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hides the loading indicator, then hands the new cursor to the adapter. swapCursor leaves
        // closing the old cursor to the loader.
        setListShown(true);

        mBookListAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mBookListAdapter.swapCursor(null);
    }
}
