/*
 * Base for the app's tabbed main screens: it creates the in-app billing helper and a tab-mode
 * action bar, routes Back and Up to tree-style fragments, and drives the options menu. Each resume
 * binds to BookListService and registers receivers for sync and layout-change broadcasts; pause
 * unbinds and drops the sync receiver. Sync broadcasts show or hide a progress view and start or
 * stop a one-thread scheduler that swaps the progress text every 15 seconds through a main-thread
 * Handler. The sync flag is static, so every instance shares it, and it is also saved in the
 * instance state so a recreated screen can resume the progress display.
 */
package com.altevan.digital.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.altevan.DHApplication;
import com.altevan.IABUtil.IabHelper;
import com.altevan.IABUtil.IabResult;
import com.altevan.IABUtil.Purchase;
import com.altevan.IABUtil.Security;
import com.altevan.digital.R;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.auth.AuthenticatorActivity;
import com.altevan.digital.fragment.BannersFragment;
import com.altevan.digital.fragment.base.FlattenableTreeFragment;
import com.altevan.digital.fragment.base.TreeFragment;
import com.altevan.digital.provider.BookContentProvider;
import com.altevan.digital.receiver.CatalogSyncReceiver;
import com.altevan.digital.receiver.FragmentLayoutChangeReceiver;
import com.altevan.digital.service.BookListService;
import com.altevan.digital.ui.BookButton;
import com.altevan.digital.util.AnalyticsWrapper;
import com.altevan.digital.util.BookListUtils;
import com.altevan.digital.util.CompatibilityManager;
import com.altevan.digital.util.DHLog;
import com.altevan.digital.util.OptionsItemManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses build the tabs and supply the title resource; the listener interfaces let the two
 * receivers call back into onSyncStarted, onSyncComplete and onFragmentLayoutChange, and Purchaser
 * exposes tryPurchase.
 */
public abstract class BaseActivity extends AppCompatActivity implements CatalogSyncReceiver.OnCatalogSyncListener, FragmentLayoutChangeReceiver.OnFragmentLayoutChangeListener, IabHelper.Purchaser {
   private static final String TAG = "altevan.activity.BaseActivity";

   /**
    * Created in onCreate, disposed and set to null in onDestroy; billing callbacks and
    * onActivityResult check for null to notice that disposal.
    */
   protected IabHelper mHelper;
   protected ActionBar mActionBar;

   protected AnalyticsWrapper mAnalyticsWrapper;

   private final CatalogSyncReceiver mCatalogSyncReceiver = new CatalogSyncReceiver();
   private final FragmentLayoutChangeReceiver mFragmentLayoutChangeReceiver = new FragmentLayoutChangeReceiver();
   /**
    * Captured in onPause and reapplied when onPostResume rebuilds the tabs, so a rebuild keeps the
    * user on the same tab.
    */
   protected int mSelectedTabIndex = 0;
   /**
    * Set by the layout-change broadcast and cleared once onPostResume has rebuilt the tabs, so a
    * rebuild happens at most once per resume.
    */
   private boolean mRebuildFragmentTabs = false;
   public static final String PARAM_SELECTED_NAVIGATION_INDEX = "navigation_index";
   private static final String PARAM_SYNC_TEXT = "sync_text";
   /**
    * Static, so it is shared by all instances of this class in the process rather than held per
    * screen.
    */
   private static boolean isSyncing = false;
   private static final String PARAM_IS_SYNCING = "is_syncing";

   /**
    * Seconds between two text swaps on the sync progress screen.
    */
   private static final int SYNC_TEXT_SWITCH_PERIOD = 15;
   private ScheduledExecutorService mScheduler;
   private ScheduledFuture mSyncStringSwitcher;
   /**
    * Initial delay in seconds before the first text swap; onSyncStarted resets it to zero after
    * scheduling, so later sync runs swap text right away.
    */
   private int mSyncDelay;
   private String mSyncText;
   /**
    * Built on the thread that constructs the activity and used to move scheduler ticks back onto
    * that thread, because views may only be changed there.
    */
   private final Handler mHandler = new Handler();
   private String mTrackingActivityName;  // for use with analytics

   private final InternalServiceConnection mServiceConnection = new InternalServiceConnection();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      DHLog.d(TAG, "BaseActivity.onCreate()");

      mAnalyticsWrapper = ((DHApplication) getApplication()).getAnalyticsWrapper();

      DHLog.d(TAG, "Creating IAB helper.");
      mHelper = new IabHelper(this);

