package app.settings

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.util.AppLogger
import app.util.DeviceUtils
import app.util.FileManager
import com.altevan.digital.R
import com.altevan.digital.auth.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.apache.commons.lang3.StringUtils
import java.util.Date
import java.util.Properties

/**
 * Defaults passed to getBoolean and getString here apply only while a key has never been written.
 */
object SettingsUtils {
    // ------ ALL SETTINGS/PREFERENCES DIRECTLY ACCESSIBLE TO USER ------

    // NOTE: Most are now declared in the preferences XML file.

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun clearCaches(context: Context) {
        // The covers folder is emptied in its own scope and is not awaited, so the etag may be
        // reset before the folder is empty.
        scope.launch {
            val fm = FileManager.getInstance()
            CoroutineScope(SupervisorJob()).launch(Dispatchers.IO) {
                FileManager.deleteContents(fm.getCoversDir())
            }
            val prefs = PreferenceManager
                .getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("last_catalog_etag", "")
            editor.apply()
        }
    }

    /**
     * The build changeset, for display in the Settings UI.
     *
     * @return The changeset from the raw version properties, or null if it can't be read.
     */
    fun getChangeset(context: Context): String? {
        // Returns null both when the raw file cannot be read or parsed and when it has no
        // "changeset" key.
        return try {
            context.resources.openRawResource(R.raw.version).use { rawProps ->
                val props = Properties()
                props.load(rawProps)
                props.getProperty("changeset")
            }
        } catch (e: Exception) {
            AppLogger.error("ComicReader", "Cannot load app version properties file", e)
            null
        }
    }

    @JvmStatic
    fun getAppVersionName(context: Context): String? {
        val packageManager = context.packageManager
        try {
            // versionName itself may be null. Null is also returned when the package lookup fails.
            return packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            AppLogger.error(
                "ComicReader", "Could not get application version string from manifest", e
            )
        }
        return null
    }

    // Describes the app build and the device, for debugging.
    @JvmStatic
    fun getDeviceDescription(context: Context): String {
        // A null changeset is concatenated as the text "null".
        val build = getChangeset(context)
        return ("App build: " + build + "; Device: Android " +
                Build.VERSION.RELEASE + " " + Build.BRAND + " " +
                Build.MANUFACTURER + " " + Build.MODEL + " " +
                Build.DEVICE)
    }

    ////////////////////////////////////////////////////////////////////////////
    // FeaturedFragment URL
    ////////////////////////////////////////////////////////////////////////////
    @JvmStatic
    fun getFeaturedUrl(context: Context): String? {
        val prefs = PreferenceManager
            .getDefaultSharedPreferences(context)
        val url = prefs.getString("FEATURED_URL", "https://digital.example/reader/store.html")
        // An empty stored value falls back to the default URL, the same as an absent key.
        return if (StringUtils.isEmpty(url)) "https://digital.example/reader/store.html" else url
    }

    @JvmStatic
    fun setFeaturedUrl(context: Context, value: String?, shouldPersist: Boolean): String? {
        var value = value
        // Null or empty input is replaced by the default before it is stored, so this path never
        // stores an empty URL. The effective value is returned even when shouldPersist is false.
        if (StringUtils.isEmpty(value)) {
            value = "https://digital.example/reader/store.html"
        }
        if (shouldPersist) {
            val prefs = PreferenceManager
                .getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("FEATURED_URL", value)
            editor.apply()
        }
        return value
    }

    // ------ AUTHENTICATION ------
    @JvmStatic
    fun resetAccount(fragment: PreferenceFragmentCompat, activity: AppCompatActivity, acct: String?) {
        AuthManager.getInstance().logOut(activity)
        updateAccountStatusPreference(fragment, acct)
    }

    /**
     * A null account shows the login title and summary. Otherwise the logout title is shown with
     * the account name as the summary.
     */
    fun updateAccountStatusPreference(fragment: PreferenceFragmentCompat, acct: String?) {
        val pref: Preference = fragment.findPreference("account_status")!!
        val act = fragment.requireActivity()
        if (acct != null) {
            pref.title = act.getString(R.string.logout_dialog_title)
            pref.summary = acct
        } else {
            pref.title = act.getString(R.string.login_button_text)
            pref.summary = act.getString(R.string.account_status_summary)
        }
    }

    fun updateFeaturedCacheDate(context: Context): Boolean {
        val prefs = PreferenceManager
            .getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putLong("featured_cache_date", Date().time)
        // commit() writes synchronously, so the caller gets the result of the write that
        // isFeaturedCacheExpired later reads.
        return editor.commit()
    }

