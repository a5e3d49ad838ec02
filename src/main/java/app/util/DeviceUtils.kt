package app.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build

object DeviceUtils {

    /**
     * The SDK version of Android used by this phone or tablet.
     */
    val sdkVersion: Int = Build.VERSION.SDK_INT

    /**
     * Checks if the Android SDK version is at least Jelly Bean MR1 (4.2).
     *
     * @return `true` if the Android SDK version is at least Jelly Bean MR1
     */
    @JvmStatic
    fun isApi17OrAbove(): Boolean {
        return sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1
    }

    @JvmStatic
    fun isLollipopOrAbove(): Boolean {
        return sdkVersion >= Build.VERSION_CODES.LOLLIPOP
    }

    /**
     * Exact match only; any other model string returns false.
     */
    fun isKindleFire(): Boolean {
        return Build.MODEL == "Kindle Fire"
    } //Amazon Kindle

    /**
     * Checks whether the screen layout size is at least large; a NoSuchMethodError
     * thrown by the configuration is caught and treated as a small screen.
     *
     * @return true if the device is large enough to be a tablet
     */
    fun isLargeScreen(context: Context?): Boolean {
        if (context == null || context.getResources() == null) return false

        val largeBit = Configuration.SCREENLAYOUT_SIZE_LARGE
        var isTabletSize = false
        val config = context.resources.configuration
        try {
            isTabletSize = config.isLayoutSizeAtLeast(largeBit)
        } catch (e: NoSuchMethodError) {
            AppLogger.debug("AlteVan", "Got a NoSuchMethodError when trying to determine device layout size.")
        }

        return isTabletSize
    }
}
