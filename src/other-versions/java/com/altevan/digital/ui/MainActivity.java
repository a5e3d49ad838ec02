/*
 * Hosts three tabs, bookshelf, collection and store, each a fragment, and shows a progress bar
 * while the catalog syncs. On Honeycomb and later the tabs are action bar tabs handled by
 * BookListTabListener; on older devices a ViewPager with a TabPageIndicator shows the same three
 * fragments through BookListFragmentAdapter. onResume reads the current sync state from
 * BookListService and registers the sync receiver, which calls onSyncStarted and onSyncComplete;
 * onPause unregisters it, so these calls must stay paired. The selected action bar tab is saved in
 * onSaveInstanceState and restored in onCreate.
 */
package com.altevan.digital.ui;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.altevan.digital.R;
import com.altevan.digital.app.BookListFragmentAdapter;
import com.altevan.digital.app.BookListTabListener;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.receiver.CatalogSyncReceiver;
import com.altevan.digital.service.BookListService;
import com.altevan.digital.util.CompatibilityManager;
import com.altevan.digital.util.OptionsItemManager;
import com.altevan.digital.widget.LegacyActionBarOnClickListener;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Stack;

public class MainActivity extends FragmentActivity implements CatalogSyncReceiver.OnCatalogSyncListener {
    public static final String TAG = "MainActivity";
    public static final String PARAM_SElECTED_NAVIGATION_INDEX = "navigation_index";

    /**
     * One receiver instance is kept so that onPause unregisters the same object onResume
     * registered.
     */
    private final CatalogSyncReceiver mCatalogSyncReceiver = new CatalogSyncReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Only layouts that include the legacy action bar view get a click listener on its app
        // icon.
        if (findViewById(R.id.action_bar) != null) {
            LegacyActionBarOnClickListener listener = new LegacyActionBarOnClickListener(this);
            findViewById(R.id.action_bar_app_icon).setOnClickListener(listener);
        }

        // List layout is used except on Kindle Fire or large-screen devices; both book list
        // fragments receive the same flag and differ only in their content URI.
        boolean useListLayout = !(CompatibilityManager.isKindleFire() || CompatibilityManager.isLargeScreenDevice(this));
        Bundle bookshelfArgs = new Bundle();
        bookshelfArgs.putString("uri", BookContract.Books.BOOKSHELF_URI.toString());
        bookshelfArgs.putBoolean("use_list_layout", useListLayout);
        Bundle collectionArgs = new Bundle();
        collectionArgs.putString("uri", BookContract.Books.COLLECTION_URI.toString());
        collectionArgs.putBoolean("use_list_layout", useListLayout);

        // Honeycomb and later use action bar tabs; older devices use a view pager
        // with a tab indicator.
        if (CompatibilityManager.isHoneycomb()) {
            ActionBar actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setDisplayShowHomeEnabled(true);

            // The action bar title is shown on Ice Cream Sandwich and later and hidden on earlier
            // Honeycomb releases.
            if (CompatibilityManager.isIceCreamSandwich()) {
                actionBar.setDisplayShowTitleEnabled(true);
            } else {
                actionBar.setDisplayShowTitleEnabled(false);
            }

            ActionBar.Tab tab = actionBar.newTab().setText(R.string.bookshelf_label);
            tab.setTabListener(new BookListTabListener<BookListFragment>(this, getString(R.string.bookshelf_label),
                    BookListFragment.class, bookshelfArgs));
            ActionBar.Tab tab2 = actionBar.newTab().setText(R.string.collection_label);
            tab2.setTabListener(new BookListTabListener<BookListFragment>(this, getString(R.string.collection_label),
                    BookListFragment.class, collectionArgs));
            ActionBar.Tab tab3 = actionBar.newTab().setText(R.string.store_label);
            tab3.setTabListener(new BookListTabListener<StoreFragment>(this, getString(R.string.store_label),
                    StoreFragment.class));
            actionBar.addTab(tab);
            actionBar.addTab(tab2);
            actionBar.addTab(tab3);

            // Only a recreated activity restores the tab; a missing key falls back to index 0, the
            // bookshelf tab.
            if (savedInstanceState != null) {
                int navigationIndex = savedInstanceState.getInt(PARAM_SElECTED_NAVIGATION_INDEX, 0);
                actionBar.setSelectedNavigationItem(navigationIndex);
            }
        } else {
            Fragment bookshelfFragment = Fragment.instantiate(this, BookListFragment.class.getName(), bookshelfArgs);
            Fragment collectionFragment = Fragment.instantiate(this, BookListFragment.class.getName(), collectionArgs);
            Fragment storeFragment = Fragment.instantiate(this, StoreFragment.class.getName());

            // Fragments are appended in order, so index 0 is the bookshelf, 1 the collection and 2
            // the store, matching the order of the titles array below.
            Stack<Fragment> fragments = new Stack<Fragment>();
            fragments.add(bookshelfFragment);
            fragments.add(collectionFragment);
            fragments.add(storeFragment);
            String[] titles = new String[]{
                    getString(R.string.bookshelf_label).toUpperCase(),
                    getString(R.string.collection_label).toUpperCase(),
                    getString(R.string.store_label).toUpperCase()
            };

            ViewPager mainViewPager = (ViewPager) findViewById(R.id.main_pager);
            BookListFragmentAdapter adapter = new BookListFragmentAdapter(getSupportFragmentManager(), fragments,
                    titles);
            mainViewPager.setAdapter(adapter);

            TabPageIndicator tabPageIndicator = (TabPageIndicator) findViewById(R.id.indicator);
            tabPageIndicator.setViewPager(mainViewPager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sync may have started or finished while the receiver was not registered, so the current
        // state is read from the service here.
        View progressBar = findViewById(R.id.sync_progress);
        if (progressBar != null) {
            // A sync may have started or finished while the receiver was unregistered, so
            // visibility is set from the service's current state.
            progressBar.setVisibility(BookListService.isSyncing() ? View.VISIBLE : View.GONE);
        }

        // Register to receive catalog sync status.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.altevan.digital.SYNC_STARTING");
        intentFilter.addAction("com.altevan.digital.SYNC_COMPLETE");
        // Starting and completing a sync send these two actions; the receiver passes them to
        // onSyncStarted and onSyncComplete.
        registerReceiver(mCatalogSyncReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that was never registered throws, so this depends on onResume
        // having registered it first.
        unregisterReceiver(mCatalogSyncReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the action bar path saves the selected tab; on older devices the pager's position
        // is not written here.
        if (CompatibilityManager.isHoneycomb()) {
            ActionBar bar = getActionBar();
            if (bar != null) {
                outState.putInt(PARAM_SElECTED_NAVIGATION_INDEX, bar.getSelectedNavigationIndex());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);

        if (CompatibilityManager.isHoneycomb()) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // The search item's action view is a SearchView only on Honeycomb and later, so it is
            // wired to this activity's searchable configuration there.
            SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All menu items, including search, are handled by OptionsItemManager, and its result
        // tells the framework whether the item was consumed.
        return OptionsItemManager.selected(item.getItemId(), this);
    }

    @Override
    public void onSyncStarted(Intent intent) {
        View progressBar = findViewById(R.id.sync_progress);
        // Layouts without a sync progress bar ignore sync broadcasts.
        if (progressBar != null) {
            findViewById(R.id.sync_progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSyncComplete(Intent intent) {
        View progressBar = findViewById(R.id.sync_progress);
        // Hides the bar when a sync finishes; layouts without it ignore the broadcast.
        if (progressBar != null) {
            findViewById(R.id.sync_progress).setVisibility(View.GONE);
        }
    }
}
