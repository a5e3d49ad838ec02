/*
 * Sets up the bookshelf screen: it builds two tabs for on-device books and the collection, picks
 * the starting tab, offers a one-time sign-in dialog, and on first run moves books from internal
 * storage to an external directory. Two preference flags, "show_welcome_dialog" and
 * "verified_storage", keep the dialog and the migration from repeating once they have finished.
 * The migration copies files on the IO dispatcher and posts its UI updates to the main thread
 * through scope. The pendingSync flag is raised by the sync menu action, and onSyncComplete
 * consumes it to run at most one purchase query.
 */
package com.altevan.digital.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.billing.BillingManager
import app.library.BookListFragment
import app.library.CollectionListFragment
import app.library.ConfirmDialogFragment
import app.util.AppLogger
import app.util.BookListUtils
import app.util.FileManager
import app.util.OptionsItemManager
import com.altevan.digital.R
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.auth.AuthenticatorActivity
import com.altevan.digital.provider.BookContract
import com.altevan.digital.ui.FragmentTabListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Shows the bookshelf with tabs for the books on the device and the user's collection,
 * and offers sign-in through a welcome dialog.
 */
class BookshelfActivity: BaseActivity() {

    override val layoutResId = R.string.bookshelf_bar_title

    /**
     * Loaded inside onCreate's coroutine. The dialog callbacks and the migration dereference it
     * with !!, so they depend on onCreate having assigned it first.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Set only by the sync menu action, and only when user data exists and no sync is running.
     * onSyncComplete reads it and always clears it, so only a sync the user requested is followed
     * by a purchase query.
     */
    private var pendingSync = false

    /**
     * These stay null until migration starts and looks them up on the main thread, which is why
     * updateMigrationProgress uses safe calls.
     */
    private var progressIndicator: View? = null
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null

    /**
     * The on-device tab receives the device book URI under "uri" and the collection tab receives
     * no arguments. They are added at positions 0 and 1, so a savedNavIndex of 1 in onCreate
     * selects the collection.
     */
    override fun onContentRefresh() {
        val bundle = Bundle()
        bundle.putString("uri", BookContract.BookEntry.onDeviceUri.toString())


        val onDeviceTab = supportBar!!.newTab().setText(R.string.on_device_label)
        onDeviceTab.setTabListener(
            FragmentTabListener(this, R.string.on_device_label,
                BookListFragment::class.java, bundle))
        val collectionTab = supportBar!!.newTab().setText(R.string.collection_label)
        collectionTab.setTabListener(
            FragmentTabListener(this, R.string.collection_label,
                CollectionListFragment::class.java, null))

        supportBar!!.addTab(onDeviceTab, 0)
        supportBar!!.addTab(collectionTab, 1)
    }

    /**
     * Negative button: stops the welcome dialog from showing again, dismisses it, and hands off to
     * OptionsItemManager.startBookshelfActivity. The non-null cast expects the dialog with this
     * tag to still be attached.
     */
    private fun doNegativeClick(tag: String?) {
        if (tag == "prompt_sign_in_tag") {
            disableWelcomeDialog()
            val dialogFragment =
                supportFragmentManager.findFragmentByTag("prompt_sign_in_tag") as DialogFragment
            dialogFragment.dismiss()
            OptionsItemManager.startBookshelfActivity(this)
        } else {
            AppLogger.reportError("Acme.BookshelfActivity", "Positive click received for unrecognized dialog.")
        }
    }

    /**
     * Positive button: clears the welcome flag, dismisses the dialog, and opens
     * AuthenticatorActivity with the redirect_to_main extra set.
     */
    private fun doPositiveClick(tag: String?) {
        if (tag == "prompt_sign_in_tag") {
            disableWelcomeDialog()
            val dialogFragment =
                supportFragmentManager.findFragmentByTag("prompt_sign_in_tag") as DialogFragment
            dialogFragment.dismiss()
            val intent = Intent(this, AuthenticatorActivity::class.java)
            intent.putExtra("redirect_to_main", true)
            startActivity(intent)
        } else {
            AppLogger.reportError("Acme.BookshelfActivity", "Positive click received for unrecognized dialog.")
        }
    }

    /**
     * Neutral button: does the same as the positive button but also sets registerNewUser, so the
     * three handlers differ only in where they go and which extras they pass.
     */
    private fun doNeutralClick(tag: String?) {
        if (tag == "prompt_sign_in_tag") {
            disableWelcomeDialog()
            val dialogFragment =
                supportFragmentManager.findFragmentByTag("prompt_sign_in_tag") as DialogFragment
            dialogFragment.dismiss()
            val intent = Intent(this, AuthenticatorActivity::class.java)
            intent.putExtra("registerNewUser", true)
            intent.putExtra("redirect_to_main", true)
            startActivity(intent)
        } else {
            AppLogger.reportError("Acme.BookshelfActivity", "Neutral click received for unrecognized dialog.")
        }
    }