    fun isFeaturedCacheExpired(context: Context): Boolean {
        // Expires an hour after the last update
        val prefs = PreferenceManager
            .getDefaultSharedPreferences(context)
        val lastUpdate = prefs.getLong("featured_cache_date", 0)
        // 3600000 ms is one hour. For example, with lastUpdate at 1000000 ms, the cache counts as
        // expired from 4600000 ms on, because <= includes the exact boundary. With no stored date,
        // the default 0 is always expired.
        val expireDate = Date(Date().time - 3600000)
        return lastUpdate <= expireDate.time
    }

    ////////////////////////////////////////////////////////////////////////////
    // List vs. Grid layout preference
    ////////////////////////////////////////////////////////////////////////////
    fun isListLayout(context: Context): Boolean {
        // Returns true if prefs "layout" is list
        // Calculates and stores the pref if not already set
        val prefs = PreferenceManager
            .getDefaultSharedPreferences(context)
        val `val` = prefs.getString("layout_pref", null)
        var layout: Boolean
        if (`val` != null) {
            // Any stored value other than "grid" counts as list.
            layout = !`val`.equals("grid")
        } else {
            // Default layout is list, unless the device is a Kindle Fire
            // or has a large screen, then grid
            layout = true
            if (DeviceUtils.isKindleFire()
                || DeviceUtils.isLargeScreen(context)
            ) {
                layout = false
            }
            // The computed default is stored, so the device checks run only on the first call and
            // later calls return the same layout.
            val editor = prefs.edit()
            editor.putString(
                "layout_pref",
                if (layout) "list" else "grid"
            )
            editor.apply()
        }
        return layout
    }

    fun isWifiOnlyDownloadsEnabled(context: Context): Boolean {
        val prefs = PreferenceManager
            .getDefaultSharedPreferences(context)
        return prefs.getBoolean("wifi_only_downloads", true)
    }

    fun isMobileDownloadsEnabled(context: Context): Boolean {
        val prefs = PreferenceManager
            .getDefaultSharedPreferences(context)
        return prefs.getBoolean("mobile_downloads", true)
    }

    ////////////////////////////////////////////////////////////////////////////
    // Wake lock setting, on by default.
    ////////////////////////////////////////////////////////////////////////////
    fun isWakeLockEnabled(context: Context): Boolean {
        val prefs = PreferenceManager
            .getDefaultSharedPreferences(context)
        return prefs.getBoolean("wake_lock", true)
    }

    ////////////////////////////////////////////////////////////////////////////
    // Panel zooming setting:
    // if tablet, default is false; otherwise default is true
    ////////////////////////////////////////////////////////////////////////////
    fun isPanelZoomEnabled(context: Context): Boolean {
        // The screen-size default applies only until panel_zoom is stored. After that, the stored
        // value is returned.
        val enabled = !DeviceUtils.isLargeScreen(context)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean("panel_zoom", enabled)
    }

    fun setPanelZoom(context: Context, isChecked: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putBoolean("panel_zoom", isChecked)
        editor.apply()
    }

    @JvmStatic
    fun isStorageLocationExternal(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Writes false when the key is absent so the key exists from then on. The read below also
        // falls back to false, so the result is false in that case either way.
        if (!prefs.contains("storage_location")) { // new prefs or upgrade?
            setStorageLocation(context, false)
        }
        return prefs.getBoolean("storage_location", false)
    }

    /**
     * Sets the storage location preference.
     *
     * @param context
     * @param isExternal The storage location selection where true specifies
     * external and false specifies internal.
     */
    @JvmStatic
    fun setStorageLocation(context: Context, isExternal: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putBoolean("storage_location", isExternal)
        editor.apply()
    }

    /**
     * Updates the storage location summary text depending on the location selection.
     *
     * @param fragment
     */
    @JvmStatic
    fun updateStorageLocationPreference(fragment: PreferenceFragmentCompat) {
        scope.launch(Dispatchers.Main) {
            val pref: Preference = fragment.findPreference("storage_location")!!
            // A fragment already gone, such as the one replaced when the screen is recreated,
            // is left alone.
            val act = fragment.activity ?: return@launch
            // Re-enabled first because an earlier run may have disabled it. External storage
            // always leaves it enabled. Internal storage disables it only when no secondary
            // storage is available.
            pref.isEnabled = true
            if (isStorageLocationExternal(act)) {
                pref.setSummary(R.string.storage_location_external_summary)
            } else {
                pref.setSummary(R.string.storage_location_internal_summary)
                val fm = FileManager.getInstance()
                if (!fm.isSecondaryStorageAvailable()) {
                    pref.isEnabled = false
                }
            }
        }
    }
}
