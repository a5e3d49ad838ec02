// Stand-in for Google Analytics v4's Tracker (play-services-analytics is not served). Only the members
// util.AnalyticsWrapper calls; a hit is written to the log with the current screen name, nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private String mScreenName;

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (!mAnalytics.getAppOptOut()) {
            Log.i("GoogleAnalytics", "hit screen=" + mScreenName + " " + hit);
        }
    }
}