    private fun disableWelcomeDialog() {
        // The write is asynchronous, and onCreate reads this key with a default of true, so only
        // this explicit false suppresses the dialog.
        preferences!!.edit().putBoolean("show_welcome_dialog", false).apply()
    }

    /**
     * Moves the books from internal storage to the external books directory.
     */
    private suspend fun migrateInternalFiles() {
        // All file work runs on the IO dispatcher. Each scope.launch(Dispatchers.Main) is queued
        // rather than awaited, so the progress views can be looked up after copying has already
        // begun.
        withContext(Dispatchers.IO) {
            val externalDir = File(FileManager.instance.getDefaultExternalDir(), "books")
            val internalDir = File(filesDir, "books")

            if (!externalDir.exists()) {
                externalDir.mkdirs()
            }

            // listFiles returns null when the directory is missing or unreadable. The iterator
            // below treats that case as an empty list.
            val files = internalDir.listFiles()

            scope.launch(Dispatchers.Main) {
                progressIndicator = findViewById(R.id.progress_indicator)
                progressBar = findViewById<View>(R.id.progress_bar) as ProgressBar
                progressText = findViewById<View>(R.id.progress_text) as TextView
                progressIndicator!!.visibility = View.VISIBLE
                Toast.makeText(
                    this@BookshelfActivity,
                    "Migrating your books to a better place!\n" +
                            "Maybe don't touch anything till it's done 'K?", Toast.LENGTH_LONG).show()
            }

            // Each entry in the internal books directory is treated as a folder. Its files are
            // copied into a folder of the same name under the external directory.
            val fileIterator = files?.iterator() ?: listOf<File>().iterator()
            var allCopied = true
            for ((index, srcDir) in fileIterator.withIndex()) {
                val destDir = File(externalDir, srcDir.name)

                if (!destDir.exists()) {
                    destDir.mkdirs()
                }

                val bookFiles = srcDir.listFiles() ?: arrayOf()
                for (i in bookFiles.indices) {
                    try {
                        val srcFile = bookFiles[i]
                        // The percentage is computed before the file is copied. With four files,
                        // the last one shows 3/4*100 = 75, so 100 is never displayed.
                        val progress = (((i.toFloat() / bookFiles.size) * 100).toInt())
                        scope.launch(Dispatchers.Main) {
                            updateMigrationProgress(progress, index, files!!.size)
                        }
                        // The copy moves data in 1024-byte chunks until read returns -1. The use
                        // blocks close both streams even on error, and the source file is deleted
                        // only after its copy finishes without an exception.
                        FileInputStream(srcFile).use { inputStream ->
                            FileOutputStream(File(destDir, srcFile.name)).use { outputStream ->
                                val buffer = ByteArray(1024)
                                var length: Int = inputStream.read(buffer)
                                while (length != -1) {
                                    outputStream.write(buffer, 0, length)
                                    length = inputStream.read(buffer)
                                }
                                outputStream.flush()
                            }
                        }
                        srcFile.delete()
                    } catch (ex: Exception) {
                        // Any failure marks the run incomplete, but copying continues with the
                        // remaining files.
                        allCopied = false
                        AppLogger.error("Acme.BookshelfActivity", "Failed to verify internal books.", ex)
                    }
                    srcDir.delete()
                }
            }

            scope.launch(Dispatchers.Main) {
                progressIndicator!!.visibility = View.GONE
                progressBar!!.progress = 0
            }

            // The flag is set after the loop only when every file was copied, so files that
            // failed are attempted again on a later launch.
            if (allCopied) {
                // Only this write can set verified_storage to true, and it is the only thing that
                // stops the migration from running again on later launches.
                preferences!!.edit().apply {
                    putBoolean("verified_storage", true)
                }.apply()
            }

            scope.launch(Dispatchers.Main) {
                Toast.makeText(this@BookshelfActivity,
                    "Thanks for your patience! You're my favorite human!!",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    // Values: percent of the current folder, index of the folder, number of folders.
    private fun updateMigrationProgress(vararg progress: Int) {
        // Example: a call with (40, 0, 3) sets the bar to 40 and shows "Migrating 1 of 3", because
        // the folder index is zero-based.
        progressBar?.progress = progress[0]
        progressText?.text = "Migrating books. (Wow!) \nMigrating ${progress[1]+1} of ${progress[2]}"
    }

    private fun showWelcomeDialog() {
        val neutralButton =
            Pair(getString(R.string.welcome_dialog_neutral_button_text), ::doNeutralClick)
        val negativeButton =
            Pair(getString(R.string.welcome_dialog_negative_button_text), ::doNegativeClick)
        val positiveButton =
            Pair(getString(R.string.welcome_dialog_positive_button_text), ::doPositiveClick)
        // Each button is a label paired with a handler reference. The tag given here matches both
        // the tag used in show and the tag that every handler compares and looks up.
        val dialog = ConfirmDialogFragment(
            positiveButton, negativeButton, neutralButton,
            getString(R.string.welcome_dialog_title),
            getString(R.string.welcome_dialog_text), false,
            "prompt_sign_in_tag"
        )
        dialog.show(supportFragmentManager, "prompt_sign_in_tag")
    }

    /**
     * A purchase query runs only when a requested sync is pending, the user is logged in, and
     * billing is ready. An IllegalStateException from the query is reported rather than thrown.
     * pendingSync is cleared in every case, so an automatic sync later does not trigger a query.
     */
    override fun onSyncComplete() {
        super.onSyncComplete()
        val authManager = AuthManager.getInstance()
        if (pendingSync && authManager.isLoggedIn) {
            val billingManager = BillingManager
            if (billingManager.isBillingReady()) {
                try {
                    AppLogger.debug("Acme.BookshelfActivity", "Sync finished. Querying Google inventory.")
                    billingManager.queryPurchasesAsync()
                } catch (ex: IllegalStateException) {
                    AppLogger.reportError("Acme.BookshelfActivity", "Can't Querying inventory following sync: ${ex.message}")
                }
            }
        }
        pendingSync = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.debug("Acme.BookshelfActivity", "BookshelfActivity.onCreate()")
        // The setup order matters: the tabs must exist before a navigation item is selected. The
        // saved index comes from the instance state but is overridden to 1, the collection tab,
        // whenever the book list is empty.
        scope.launch {
            pendingSync = false
            onContentRefresh()

            if (savedInstanceState != null) {
                savedNavIndex = savedInstanceState.getInt("navigation_index")
            }

            supportBar!!.setIcon(R.drawable.ic_launcher_altevan)

            if (BookListUtils.isBookListEmpty(this@BookshelfActivity)) {
                savedNavIndex = 1
            }

            //Only set the value for the index when it doesn't match what's already in there.
            if (supportBar!!.selectedNavigationIndex != savedNavIndex) {
                supportBar!!.setSelectedNavigationItem(savedNavIndex)
            }

            // Assigned before the dialog is shown, because the dialog's click handlers write
            // through this reference.
            preferences = PreferenceManager.getDefaultSharedPreferences(this@BookshelfActivity)

            val authManager = AuthManager.getInstance()
            val userNotLoggedIn = !authManager.isLoggedIn
            val finishingBookshelfActivity = isFinishing
            val showWelcomeDialog = preferences!!.getBoolean("show_welcome_dialog", true)

            // The dialog appears only when the flag is still true (its default), nobody is logged
            // in, and the activity is not finishing.
            if (showWelcomeDialog && userNotLoggedIn && !finishingBookshelfActivity) {
                showWelcomeDialog()
            }

            // On first launch this seeds the flag as false, so migration is attempted whenever the
            // internal books directory is non-empty.
            if (!preferences!!.contains("verified_storage")) {
                with(preferences!!.edit()) {
                    putBoolean("verified_storage", false)
                    apply()
                }
            }

            val start = preferences!!.getBoolean("verified_storage", false)
            if (!start) {
                val booksDir = File(filesDir, "books")
                if (booksDir.exists() && booksDir.listFiles() != null) {
                    if (booksDir.listFiles()!!.isNotEmpty()) {
                        // This runs as a child coroutine of the setup coroutine. The migration
                        // itself switches to the IO dispatcher.
                        launch { migrateInternalFiles() }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Makes the store item visible on this screen. Returning true keeps the menu displayed.
        var item = menu.findItem(R.id.store)
        item.setVisible(true)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.request_sync -> {
                // The sync service is always started. pendingSync is raised only when user data
                // already exists and no sync is running, so a first sync into empty data is not
                // followed by a purchase query.
                scope.launch {
                    if (!BookListUtils.isUserDataEmpty(this@BookshelfActivity) && !isSyncingNow) {
                        pendingSync = true
                    }
                    startBookListService("com.altevan.digital.ACTION_SYNC_COLLECTION", null)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        scope.launch {
            // Starts a sync automatically on every resume while user data is still empty. This
            // path never sets pendingSync.
            if (BookListUtils.isUserDataEmpty(this@BookshelfActivity) && !isSyncingNow) {
                startBookListService("com.altevan.digital.ACTION_SYNC_COLLECTION", null)
            }
        }
    }

    override fun onSearchRequested(): Boolean {
        // Search is limited to the collection URI with search_type "local". Returning true tells
        // the framework that the request was handled.
        val appDataBundle = Bundle()
        appDataBundle.putString("base_uri", BookContract.BookEntry.collectionUri.toString())
        appDataBundle.putString("search_type", "local")
        startSearch(null, false, appDataBundle, false)
        return true
    }

    companion object {
    }
}
