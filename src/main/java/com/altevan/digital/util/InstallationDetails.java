package com.altevan.digital.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import app.net.DigitalClient;
import app.settings.SettingsUtils;
import app.util.AppLogger;

import java.util.UUID;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds information about the installation of the Dark Horse Digital Android app
 * 
 */
public class InstallationDetails implements Constants {
    public static final String INSTALLATION_DETAILS_COOKIE_NAME = "installation_details";
    private static final String INSTALLATION_DETAILS_MODEL_KEY = "model";
    private static final String INSTALLATION_DETAILS_DISPLAY_WIDTH_KEY = "display_width";
    private static final String INSTALLATION_DETAILS_DISPLAY_HEIGHT_KEY = "display_height";
    private static final String INSTALLATION_DETAILS_OS_KEY = "operating_system";
    private static final String INSTALLATION_DETAILS_OS_VERSION_KEY = "operating_system_version";
    private static final String INSTALLATION_DETAILS_APP_VERSION_KEY = "app_version";
    private static final String INSTALLATION_DETAILS_VENDOR_KEY = "vendor";
    private static final String INSTALLATION_DETAILS_UUID_KEY = "uuid";
    
    private static final String ANDROID_OS_NAME = "Android OS";
    
    // The unique installation id (this may change if someone clears data from the Android application)
    private String mUniqueId;
    
    // The version of the app running
    private String mAppVersion;

    // The height of the display
    private String mDisplayHeight;

    // The width of the display
    private String mDisplayWidth;

    // The device name of the device
    private String mModel;

    // The version of the O/S for the device 
    private String mOperatingSystemVersion;

    // The build display id of the device
    private String mVendor;
    
    /**
     * Only initialize() calls this, and it fills in the unique id afterwards. Display size, OS
     * version and model are stored as decimal strings because they are sent as JSON string values.
     */
    private InstallationDetails(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // Display.getSize() only exists from API 13. Older releases fall back to getWidth() and
        // getHeight().
        if (CompatibilityManager.getSdkVersion() >= 13) {
            final Point size = new Point();
            display.getSize(size);
            this.mDisplayWidth = Integer.toString(size.x);
            this.mDisplayHeight = Integer.toString(size.y);
        } else {
            this.mDisplayHeight = Integer.toString(display.getHeight());
            this.mDisplayWidth = Integer.toString(display.getWidth());
        }
        
        // This is the SDK level number, for example "19", not the release name.
        this.mOperatingSystemVersion = Integer.toString(Build.VERSION.SDK_INT);
        this.mModel = Build.DEVICE;
        // The "vendor" JSON key carries Build.DISPLAY, not the manufacturer.
        this.mVendor = Build.DISPLAY;
        
        this.mAppVersion = SettingsUtils.getAppVersionName(context);
    }
    
    /**
     * Initializes an {@link InstallationDetails} object for use in the application. First
     * tries to retrieve the unique ID from the shared preferences. If it has not yet
     * been set, it generates a new UUID and saves that for this installation.
     * 
     * @param context Application context
     * @return InstallationDetails populated with details about the installation
     */
    public synchronized static InstallationDetails initialize(final Context context) {
        // Synchronized so two callers in one process cannot both see no id and store different
        // UUIDs.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = prefs.edit();
        final InstallationDetails details = new InstallationDetails(context);
        
        // Retrieve a pre-existing unique ID from the shared preferences
        String uniqueId = prefs.getString(PREFS_UNIQUE_KEY, null);
        
        // Create a new unique ID if null
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            e.putString(PREFS_UNIQUE_KEY, uniqueId);
            // commit() writes synchronously, so the new id is on disk before it is handed out.
            e.commit();
        }
        
        details.setUniqueId(uniqueId);
        return details;
    }

    // Shared preferences keys for our installation details
    public static final String PREFS_UNIQUE_KEY = "installation_uuid";
    public static final String PREF_INSTALLATION_DETAILS_COOKIE = "installation_details_cookie_value";
    public static final String PREF_NEED_TO_REGISTER_INSTALL_DETAILS = "need_to_register_details";

    /**
     * Sends the details of this application installation to the Dark Horse Digital servers, if and only if the details
     * have not yet been recorded successfully
     * 
     * @param context Application context
     */
    public static void sendInstallDetailsIfNeeded(Context context) throws InterruptedException {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to true, so a fresh install with nothing stored sends the details. It
        // is cleared only when the send reports success, so a failed send is retried on the next
        // call.
        if (prefs.getBoolean(PREF_NEED_TO_REGISTER_INSTALL_DETAILS, true)) {
            // An empty cookie value is sent when none has been stored.
            final String cookie = prefs.getString(PREF_INSTALLATION_DETAILS_COOKIE, "");
            final boolean result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> DigitalClient.Companion.getInstance().sendInstallDetails(cookie, continuation));
            if (result) {
                final SharedPreferences.Editor e = prefs.edit();
                e.putBoolean(PREF_NEED_TO_REGISTER_INSTALL_DETAILS, false);
                e.commit();
            }
        }
    }
    
    private String toJsonString() {
        return toJson().toString();
    }
    
    /**
     * Returns the InstallationDetails object as a JSON string but encoded for use directly within a cookie
     * 
     * @return JSON string representing the installation details with quotes, braces and spaces percent-encoded
     */
    public String toCookieEncodedJsonString() {
        // Only quotes, braces and spaces are encoded; other characters pass through. For example
        // {"uuid":"a b"} becomes %7B%22uuid%22:%22a%20b%22%7D. Braces are escaped because
        // replaceAll takes a regex.
        return toJsonString()
                .replaceAll("\"", "%22")
                .replaceAll("\\{", "%7B")
                .replaceAll("\\}", "%7D")
                .replaceAll(" ", "%20");
    }
    
    private JSONObject toJson() {
        final JSONObject obj = new JSONObject();
        
        // A null field value leaves its key out of the object, so the uuid is absent if
        // setUniqueId() was never called. On a JSONException the partly filled object is still
        // returned.
        try {
            obj.put(INSTALLATION_DETAILS_APP_VERSION_KEY, this.mAppVersion);
            obj.put(INSTALLATION_DETAILS_DISPLAY_HEIGHT_KEY, this.mDisplayHeight);
            obj.put(INSTALLATION_DETAILS_DISPLAY_WIDTH_KEY, this.mDisplayWidth);
            obj.put(INSTALLATION_DETAILS_MODEL_KEY, this.mModel);
            obj.put(INSTALLATION_DETAILS_OS_KEY, ANDROID_OS_NAME);
            obj.put(INSTALLATION_DETAILS_OS_VERSION_KEY, this.mOperatingSystemVersion);
            obj.put(INSTALLATION_DETAILS_VENDOR_KEY, this.mVendor);

            obj.put(INSTALLATION_DETAILS_UUID_KEY, this.mUniqueId);
        } catch (JSONException e) {
            AppLogger.error("AlteVan", "Problem assembling JSON object for InstallationDetails");
        }
        
        return obj;
    }

    /**
     * Returns the unique ID for this installation
     * 
     * @return Unique ID for this installation
     */
    public String getUniqueId() {
        return this.mUniqueId;
    }

    /**
     * Sets the unique ID for this installation
     * 
     * @param uniqueId Unique ID for this installation
     */
    public void setUniqueId(String uniqueId) {
        this.mUniqueId = uniqueId;
    }
    
    /**
     * Returns plain JSON, not the cookie-encoded form.
     */
    @Override 
    public String toString() {
        return toJsonString();
    }
}
