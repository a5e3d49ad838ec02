package com.altevan.digital.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altevan.DHApplication;
import com.altevan.IABUtil.IabHelper;
import com.altevan.IABUtil.IabResult;
import com.altevan.IABUtil.Purchase;
import com.altevan.IABUtil.Security;
import com.altevan.digital.R;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.auth.AuthenticatorActivity;
import com.altevan.digital.provider.BookContentProvider;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.receiver.FragmentLayoutChangeReceiver;
import com.altevan.digital.ui.BookButton;
import com.altevan.digital.util.AnalyticsWrapper;
import com.altevan.digital.util.BookListUtils;
import com.altevan.digital.util.DHLog;
import com.altevan.digital.util.OptionsItemManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Base activity for displaying a list of search results.
 */
public abstract class SearchActivity extends AppCompatActivity
        implements FragmentLayoutChangeReceiver.OnFragmentLayoutChangeListener,
        IabHelper.Purchaser {
    /**
     * Keys for the search parameters. "local" and "remote" are the two values of PARAM_TYPE, and
     * buildSearchUri appends them as a path segment.
     */
    public static final String PARAM_BASE_URI = "base_uri";
    public static final String PARAM_TYPE = "search_type";
    public static final String PARAM_TYPE_LOCAL = "local";
    public static final String PARAM_TYPE_REMOTE = "remote";

    public static final String TAG = "altevan.SearchActivity";

    protected AnalyticsWrapper mAnalyticsWrapper;

    /**
     * The query that was used to search the list.
     */
    protected String mSearchQuery;

    /**
     * The URI that should be used to search the list.
     */
    protected Uri mSearchUri;

    /**
     * The base URI the search should be relative to.
     */
    protected Uri mBaseUri = BookContract.Books.CATALOG_URI;

    /**
     * The name of the activity to use when uploading tracking data.
     */
    protected String mTrackingActivityName;

    /**
     * Flag indicating whether the fragment needs to be recreated.
     */
    protected boolean mRebuildFragment = false;

    /**
     * Helper object for the In-app billing process.
     */
    protected IabHelper mHelper;

    /**
     * Receiver for fragment events which need to trigger a re-creation of the fragment in this
     * activity.
     */
    protected final FragmentLayoutChangeReceiver mFragmentLayoutChangeReceiver = new
            FragmentLayoutChangeReceiver();

    /**
     * The layout is set before onNewIntent runs because onNewIntent looks up action_bar_title. The
     * launching intent goes through onNewIntent so that a first search and a repeated search are
     * handled the same way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get a tracker.
        mAnalyticsWrapper = ((DHApplication) getApplication()).getAnalyticsWrapper();
        setContentView(R.layout.search);
        // Register an event listener for when a fragment is destroyed/created.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.altevan.digital.ACTION_FRAGMENT_LAYOUT_CHANGE");
        // This registration is undone in onDestroy, which tolerates the receiver already being
        // gone.
        this.registerReceiver(mFragmentLayoutChangeReceiver,filter);

        Intent intent = getIntent();
        onNewIntent(intent);

        DHLog.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this);

        // Start setup, which is asynchronous.
        DHLog.d(TAG, "Starting IabHelper setup from StoreActivity.");
        // The callback can arrive after onDestroy has disposed the helper and set it to null, so
        // it checks for null before doing anything.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                DHLog.d(TAG, "Setup finished.");
                if (mHelper == null)
                    return;
            }
        });
    }

    /**
     * setIntent keeps getIntent() current, so that onPostResume replays the latest search and not
     * the launching one. Only ACTION_SEARCH changes mSearchQuery. Other actions leave the previous
     * query in place.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
            TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
            if (actionBarTitle != null) {
                actionBarTitle.setText(String.format("Search: %s", mSearchQuery));
            }
        }
    }

    /**
     * The helper is set to null after dispose so that pending setup, purchase and activity-result
     * callbacks see null and return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DHLog.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        try {
            unregisterReceiver(mFragmentLayoutChangeReceiver);
        } catch(IllegalArgumentException e) {
            // it was already unregistered, don't worry about it.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the helper is gone, the result is dropped entirely. Neither the helper nor super
        // sees it.
        DHLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to
            // in-app billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            DHLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is prepared on every display, so the auth item's title always reflects the
        // current sign-in state. main_menu must contain both items, or findItem returns null.
        super.onPrepareOptionsMenu(menu);

        // disable the view all books button
        final MenuItem toggleViewItem = menu.findItem(R.id.toggle_tree_view);
        toggleViewItem.setEnabled(false);
        toggleViewItem.setVisible(false);

        final MenuItem toggleAuthItem = menu.findItem(R.id.toggle_auth_menu_item);
        AuthManager authManager = AuthManager.getInstance(this);
        if (authManager.isSignedIn()) {
            toggleAuthItem.setTitle(R.string.logout_button_text);
        }
        else {
            toggleAuthItem.setTitle(R.string.login_button_text);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The auth item toggles between logging out and opening the sign-in screen. Every other
        // item is delegated to OptionsItemManager.
        if (item.getItemId() == R.id.toggle_auth_menu_item) {
            AuthManager authManager = AuthManager.getInstance(this);
            if (authManager.isSignedIn()) {
                authManager.logOut();
            }
            else {
                startActivity(new Intent(this, AuthenticatorActivity.class));
            }
            return true;
        }
        return OptionsItemManager.selected(item.getItemId(), this);
    }

    @Override
    public void onFragmentLayoutChange() {
        // Only a flag is set here. The rebuild waits for onPostResume, so several change events
        // before a resume cause a single rebuild.
        mRebuildFragment = true;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if(mRebuildFragment) {
            // recreate the content fragment
            onNewIntent(getIntent());
            // The flag is cleared only after the replay, so one layout change triggers exactly one
            // rebuild.
            mRebuildFragment = false;
        }
    }

    /**
     * Build the search URI given a base URI and type.
     *
     * @param intent The activity's intent
     * @param baseUri The URI of the search action in the activity.
     * @param searchType The type of search (such as local or remote)
     * @return The search URI for the current activity.
     */
    protected Uri buildSearchUri(Intent intent, Uri baseUri, String searchType) {
        Uri searchUri = baseUri.buildUpon().appendPath("search").appendPath(searchType).build();
        return searchUri;
    }

    /**
     * Sends a tracking view.
     *
     * @param viewName The name of the view.
     */
    public void trackFragmentView(String viewName) {
        // With mTrackingActivityName "search" and viewName "books", the path is
        // "/main/search/books". A null name is formatted as "null".
        final String path = String.format("/main/%s/%s", mTrackingActivityName, viewName);
        mAnalyticsWrapper.sendView(path);
    }

    public String getmSearchQuery() {
        return mSearchQuery;
    }

    /**
     * Returns a listener that can be triggered on a purchase event.
     *
     * @return The listener that hands the finished purchase to the billing helper.
     */
    IabHelper.OnIabPurchaseFinishedListener getPurchaseListener(
        final BookButton button, final String bookUUID) {
        // The listener captures the button and the already-remapped uuid, so the purchase result
        // is applied to the same book that was marked as purchasing.
        return new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (mHelper == null) return;

                mHelper.handlePurchaseFinished(result, purchase, TAG, SearchActivity.this,
                    button, bookUUID);
            }
        };
    }

    @Override
    public void tryPurchase(String bookUUID, BookButton button) {
        // The uuid is remapped first, so the provider state, the purchase flow, the listener and
        // the log all use the same id. A null or empty override keeps the uuid from the cursor.
        if(mHelper!=null) {
            // resolve the bookUUID from the cursor to an override uuid when necessary.
            final String mappedUUID = BookListUtils.getOverrideUuid(
                getContentResolver(), bookUUID);
            if (!StringUtils.isEmpty(mappedUUID)) {
                bookUUID = mappedUUID;
            }

            String payload = Security.getDeveloperPayload(this);
            // The purchasing state is stored in the provider before the flow launches, so it is
            // recorded even when no button is given.
            BookContentProvider.setBookPurchasingState(getContentResolver(), bookUUID, true);

            if (button!=null) {
                button.setBookState(BookButton.BookState.IS_PURCHASING);
            }
            mHelper.launchPurchaseFlow(this, bookUUID,
                    104, getPurchaseListener(
                    button, bookUUID), payload);
            DHLog.i(TAG, "IAP request sent to Google Play for book uuid: " + bookUUID);
        } else {
            // The only case reaching here is a null helper, which happens after onDestroy.
            Toast.makeText(
                    this, getString(R.string.in_app_billing_unsupported), Toast.LENGTH_LONG).show();
        }
    }
}
