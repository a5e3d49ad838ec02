/*
 * Sets up the app at launch. onCreate starts one main-thread coroutine. It opens the bookshelf
 * screen on an IO coroutine, fetches loading strings from DigitalClient and saves them, then loads
 * client settings. While a preference flag asks for it, it encodes installation details into
 * preferences and also sends them when the user is signed in. The companion's two functions store
 * and read the loading strings with the same separator.
 */
package com.altevan.digital.activity

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import app.net.DigitalClient
import app.util.OptionsItemManager
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.util.AnalyticsWrapper
import com.altevan.digital.util.Constants
import com.altevan.digital.util.InstallationDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Random

/**
 * Launch activity that performs some configuration when the application starts.
 */
class LauncherActivity : AppCompatActivity(), Constants {
    /**
     * Assigned only inside the coroutine started in onCreate, so reading it before that coroutine
     * runs throws UninitializedPropertyAccessException; the same holds for analytics.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var analytics: AnalyticsWrapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch(Dispatchers.Main) {
            val authManager = AuthManager.getInstance()
            prefs = PreferenceManager.getDefaultSharedPreferences(this@LauncherActivity)
            analytics = AnalyticsWrapper.getInstance()
            // Runs alongside the remaining steps and is not awaited, so the bookshelf screen can
            // open before the loading strings or settings arrive.
            lifecycleScope.launch(Dispatchers.IO) {
                OptionsItemManager.startBookshelfActivity(this@LauncherActivity)
            }

            val client = DigitalClient.getInstance()
            // A null result ends the whole coroutine, so client settings are not loaded and
            // installation details are not encoded or sent.
            val loadingStrings = client.getLoadingStrings(this@LauncherActivity) ?: return@launch
            loadingStrings.forEach { println(it) }
            // Suspends until the joined strings are committed, so a later getRandomLoadingString
            // call reads this list.
            setLoadingStrings(prefs, loadingStrings)
            client.getClientSettings(this@LauncherActivity)
            // With the key absent the default true applies, so registration runs whenever the flag
            // has not been stored as false.
            val needToRegister = prefs.getBoolean("need_to_register_details", true)
            if (needToRegister) {
                val installationDetails = InstallationDetails.initialize(this@LauncherActivity)
                val details = installationDetails.toCookieEncodedJsonString()
                if (authManager.isLoggedIn) {
                    // Signed in: the encoded details are stored under this key, then sent now.
                    prefs.edit().putString("installation_details_cookie_value", details).apply()
                    // A child of the outer coroutine, moved to IO so the send does not run on the
                    // main thread.
                    this.launch(Dispatchers.IO) {
                        InstallationDetails.sendInstallDetailsIfNeeded(this@LauncherActivity)
                    }
                } else {
                    // Signed out: the details are only stored under the same key and are not sent
                    // here.
                    prefs.edit().putString("installation_details_cookie_value", details).apply()
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        suspend fun getRandomLoadingString(prefs: SharedPreferences, defaultString: String) =
            withContext(Dispatchers.Main) {
                // Splits on the separator setLoadingStrings joins with and drops trailing empties,
                // e.g. "a--:LSS:--b" gives ["a", "b"]. An empty result falls back to defaultString,
                // because nextInt(0) throws IllegalArgumentException.
                val loadingStrings: Array<String> = prefs.getString(
                    "loading_strings",
                    defaultString
                )!!.split("--:LSS:--".toRegex(), limit = 0).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                val r = Random()
                if (loadingStrings.isEmpty()) defaultString
                else loadingStrings[r.nextInt(loadingStrings.size)]
            }

        /**
         * commit() is used on purpose: it writes synchronously so the stored list is in place when
         * the function returns.
         */
        @SuppressLint("ApplySharedPref")
        suspend fun setLoadingStrings(
            prefs: SharedPreferences,
            loadingStrings: Collection<String>
        ) {
            withContext(Dispatchers.Main) {
                // For example ["a", "b"] becomes "a--:LSS:--b". A string that itself contains the
                // separator is split into extra entries when read back.
                val s = loadingStrings.joinToString("--:LSS:--")
                prefs.edit().putString("loading_strings", s).commit()
            }
        }
    }

}
