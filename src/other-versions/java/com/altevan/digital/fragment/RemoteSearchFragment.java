/*
 * Lists remote search results for one hierarchy level in a list or grid chosen from the settings,
 * with a RemoteSearchAdapter built from the query, level and search uuid. Arguments set the
 * initial state in onCreate, and saved state then overrides position, menu flag and level.
 * onActivityCreated shows the loading view, creates and attaches the adapter and reapplies the
 * menu flag. onStart wires the empty view and clicks, tapping a result asks RemoteSearchActivity
 * to open a search for that stack, and onPause saves the scroll position that onResume restores.
 */
package com.altevan.digital.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.altevan.digital.R;
import com.altevan.digital.activity.RemoteSearchActivity;
import com.altevan.digital.adapter.RemoteSearchAdapter;
import com.altevan.digital.beans.StackBean;
import com.altevan.digital.settings.SettingsUtils;

public class RemoteSearchFragment extends Fragment {

    public static final String TAG = "altevan.RemoteSearchFragment";

    public static final String PARAM_SEARCH_QUERY = "search_query";
    public static final String PARAM_LIST_POSITION = "list_position";
    public static final String PARAM_CURRENT_TYPE = "current_type";
    public static final String PARAM_HAS_MENU = "has_menu";
    public static final String PARAM_SEARCH_UUID = "search_uuid";

    /**
     * Search query, current level and search uuid, all read from the arguments and passed to the
     * adapter.
     */
    protected String mQuery;
    protected String mCurrentType;
    protected String mUuid;

    /**
     * First visible row, saved in onPause and restored in onStart and onResume.
     */
    protected int mListPosition;

    protected RemoteSearchAdapter mAdapter;

    /**
     * Layout resources chosen in onCreateView; the entry layout is read later by createAdapter, so
     * onCreateView must run first.
     */
    protected int mListLayoutResource;
    protected int mListEntryLayoutResource;


    /**
     * Level order; the first entry, brands, is the default when no level argument is given.
     */
    protected String[] orderType = new String[]{
            "brands",
            "series",
            "volumes",
            "books"
    };

    /**
     * Picks list or grid ids in getListView and setListAdapter, so it must match the layout
     * inflated in onCreateView.
     */
    protected boolean mUseListLayout = false;

    /**
     * Kept so the menu flag survives recreation and is reapplied in onActivityCreated.
     */
    protected boolean mHasMenu = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mQuery = args.getString(PARAM_SEARCH_QUERY);
            // A missing level argument falls back to brands.
            if (args.getString(PARAM_CURRENT_TYPE) == null) {
                mCurrentType = orderType[0];
            } else {
                mCurrentType = args.getString(PARAM_CURRENT_TYPE);
            }

            mUuid = args.getString(PARAM_SEARCH_UUID);
        }

        // Saved values override the argument values, and each keeps the current value as its
        // default when its key is absent.
        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt(PARAM_LIST_POSITION, mListPosition);
            mHasMenu = savedInstanceState.getBoolean(PARAM_HAS_MENU, mHasMenu);
            mCurrentType = savedInstanceState.getString(PARAM_CURRENT_TYPE, mCurrentType);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Re-read on each view creation, so a changed setting picks the other layout and view ids.
        mUseListLayout = SettingsUtils.useListLayout(getActivity());
        if (mUseListLayout) {
            mListLayoutResource = R.layout.book_list_fragment;
            mListEntryLayoutResource = R.layout.book_list_entry;
        } else {
            mListLayoutResource = R.layout.book_grid_fragment;
            mListEntryLayoutResource = R.layout.book_grid_entry;
        }
        return inflater.inflate(mListLayoutResource, container, false);
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        // Recorded on every call, including the one from onActivityCreated.
        mHasMenu = hasMenu;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the loading view and hides the empty view while results are fetched.
        setListShown(false);
        mAdapter = createAdapter();
        setListAdapter(mAdapter);
        setHasOptionsMenu(mHasMenu);
    }

    @NonNull
    public AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items are expected to be StackBean; a null item is ignored.
                StackBean stack = (StackBean) getListView().getAdapter().getItem(position);
                if (stack != null) {
                    ((RemoteSearchActivity) getActivity()).addRemoteSearchFragment(stack);
                }
            }
        };
    }

    public RemoteSearchAdapter createAdapter() {
        return new RemoteSearchAdapter(getActivity(), mListEntryLayoutResource, mQuery, mCurrentType, mUuid);
    }

    @Override
    public void onStart() {
        super.onStart();

        AbsListView listView = getListView();
        // The empty view, if the layout has one, is shown by the list whenever the adapter is
        // empty.
        View emptyView = getView().findViewById(R.id.empty);

        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }

        listView.setTextFilterEnabled(false);
        listView.setOnItemClickListener(getItemClickListener());
        listView.setSelection(mListPosition);

        registerForContextMenu(listView);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Restores the scroll position saved in onPause, e.g. row 12 after returning from the next
        // search level.
        getListView().setSelection(mListPosition);
    }

    @Override
    public void onPause() {
        super.onPause();

        mListPosition = getListView().getFirstVisiblePosition();
    }


    /**
     * No-op before the view exists; true hides loading and shows empty, false does the reverse.
     */
    public void setListShown(boolean shown) {
        View view = getView();

        if (view == null) {
            return;
        }

        View loadingView = view.findViewById(R.id.loading);
        View emptyView = view.findViewById(R.id.empty);

        if (shown) {
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    public AbsListView getListView() {
        View view = getView();
        // Returns null without a view; otherwise the list id for list layout, or the grid id.
        return (view != null ? (mUseListLayout ? (AbsListView) view.findViewById(R.id.list) : (AbsListView) view.findViewById(R.id.grid)) : null);
    }

    protected void setListAdapter(RemoteSearchAdapter adapter) {
        // setAdapter is called on the concrete class because the layout type decides which widget
        // is present.
        if (mUseListLayout) {
            ((ListView) getListView()).setAdapter(adapter);
        } else {
            ((GridView) getListView()).setAdapter(adapter);
        }
    }
}
