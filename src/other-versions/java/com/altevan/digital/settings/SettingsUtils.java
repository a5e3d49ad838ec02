/*
 * Reads and writes the app's settings in the default SharedPreferences and updates settings screen
 * entries to match them. Getters return a stored value or a default; the list layout and storage
 * location getters write their default back on first read, so later reads and the settings screen
 * see a concrete value. Other helpers read the build changeset from a raw properties resource and
 * the version name from the package manager, and combine these with device data into a user-agent
 * string. They also start sign-out and clear cached covers. Most writes use commit, which blocks
 * until the value is persisted.
 */
package com.altevan.digital.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.altevan.digital.R;
import com.altevan.digital.auth.SignOutAsyncTask;
import com.altevan.digital.util.CompatibilityManager;
import com.altevan.digital.util.DHLog;
import com.altevan.digital.util.FileManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for various settings actions like sign out, clearing caches, stored preferences, etc.
 */
public class SettingsUtils {
    // Preference values (for internal references)
    public static final boolean OPT_PANEL_ZOOM_DEF = true;
    /**
     * SettingsFragment passes these keys to findPreference, so each one must match the key of an
     * entry in the preferences XML.
     */
    public static final String OPT_PANEL_ZOOM = "panel_zoom";
    public static final String OPT_STORAGE = "storage";
    public static final String OPT_APP_VERSION = "app_version";
    public static final String OPT_APP_BUILD = "app_build";
    public static final String OPT_ACCOUNT_STATUS = "account_status";
    public static final String OPT_TERMS_OF_SERVICE = "terms_of_service";
    public static final String OPT_SEND_FEEDBACK = "send_feedback";
    public static final String OPT_STORAGE_LOCATION = "storage_location";
    public static final boolean OPT_STORAGE_LOCATION_DEFAULT = false;
    public static final String OPT_CLEAR_CACHES = "clear_caches";
    public static final String OPT_FEATURED_URL_BASE = "FEATURED_URL";
    public static final String OPT_READ_FAQ = "read_faq";
    public static final String OPT_LIST_LAYOUT = "layout_pref";
    public static final String OPT_WAKE_LOCK = "wake_lock";
    public static final boolean OPT_WAKE_LOCK_DEFAULT = true;
    public static final String OPT_MOBILE_DOWNLOADS = "mobile_downloads";
    public static final boolean OPT_MOBILE_DOWNLOADS_DEFAULT = true;
    public static final String OPT_WIFI_ONLY_DOWNLOADS = "wifi_only_downloads";
    public static final boolean OPT_WIFI_ONLY_DOWNLOADS_DEFAULT = true;
    public static final String OPT_BACKGROUND_SYNC = "background_sync";
    public static final boolean OPT_BACKGROUND_SYNC_DEFAULT = true;

    // Other constants
    public static final String FEATURED_CACHE_DATE_KEY = "featured_cache_date";
    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds, one hour; the product fits in int before it is
     * widened to long.
     */
    public static final long FEATURED_CACHE_DURATION = 60 * 60 * 1000;     // 60 minute cache for featured items
    /**
     * Stored values of the list layout preference; useListLayout treats any value other than the
     * grid one as list.
     */
    public static final String PARAM_GRID_LAYOUT = "grid";
    public static final String PARAM_LIST_LAYOUT = "list";
    public static final String ALTEVAN_SUPPORT_EMAIL = "support@comics.example";
    public static final String ALTEVAN_SUPPORT_EMAIL_SUBJECT = "Comic Reader for Android %s feedback";

    /**
     * Variant for a PreferenceActivity, with the same logic as the fragment overload below. A
     * non-null name switches the entry to the sign-out title with the user name as summary, while
     * null shows the sign-in title and the generic account summary.
     */
    public static void updateAccountStatusPreference(PreferenceActivity activity, String accountUserName) {
        Preference accountPref = (Preference)activity.findPreference(OPT_ACCOUNT_STATUS);

        if (accountUserName != null) {
            accountPref.setTitle(activity.getString(R.string.logout_dialog_title));
            accountPref.setSummary(accountUserName);
        } else {
            accountPref.setTitle(activity.getString(R.string.login_button_text));
            accountPref.setSummary(activity.getString(R.string.account_status_summary));
        }
    }

