/*
 * Shows the app's settings screen and offers static helpers that read and write the same values in
 * the default SharedPreferences, so other code can check the zoom, wake lock, mobile download and
 * storage location choices. onCreate loads the preference layout, fills in the version, build,
 * storage and account summaries, and attaches this class as click and change listener. Clicks on
 * the account, terms, feedback, storage location and cache preferences open dialogs or other
 * activities. The dialogs are built on demand by ID in onCreateDialog. Change events and several
 * clicks are sent to an analytics tracker whose session runs from onCreate to onDestroy.
 */
package com.altevan.digital.ui;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.altevan.digital.R;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.auth.AuthenticatorActivity;
import com.altevan.digital.auth.SignOutAsyncTask;
import com.altevan.digital.net.DungeonHTTPClient;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.util.CompatibilityManager;
import com.altevan.digital.util.FileManager;
import com.altevan.digital.util.OptionsItemManager;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * These keys must match the preference keys in the settings XML, since both findPreference and
     * the SharedPreferences lookups below use them.
     */
    public static final String OPT_ACCOUNT_STATUS = "account_status";
    public static final String OPT_TERMS_OF_SERVICE = "terms_of_service";
    public static final String OPT_APP_VERSION = "app_version";
    public static final String OPT_APP_BUILD = "app_build";
    public static final String OPT_STORAGE_LOCATION = "storage_location";
    public static final String OPT_CLEAR_CACHES = "clear_caches";
    public static final String OPT_SEND_FEEDBACK = "send_feedback";
    public static final String OPT_PANEL_ZOOM = "panel_zoom";
    public static final String OPT_WAKE_LOCK = "wake_lock";
    public static final String OPT_MOBILE_DOWNLOADS = "mobile_downloads";
    public static final String OPT_STORAGE = "storage";

    public static final String ALTEVAN_SUPPORT_EMAIL = "support@store.example";
    public static final String ALTEVAN_SUPPORT_EMAIL_SUBJECT = "Reader App for Android %s feedback";

    public static final boolean OPT_PANEL_ZOOM_DEF = true;
    public static final boolean OPT_WAKE_LOCK_DEFAULT = true;
    public static final boolean OPT_MOBILE_DOWNLOADS_DEFAULT = true;
    public static final boolean OPT_STORAGE_LOCATION_DEFAULT = true;

    /**
     * IDs passed to showDialog and switched on in onCreateDialog, so they must stay distinct.
     */
    public static final int DIALOG_SIGN_OUT_ID = 0;
    public static final int DIALOG_STORAGE_LOCATION_ID = 1;
    public static final int DIALOG_CLEAR_CACHES_ID = 2;

    private AuthManager mAuthManager;
    /**
     * Static, so all instances share it. It is set from the auth manager in onCreate and cleared
     * on sign-out.
     */
    private static Account sUserAccount;

    private GoogleAnalyticsTracker mTracker;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call, which cannot find the preferences until the XML
        // has been loaded.
        addPreferencesFromResource(R.xml.settings);

        mTracker = GoogleAnalyticsTracker.getInstance();
        mTracker.startNewSession("UA-00000000-0", 30, this);
        // The custom variables are applied after the session has started, to the same shared
        // tracker instance.
        mTracker = initTrackerWithUserData(getApplicationContext(), mTracker);

        Context applicationContext = getApplicationContext();
        mAuthManager = AuthManager.getInstance(applicationContext);

        CheckBoxPreference panel_zoom = (CheckBoxPreference) findPreference(OPT_PANEL_ZOOM);
        panel_zoom.setChecked(getPanelZoom(applicationContext));
        panel_zoom.setOnPreferenceChangeListener(this);

        // Show current app version
        Preference version = findPreference(OPT_APP_VERSION);
        version.setSummary(getAppVersionFromManifest(this));

        Preference build = findPreference(OPT_APP_BUILD);
        build.setSummary(getAppChangsetFromPropertiesFile(this));

        Preference storage = findPreference(OPT_STORAGE);
        // The summary reads like "<storage used label>: <size>", using whatever string FileManager
        // returns.
        storage.setSummary(String.format("%s: %s",
                getString(R.string.storage_used),
                FileManager.getInstance(this).getStorageSize()));

        // Update account status and storage location preferences
        sUserAccount = mAuthManager.getActiveAccount();
        // Depends on sUserAccount being assigned just above, since the title and summary depend on
        // whether an account is active.
        updateAccountStatusPreference();
        updateStorageLocationPreference();

        // Set on click listeners for all custom preferences
        findPreference(OPT_ACCOUNT_STATUS).setOnPreferenceClickListener(this);
        findPreference(OPT_TERMS_OF_SERVICE)
                .setOnPreferenceClickListener(this);
        findPreference(OPT_SEND_FEEDBACK).setOnPreferenceClickListener(this);
        findPreference(OPT_STORAGE_LOCATION).setOnPreferenceClickListener(this);
        findPreference(OPT_CLEAR_CACHES).setOnPreferenceClickListener(this);

        // Also track any actions the user takes
        findPreference(OPT_WAKE_LOCK).setOnPreferenceChangeListener(this);
        findPreference(OPT_MOBILE_DOWNLOADS)
                .setOnPreferenceChangeListener(this);
        // Storage location also has a click listener above; the click opens a confirmation dialog.
        findPreference(OPT_STORAGE_LOCATION)
                .setOnPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counted on every resume, not only when the activity is first created.
        mTracker.trackPageView("/settings");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTracker.stopSession();
    }

    @SuppressWarnings("deprecation")
    private void updateAccountStatusPreference() {
        Preference account_status = (Preference) findPreference(OPT_ACCOUNT_STATUS);
        // If signed in set logout dialog, else set sign-in prompt
        if (sUserAccount != null) {
            account_status
                    .setTitle(getString(R.string.logout_dialog_title));
            account_status.setSummary(sUserAccount.name);
        } else {
            account_status.setTitle(getString(R.string.login_button_text));
            account_status.setSummary(getString(R.string.account_status_summary));
        }
    }

    /**
     * Reads the raw version resource as a Java properties file and returns its changeset entry. It
     * returns null when the entry is missing or the resource cannot be read. The stream is closed
     * in finally either way, and a failure to close is only logged.
     */
    public static String getAppChangsetFromPropertiesFile(Context ctx) {
        Resources res = ctx.getResources();
        String changeset = null;

        InputStream rawResource = null;
        try {
            rawResource = res.openRawResource(R.raw.version);
            Properties properties = new Properties();
            properties.load(rawResource);
            changeset = properties.getProperty("changeset");
        } catch (IOException e) {
            Log.e("ReaderApp", "Cannot load app version properties file", e);
        } finally {
            if (rawResource != null) {
                try {
                    rawResource.close();
                } catch (IOException e) {
                    Log.e("ReaderApp", "Cannot close app version properties file", e);
                }
            }
        }

        return changeset;
    }

    /**
     * Returns the manifest's versionName, or null if the package lookup fails.
     */
    public static String getAppVersionFromManifest(Context ctx) {
        PackageManager pManager = ctx.getPackageManager();
        String version = null;

        try {
            PackageInfo pInfo = pManager.getPackageInfo(ctx.getPackageName(),
                    0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ReaderApp",
                    "Could not get application version string from manifest", e);
        }

        return version;
    }

    /**
     * A stored choice always wins. Without one, zoom defaults to on, except on large-screen
     * devices, where it defaults to off.
     */
    public static boolean getPanelZoom(Context context) {
        boolean defaultValue = true;
        if (CompatibilityManager.isLargeScreenDevice(context)) {
            defaultValue = false;
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(OPT_PANEL_ZOOM, defaultValue);
    }

    public static void setPanelZoom(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean(OPT_PANEL_ZOOM, value);
        // commit writes synchronously, so the value is saved by the time this method returns.
        editor.commit();
    }

    public static boolean getWakeLock(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(OPT_WAKE_LOCK, OPT_WAKE_LOCK_DEFAULT);
    }

    public static boolean getMobileDownloads(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(OPT_MOBILE_DOWNLOADS, OPT_MOBILE_DOWNLOADS_DEFAULT);
    }

    public static void setExternalStorage(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean(OPT_STORAGE_LOCATION, value);
        editor.commit();
    }

    /**
     * The first call stores the current writability of external storage as the choice, so later
     * calls keep returning it even if the card's state changes. For example, if storage is
     * writable on first run, true is saved, and a card unmounted later still yields true until the
     * user switches.
     */
    public static boolean getExternalStoragePreference(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        boolean defaultValue = FileManager.isExternalStorageWritable();
        if (!preferences.contains(OPT_STORAGE_LOCATION)) {
            setExternalStorage(context, defaultValue);
        }

        return preferences.getBoolean(OPT_STORAGE_LOCATION, defaultValue);
    }

    /**
     * Used at start-up and after each switch. The preference is disabled only when the app is on
     * internal storage and no external storage is mounted, so the user cannot switch to an
     * unavailable card. While on external storage it stays enabled, so the user can move back.
     */
    private void updateStorageLocationPreference() {
        Preference storagePreference = findPreference(OPT_STORAGE_LOCATION);
        // Always start assuming it's enabled
        storagePreference.setEnabled(true);

        if (getExternalStoragePreference(this)) {
            storagePreference.setSummary(R.string.storage_location_external_summary);
        } else {
            storagePreference.setSummary(R.string.storage_location_internal_summary);
            if (!FileManager.isExternalStorageMounted()) {
                storagePreference.setEnabled(false);
            }
        }
    }

    /**
     * Handles clicks on the custom preferences and returns whether the click
     * was consumed.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        boolean consumed = false;
        String key = pref.getKey();
        if (key.equals(OPT_ACCOUNT_STATUS)) {
            // If signed in set logout dialog, else set sign-in prompt
            if (sUserAccount != null) {
                // A signed-in user gets a confirmation dialog, and sign-out happens only when it
                // is accepted.
                showDialog(DIALOG_SIGN_OUT_ID);
            } else {
                Intent intent = new Intent(this, AuthenticatorActivity.class);
                intent.putExtra("redirect_to_main",
                        true);
                startActivity(intent);
            }
            consumed = true; // Don't call onPreferenceChange
        } else if (key.equals(OPT_TERMS_OF_SERVICE)) {
            Intent intent_tos = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://store.example/terms-of-service/"));

            intent_tos.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent_tos.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent_tos);
            mTracker.trackPageView(String.format("/settings/%s/", OPT_TERMS_OF_SERVICE));
            consumed = true; // Don't call onPreferenceChange
        } else if (key.equals(OPT_SEND_FEEDBACK)) {
            // Prepare email
            Intent intent_email = new Intent(Intent.ACTION_SEND);
            intent_email.setType("plain/text");
            intent_email
                    .putExtra(Intent.EXTRA_EMAIL,
                            new String[] { ALTEVAN_SUPPORT_EMAIL });
            // The subject is the template with the manifest version filled in; a null version
            // prints as null.
            intent_email.putExtra(
                    Intent.EXTRA_SUBJECT,
                    String.format(ALTEVAN_SUPPORT_EMAIL_SUBJECT,
                            getAppVersionFromManifest(this)));
            // The body holds two newlines followed by the build and device line from
            // getDeviceString.
            intent_email.putExtra(Intent.EXTRA_TEXT, "\n\n"
                    + getDeviceString(this));
            startActivity(intent_email);
            mTracker.trackPageView(String.format("/settings/%s/", OPT_SEND_FEEDBACK));
            consumed = true; // Don't call onPreferenceChange
        } else if (key.equals(OPT_STORAGE_LOCATION)) {
            showDialog(DIALOG_STORAGE_LOCATION_ID);
            consumed = true; // Don't call onPreferenceChange
        } else if (key.equals(OPT_CLEAR_CACHES)) {
            showDialog(DIALOG_CLEAR_CACHES_ID);
            consumed = true;
        }

        // Stays false for any other key, letting the default click handling proceed.
        return consumed;
    }

    /**
     * This function is called whenever a checkbox preference is modified
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        String key = pref.getKey();
        if (OPT_MOBILE_DOWNLOADS.equals(key)) {
            // Let the service handle user's preference to not download the
            // issues on mobile
            BookDownloadService.startDownloadService(this);
        }
        // Every change, including zoom, wake lock and storage location, is reported with its key
        // and new value as text. Returning true lets the preference store the new value.
        mTracker.trackEvent("settings", pref.getKey(), newValue.toString(), 1);
        return true;
    }

    /**
     * Called by the Activity's managed-dialog mechanism the first time an ID is shown. The built
     * dialog is cached and reused by later showDialog calls until removeDialog drops it. Unknown
     * IDs return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Handle the different dialogs
        switch (id) {
        case DIALOG_SIGN_OUT_ID:
            builder.setTitle(R.string.logout_dialog_title);
            builder.setMessage(R.string.logout_dialog_prompt);
            // Not cancelable, so the back key does not close it; only the two buttons do.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_positive_button_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            signOutActiveUser();
                        }
                    });
            builder.setNegativeButton(R.string.dialog_negative_button_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_STORAGE_LOCATION_ID:
            // Read when the dialog is built, and the message and button text are fixed from this
            // value. Both buttons therefore call removeDialog, so the next showing is rebuilt for
            // the switched setting.
            final boolean useExternalStorage = getExternalStoragePreference(this);

            String message;
            String positiveButtonText;
            if (useExternalStorage) {
                message = getString(R.string.storage_location_external_summary)
                        + " Would you like to switch to internal storage? This action will cause all your downloaded books to be archived.";
                positiveButtonText = "Use internal storage";
            } else {
                message = getString(R.string.storage_location_internal_summary)
                        + " Would you like to switch to external storage? This action will cause all your downloaded books to be archived.";
                positiveButtonText = "Use external storage";
            }

            builder.setTitle(R.string.storage_location_title);
            builder.setMessage(message);
            builder.setCancelable(false);
            final Context context = this;
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Empty and archive all
                    FileManager.emptyDirectory(FileManager.getInstance(context).getCoversDir());
                    FileManager.getInstance(context).archiveAll();
                    // Update preference
                    removeDialog(DIALOG_STORAGE_LOCATION_ID);
                    setExternalStorage(context, !useExternalStorage);
                    updateStorageLocationPreference();
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel_button_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Keep old settings
                            removeDialog(DIALOG_STORAGE_LOCATION_ID);
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_CLEAR_CACHES_ID:
            builder.setTitle(R.string.clear_caches_dialog_title);
            builder.setMessage(R.string.clear_caches_dialog_prompt);
            builder.setCancelable(false);
            final Context context2 = this;
            builder.setPositiveButton(R.string.dialog_positive_button_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            clearCaches(context2);
                        }
                    });
            builder.setNegativeButton(R.string.dialog_negative_button_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            break;
        default:
            dialog = null;
        }

        return dialog;
    }

    /**
     * SignOutAsyncTask runs in the background, and local state is cleared right away without
     * waiting for it to finish.
     */
    private void signOutActiveUser() {
        SignOutAsyncTask signOutTask = new SignOutAsyncTask(this);
        signOutTask.execute();

        sUserAccount = null;
        updateAccountStatusPreference();

        SharedPreferences activityPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = activityPrefs.edit();
        editor.putBoolean("need_to_register_details", true);
        editor.commit();

        mTracker.trackEvent("authentication", "log out", null, 1);
    }

    /**
     * Empties the covers directory on a new background thread, resets the stored last_catalog_etag
     * and requests a sync. The sync request does not wait for the thread, so it can start while
     * covers are still being deleted.
     */
    public static void clearCaches(Context context) {
        final FileManager fileManager = FileManager.getInstance(context);
        new Thread(new Runnable() {
            public void run() {
                FileManager.emptyDirectory(fileManager.getCoversDir());
            }
        }).start();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString("last_catalog_etag", "");
        edit.commit();

        OptionsItemManager.requestSync(context);
    }

    /**
     * Builds one line such as "App build: <changeset>; Device: Android <release> <brand>
     * <manufacturer> <model> <device>", where a missing changeset prints as null. Used in the
     * feedback email and the user agent.
     */
    public static String getDeviceString(Context context) {
        return String.format(
                "App build: %s; Device: Android %s %s %s %s %s",
                getAppChangsetFromPropertiesFile(context),
                Build.VERSION.RELEASE, Build.BRAND,
                Build.MANUFACTURER, Build.MODEL,
                Build.DEVICE);
    }

    public static String getUserAgent(Context context) {
        // The same device line as getDeviceString, prefixed with Apache-HttpClient for use as an
        // HTTP user agent.
        return String.format("Apache-HttpClient %s", getDeviceString(context));
    }

    /**
     * Sets the sample rate to 100 and five custom variables in slots 1 to 5: version, build,
     * sign-in state as "1" or "0", the memory class in megabytes, and network type. Returns the
     * same tracker it was given, so callers can reassign their field with it, as onCreate does
     * here and in the search screen.
     */
    public static GoogleAnalyticsTracker initTrackerWithUserData(
            Context context, GoogleAnalyticsTracker tracker) {
        AuthManager am = AuthManager.getInstance(context);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        tracker.setSampleRate(100);
        tracker.setCustomVar(1, "app_version", getAppVersionFromManifest(context), 2);
        tracker.setCustomVar(2, "app_build", getAppChangsetFromPropertiesFile(context), 2);
        tracker.setCustomVar(3, "logged_in", am.isSignedIn() ? "1" : "0", 2);
        tracker.setCustomVar(4, "heap_size", Integer.toString(activityManager.getMemoryClass()), 2);
        tracker.setCustomVar(5, "network_type", DungeonHTTPClient.getNetworkTypeName(context), 2);
        return tracker;
    }

}
