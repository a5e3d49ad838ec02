/*
 * Wraps platform checks in static helpers: the version predicates compare the running API level
 * from getSdkVersion against fixed version codes, the model test matches Build.MODEL, and the
 * screen-size test reads the context's current configuration.
 */
package com.altevan.digital.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import app.util.AppLogger;

/**
 * CompatibilityManager handles compatibility so it isn't littered everywhere.
 */
public class CompatibilityManager {

    public static final String KINDLE_FIRE_MODEL = "Kindle Fire";

    /**
     * Single source of the API level that every has predicate below compares against.
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean hasIceCreamSandwich() {
        return getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMR1() {
        return getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasKitKat() {
        return getSdkVersion() >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isKindleFire() {
        // Exact, case-sensitive match, so any other model string yields false.
        return Build.MODEL.equals(KINDLE_FIRE_MODEL);
    }

    public static boolean isLargeScreenDevice(Context context) {
        // A missing context or resources returns false instead of throwing.
        if (context == null || context.getResources() == null) {
            return false;
        }

        Configuration configuration = context.getResources().getConfiguration();
        // If the runtime lacks isLayoutSizeAtLeast, the NoSuchMethodError is logged and control
        // falls through to false.
        try {
            return configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
        } catch (NoSuchMethodError e) {
            AppLogger.debug(Constants.TAG, "Got a NoSuchMethodError when trying to determine device layout size.");
        }
        return false;
    }
}