    public static void updateAccountStatusPreference(PreferenceFragment fragment, String accountUserName) {
        @SuppressWarnings("deprecation")
        Preference accountPref = fragment.findPreference(OPT_ACCOUNT_STATUS);
        // Strings are resolved through the host activity, so this has to be called while the
        // fragment is attached.
        Context context = fragment.getActivity();

        if (accountUserName != null) {
            accountPref.setTitle(context.getString(R.string.logout_dialog_title));
            accountPref.setSummary(accountUserName);
        } else {
            accountPref.setTitle(context.getString(R.string.login_button_text));
            accountPref.setSummary(context.getString(R.string.account_status_summary));
        }
    }

    /**
     * Returns the changeset property from the raw version resource, or null when the key is absent
     * or loading fails; errors are logged, not thrown.
     */
    public static String getAppChangsetFromPropertiesFile(Context context) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(R.raw.version);
            Properties props = new Properties();
            props.load(in);
            return props.getProperty("changeset");
        } catch (IOException ex) {
            DHLog.e("ComicReader", "Cannot load app version properties file", ex, context);
        } catch (NullPointerException ex) {
            // A NullPointerException during loading is logged the same way and also ends in the
            // null return below.
            DHLog.e("ComicReader", "Cannot load app version properties file", ex, context);
        } finally {
            // The stream is closed on every path, including the successful return inside try; a
            // failure to close is ignored because the result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Looks up this package's own info with flags 0 and returns its versionName, or null if the
     * lookup throws.
     */
    public static String getAppVersionFromManifest(Context context) {
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException nnfex) {
            DHLog.e("ComicReader", "Could not get application version string from manifest", nnfex, context);
        }

        return null;
    }

    public static String getFeaturedUrlBase(Context context) {
        // Start by trying to load user preference
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String featuredUrlBase = userPrefs.getString(OPT_FEATURED_URL_BASE, "https://comics.example/frankie/store.html");

        // A missing key and a stored empty string both end up with the same built-in default store
        // URL.
        if (StringUtils.isEmpty(featuredUrlBase)) {
            featuredUrlBase = "https://comics.example/frankie/store.html";
        }

        return featuredUrlBase;
    }

    public static String setFeaturedUrlBase(Context context, String featuredUrlStore, boolean store) {
        if (StringUtils.isEmpty(featuredUrlStore)) {
            featuredUrlStore = "https://comics.example/frankie/store.html";
        }

        // Check for "http://"
        if (!featuredUrlStore.startsWith("http")) {
            featuredUrlStore = "http://" + featuredUrlStore + "/frankie/store.html";
        }

        if (store) {
            SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putString(OPT_FEATURED_URL_BASE, featuredUrlStore);
            editor.apply();
        }

        return featuredUrlStore;
    }

    /**
     * Returns true when the stored cache time is at or before one hour ago. With no stored time,
     * the default 0 is older than the cutoff, so the first call returns true. A time stored 30
     * minutes ago returns false.
     */
    public static boolean shouldClearFeaturedCache(Context context) {
        // Get cutoff date
        Date cutoff = new Date(new Date().getTime() - FEATURED_CACHE_DURATION);

        // Check preference for cache date
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long cacheMillis = userPrefs.getLong(FEATURED_CACHE_DATE_KEY, 0L);

        return (cacheMillis <= cutoff.getTime());
    }

    /**
     * Stores the current time as the cache time using commit and returns whether the write
     * succeeded.
     */
    public static boolean setFeaturedCacheDate(Context context) {
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putLong(FEATURED_CACHE_DATE_KEY, new Date().getTime());
        return editor.commit();
    }

    public static boolean getPanelZoom(Context context) {
        // With no stored value, panel zoom defaults to on for devices that are not large-screen
        // and off for large-screen ones.
        boolean panelZoomDef = !CompatibilityManager.isLargeScreenDevice(context);

        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return userPrefs.getBoolean(OPT_PANEL_ZOOM, panelZoomDef);
    }

    public static void setPanelZoom(Context context, boolean zoom) {
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putBoolean(OPT_PANEL_ZOOM, zoom);
        editor.commit();
    }

    public static boolean useListLayout(Context context) {
        boolean useList = false;

        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String option = userPrefs.getString(OPT_LIST_LAYOUT, null);

        // On the first call with nothing stored, list is chosen only when neither
        // CompatibilityManager device check matches. The choice is written back, so later calls
        // and the settings screen read the same value.
        if (option == null) {
            boolean onKindleFire = CompatibilityManager.isKindleFire();
            useList = ((!onKindleFire) && (!CompatibilityManager.isLargeScreenDevice(context)));

            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putString(OPT_LIST_LAYOUT, (useList? PARAM_LIST_LAYOUT: PARAM_GRID_LAYOUT));
            editor.commit();
        } else {
            // Any stored string other than the grid value selects list layout, not only the list
            // value.
            useList = !option.equals(PARAM_GRID_LAYOUT);
        }

        return useList;
    }

    public static boolean getWakeLock(Context context) {
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return userPrefs.getBoolean(OPT_WAKE_LOCK, OPT_WAKE_LOCK_DEFAULT);
    }

    public static boolean getMobileDownloads(Context context) {
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return userPrefs.getBoolean(OPT_MOBILE_DOWNLOADS, OPT_MOBILE_DOWNLOADS_DEFAULT);
    }

    public static boolean getWiFiOnlyDownloads(Context context) {
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return userPrefs.getBoolean(OPT_WIFI_ONLY_DOWNLOADS, OPT_WIFI_ONLY_DOWNLOADS_DEFAULT);
    }

    public static boolean getBackgroundSync(Context context) {
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return userPrefs.getBoolean(OPT_BACKGROUND_SYNC, OPT_BACKGROUND_SYNC_DEFAULT);
    }

    public static void setExternalStorage(Context context, boolean external) {
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putBoolean(OPT_STORAGE_LOCATION, external);
        editor.commit();
    }

    public static boolean getExternalStoragePreference(Context context) {
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Writes the default when the key is missing; commit is synchronous, so the read below
        // sees the value just stored.
        if (!userPrefs.contains(OPT_STORAGE_LOCATION)) {
            setExternalStorage(context, OPT_STORAGE_LOCATION_DEFAULT);
        }

        return userPrefs.getBoolean(OPT_STORAGE_LOCATION, OPT_STORAGE_LOCATION_DEFAULT);
    }

    @SuppressWarnings("deprecation")
    public static void updateStorageLocationPreference(PreferenceFragment fragment) {
        Preference storageLocationPreference = fragment.findPreference(SettingsUtils.OPT_STORAGE_LOCATION);
        Activity activity = fragment.getActivity();

        // Default to enabled
        storageLocationPreference.setEnabled(true);

        if (getExternalStoragePreference(activity)) {
            storageLocationPreference.setSummary(R.string.storage_location_external_summary);
        } else {
            storageLocationPreference.setSummary(R.string.storage_location_internal_summary);

            // Disable the option if there is no SD card present.
            FileManager fm = FileManager.getInstance(activity);
            // The entry is disabled only in the internal-storage state without a mounted SD card;
            // when external storage is selected it stays enabled.
            if (!fm.isSDCardMounted()) {
                storageLocationPreference.setEnabled(false);
            }
        }
    }

    /**
     * Starts sign-out on a background task and updates the account entry at once with the given
     * name, before that task finishes; passing null shows the signed-out state. It then sets
     * need_to_register_details to true.
     */
    public static void signOutActiveUser(PreferenceFragment fragment, String accountUserName) {
        // Sign out this user
        new SignOutAsyncTask(fragment.getActivity()).execute();
        updateAccountStatusPreference(fragment, accountUserName);

        // Flag that the user details need to be registered again
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("need_to_register_details", true);
        editor.commit();
    }

    public static void clearCaches(Context context) {
        final FileManager fileManager = FileManager.getInstance(context);

        // Clear directory in a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The covers directory is emptied on a new thread, so clearCaches returns before
                // the deletion ends.
                FileManager.emptyDirectory(fileManager.getCoversDir());
            }
        }).start();
        
        // Clear catalog ETag
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The stored catalog ETag is overwritten with an empty string rather than removed, so the
        // key stays present.
        editor.putString("last_catalog_etag", "");
        editor.commit();
    }
    
    public static String getDeviceString(Context context) {
        // If the changeset can't be read, String.format prints null in its place; the other fields
        // come from the Build constants.
        return String.format(
            "App build: %s; Device: Android %s %s %s %s %s",
            getAppChangsetFromPropertiesFile(context),
            Build.VERSION.RELEASE, Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.DEVICE
        );
    }
    
    public static String getUserAgent(Context context) {
        // Prefixes the device string with a fixed client name and a space.
        return String.format("Apache-HttpClient %s", getDeviceString(context));
    }
}
