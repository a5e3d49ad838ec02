package com.altevan.digital

import android.app.Application
import app.util.AppLogger
import com.altevan.digital.util.AnalyticsWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Application subclass that keeps a static reference to itself and creates the analytics wrapper at launch.
 */

class DHApplication : Application() {
    init {
        // Set during construction, so getInstance() is non-null from before onCreate() onward and
        // null only if no DHApplication has been constructed.
        instance = this
        // Dispatchers.Main posts this block, so AnalyticsWrapper.getInstance() runs after the constructor
        // returns rather than inside it.
        MainScope().launch(Dispatchers.Main) {
            val ndkAnalytics = AnalyticsWrapper.getInstance()
            AppLogger.info("AlteVan.DHApplication", "Analytics wrapper created on app launch. Instance $ndkAnalytics")
        }
    }

    companion object {
        internal var instance: DHApplication? = null
        fun getInstance(): DHApplication? {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.debug("AlteVan.DHApplication", "DHApplication.onCreate()")
    }
}
