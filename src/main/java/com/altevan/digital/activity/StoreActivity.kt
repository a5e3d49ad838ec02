/*
 * Builds a store screen whose action bar holds four tabs, each opening its own list or banner
 * fragment through FragmentTabListener. Creation builds the tabs first, starts a catalog sync
 * unless one is already running, then reselects the tab index kept in default shared preferences.
 * The same index is written back on pause. A connectivity receiver is registered in onResume and
 * removed in onPause. Connectivity changes and the sync menu action go first to the banners
 * fragment when it is on screen.
 */
package com.altevan.digital.activity

import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.library.BannersFragment
import app.library.BookListFragment
import app.library.BrandListFragment
import app.library.FreeListFragment
import com.altevan.digital.R
import com.altevan.digital.provider.BookContract
import com.altevan.digital.receiver.ConnectionChangeReceiver
import com.altevan.digital.ui.FragmentTabListener

class StoreActivity : BaseActivity(), ConnectionChangeReceiver.ConnectionListener {
    
    private val connectionReceiver = ConnectionChangeReceiver()
    
    protected override val layoutResId: Int
        get() {
            return R.string.store_bar_title
        }

    /**
     * Tabs are added at explicit positions 0 to 3, so these positions are the values stored under
     * "store_navigation_index".
     */
    public override fun onContentRefresh() {
        // Item 0: Banners
        val bannersItem = supportBar!!.newTab().setText(R.string.store_banners_label)
        bannersItem.setTabListener(FragmentTabListener(this, R.string.store_banners_label, BannersFragment::class.java, null))

        // Item 1: New releases
        val bundle = Bundle()
        // The new-releases list receives the book content URI with one extra path segment, "new",
        // passed under the "uri" argument key.
        bundle.putString(
            "uri", 
            BookContract.BookEntry.contentUri!!.buildUpon()!!.appendPath(
                "new"
            )!!.build()!!.toString()
        )
        val newReleasesItem = supportBar!!.newTab().setText(R.string.store_new_label)
        newReleasesItem.setTabListener(FragmentTabListener(this, R.string.store_new_label, BookListFragment::class.java, bundle))

        // Item 2: Free
        val freeItem = supportBar!!.newTab().setText(R.string.store_free_label)
        freeItem.setTabListener(FragmentTabListener(this, R.string.store_free_label, FreeListFragment::class.java, null))

        // Item 3: Series
        val seriesItem = supportBar!!.newTab().setText(R.string.store_series_label)
        seriesItem.setTabListener(FragmentTabListener(this, R.string.store_series_label, BrandListFragment::class.java, null))

        supportBar!!.addTab(bannersItem, 0)
        supportBar!!.addTab(newReleasesItem, 1)
        supportBar!!.addTab(freeItem, 2)
        supportBar!!.addTab(seriesItem, 3)
    }
    
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Tabs must exist before the saved index is reselected below, or setSelectedNavigationItem
        // would have no item to select.
        onContentRefresh()
        
        // Skipping the request while a sync runs avoids queuing a second catalog sync on each
        // recreation.
        if (!isSyncingNow) {
            startBookListService("com.altevan.digital.ACTION_SYNC_CATALOG", null)
        }
        
        supportBar!!.setIcon(R.drawable.ic_launcher_altevan)
        
        // Restore navigation state
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)!!
        // With no stored value, this defaults to 0, the banners tab.
        savedNavIndex = preferences.getInt("store_navigation_index", 0)
        if (supportBar!!.selectedNavigationIndex != savedNavIndex) {
            supportBar!!.setSelectedNavigationItem(savedNavIndex)
        }
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // findItem returns null when the menu lacks this id, so the menu filled by the superclass
        // call must contain the bookshelf item.
        menu.findItem(R.id.bookshelf).setVisible(true)
        return true
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.request_sync -> {
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                // When banners are showing a web view or a failed load, refresh reloads only that
                // fragment and skips the catalog sync.
                if (fragment is BannersFragment) {
                    val bannersFragment = fragment as BannersFragment
                    if (bannersFragment.isWebViewVisible() || bannersFragment.isConnectionFailed()) {
                        bannersFragment.reload()
                        return true
                    }
                }
                startBookListService("com.altevan.digital.ACTION_SYNC_CATALOG", null)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
    
    public override fun onPause() {
        super.onPause()
        
        // Save navigation state
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)!!
        val editor = preferences.edit()
        // apply writes asynchronously, so pausing is not blocked on disk.
        editor.putInt("store_navigation_index", savedNavIndex)
        editor.apply()
        
        // The IllegalArgumentException is caught because unregistering a receiver that is not
        // currently registered throws it.
        try {
            unregisterReceiver(connectionReceiver)
        } catch (e: IllegalArgumentException) {
            // may have already been unregistered
        }
    }
    
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // Registration here pairs with the unregister in onPause, so connectivity callbacks only
        // arrive while the activity is resumed.
        registerReceiver(connectionReceiver, filter)
    }
    
    public override fun onConnectionChange() {
        val fragment = currentFragment
        // Only the banners fragment reacts to connectivity changes; the other tabs ignore them.
        if (fragment is BannersFragment) {
            val bannersFragment = fragment as BannersFragment
            bannersFragment.retryLoad()
        }
    }
    
    public override fun onSearchRequested(): Boolean {
        val bundle = Bundle()
        // The app-data bundle marks the search as remote; passing false for globalSearch keeps it
        // within this app's search.
        bundle.putString("search_type", "remote")
        startSearch(null, false, bundle, false)
        return true
    }
    
    companion object
}
