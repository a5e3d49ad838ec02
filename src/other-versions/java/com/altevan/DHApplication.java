/*
 * Application subclass whose onCreate, run once per process, loads the default shared preferences,
 * starts Crashlytics through Fabric and builds the analytics wrapper early, so later callers of
 * getAnalyticsWrapper get one shared instance.
 */
package com.altevan;

import android.app.Application;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.altevan.digital.util.AnalyticsWrapper;
import com.altevan.digital.util.DHLog;

import io.fabric.sdk.android.Fabric;

public class DHApplication extends Application {

    private static final String TAG = "AlteVan.DHApplication";

    private AnalyticsWrapper mAnalyticsWrapper;

    @Override
    public void onCreate() {
        super.onCreate();
        DHLog.d(TAG, "DHApplication.onCreate()");
        PreferenceManager.getDefaultSharedPreferences(this);
        Fabric.with(this, new Crashlytics());
        getAnalyticsWrapper();

    }

    /**
     * Synchronized so concurrent first calls cannot create two wrappers; after the first call the
     * cached field is returned.
     */
    public synchronized AnalyticsWrapper getAnalyticsWrapper() {
        if (mAnalyticsWrapper == null) {
            mAnalyticsWrapper = AnalyticsWrapper.getAnalyticsWrapper(this);
        }
        return mAnalyticsWrapper;
    }
}
