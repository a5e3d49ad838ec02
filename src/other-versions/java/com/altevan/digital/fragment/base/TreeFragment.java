/*
 * Browses a four-level catalogue (brands, series, volumes, books) one level at a time, with
 * `mCurrentType` choosing the adapter, sort key, uuid and name columns, and the remembered scroll
 * position for the shown level. Drilling forward builds the child URI from the selected row's
 * uuid, switches to the child type and restarts the loader. Drilling backward runs a task that
 * asks the content provider for the parent uuid and rebuilds the parent level's URI. Each load
 * lands in `onLoadFinished`, where `collapse` may skip levels that hold one entry. Per-level
 * positions, drill direction and type are saved in the instance bundle and read back in
 * `restoreState`.
 */
package com.altevan.digital.fragment.base;

import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.crashlytics.android.Crashlytics;
import com.altevan.digital.R;
import com.altevan.digital.activity.BaseActivity;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.LocalSearchActivity;
import com.altevan.digital.activity.RemoteSearchActivity;
import com.altevan.digital.activity.SearchActivity;
import com.altevan.digital.activity.StoreActivity;
import com.altevan.digital.adapter.BookListAdapter;
import com.altevan.digital.adapter.BrandListAdapter;
import com.altevan.digital.adapter.SeriesListAdapter;
import com.altevan.digital.adapter.StackListAdapter;
import com.altevan.digital.adapter.VolumeListAdapter;
import com.altevan.digital.provider.BookContentProvider;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.ui.TreeGridView;
import com.altevan.digital.ui.TreeListView;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds tree navigation on top of `FlatFragment`; subclasses supply the URI prefix, projection and
 * source columns for each level.
 */
public abstract class TreeFragment extends FlatFragment {

    public static final String TAG = "AlteVan.TreeFragment";
    /**
     * Key of a nested bundle holding one int per level, keyed by the names in `orderedTypes`.
     */
    public static final String PARAM_LIST_POSITIONS = "list_positions";
    public static final String PARAM_FORWARD_DRILLING = "forward_drilling";
    public static final String PARAM_IS_TREE_VIEW = "is_tree_view";
    public static final String PARAM_CURRENT_TYPE = "current_type";


    /**
     * Scroll positions remembered per level, so returning to a level can reopen it where the user
     * left it; all start at 0.
     */
    protected int mBrandListPosition = 0;
    protected int mSeriesListPosition = 0;
    protected int mVolumeListPosition = 0;
    protected int mBookListPosition = 0;
    /**
     * True when the pending load came from moving down the tree; `collapse` uses it to decide
     * whether a single entry is drilled into or backed out of, and sets it back to true once a
     * level is shown.
     */
    protected boolean mForwardDrilling = true;
    /**
     * Top-to-bottom order of levels; child and parent lookups step one index along it, and index 0
     * is the root where navigate-up is disabled.
     */
    protected final String[] orderedTypes = {"brands","series","volumes","books"};
    /**
     * Must be set before most methods here run, since they call `equals` on it; only
     * `goToListPosition` and `setListPosition` guard against null or empty.
     */
    protected String mCurrentType;


    public TreeFragment() {}