      DHLog.d(TAG, "Starting IabHelper setup from StoreActivity.");
      // The setup result is not inspected; the listener returns early if onDestroy already
      // disposed the helper.
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
         public void onIabSetupFinished(IabResult result) {
            DHLog.d(TAG, "Setup finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
         }
      });

      setContentView(R.layout.main);

      mActionBar = getSupportActionBar();
      // getActionBarTitle returns a string resource id, not text.
      mActionBar.setTitle(getActionBarTitle());
      mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      mActionBar.setDisplayShowHomeEnabled(true);

      // tracking name doesn't include "Activity"
      mTrackingActivityName = getClass().getSimpleName().replace("Activity", "");

      // Restores the text last shown and the shared sync flag, so a screen recreated during a sync
      // picks up where it stopped.
      if (savedInstanceState != null) {
         updateSyncText(savedInstanceState.getString(PARAM_SYNC_TEXT));
         isSyncing = savedInstanceState.getBoolean(PARAM_IS_SYNCING, false);
      }

      if (isSyncing) {
         // A seven-second delay keeps the restored text visible before the first random swap;
         // ticks then fall at 7, 22, 37 seconds and so on.
         mSyncDelay = 7;
         onSyncStarted();
      }
   }

   @Override
   public void onBackPressed() {
      boolean handled = false;

      // Back handling depends on which fragment currently fills the container.
      final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      if (currentFragment instanceof BannersFragment) {
         final BannersFragment bannersFragment = (BannersFragment) currentFragment;
         String parentUuid = bannersFragment.getParentType();
         // While the connection-failure view is showing, nothing is intercepted and Back falls
         // through to the default.
         if (!bannersFragment.isConnectionFailureViewVisible()) {
            // A non-empty parent marks a drilled-down tree level, so Back steps up one level;
            // while a forward drill is in progress the step back is skipped.
            if (!StringUtils.isEmpty(parentUuid) && bannersFragment.isTreeView() && !bannersFragment.isForwardDrilling()) {
               bannersFragment.drillFragmentBackward();
               handled = true;
            } else if (bannersFragment.isListViewVisible()) {
               bannersFragment.toggleWebView(true);
               handled = true;
            }
         }
      } else if (currentFragment instanceof TreeFragment) {
         TreeFragment treeFragment = (TreeFragment)currentFragment;
         String parentUuid = treeFragment.getParentType();
         if (!StringUtils.isEmpty(parentUuid) && treeFragment.isTreeView()) {
            treeFragment.drillFragmentBackward();
            handled = true;
         }
      }

      // Only when no fragment consumed the press does the activity's normal Back run, which may
      // finish it.
      if (!handled) {
         super.onBackPressed();
      }
   }

   /**
    * For automatic back navigation when navigating up with the ActionBar
    * home button.
    */
   @Override
   public boolean onNavigateUp() {
      final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      // On a tree fragment, Up returns the tree to its starting view and hides the Up arrow
      // instead of leaving the activity.
      if (currentFragment instanceof TreeFragment) {
         TreeFragment treeFragment = (TreeFragment)currentFragment;
         treeFragment.resetView();
         disableNavigateUp();
         return true;
      } else {
         // The framework's own Up navigation is used on Jelly Bean and later; older releases treat
         // Up as Back.
         if (CompatibilityManager.hasJellyBean()) {
            return super.onNavigateUp();
         } else {
            onBackPressed();
            return true;
         }
      }
   }

   public void enableNavigateUp() {
      mActionBar.setDisplayHomeAsUpEnabled(true);
   }

   public void disableNavigateUp() {
      // Clears both the home button and the Up arrow; enableNavigateUp sets only the arrow again.
      mActionBar.setHomeButtonEnabled(false);
      mActionBar.setDisplayHomeAsUpEnabled(false);
   }

   // String and banner fetchers must be defined in child classes in order
   // for the tabs to build properly.
   protected abstract void buildFragmentTabs();
   protected abstract int getActionBarTitle();

   @Override
   public void onResume() {
      super.onResume();

      AuthManager authManager = AuthManager.getInstance(this);
      // Runs on every resume, so changes made to the account while the screen was away are checked
      // when it returns.
      authManager.verifyServerLogin(); // check for deleted accounts/deleted server login

      // bind to the catalog service to manage syncing
      Intent intent = new Intent(this, BookListService.class);

      // Binding here and unbinding in onPause ties the service connection to the foreground
      // period.
      mServiceConnection.bindService(intent);

      // register sync status broadcast receivers
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.altevan.digital.ACTION_SYNC_STARTING");
      intentFilter.addAction("com.altevan.digital.ACTION_SYNC_COMPLETE");
      // Receives sync start and finish broadcasts, which switch the progress view through
      // onSyncStarted and onSyncComplete.
      registerReceiver(mCatalogSyncReceiver, intentFilter);

      // register fragment layout change broadcast receiver
      intentFilter = new IntentFilter();
      intentFilter.addAction("com.altevan.digital.ACTION_FRAGMENT_LAYOUT_CHANGE");
      // This receiver is unregistered only in onDestroy, not in onPause.
      registerReceiver(mFragmentLayoutChangeReceiver, intentFilter);
   }

   @Override
   public void onPostResume() {
      super.onPostResume();
      // Tabs are rebuilt here, after resume, so a layout change broadcast received while the
      // screen was away takes effect on return.
      if (mRebuildFragmentTabs) {
         mActionBar.removeAllTabs();
         buildFragmentTabs();
         mActionBar.setSelectedNavigationItem(mSelectedTabIndex);
         mRebuildFragmentTabs = false;
      }
   }

   @Override
   public void onPause() {
      super.onPause();

      // Saved before pausing so onPostResume can restore the selection after a rebuild.
      mSelectedTabIndex = mActionBar.getSelectedNavigationIndex();

      mServiceConnection.unBind();

      // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
      // that case is logged rather than rethrown.
      try {
         unregisterReceiver(mCatalogSyncReceiver);
      } catch (IllegalArgumentException e) {
         DHLog.e(TAG, "onPause", e, mAnalyticsWrapper);
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      DHLog.d(TAG, "Destroying helper.");
      // Nulling the helper after dispose lets the pending billing callbacks see that it is gone.
      if (mHelper != null) mHelper.dispose();
      mHelper = null;

      try {
         unregisterReceiver(mFragmentLayoutChangeReceiver);
      } catch (IllegalArgumentException e) {
         // receiver was not registered
      }

      // Hides the indicator, clears the shared flag, and shuts down the text-swap scheduler so its
      // thread does not outlive the screen.
      onSyncComplete();
   }

   /**
    * Holds the bound BookListService and whether a bind is active, so unBind only unbinds once per
    * bind.
    */
   private class InternalServiceConnection implements ServiceConnection {
      BookListService mService;
      boolean mServiceBound = false;

      public void onServiceConnected(ComponentName className, IBinder service) {
         try {
            // A binder of another type raises ClassCastException, which is logged and leaves the
            // service unset.
            mService = ((BookListService.BookListServiceBinder) service).getService();
            mServiceBound = true;
            // If the service is already syncing when the connection arrives, the progress view is
            // shown at once.
            if (mService.isSyncing()) {
               View syncIndicator = findViewById(R.id.sync_progress);
               if (syncIndicator != null) {
                  syncIndicator.setVisibility(View.VISIBLE);
               }
            }
         } catch (ClassCastException e) {
            DHLog.d(TAG, "onServiceConnected", e);
         }
      }

      public void onServiceDisconnected(ComponentName name) {
         mServiceBound = false;
      }

      /**
       * The connection arrives asynchronously, so on a first bind mService is still null here and
       * the branch below hides the progress view until a broadcast or onServiceConnected says
       * otherwise.
       */
      public void bindService(Intent intent) {
         BaseActivity.this.bindService(intent, this, Context.BIND_AUTO_CREATE);
         mServiceBound = true;
         DHLog.d(TAG, "bindService");

         // Update the state of the loading screen UI to match the sync state
         // in the Catalog Service. This is in case the Catalog Service was
         // completing its last sync while the UI was stopped.
         updateSyncText();
         if (mService != null && mService.isSyncing()) {
            onSyncStarted();
         } else {
            onSyncComplete();
         }
      }

      public void unBind() {
         // The flag guards against unbinding twice, which the platform rejects.
         if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
            DHLog.d(TAG, "unBindService");
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      DHLog.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
      if (mHelper == null) {
         return;
      }

      // Pass on the activity result to the helper for handling
      if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
         // not handled, so handle it ourselves (here's where you'd
         // perform any handling of activity results not related to in-app
         // billing...
         super.onActivityResult(requestCode, resultCode, data);
      } else {
         DHLog.d(TAG, "onActivityResult handled by IABUtil.");
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.main_menu, menu);
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);

      // enable/disable the tree view toggle
      MenuItem toggleTreeViewMenuItem = menu.findItem(R.id.toggle_tree_view);
      final Fragment currentFragment = getCurrentFragment();

      // The tree toggle appears only on fragments that can switch between tree and flat layouts.
      if (!(currentFragment instanceof FlattenableTreeFragment)) {
         toggleTreeViewMenuItem.setEnabled(false);
         toggleTreeViewMenuItem.setVisible(false);
      } else {
         final FlattenableTreeFragment flattenableTreeFragment = (FlattenableTreeFragment)currentFragment;
         // if the number of books is at or below the tree view threshold, make the tree
         // view toggle unavailable:
         if (flattenableTreeFragment.getInsertedBookCount() > 25) {
            toggleTreeViewMenuItem.setEnabled(true);
            toggleTreeViewMenuItem.setVisible(true);

            // The title names the action the toggle will perform: in tree view it offers to expand
            // series, in flat view to collapse them.
            if (flattenableTreeFragment.isTreeView()) {
               toggleTreeViewMenuItem.setTitle(R.string.expand_series);
            } else {
               toggleTreeViewMenuItem.setTitle(R.string.collapse_series);
            }
         } else {
            toggleTreeViewMenuItem.setEnabled(false);
            toggleTreeViewMenuItem.setVisible(false);
         }
      }

      // change Account menu item text between login/logout
      MenuItem toggleAuthMenuItem = menu.findItem(R.id.toggle_auth_menu_item);

      // The account item's title reflects the current sign-in state each time the menu is
      // prepared.
      if(AuthManager.getInstance(this).isSignedIn()){
         toggleAuthMenuItem.setTitle(R.string.logout_button_text);
      } else{
         toggleAuthMenuItem.setTitle(R.string.login_button_text);
      }

      return true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // The selected tab, sync text and shared sync flag go into the bundle; onCreate here reads
      // back only the last two.
      outState.putInt(PARAM_SELECTED_NAVIGATION_INDEX, mActionBar.getSelectedNavigationIndex());
      outState.putString(PARAM_SYNC_TEXT, mSyncText);
      outState.putBoolean(PARAM_IS_SYNCING, isSyncing);
      super.onSaveInstanceState(outState);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      final int id = item.getItemId();

      if (id == R.id.toggle_tree_view) {
         // The cast relies on onPrepareOptionsMenu enabling this item only when the current
         // fragment is a FlattenableTreeFragment.
         FlattenableTreeFragment flattenableTreeFragment = (FlattenableTreeFragment) getCurrentFragment();
         if (flattenableTreeFragment.isTreeView()) {
            flattenableTreeFragment.forceFlat();
         } else {
            flattenableTreeFragment.forceTree();
         }
         return true;
      } else if (id == R.id.toggle_auth_menu_item) {
         // When this is selected, determine if the user is signed in or not and
         // then log the user out or go through the authentication flow (which
         // ends up putting the user back to the view from which logout was
         // selected).
         AuthManager authManager = AuthManager.getInstance(this);
         if(authManager.isSignedIn()){
            authManager.logOut();
         } else {
            startActivity(new Intent(this, AuthenticatorActivity.class));
         }

         return true;
      }

      // Handles any and all options from OptionsItemsManager
      return OptionsItemManager.selected(item.getItemId(), this);
   }

   public Fragment getCurrentFragment(){
      return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
   }

   public void trackFragmentView(String fragmentName) {
      // NB: tracking names shouldn't be super descriptive "Activity" or "Fragment" here.
      // If the class naming convention changes, this will screw the names up, but that's OK.
      mAnalyticsWrapper.sendView("/main/" + mTrackingActivityName + "/" + fragmentName);
   }

   public void trackBrandView(String fragmentName, String brandName) {
      mAnalyticsWrapper.sendView("/main/" + mTrackingActivityName + "/" + fragmentName + "/" + brandName);
   }

   /**
    * The action tells BookListService what to do; any extras travel as one nested Bundle under the
    * key "bundle", and null extras send the action alone.
    */
   public void syncRequest(String action, Bundle extras) {
      final Intent catalogServiceIntent = new Intent(this, BookListService.class);
      catalogServiceIntent.setAction(action);
      if (extras != null) {
         catalogServiceIntent.putExtra("bundle", extras);
      }

      startService(catalogServiceIntent);
   }

   ///////////////////////////////////////////////////////////////////////
   // Catalog Sync Listeners
   ///////////////////////////////////////////////////////////////////////

   @Override
   public void onSyncStarted() {
      isSyncing = true;
      View progressIndicator = findViewById(R.id.sync_progress);
      if (progressIndicator != null) {
         progressIndicator.setVisibility(View.VISIBLE);
      }

      // if we don't have a sync string switcher yet, start one up
      if (mSyncStringSwitcher == null) {
         mScheduler = Executors.newScheduledThreadPool(1);
         Runnable doUpdateUI = new Runnable() {
            public void run() {
               randomizeSyncText();
            }
         };
         Runnable periodicUpdates = new Runnable() {
            public void run() {
               // Scheduler ticks run on a pool thread, so the text change is posted to the
               // main-thread Handler.
               mHandler.post(doUpdateUI);
            }
         };
         // The first swap comes after mSyncDelay seconds and the next ones every
         // SYNC_TEXT_SWITCH_PERIOD seconds; with a delay of zero that is 0, 15, 30 seconds.
         mSyncStringSwitcher = mScheduler.scheduleAtFixedRate(periodicUpdates, mSyncDelay, SYNC_TEXT_SWITCH_PERIOD, TimeUnit.SECONDS);
         mSyncDelay = 0;
      }
   }

   /**
    * Randomize the text used on the syncing progress bar screen.
    */
   protected void randomizeSyncText() {
      // Picks a loading string through LauncherActivity using the default preferences, with
      // R.string.sync_text passed as the fallback text.
      updateSyncText(LauncherActivity.getRandomLoadingString(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.sync_text)));
   }

   private void updateSyncText() {
      // While no text has been set, the view keeps the text from its layout.
      if (mSyncText != null) {
         ((TextView) findViewById(R.id.sync_progress_text)).setText(mSyncText);
      }
   }

   private void updateSyncText(String syncText) {
      mSyncText = syncText;
      updateSyncText();
   }

   @Override
   public void onSyncComplete() {
      isSyncing = false;
      View progressIndicator = findViewById(R.id.sync_progress);
      if (progressIndicator != null) {
         progressIndicator.setVisibility(View.GONE);
      }

      // if we have a sync string switcher currently, stop it
      if (mSyncStringSwitcher != null) {
         // cancel(true) stops further ticks, and shutdown releases the pool thread; nulling both
         // lets the next onSyncStarted build a fresh pair.
         mSyncStringSwitcher.cancel(true);
         mSyncStringSwitcher = null;
      }

      if (mScheduler != null) {
         mScheduler.shutdown();
         mScheduler = null;
      }
   }

   ///////////////////////////////////////////////////////////////////////
   // Fragment Layout Change Listener
   ///////////////////////////////////////////////////////////////////////

   @Override
   public void onFragmentLayoutChange() {
      // Only marks the need; the tabs are rebuilt in the next onPostResume.
      mRebuildFragmentTabs = true;
   }

   public boolean isSyncing() {
      return isSyncing;
   }

   /**
    * Switch to the desired tab, using the zero-based index.
    * @param tabIndex
    */
   public void switchToTab(int tabIndex) {
      mActionBar.setSelectedNavigationItem(tabIndex);
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////
   // In-App Purchasing
   //////////////////////////////////////////////////////////////////////////////////////////////////

   IabHelper.OnIabPurchaseFinishedListener getPurchaseListener(final BookButton button, final String uuid) {
      return new IabHelper.OnIabPurchaseFinishedListener() {
         public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A purchase that finishes after onDestroy is ignored.
            if (mHelper == null) return;
            mHelper.handlePurchaseFinished(result, purchase, TAG, BaseActivity.this, button, uuid);
         }
      };
   }

   @Override
   public void tryPurchase(String uuid, final BookButton button) {
      if (mHelper != null) {
         // see if uuid parameter is actually an override
         String overrideUuid = BookListUtils.getOverrideUuid(getContentResolver(), uuid);
         if (!StringUtils.isEmpty(overrideUuid)) {
            uuid = overrideUuid;
         }

         String developerPayload = Security.getDeveloperPayload(this);

         // track this book UUID in the book purchasing table while the purchase
         // flow is active
         BookContentProvider.setBookPurchasingState(getContentResolver(), uuid, true);

         if(button!= null)
           button.setBookState(BookButton.BookState.IS_PURCHASING);

         // The flow's result comes back through onActivityResult, which forwards it to
         // mHelper.handleActivityResult.
         mHelper.launchPurchaseFlow(this, uuid, 103, getPurchaseListener(button, uuid), developerPayload);
         DHLog.i(TAG, "IAP request sent to Google Play for book uuid: " + uuid);
      } else {
         // Without a helper, the user sees a toast saying in-app billing is unsupported.
         Toast.makeText(this, getString(R.string.in_app_billing_unsupported), Toast.LENGTH_LONG).show();
      }
   }
}
