/*
 * Runs search screens: it takes the query from ACTION_SEARCH intents, shows it in the action bar
 * title, and starts a Play billing purchase when a book button is clicked. onCreate registers a
 * receiver for layout-change broadcasts and handles the launch intent. A layout-change callback
 * only sets a flag, and onPostResume uses that flag to replay the current intent. Menu handling
 * switches between login and logout and passes other items to OptionsItemManager, while coroutines
 * run on a main scope that onDestroy cancels.
 */
package com.altevan.digital.activity

import android.app.SearchManager
import android.content.ContentResolver
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.billing.BillingManager
import app.billing.BookButtonListener
import app.util.AppLogger
import app.util.BookListUtils
import app.util.OptionsItemManager
import com.altevan.digital.R
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.auth.AuthenticatorActivity
import com.altevan.digital.provider.BookContentProvider
import com.altevan.digital.provider.BookContract
import com.altevan.digital.receiver.FragmentLayoutChangeReceiver
import com.altevan.digital.ui.BookButton
import com.altevan.digital.util.AnalyticsWrapper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class BaseSearchActivity : AppCompatActivity(), FragmentLayoutChangeReceiver.OnFragmentLayoutChangeListener,
    BookButtonListener {

    // Coroutines
    private val scope = MainScope()

    // App Config
    private lateinit var appConfig : AnalyticsWrapper

    // Receivers
    private val layoutChangeReceiver = FragmentLayoutChangeReceiver()

    /**
     * Set only in onNewIntent from the SearchManager.QUERY extra, so it stays null until an
     * ACTION_SEARCH intent arrives.
     */
    var searchQuery: String? = null
        private set

    /**
     * Starts at the catalog URI; subclasses may replace it or set secondaryUri.
     */
    protected var contentUri: Uri = BookContract.BookEntry.catalogUri
    protected var secondaryUri: Uri? = null

    private var intentPending: Boolean  = false

    protected fun buildSearchUri(baseUri: Uri, query: String): Uri {
        return baseUri.buildUpon().appendPath("search").appendPath(query).build()
    }

    /**
     * Only records the change; the intent is replayed in onPostResume so the title goes into the
     * rebuilt layout.
     */
    override fun onFragmentLayoutChange() {
        intentPending = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appConfig = AnalyticsWrapper.getInstance()

        this.setContentView(R.layout.search)

        // receiver - update the fragment layout
        val layoutChange = IntentFilter().apply {
            addAction("com.altevan.digital.ACTION_FRAGMENT_LAYOUT_CHANGE")
        }
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(layoutChangeReceiver, layoutChange)

        // intent - get the query string
        onNewIntent(intent)

        // billing manager - needed to handle purchases
        AppLogger.debug("altevan.SearchActivity", "Touching BillingManager from Search")
        val bm = BillingManager
        // Connects only when billing is not ready yet, so repeated creation does not reconnect.
        if (!bm.isBillingReady()) {
            bm.connectToPlayBillingService()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onDestroy() {
        // Cancelled first so purchase coroutines launched from button clicks stop with the
        // activity.
        scope.cancel()
        try {
            unregisterReceiver(layoutChangeReceiver)
            super.onDestroy()
        } catch (e: IllegalArgumentException) {
            // receiver was not registered, do nothing
        } catch (e: Exception) {
            AppLogger.reportError("altevan.SearchActivity", e.localizedMessage ?:
                    "Exception when calling onDestroy from search activity or local search activity")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Update the intent
        setIntent(intent)
        // Other intents are still stored by setIntent but leave the query and title unchanged.
        if (Intent.ACTION_SEARCH == intent.action) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY)
            // Update the ui
            val actionBarTitle = findViewById<View>(R.id.action_bar_title) as? TextView ?: return
            // A query of "cats" gives "Search: cats".
            val title = String.format("Search: %s", searchQuery)
            actionBarTitle.text = title
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the auth toggle is handled here; every other item id goes to OptionsItemManager
        // with this activity's scope.
        return when (item.itemId) {
            R.id.toggle_auth_menu_item -> {
                val authManager = AuthManager.getInstance()
                if (authManager.isLoggedIn) {
                    authManager.logOut(this)
                } else {
                    startActivity(Intent(this, AuthenticatorActivity::class.java))
                }
                true
            }
            else -> OptionsItemManager.onOptionsItemSelected(item.itemId, this, scope)
        }

    }

    override fun onPostResume() {
        super.onPostResume()
        // Replays the stored intent once after a layout-change broadcast, then clears the flag so
        // later resumes do nothing.
        if (intentPending) {
            val intent = intent
            onNewIntent(intent)
            intentPending = false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        // ensure the tree view toggle is disabled and hidden
        val mi = menu.findItem(R.id.toggle_tree_view)
        mi.isEnabled = false
        mi.isVisible = false

        val mii = menu.findItem(R.id.toggle_auth_menu_item)
        // Runs each time the menu is prepared, so the title follows the current login state.
        if (AuthManager.getInstance().isLoggedIn) {
            mii.setTitle(R.string.logout_button_text)
        } else {
            mii.setTitle(R.string.login_button_text)
        }

        return true
    }

    override fun onBookButtonClick(uuid: String, button: BookButton) {

        val cr: ContentResolver = contentResolver

        // Runs on the main scope, so the toast and button updates happen on the UI thread.
        scope.launch {

            val bm = BillingManager
            // When billing is not ready, only a toast is shown; the database and button are not
            // touched.
            if (bm.isBillingReady() == false) {
                Toast.makeText(
                    this@BaseSearchActivity,
                    getString(R.string.in_app_billing_unsupported),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // get the google book uuid
                val googleUuid: String = BookListUtils.getGoogleUuid(cr, uuid)
                // mark the book as purchasing in the database
                BookContentProvider.setPurchasing(cr, uuid, true)
                // The database flag and button state change before the purchase request is sent.
                button?.setBookState(BookButton.BookState.IS_PURCHASING)
                // send the purchase request to Google Play
                bm.beginPurchase(this@BaseSearchActivity, googleUuid, button)
                AppLogger.info("altevan.SearchActivity", "IAP request sent to Google Play for book uuid: $googleUuid")
            }
        }

    }

    companion object {
    }

}