    /**
     * Passed alongside `getCursorFrom()` to each adapter constructor; only the books level maps an
     * extra view, the action button.
     */
    @Override
    public int[] getCursorTo() {
        if(mCurrentType.equals("books")) {
            return new int[]{R.id.cover_entry, R.id.book_title, R.id.book_page_count, R.id.downloading, R.id.new_marker, R.id.action_button};
        } else {
            return new int[]{R.id.cover_entry, R.id.book_title, R.id.book_page_count, R.id.downloading, R.id.new_marker};
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When arriving by a backward drill the list layout is not restored here, so no saved
        // position is applied yet; `collapse` restores it once the parent level has loaded.
        if (mForwardDrilling) {
            toggleListView(true);
        } else if (isTreeView()){
            toggleListView(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // `getListPositionForType` reads the live first visible position for the current level
        // from the list view, so positions are saved only while that view exists.
        if (getListView() != null) {
            Bundle bundle = new Bundle();

            for (int i = 0; i < orderedTypes.length; ++i) {
                bundle.putInt(orderedTypes[i], getListPositionForType(orderedTypes[i]));
            }

            savedInstanceState.putBundle(PARAM_LIST_POSITIONS, bundle);
        }

        savedInstanceState.putBoolean(PARAM_FORWARD_DRILLING, mForwardDrilling);
        savedInstanceState.putString(PARAM_CURRENT_TYPE, mCurrentType);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        // Only book rows get the inherited context menu; the higher levels show none.
        if(mCurrentType.equals("books")) {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(mCurrentType.equals("books")) {
            return super.onContextItemSelected(item);
        } else {
            // Returning true consumes the selection, so items on non-book levels are handled by
            // nothing else.
            return true;
        }
    }

    @Override
    public void toggleListView(boolean useListLayout) {
        super.toggleListView(useListLayout);
        // After switching to the list layout, jump to the stored position of the current level.
        if (useListLayout) {
            goToListPosition();
        }
    }

    public void setForwardDrilling(boolean forwardDrilling) {
        mForwardDrilling = forwardDrilling;
    }

    public boolean isForwardDrilling() {
        return mForwardDrilling;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(isTreeView()) {
            // Mute clicks while collapse() may select the only item automatically
            getListView().setSoundEffectsEnabled(false);
            getListView().setFastScrollEnabled(false);
            collapse(data);
            getListView().setSoundEffectsEnabled(true);

            // Navigate-up is offered on every level below brands and removed at the root.
            FragmentActivity fragmentActivity = getActivity();
            if(fragmentActivity instanceof BaseActivity) {
                if (!getCurrentType().equals(orderedTypes[0])) {
                    ((BaseActivity) fragmentActivity).enableNavigateUp();
                } else {
                    ((BaseActivity) fragmentActivity).disableNavigateUp();
                }
            }
        } else {
            // Outside tree mode the loaded cursor is handled by the flat behaviour.
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void resetView() {
        // In tree mode a reset returns to the root brands level, reloading only when another level
        // is shown; the position set to 0 is then the brands position.
        if (isTreeView()) {
            if (!getCurrentType().equals("brands")) {
                setUri(BookContract.Brands.CONTENT_URI.buildUpon().appendPath(getUriPrefix()).build());
                setCurrentType("brands");
                restartLoader();
            }
            setListPosition(0);
        }
        super.resetView();
    }

    /**
     * Casts the host to `BaseActivity`, so the host must be one; `mTrackingFragmentName` comes
     * from the superclass.
     */
    public void trackBrandView(String brandUuid) {
        ((BaseActivity)getActivity()).trackBrandView(mTrackingFragmentName, brandUuid);
    }

    /**
     * Returns true here; tree-only paths in `onLoadFinished`, `onResume` and `resetView` depend on
     * it.
     */
    public boolean isTreeView() {
        return true;
    }

    public abstract String getUriPrefix();

    /**
     * Example: drilling forward from a brand that has one series gives a one-row cursor, so the
     * row is placed in the adapter and clicked at position 0 to go deeper at once. Drilling back
     * into a non-root level with one row presses back again, skipping that level. An empty cursor,
     * or a first row with a null uuid, leaves the adapter unchanged.
     */
    public void collapse(Cursor cursor) {
        boolean collapse = false;
        boolean addItem = true;
        if (!cursor.moveToFirst() || getUuid(cursor) == null) {
            addItem = false;
        } else if (cursor.getCount() == 1) {
            if (mForwardDrilling) {
                // A single entry is drilled into directly
                collapse = true;
                mStackListAdapter.swapCursor(cursor);
                AbsListView listView = getListView();
                listView.performItemClick(null, 0, listView.getAdapter().getItemId(0));
            } else if (!orderedTypes[0].equals(mCurrentType)) {
                // A single entry while drilling back is skipped, except at the top level
                collapse = true;
                getActivity().onBackPressed();
            }
        }

        // Only a level that is actually shown gets the cursor, its restored scroll position and a
        // rebuilt section indexer for whichever layout is active.
        if (addItem && !collapse) {
            mStackListAdapter.swapCursor(cursor);
            toggleListView(true);
            mForwardDrilling = true;
            if (mUseListLayout) {
                ((TreeListView) getListView()).rebuildSectionIndexer();
            } else {
                ((TreeGridView) getListView()).rebuildSectionIndexer();
            }
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            unpackListPositions(savedInstanceState.getBundle(PARAM_LIST_POSITIONS));
            mForwardDrilling = savedInstanceState.getBoolean(PARAM_FORWARD_DRILLING);
            mHasMenu = savedInstanceState.getBoolean("has_menu");
            mCurrentType = savedInstanceState.getString(PARAM_CURRENT_TYPE);
            // The "has_menu" and "uri" keys are read here but not written by this class's
            // `onSaveInstanceState`.
            if(savedInstanceState.getString("uri") != null) {
                mUri = Uri.parse(savedInstanceState.getString("uri"));
            }
        }
    }

    @Override
    public StackListAdapter createCursorAdapter() {
        if(getActivity() != null) {
            if(mCurrentType.equals("brands")) {
                return new BrandListAdapter(getActivity(), mListEntryLayoutResource, null, getCursorFrom(), getCursorTo(), 0);
            } else if(mCurrentType.equals("series")) {
                return new SeriesListAdapter(getActivity(), mListEntryLayoutResource, null, getCursorFrom(), getCursorTo(), 0);
            } else if(mCurrentType.equals("volumes")) {
                return new VolumeListAdapter(getActivity(), mListEntryLayoutResource, null, getCursorFrom(), getCursorTo(), 0);
            } else if(mCurrentType.equals("books")) {
                return new BookListAdapter(getActivity(), mListEntryLayoutResource, null, getCursorFrom(), getCursorTo(), 0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getStackSortKey() {
        if(mCurrentType.equals("brands")) {
            return "brand_sort_key";
        } else if(mCurrentType.equals("series")) {
            return "series_sort_key";
        } else if(mCurrentType.equals("volumes")) {
            return "volume_sort_key";
        } else if(mCurrentType.equals("books")) {
            return "sort_key";
        } else {
            return null;
        }
    }

    @Override
    public abstract String[] getCursorFrom();

    /**
     * Reads the uuid from the cursor's current row, so the caller must position the cursor first.
     */
    public String getUuid(Cursor cursor) {
        try {
            if (mCurrentType.equals("brands")) {
                return cursor.getString(cursor.getColumnIndex("brand_uuid"));
            } else if (mCurrentType.equals("series")) {
                return cursor.getString(cursor.getColumnIndex("series_uuid"));
            } else if (mCurrentType.equals("volumes")) {
                return cursor.getString(cursor.getColumnIndex("volume_uuid"));
            } else if (mCurrentType.equals("books")) {
                return cursor.getString(cursor.getColumnIndex("book_uuid"));
            } else {
                return null;
            }
        } catch (IllegalStateException|StaleDataException e) {
            String currentAdapterName;

            if (mStackListAdapter instanceof BookListAdapter) {
                currentAdapterName = "BookListAdapter";
            } else if (mStackListAdapter instanceof BrandListAdapter) {
                currentAdapterName = "BrandListAdapter";
            } else if (mStackListAdapter instanceof SeriesListAdapter) {
                currentAdapterName = "SeriesListAdapter";
            } else if (mStackListAdapter instanceof VolumeListAdapter) {
                currentAdapterName = "VolumeListAdapter";
            } else {
                currentAdapterName = "StackListAdapter";
            }

            String layout_pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("layout_pref", null);

            FragmentActivity fragmentActivity = getActivity();
            String currentActivity;

            if (fragmentActivity instanceof BookshelfActivity) {
                currentActivity = "BookshelfActivity.";
            } else if (fragmentActivity instanceof BookDetailActivity) {
                currentActivity = "BookDetailActivity.";
            } else if (fragmentActivity instanceof StoreActivity) {
                currentActivity = "StoreActivity.";
            } else if (fragmentActivity instanceof LocalSearchActivity) {
                currentActivity = "LocalSearchActivity.";
            } else if (fragmentActivity instanceof RemoteSearchActivity) {
                currentActivity = "RemoteSearchActivity.";
            } else if (fragmentActivity instanceof SearchActivity) {
                currentActivity = "SearchActivity.";
            } else {
                currentActivity = "unknown";
            }

            Crashlytics.log("The current type is: " + mCurrentType + ".");
            Crashlytics.log("The adapter is a: " + currentAdapterName + ".");
            Crashlytics.log("Our layout is: " + layout_pref + ".");
            Crashlytics.log("Our activity is: " + currentActivity);

            throw e;
        }
    }

    /**
     * Same per-level dispatch as `getUuid`, but for the display name; books use the `title`
     * column.
     */
    public String getName(Cursor cursor) {
        if(mCurrentType.equals("brands")) {
            return cursor.getString(cursor.getColumnIndex("brand_name"));
        } else if(mCurrentType.equals("series")) {
            return cursor.getString(cursor.getColumnIndex("series_name"));
        } else if(mCurrentType.equals("volumes")) {
            return cursor.getString(cursor.getColumnIndex("volume_name"));
        } else if(mCurrentType.equals("books")) {
            return cursor.getString(cursor.getColumnIndex("title"));
        } else {
            return null;
        }
    }


    @Override
    public abstract String[] getProjection();

    /**
     * Example: "series" gives "volumes". "books" is never matched because the loop stops one short
     * of the end, so the deepest level and unknown types give null.
     */
    public String getChildType() {
        for (int i = 0; i < orderedTypes.length - 1; ++i) {
            if (orderedTypes[i].equals(mCurrentType)) {
                return orderedTypes[i + 1];
            }
        }
        return null;
    }

    /**
     * Example: "volumes" gives "series". The loop stops before index 0, so "brands" and unknown
     * types give null.
     */
    public String getParentType() {
        for (int i = (orderedTypes.length - 1); i > 0; --i) {
            if (orderedTypes[i].equals(mCurrentType)) {
                return orderedTypes[i - 1];
            }
        }
        return null;
    }

    /**
     * Same lookup as `getParentType()`, but for a given type rather than the current one.
     */
    public String getParentType(String type) {
        for (int i = (orderedTypes.length - 1); i > 0; --i) {
            if (orderedTypes[i].equals(type)) {
                return orderedTypes[i - 1];
            }
        }
        return null;
    }

    /**
     * The current level reports its live first visible position from the list view, while other
     * levels report their stored value; unknown keys give 0.
     */
    public int getListPositionForType(String key) {
        int index = 0;
        if (key.equals(mCurrentType)) {
            return getListView().getFirstVisiblePosition();
        } else if(key.equals("brands")) {
            return mBrandListPosition;
        } else if(key.equals("series")) {
            return mSeriesListPosition;
        } else if(key.equals("volumes")) {
            return mVolumeListPosition;
        } else if(key.equals("books")) {
            return mBookListPosition;
        } else {
            return index;
        }
    }

    /**
     * Unlike `getListPositionForType`, this returns the stored value even for the current level,
     * not the live scroll position.
     */
    @Override
    public int getCurrentListPosition() {
        int index = 0;
        if(mCurrentType.equals("brands")) {
            return mBrandListPosition;
        } else if(mCurrentType.equals("series")) {
            return mSeriesListPosition;
        } else if(mCurrentType.equals("volumes")) {
            return mVolumeListPosition;
        } else if(mCurrentType.equals("books")) {
            return mBookListPosition;
        } else {
            return index;
        }
    }

    public void goToListPosition() {
        // Does nothing for a null, empty or unknown type.
        if(!StringUtils.isEmpty(mCurrentType)) {
            if(mCurrentType.equals("brands")) {
                getListView().setSelection(mBrandListPosition);
            } else if(mCurrentType.equals("series")) {
                getListView().setSelection(mSeriesListPosition);
            } else if(mCurrentType.equals("volumes")) {
                getListView().setSelection(mVolumeListPosition);
            } else if(mCurrentType.equals("books")) {
                getListView().setSelection(mBookListPosition);
            }
        }
    }

    @Override
    public void setListPosition(int index) {
        // Stores the index only for the current level; other levels keep their remembered
        // positions.
        if(!StringUtils.isEmpty(mCurrentType)) {
            if(mCurrentType.equals("brands")) {
                this.mBrandListPosition = index;
            } else if(mCurrentType.equals("series")) {
                this.mSeriesListPosition = index;
            } else if(mCurrentType.equals("volumes")) {
                this.mVolumeListPosition = index;
            } else if(mCurrentType.equals("books")) {
                this.mBookListPosition = index;
            }
        }
    }

    /**
     * The direction is set before the task runs, so that `collapse` treats a one-entry parent as
     * something to back out of. The parent lookup queries the content resolver inside the task's
     * background step.
     */
    public void drillFragmentBackward() {
        toggleListView(false);
        setForwardDrilling(false);

        new drillTreeBackwardTask().execute();
    }

    public void drillFragmentForward(Cursor cursor) {
        toggleListView(false);
        setForwardDrilling(true);

        // Order matters: the uuid and next URI must be read while `mCurrentType` is still the
        // parent level. Example: at brands, `brand_uuid` feeds `Brands.getSeriesURI`, and only
        // then does the type become series.
        setUri(getNextUri(getUuid(cursor)));
        setCurrentType(getChildType());

        restartLoader();
    }

    /**
     * Computes the parent level's URI and type off the UI thread, then applies them and reloads.
     */
    private class drillTreeBackwardTask extends AsyncTask<Void, Void, Void> {
        private String mParentType;
        private Uri mCurrentUri;
        private Uri mNewUri;
        private String mNewType;

        @Override
        protected void onPreExecute() {
            // Captured on the UI thread before the background step, which then reads only these
            // copies of the type and URI.
            mParentType = getParentType();
            mCurrentUri = getUri();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String parentType = mParentType;
            // At the root there is no parent, so `mNewType` stays null and nothing is changed.
            if (!StringUtils.isEmpty(parentType)) {
                if (parentType.equals("brands")) {
                    mNewUri = BookContract.Brands.CONTENT_URI.buildUpon().appendPath(getUriPrefix()).build();
                    mNewType = parentType;
                } else {
                    // The current uri ends in .../<childUuid>/<type>
                    String[] pathArray = mCurrentUri.getPathSegments().toArray(new String[0]);
                    // Example: with a current URI ending `<seriesUuid>/volumes`, the parent type
                    // is series and `childUuid` is `seriesUuid`. The provider supplies
                    // `parentUuid` for it, the grandparent type is brands, and the result is
                    // `.../brands/<prefix>/<parentUuid>/series`.
                    String childUuid = pathArray[pathArray.length - 2];
                    String parentUuid = BookContentProvider.getParentUuid(getActivity().getContentResolver(), childUuid, parentType);
                    String grandParentType = getParentType(parentType);
                    Uri newUri = Uri.parse("content://com.altevan.digital.provider.BookContract").buildUpon().
                            appendPath(grandParentType).build().buildUpon().
                            appendPath(getUriPrefix()).build().buildUpon().
                            appendPath(parentUuid).build().buildUpon().
                            appendPath(parentType).build();

                    mNewUri = newUri;
                    mNewType = parentType;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // When no parent was found, the URI and type stay as they were, but the current level
            // is still reloaded.
            if (mNewType != null) {
                setUri(mNewUri);
                setCurrentType(mNewType);
            }
            restartLoader();
        }
    }

    /**
     * Books have no deeper level, so they and unknown types give null.
     */
    protected Uri getNextUri(String uuid) {
        if(mCurrentType.equals("brands")) {
            return BookContract.Brands.getSeriesURI(uuid, getUriPrefix());
        } else if(mCurrentType.equals("series")) {
            return BookContract.Series.getVolumeURI(uuid, getUriPrefix());
        } else if(mCurrentType.equals("volumes")) {
            return BookContract.Volumes.getBookURI(uuid, getUriPrefix());
        } else {
            return null;
        }
    }

    /**
     * A missing key in the bundle resets that level's position to 0.
     */
    private void unpackListPositions(Bundle listPositions) {
        if (listPositions != null) {
            mBrandListPosition = listPositions.getInt("brands", 0);
            mSeriesListPosition = listPositions.getInt("series", 0);
            mVolumeListPosition = listPositions.getInt("volumes", 0);
            mBookListPosition = listPositions.getInt("books", 0);
        }
    }

    /**
     * Only stores the level; the adapter, sort key and column lookups pick it up the next time
     * they are called.
     */
    public void setCurrentType(String uriEnd) {
        mCurrentType = uriEnd;
    }

    public String getCurrentType() {
        return mCurrentType;
    }


    /**
     * Root of the flat books listing, scoped by the subclass prefix.
     */
    public Uri getFlatUri(){
        return BookContract.Books.CONTENT_URI.buildUpon().appendPath(getUriPrefix()).build();
    }

    /**
     * Root of the tree, the same brands URI that `resetView` and the backward drill use.
     */
    public Uri getTreeUri(){
        return BookContract.Brands.CONTENT_URI.buildUpon().appendPath(getUriPrefix()).build();
    }

}
