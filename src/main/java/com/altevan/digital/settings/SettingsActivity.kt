/*
 * Hosts the settings preference screen and serves as its change listener, its click listener and
 * the listener for the confirmation dialogs it opens. Clicks on storage location, clear caches and
 * account status open an AlertDialogFragment under a tag constant. A positive press comes back
 * through doPositiveClick with that tag and runs the matching action in a coroutine on the main
 * scope, while a negative press looks the dialog up by tag and dismisses it. accountToken is read
 * in onCreate and decides whether account status offers sign-out or sign-in. settingsFragment is
 * created in onCreate, and the handlers that dereference it rely on that.
 */
package com.altevan.digital.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.settings.SettingsFragment
import app.settings.SettingsUtils.clearCaches
import app.settings.SettingsUtils.getAppVersionName
import app.settings.SettingsUtils.getDeviceDescription
import app.settings.SettingsUtils.getFeaturedUrl
import app.settings.SettingsUtils.isStorageLocationExternal
import app.settings.SettingsUtils.resetAccount
import app.settings.SettingsUtils.setFeaturedUrl
import app.settings.SettingsUtils.setStorageLocation
import app.settings.SettingsUtils.updateStorageLocationPreference
import com.altevan.digital.util.AnalyticsWrapper
import app.util.AppLogger
import app.util.FileManager
import com.altevan.digital.R
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.auth.AuthenticatorActivity
import com.altevan.digital.service.BookDownloadService
import com.altevan.digital.settings.AlertDialogFragment.DialogListener
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity(), Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener, DialogListener {
    /**
     * Null means no signed-in account: account status then opens sign-in instead of the sign-out
     * dialog. Sign-out sets it back to null.
     */
    private var accountToken: String? = null

    private var settingsFragment: PreferenceFragmentCompat? = null
    /**
     * Only used to call reset() after sign-out.
     */
    private var cacheManager: AnalyticsWrapper? = null
    /**
     * Coroutines launched here run on the main thread and are cancelled in onDestroy, so a pending
     * positive action stops when the activity is destroyed.
     */
    private val scope = MainScope()

    /**
     * Each known tag gets a non-cancelable dialog with a positive and a negative button and no
     * neutral button, shown under that same tag so the click handlers and findFragmentByTag can
     * identify it. An unknown tag only reports an error.
     */
    fun showDialog(dialogTag: String?) {
        when (dialogTag) {
            STORAGE_LOCATION_TAG -> {
                val alertTitle = getString(R.string.storage_location_title)
                val summary: String
                val positive: String
                // The text and positive button offer the opposite of the current location; for
                // example, when external storage is in use the button reads "Use internal
                // storage".
                if (isStorageLocationExternal(this)) {
                    summary = (getString(R.string.storage_location_external_summary)
                            + " Would you like to switch to internal storage? This action will cause all your downloaded books to be archived.")
                    positive = "Use internal storage"
                } else {
                    summary = (getString(R.string.storage_location_internal_summary)
                            + " Would you like to switch to external storage? This action will cause all your downloaded books to be archived.")
                    positive = "Use external storage"
                }

                val dialog =
                    AlertDialogFragment(
                        this, AlertDialogFragment.createArguments(
                            positive,
                            getString(R.string.dialog_cancel_button_text),
                            null, alertTitle, summary, false
                        )
                    )
                dialog.show(supportFragmentManager, dialogTag)
            }

            CLEAR_CACHES_TAG -> {
                val dialogPositive = getString(R.string.dialog_positive_button_text)
                val dialogNegative = getString(R.string.dialog_negative_button_text)
                val title = getString(R.string.clear_caches_dialog_title)
                val message = getString(R.string.clear_caches_dialog_prompt)

                val dialog =
                    AlertDialogFragment(
                        this, AlertDialogFragment.createArguments(
                            dialogPositive, dialogNegative, null, title, message,
                            false
                        )
                    )
                dialog.show(supportFragmentManager, dialogTag)
            }

            SIGN_OUT_TAG -> {
                val positive = getString(R.string.dialog_positive_button_text)
                val negative = getString(R.string.dialog_negative_button_text)
                val title = getString(R.string.logout_dialog_title)
                val prompt = getString(R.string.logout_dialog_prompt)

                val dialog =
                    AlertDialogFragment(
                        this,
                        AlertDialogFragment.createArguments(
                            positive, negative, null,
                            title, prompt, false
                        )
                    )
                dialog.show(supportFragmentManager, dialogTag)
            }

            else -> AppLogger.reportError(
                "com.altevan.digital.settings.SettingsActivity",
                "Unrecognized dialog requested."
            )
        }
    }

    /**
     * Runs inside scope.launch, so the work starts as a coroutine on the main thread and is
     * cancelled if the activity is destroyed first.
     */
    override fun doPositiveClick(dialogTag: String?) {
        scope.launch {
            when (dialogTag) {
                CLEAR_CACHES_TAG -> clearCaches(this@SettingsActivity)

                SIGN_OUT_TAG -> {
                    resetAccount(settingsFragment!!, this@SettingsActivity, null)
                    // Clearing the token makes the next account status click open sign-in rather
                    // than the sign-out dialog.
                    accountToken = null
                    // Copying the mutable property into a local lets the null check smart-cast it.
                    val cacheManager = cacheManager

                    if (cacheManager != null) {
                        cacheManager.reset()
                    }
                }

                STORAGE_LOCATION_TAG -> {
                    val fileStorage = FileManager.instance

                    // Covers and cache contents are deleted and the books archived before
                    // setStorageLocation runs, while the setting still names the current location.
                    FileManager.deleteContents(fileStorage.getCoversDir())
                    fileStorage.archiveAllBooks()
                    FileManager.deleteContents(fileStorage.cacheDir)

                    val alertDialog = supportFragmentManager.findFragmentByTag(STORAGE_LOCATION_TAG)
                    (alertDialog as DialogFragment).dismiss()
                    // The new location is the negation of the current one, read at this moment, so
                    // each confirmation toggles between internal and external.
                    setStorageLocation(this@SettingsActivity, !isStorageLocationExternal(this@SettingsActivity))
                    // Refreshes the storage location preference so it shows the new location.
                    updateStorageLocationPreference(settingsFragment!!)
                }

                else -> AppLogger.reportError(
                    "com.altevan.digital.settings.SettingsActivity",
                    "Positive click received for unrecognized dialog."
                )
            }
        }
    }

    /**
     * Every known tag takes the same path: find the dialog shown under that tag and dismiss it,
     * with no other action.
     */
    override fun onNegativeClick(dialogTag: String?) {
        when (dialogTag) {
            STORAGE_LOCATION_TAG -> {
                val alertDialog = supportFragmentManager.findFragmentByTag(STORAGE_LOCATION_TAG)
                (alertDialog as DialogFragment).dismiss()
            }

            CLEAR_CACHES_TAG -> {
                val alertDialog = supportFragmentManager.findFragmentByTag(CLEAR_CACHES_TAG)
                (alertDialog as DialogFragment).dismiss()
            }

            SIGN_OUT_TAG -> {
                val alertDialog = supportFragmentManager.findFragmentByTag(SIGN_OUT_TAG)
                (alertDialog as DialogFragment).dismiss()
            }

            else -> AppLogger.reportError(
                "com.altevan.digital.settings.SettingsActivity",
                "Positive click received for unrecognized dialog."
            )
        }
    }

    /**
     * showDialog never passes neutral text, so its dialogs have no neutral button, and any neutral
     * callback is only reported as an error.
     */
    override fun onNeutralClick(dialogTag: String?) {
        AppLogger.reportError(
            "com.altevan.digital.settings.SettingsActivity",
            "Neutral click received for unrecognized dialog."
        )
    }

    // *****************************************************************************
    // Preference.OnPreferenceChangeListener Implementation
    // ****************************************************************************
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Returning true lets the preference store newValue; false keeps the preference from
        // persisting it.
        var update = true

        when (preference.key) {
            // Any change to this setting starts the download service; newValue is not inspected.
            MOBILE_DOWNLOADS_ENABLED_PREF -> BookDownloadService.startDownloadService(this)

            FEATURED_URL -> {
                newValue as String
                // setFeaturedUrl may return a different URL from the one entered. In that case the
                // field shows the returned URL, and update is false so the entered text is not
                // stored in its place.
                val newFeaturedUrl = setFeaturedUrl(this, newValue, true)

                if (newFeaturedUrl != newValue) {
                    (preference as EditTextPreference).text = newFeaturedUrl
                    update = false
                }
            }

            LAYOUT_PREF -> {
                // The broadcast carries only the action, not the new layout value, so receivers
                // have to read the setting themselves.
                val intent = Intent().also {
                    it.setAction(ACTION_FRAGMENT_LAYOUT_CHANGE)
                }

                this.sendBroadcast(intent)
            }
        }

        return update
    }


    // *****************************************************************************
    // Preference.OnPreferenceClickListener Implementation
    // ****************************************************************************
    override fun onPreferenceClick(preference: Preference): Boolean {
        // A true result tells the preference the click was handled; keys not listed below, and a
        // null key, return false.
        var handled = true
        val key = preference.key

        if (key != null) {
            when (key) {
                SEND_FEEDBACK_PREF -> {
                    // Builds a plain-text send intent with the feedback address, a subject
                    // formatted with the app version name, and the device description as the body.
                    val sendFeedbackIntent = Intent(Intent.ACTION_SEND).also {
                        it.type = "text/plain"
                        it.putExtra(Intent.EXTRA_EMAIL, arrayOf(FEEDBACK_EMAIL))

                        val subject =
                            String.format(
                                FEEDBACK_SUBJECT_TEXT_FORMAT,
                                getAppVersionName(this)
                            )
                        it.putExtra(Intent.EXTRA_SUBJECT, subject)
                        // trimIndent strips the common indentation and the blank first and last
                        // lines, leaving the device description text as the body.
                        val text =
                            """
    
                                 ${
                                    getDeviceDescription(
                                        this
                                    )
                                }
                                 """.trimIndent()
                        it.putExtra(Intent.EXTRA_TEXT, text)
                    }

                    startActivity(sendFeedbackIntent)
                }

                READ_FAQ_PREF -> {
                    val faqIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(FAQ_URL)
                    )

                    this.startActivity(faqIntent)
                    faqIntent.also {
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }

                // Opens the terms page through ACTION_VIEW in whichever app handles the URL, as a
                // new task with FLAG_ACTIVITY_CLEAR_TOP.
                TERMS_OF_SERVICE_PREF -> {
                    val termsOfServiceIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(TERMS_OF_SERVICE_URL)
                    ).also {
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    this.startActivity(termsOfServiceIntent)
                }

                STORAGE_LOCATION_PREF -> showDialog(STORAGE_LOCATION_TAG)

                CLEAR_CACHES_PREF -> showDialog(CLEAR_CACHES_TAG)

                // A token opens the sign-out dialog. Without one, the authenticator activity is
                // opened with the redirect extra set to true.
                ACCOUNT_STATUS_PREF -> {
                    if (this.accountToken != null) {
                        showDialog(SIGN_OUT_TAG)
                    } else {
                        val intent = Intent(this, AuthenticatorActivity::class.java)

                        intent.putExtra(EXTRA_REDIRECT_TO_MAIN, true)

                        startActivity(intent)
                    }
                }

                // Sets the field's text to the value getFeaturedUrl returns.
                FEATURED_URL -> {
                    val featuredUrlPref = settingsFragment!!.findPreference<Preference>(key)!!

                    (featuredUrlPref as EditTextPreference).text = getFeaturedUrl(this)
                }

                else -> handled = false
            }
        } else {
            handled = false
        }

        return handled
    }

    // *****************************************************************************
    // Activity Life Cycle Overrides
    // ****************************************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both singletons are fetched on every creation, so the fields are set again whenever the
        // activity is recreated.
        this.cacheManager = AnalyticsWrapper.getInstance()
        this.settingsFragment = SettingsFragment()

        // replace swaps out any fragment already in the content view, including one the framework
        // restored, so settingsFragment is always the fragment on screen.
        supportFragmentManager
            .beginTransaction()
            .replace(
                android.R.id.content, settingsFragment!!,
                SETTINGS_FRAGMENT_TAG
            )
            .commit()

        val accountManager = AuthManager.getInstance()
        // The token is read only here, once per creation, and is changed afterwards only by
        // sign-out.
        this.accountToken = accountManager.authToken
    }

    public override fun onStart() {
        super.onStart()
    }

    public override fun onResume() {
        super.onResume()
    }

    public override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops any positive-click action still running on the
        // scope.
        scope.cancel()

        super.onDestroy()
    }

    companion object {
        /**
         * Dialog tags are separate from the preference keys below; they are passed to show() and
         * come back in the listener callbacks.
         */
        private const val SIGN_OUT_TAG = "sign_out_tag"
        private const val STORAGE_LOCATION_TAG = "storage_location_tag"
        private const val CLEAR_CACHES_TAG = "clear_caches_tag"

        private const val SETTINGS_FRAGMENT_TAG = "settings_fragment"
        private const val EXTRA_REDIRECT_TO_MAIN = "redirect_to_main"
        private const val ACTION_FRAGMENT_LAYOUT_CHANGE = "com.altevan.digital.ACTION_FRAGMENT_LAYOUT_CHANGE"

        /**
         * Preference keys, matched against preference.key in onPreferenceChange and
         * onPreferenceClick.
         */
        private const val MOBILE_DOWNLOADS_ENABLED_PREF = "mobile_downloads"
        private const val FEATURED_URL = "FEATURED_URL"
        private const val LAYOUT_PREF = "layout_pref"
        private const val SEND_FEEDBACK_PREF = "send_feedback"
        private const val READ_FAQ_PREF = "read_faq"
        private const val TERMS_OF_SERVICE_PREF = "terms_of_service"
        private const val STORAGE_LOCATION_PREF = "storage_location"
        private const val CLEAR_CACHES_PREF = "clear_caches"
        private const val ACCOUNT_STATUS_PREF = "account_status"

        private const val FEEDBACK_EMAIL = "service@reader.example"
        private const val FEEDBACK_SUBJECT_TEXT_FORMAT = "Example Reader for Android %s feedback"
        private const val FAQ_URL = "https://reader.example/faq/android/"
        private const val TERMS_OF_SERVICE_URL = "https://reader.example/terms-of-service/"
    }
}
