/*
 * Builds the settings screen from the preferences XML in onCreate, fills in summaries, and hands
 * every click and change event to the host activity. The activity is cast once into two listener
 * fields, which are then attached to each keyed preference. The coroutine scope is created with
 * the fragment and cancelled in onDestroy.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.util.AppLogger
import app.util.FileManager
import com.altevan.digital.R
import com.altevan.digital.auth.AuthManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SettingsFragment : PreferenceFragmentCompat() {
    private var clickListener: Preference.OnPreferenceClickListener? = null
    private var changeListener: Preference.OnPreferenceChangeListener? = null
    private val scope = MainScope()

    override fun onDestroy() {
        // Cancels any storage-size job still pending, so it cannot set a summary or call getString
        // after the fragment is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Preferences are loaded in onCreate().
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
        val activity = getActivity()

        // Connect the parent activity, if it wants to, as the OnClickListener
        // for app handling Preference clicks into new Activities,
        // and the appearance / layout change event hooks
        try {
            // If the activity implements only the click interface, clickListener is kept and
            // changeListener stays null. If neither cast succeeds, both stay null and the
            // preferences below get null listeners.
            clickListener = activity as Preference.OnPreferenceClickListener
            changeListener = activity as Preference.OnPreferenceChangeListener
        } catch (e: ClassCastException) {
            AppLogger.error(
                "ComicReader",
                "Could not set up parent Activity as a click/change " +
                        "listener for preferences.", e
            )
        }
        // Every findPreference below uses !!, so a key missing from R.xml.preferences throws
        // NullPointerException here in onCreate.
        val panelZoomPref: CheckBoxPreference = findPreference("panel_zoom")!!
        // When nothing is stored, isPanelZoomEnabled falls back to true only on devices that are
        // not large-screen.
        panelZoomPref.isChecked = SettingsUtils.isPanelZoomEnabled(requireContext())
        panelZoomPref.onPreferenceChangeListener = changeListener
        val appVersion: Preference = findPreference("app_version")!!
        appVersion.summary = SettingsUtils.getAppVersionName(requireContext())
        val appBuild: Preference = findPreference("app_build")!!
        appBuild.summary = SettingsUtils.getChangeset(requireContext())
        val storage: Preference = findPreference("storage")!!
        // Runs on the main dispatcher, so the summary is replaced only after the size arrives,
        // giving "<storage_used>: <size>".
        scope.launch {
            val str = FileManager.getInstance().getStorageSize()
            storage.summary = getString(R.string.storage_used) + ": " + str
        }
        // A null account shows the login title and the generic summary. Otherwise the title is the
        // logout text and the summary is the account.
        SettingsUtils.updateAccountStatusPreference(this, AuthManager.getInstance().account)
        // Updates asynchronously on the main thread. Internal storage with no secondary storage
        // available leaves this preference disabled.
        SettingsUtils.updateStorageLocationPreference(this)
        val accountStatusPref: Preference = findPreference("account_status")!!
        accountStatusPref.onPreferenceClickListener = clickListener
        val tos: Preference = findPreference("terms_of_service")!!
        tos.onPreferenceClickListener = clickListener
        val sendFeedback: Preference = findPreference("send_feedback")!!
        sendFeedback.onPreferenceClickListener = clickListener
        val storageLocation: Preference = findPreference("storage_location")!!
        storageLocation.onPreferenceClickListener = clickListener
        val clearCaches: Preference = findPreference("clear_caches")!!
        clearCaches.onPreferenceClickListener = clickListener
        val readFaq: Preference = findPreference("read_faq")!!
        readFaq.onPreferenceClickListener = clickListener
        val layoutPref: Preference = findPreference("layout_pref")!!
        layoutPref.onPreferenceChangeListener = changeListener
        val wakeLock: Preference = findPreference("wake_lock")!!
        wakeLock.onPreferenceChangeListener = changeListener
        val mobile: Preference = findPreference("mobile_downloads")!!
        mobile.onPreferenceChangeListener = changeListener
        val wifi: Preference = findPreference("wifi_only_downloads")!!
        wifi.onPreferenceChangeListener = changeListener
        val sync: Preference = findPreference("background_sync")!!
        sync.onPreferenceChangeListener = changeListener
        // The storage location preference gets both a click and a change listener.
        storageLocation.onPreferenceChangeListener = changeListener
    }
}
