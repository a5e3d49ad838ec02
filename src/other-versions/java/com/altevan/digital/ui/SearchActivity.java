/*
 * Runs a book search and shows the results in a list fragment. Both the launching intent and any
 * later search intent go through onNewIntent. It takes an optional base URI from the search app
 * data, appends the query as path segments, sets the screen title and adds or replaces the single
 * fragment tagged "search". An analytics session is opened in onCreate and closed in onDestroy. On
 * newer platforms the action bar's SearchView is prefilled with the current query.
 */
package com.altevan.digital.ui;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.TextView;

import com.altevan.digital.R;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.util.CompatibilityManager;
import com.altevan.digital.util.OptionsItemManager;
import com.altevan.digital.widget.LegacyActionBarOnClickListener;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class SearchActivity extends FragmentActivity {
	public final static String PARAM_BASE_URI = "base_uri";

    /**
     * Defaults to the whole book collection. Once a search intent supplies a base URI, that value
     * is kept for later searches, since nothing resets it.
     */
    private Uri mBaseUri = BookContract.Books.COLLECTION_URI;
    private Uri mSearchUri;
    private String mSearchQuery;
    private GoogleAnalyticsTracker mTracker;

    /**
     * Called when the activity is first created. This is where you should
     * create views, bind data to lists, and so on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        mTracker = GoogleAnalyticsTracker.getInstance();
        mTracker.startNewSession("UA-00000000-0", 30, this);
        mTracker = SettingsActivity.initTrackerWithUserData(
                getApplicationContext(), mTracker);

        if (findViewById(R.id.action_bar) != null) {
        	LegacyActionBarOnClickListener clickListener = new LegacyActionBarOnClickListener(this);
	        findViewById(R.id.action_bar_app_icon).setOnClickListener(
	                clickListener);
        }

        // Routes the launching intent through the same handling as intents delivered to an
        // existing instance, so the first search is processed here too.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest search rather than the intent the activity was
        // first started with.
        setIntent(intent);

        final Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        if (appData != null) {
            String baseUri = appData.getString(PARAM_BASE_URI);
            if (baseUri != null) {
                mBaseUri = Uri.parse(baseUri);
            }
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // handles a search query
            mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
            mSearchUri = buildSearchUri(intent, mBaseUri, mSearchQuery);
            // Records the query text as a page path, for example /search/hellboy.
            mTracker.trackPageView(String.format("/search/%s", mSearchQuery));

            if (CompatibilityManager.isHoneycomb()) {
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(mSearchQuery);
                }
            } else {
                TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
                if (actionBarTitle != null) {
                    actionBarTitle.setText(String.format("Search: %s",
                            mSearchQuery));
                }
            }

            // Large screens pass false, so the fragment does not use its list layout there.
            boolean useListLayout = true;
            if (CompatibilityManager.isLargeScreenDevice(this)) {
                useListLayout = false;
            }

            Bundle args = new Bundle();
            args.putString("uri", mSearchUri.toString());
            args.putString("title", mSearchQuery);
            args.putBoolean("use_list_layout", useListLayout);

            BookListFragment fragment = (BookListFragment) Fragment.instantiate(
                    SearchActivity.this, BookListFragment.class.getName(), args);
            fragment.setHasOptionsMenu(false);

            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            // Replacing an existing fragment under the same tag keeps only one result set in the
            // container when a new search arrives.
            if (getSupportFragmentManager().findFragmentByTag("search") != null) {
                ft.replace(R.id.main, fragment, "search");
            } else {
                ft.add(R.id.main, fragment, "search");
            }
            ft.commit();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the analytics session started in onCreate.
        mTracker.stopSession();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate our menu from a resources XML file.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);

        if (CompatibilityManager.isHoneycomb()) {
            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.menu_search)
                    .getActionView();
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
            // Prefills the search box with the last query without submitting it again; passing
            // true would fire the search once more.
            searchView.setQuery(mSearchQuery, false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return OptionsItemManager.selected(item.getItemId(), this);
    }

    /**
     * Appends "search" and the query as two path segments. appendPath encodes the query, so a base
     * plus "star wars" yields base/search/star%20wars.
     */
    private Uri buildSearchUri(Intent intent, Uri baseUri, String query) {
        return baseUri.buildUpon().appendPath("search").appendPath(query)
                .build();
    }

}
