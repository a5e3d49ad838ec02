/*
 * Abstract base activity that sets up a tabbed action bar, shows catalog sync progress, binds to
 * BookListService and starts in-app purchases when a book button is clicked. Sync state arrives
 * from three places: CatalogSyncReceiver broadcasts (registered in onResume, unregistered in
 * onPause), the bound service's isSyncing flag, and the saved instance state. All three lead to
 * onSyncStarted or onSyncComplete, which show or hide the progress view and start or stop a
 * 15-second ticker that rotates the loading text. A layout-change broadcast only sets a flag;
 * onPostResume then rebuilds the tabs through the subclass's onContentRefresh and reselects the
 * saved tab. Back and up presses are routed to BannersFragment or TreeFragment2 so they can climb
 * their own levels.
 */
package com.altevan.digital.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.database.StaleDataException
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import app.billing.BillingManager
import app.billing.BookButtonListener
import app.fragment.base.TreeFragment
import app.fragment.base.TreeFragment2
import app.library.BannersFragment
import app.util.AppLogger
import app.util.BookListUtils
import app.util.OptionsItemManager

import com.altevan.digital.R
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.auth.AuthenticatorActivity
import com.altevan.digital.provider.BookContentProvider
import com.altevan.digital.receiver.CatalogSyncReceiver
import com.altevan.digital.receiver.FragmentLayoutChangeReceiver
import com.altevan.digital.service.BookListService
import com.altevan.digital.ui.BookButton
import com.altevan.digital.util.AnalyticsWrapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import app.browse.BrowseLevel

abstract class BaseActivity : AppCompatActivity(),
    CatalogSyncReceiver.OnCatalogSyncListener,
    FragmentLayoutChangeReceiver.OnFragmentLayoutChangeListener,
    BookButtonListener {

    /**
     * Cached from supportActionBar in onCreate; every later use goes through !!, so those methods
     * need onCreate to have run with a theme that provides a support action bar.
     */
    private var actionBar: ActionBar? = null
    /**
     * Tab index stored in onPause and reselected in onPostResume after the tabs are rebuilt.
     */
    protected var savedNavIndex: Int = 0
    /**
     * Set by the layout-change broadcast and cleared once onPostResume has rebuilt the tabs, so
     * each broadcast causes exactly one rebuild.
     */
    private var navRestorePending: Boolean = false
    private lateinit var screenName: String
    /**
     * Both this and syncExecutor are non-null only between onSyncStarted and onSyncComplete; a
     * null syncTask is what allows onSyncStarted to create a new ticker.
     */
    private var syncTask: ScheduledFuture<*>? = null
    private var syncExecutor: ScheduledExecutorService? = null
    private var syncText: String? = null
    /**
     * Seconds before the first ticker run; onCreate sets it to 7 when restoring an ongoing sync,
     * and it is reset to 0 once the ticker is scheduled.
     */
    private var initialSyncDelay: Int = 0

    private lateinit var billingHelper: AnalyticsWrapper
    /**
     * Main-thread scope for UI work; it is cancelled in onDestroy.
     */
    protected val scope: CoroutineScope = MainScope()

    private val catalogSyncReceiver = CatalogSyncReceiver()
    private val layoutChangeReceiver = FragmentLayoutChangeReceiver()
    private val bookConnection = BookServiceConnection()

    protected val supportBar: ActionBar?
        get() = actionBar

    val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    protected val coroutineScope: CoroutineScope
        get() = scope

    /**
     * Passed to ActionBar.setTitle in onCreate, so subclasses supply a string resource for the
     * title here.
     */
    protected abstract val layoutResId: Int

    protected var lastSelectedNavIndex: Int
        get() = savedNavIndex
        set(index) { savedNavIndex = index }

    /**
     * Handle back navigation for the fragment in the container.
     */
    private fun handleBackInFragment(currentFragment: Fragment) {
        // Back behaviour for BannersFragment: do nothing if its connection failed. Otherwise go up
        // a level when there is a parent level, the fragment is drillable and it is not drilling
        // forward; failing that, switch back to the web view if the list can be restored.
        if (currentFragment is BannersFragment) {
            val parentLevel = currentFragment.getCurrentType()?.parent()
            if (!currentFragment.isConnectionFailed()) {
                if (parentLevel != null && currentFragment.isDrillable() && !currentFragment.isForwardDrilling()) {
                    currentFragment.goUp()
                } else if (currentFragment.canRestoreList()) {
                    currentFragment.toggleWebView(true)
                }
            }
        } else if (currentFragment is TreeFragment2) {
            currentFragment.goUp()
        }
    }

    val isSyncingNow: Boolean
        get() = syncing

    protected abstract fun onContentRefresh()

    /**
     * Fragments other than TreeFragment2 or BannersFragment, including an empty container, get the
     * default up behaviour. For those two types the event is consumed even when
     * handleBackInFragment changes nothing.
     */
    override fun onSupportNavigateUp(): Boolean {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment !is TreeFragment2 && currentFragment !is BannersFragment) {
            return super.onSupportNavigateUp()
        }
        // The is-checks above exclude null, so the !! cannot throw here.
        handleBackInFragment(currentFragment!!)
        return true
    }

    fun hideActionBarControls() {
        actionBar!!.setHomeButtonEnabled(false)
        actionBar!!.setDisplayHomeAsUpEnabled(false)
    }

    fun showActionBarTitle() {
        actionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * From FragmentLayoutChangeReceiver.OnFragmentLayoutChangeListener
     */
    override fun onFragmentLayoutChange() {
        navRestorePending = true
    }


    /** UI sync helpers */
    private fun updateSyncTextView() {
        // A null text leaves the view unchanged, so restoring a state without saved text does not
        // blank it.
        if (syncText != null) {
            val progressTextView = findViewById<View>(R.id.sync_progress_text) as TextView
            progressTextView.text = syncText
        }
    }

    private fun setSyncText(text: String?) {
        syncText = text
        updateSyncTextView()
    }

    /**
     * The text is chosen in a coroutine on the main scope, so setSyncText touches the view on the
     * main thread.
     */
    private fun randomizeSyncText() {
        scope.launch {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@BaseActivity)
            val text = LauncherActivity.getRandomLoadingString(prefs, getString(R.string.sync_text))
            setSyncText(text)
        }
    }



    fun selectNavItem(index: Int) {
        actionBar!!.setSelectedNavigationItem(index)
    }

    /** Starts BookListService with the given action and optional bundle extra */
    fun startBookListService(action: String, messageBundle: Bundle?) {
        val intent = Intent(this, BookListService::class.java)
        intent.action = action
        if (messageBundle != null) {
            intent.putExtra("bundle", messageBundle)
        }
        startService(intent)
    }

    /** Called by CatalogSyncReceiver and bind callbacks */
    override fun onSyncStarted() {
        // This sets the shared companion flag, so every BaseActivity instance in the process sees
        // the sync as running.
        syncing = true
        val progress = findViewById<View?>(R.id.sync_progress)
        progress?.visibility = View.VISIBLE

        // Repeated start signals from the receiver, the service and onCreate create only one
        // ticker.
        if (syncTask == null) {
            // Refresh the sync text every 15 seconds on the main thread
            syncExecutor = Executors.newScheduledThreadPool(1)
            // The runnable runs on the executor's thread and hands work to the main scope before
            // touching views. With initialSyncDelay 7, the text changes at 7, 22, 37 seconds and
            // so on; with 0 it changes immediately, then every 15 seconds.
            val r: Runnable = Runnable {
                scope.launch(Dispatchers.Main) {
                    randomizeSyncText()
                }
            }
            syncTask = syncExecutor!!.scheduleAtFixedRate(
                r, initialSyncDelay.toLong(), 15, TimeUnit.SECONDS
            )
            initialSyncDelay = 0
        }
    }

    /** Called by CatalogSyncReceiver and bind callbacks */
    override fun onSyncComplete() {
        // The view is hidden through the main scope, then the ticker is cancelled with
        // interruption and its thread pool shut down; with both fields already null, only the flag
        // and the view are affected.
        syncing = false
        val progress = findViewById<View?>(R.id.sync_progress)
        if (progress != null) {
            scope.launch {
                progress.visibility = View.GONE
            }
        }
        syncTask?.cancel(true); syncTask = null
        syncExecutor?.shutdown(); syncExecutor = null
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    override fun onBackPressed() {
        val fragment = currentFragment
        // Only a drillable TreeFragment2 below the Brands level handles back itself; at Brands, or
        // for any other fragment, back uses the default behaviour.
        if (fragment !is TreeFragment2 || !fragment.isDrillable() || fragment.getCurrentType() == BrowseLevel.Brands) {
            super.onBackPressed()
        } else {
            handleBackInFragment(fragment)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.debug("altevan.activity.BaseActivity", "BaseActivity.onCreate()")

        billingHelper = AnalyticsWrapper.getInstance()
        AppLogger.debug("altevan.activity.BaseActivity", "Fetching Billing helper.")

        val manager = BillingManager
        // Billing is connected once per creation if BillingManager reports it is not ready;
        // onBookButtonClick checks readiness again before buying.
        if (!manager.isBillingReady()) {
            manager.connectToPlayBillingService()
        }

        setContentView(R.layout.main)

        actionBar = supportActionBar
        actionBar!!.setTitle(layoutResId)
        actionBar!!.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS)
        actionBar!!.setDisplayShowHomeEnabled(true)

        val activityName = javaClass.simpleName
        // For example, a subclass named LibraryActivity gives the screen name "Library".
        screenName = activityName.replace("Activity", "")

        if (savedInstanceState != null) {
            setSyncText(savedInstanceState.getString("sync_text"))
            syncing = savedInstanceState.getBoolean("is_syncing", false)
        }

        // The restored flag, or one still set by another instance, restarts the progress UI; the
        // 7-second delay keeps the restored text on screen before the first rotation.
        if (syncing) {
            initialSyncDelay = 7
            onSyncStarted()
        }

        val fragmentFilter = IntentFilter()
        fragmentFilter.addAction("com.altevan.digital.ACTION_FRAGMENT_LAYOUT_CHANGE")
        // Registered here and unregistered in onDestroy, so layout changes are heard for the
        // activity's whole life, unlike catalog sync broadcasts, which are heard only while
        // resumed.
        registerReceiver(layoutChangeReceiver, fragmentFilter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onDestroy() {
        // IllegalStateException and StaleDataException are swallowed; the finally block still
        // calls onSyncComplete so the ticker thread is stopped on every path.
        try {
            unregisterReceiver(layoutChangeReceiver)
            super.onDestroy()
            scope.cancel()
        } catch (sold: IllegalStateException) {
            // do nothing
        } catch (ste: StaleDataException) {
            // do nothing
        } finally {
            onSyncComplete()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.toggle_auth_menu_item -> {
                val authMgr = AuthManager.getInstance()
                // One menu item toggles between logging out and opening the login screen;
                // onPrepareOptionsMenu sets its title to match.
                if (authMgr.isLoggedIn) {
                    authMgr.logOut(this)
                } else {
                    val authIntent = Intent(this, AuthenticatorActivity::class.java)
                    startActivity(authIntent)
                }
                true
            }
            R.id.toggle_tree_view -> {
                // The cast assumes a TreeFragment; onPrepareOptionsMenu hides this item otherwise.
                // A drillable tree switches to the flat list, and a flat list switches to the
                // tree.
                val tf = currentFragment as TreeFragment
                if (tf.isDrillable()) {
                    tf.loadFlat()
                } else {
                    tf.loadTree()
                }
                true
            }
            else -> OptionsItemManager.onOptionsItemSelected(item.itemId, this, coroutineScope)
        }
    }

    override fun onPause() {
        try {
            // IllegalArgumentException is thrown when the receiver is not registered; it is logged
            // and the pause continues.
            unregisterReceiver(catalogSyncReceiver)
        } catch (iae: IllegalArgumentException) {
            AppLogger.error("altevan.activity.BaseActivity", "onPause", iae)
        }

        // Saved so that a tab rebuild after a layout change can return to the same tab.
        lastSelectedNavIndex = actionBar!!.selectedNavigationIndex

        bookConnection.unbindFromService()

        super.onPause()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Rebuild the navigation after a fragment layout change
        if (navRestorePending) {
            // Tabs are cleared before onContentRefresh so the subclass can add them again without
            // duplicates.
            actionBar!!.removeAllTabs()
            onContentRefresh()
            actionBar!!.setSelectedNavigationItem(savedNavIndex)
            navRestorePending = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The text and flag are read back in onCreate; a null text is saved as null and ignored
        // there.
        outState.putString("sync_text", syncText)
        outState.putBoolean("is_syncing", syncing)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val menuItem = menu.findItem(R.id.toggle_tree_view)
        val fragment = currentFragment

        if (fragment !is TreeFragment) {
            menuItem.isEnabled = false
            menuItem.isVisible = false
        } else {
            val insertCount = fragment.readInsertedCount()
            // The toggle appears only with more than 15 inserted items: 16 shows it, 15 hides it.
            if (insertCount > 15) {
                menuItem.isEnabled = true
                menuItem.isVisible = true
                // A drillable fragment offers "expand series", matching the switch to the flat
                // list in onOptionsItemSelected.
                if (fragment.isDrillable()) {
                    menuItem.setTitle(R.string.expand_series)
                } else {
                    menuItem.setTitle(R.string.collapse_series)
                }
            } else {
                menuItem.isEnabled = false
                menuItem.isVisible = false
            }
        }

        val authMenuItem = menu.findItem(R.id.toggle_auth_menu_item)
        val authMgr = AuthManager.getInstance()
        if (authMgr.isLoggedIn) {
            authMenuItem.setTitle(R.string.logout_button_text)
        } else {
            authMenuItem.setTitle(R.string.login_button_text)
        }
        return true
    }

    override fun onResume() {
        super.onResume()

        scope.launch {
            // The server login check runs in a coroutine on the main scope and is cancelled with
            // the scope in onDestroy.
            AuthManager.getInstance().verifyServerLogin(this@BaseActivity)
        }
        val intent = Intent(this, BookListService::class.java)
        // Binding happens on every resume and unbinding in onPause, so the service reference is
        // renewed each time the activity is visible.
        bookConnection.bindToService(intent)

        val filter = IntentFilter().apply {
            addAction("com.altevan.digital.ACTION_SYNC_STARTING")
            addAction("com.altevan.digital.ACTION_SYNC_COMPLETE")
        }
        // Registered on every resume and paired with the unregister call in onPause.
        registerReceiver(catalogSyncReceiver, filter)
    }




    // ---------------------------------------------------------------------
    // BookButtonListener
    // ---------------------------------------------------------------------

    override fun onBookButtonClick(uuid: String, button: BookButton) {
        // The resolver is captured here and used to look up the product id and to flag the book as
        // being purchased.
        val cr = contentResolver


        scope.launch(Dispatchers.Main) {
            val manager = BillingManager
            // Without billing the user sees a toast and nothing is marked as purchasing.
            if (!manager.isBillingReady()) {
                Toast.makeText(
                    this@BaseActivity,
                    getString(R.string.in_app_billing_unsupported),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            // The book is marked purchasing in the provider and on the button before the purchase
            // flow starts, so both show the pending state while Google Play handles the request.
            val isbn = BookListUtils.getGoogleUuid(cr, uuid)
            BookContentProvider.setPurchasing(cr, uuid, true)
            button?.setBookState(BookButton.BookState.IS_PURCHASING)
            manager.beginPurchase(this@BaseActivity, isbn, button)
            AppLogger.info("altevan.activity.BaseActivity",
                "IAP request sent to Google Play for book uuid: $isbn")
        }

    }

    // ---------------------------------------------------------------------
    // Service binding
    // ---------------------------------------------------------------------

    private inner class BookServiceConnection : ServiceConnection {

        /**
         * True from bindToService until unbind or disconnect; it stops unbindFromService from
         * unbinding twice.
         */
        private var bound = false
        private var service: BookListService? = null

        fun bindToService(intent: Intent) {
            bindService(intent, this, BIND_AUTO_CREATE)
            bound = true
            AppLogger.debug("altevan.activity.BaseActivity", "bindService")

            // Reapplies text restored in onCreate to the view.
            updateSyncTextView()

            val s = service
            // On a first bind the service is still null, so the progress UI is cleared here and
            // shown again in onServiceConnected if the service reports a sync.
            if (s != null && s.isSyncing()) {
                onSyncStarted()
            } else {
                onSyncComplete()
            }
        }

        fun unbindFromService() {
            if (bound) {
                // bookConnection is this same instance, so this undoes the bindService call above.
                unbindService(bookConnection)
                bound = false
                AppLogger.debug("altevan.activity.BaseActivity", "unBindService")
            }
        }

        override fun onServiceConnected(name: ComponentName, boundService: IBinder) {
            try {
                // A binder of another type raises ClassCastException, which is logged; the service
                // reference keeps its previous value.
                service = (boundService as BookListService.LocalBinder).service
                bound = true
                // Shows the progress view and starts the text ticker.
                if (service!!.isSyncing()) {
                    onSyncStarted()
                }
            } catch (cex: ClassCastException) {
                AppLogger.debug("altevan.activity.BaseActivity", "onServiceConnected: $cex")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the flag is cleared; the service reference remains until the next successful
            // connection replaces it.
            bound = false
        }
    }

    companion object {
        /**
         * Held in the companion object, so it outlives activity recreation and is shared by all
         * BaseActivity subclasses in the process.
         */
        private var syncing: Boolean = false
    }
}
