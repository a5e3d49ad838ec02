package com.altevan.digital.auth

import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64
import android.view.Gravity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.net.DigitalClient
import app.net.NetworkMonitor
import app.util.AppLogger
import app.util.DialogUtils
import com.altevan.digital.util.Constants
import com.altevan.digital.DHApplication
import com.altevan.digital.R
import com.altevan.digital.provider.BookContract
import com.altevan.digital.service.BookListService
import kotlinx.coroutines.*
import org.apache.commons.lang3.StringUtils

class AuthManager
@Throws(NullPointerException::class)
private constructor() : Constants {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Preference container for the auth token and user account.  */
    private val preferences: SharedPreferences

    val authToken: String?
        get() = preferences.getString("AlteVanAuthToken", null)


    val account: String?
        get() = preferences.getString("AlteVanAccount", null)

    val isLoggedIn: Boolean
        get() = authToken != null

    init {
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(DHApplication.instance!!.applicationContext)
        } catch (e: NullPointerException) {
            throw NullPointerException("AuthManager received a null context!")
        }

    }

    /**
     * Store new login info into the auth manager.
     *
     * @param email The user's saved email address.
     * @param password The user's saved password.
     */
    @Synchronized
    fun logIn(email: String, password: String) {
        val editor = preferences.edit()
        editor.putString("AlteVanAuthToken", createAuthHash(email, password))
        editor.putString("AlteVanAccount", email)
        editor.apply()
        val context = DHApplication.instance!!.applicationContext
        val intent = Intent(context, BookListService::class.java)
        intent.action = "com.altevan.digital.ACTION_SYNC_COLLECTION"
        context.startService(intent)
    }

    /**
     * Removes ALL details of the user's collection, authentication, etc.
     */
    @Synchronized
    fun logOut(activity: AppCompatActivity): Job {

        return scope.launch {
            val context = DHApplication.instance!!.applicationContext
            var dialog: AlertDialog? = null
            withContext(Dispatchers.Main) {
                val str = context.getString(R.string.progress_dialog_default_text)
                dialog = DialogUtils.showProgressDialog(activity, str)
            }
            val editor = preferences.edit()
            editor.remove("AlteVanAccount")
            editor.remove("AlteVanAuthToken")
            editor.remove("AlteVanTrueDjangoUserName")
            editor.putInt("collection_total_book_count", 0)
            editor.apply()
            var cv = ContentValues().apply {
                put("is_owned", false)
                put("is_dirty", false)
                put("is_purchasing", false)
                put("user_is_new", false)
                put("page_index", 0)
                put("viewport_index", 0)
                put("modified_at", "1979-01-01 00:00:00")
            }


            context
                .contentResolver
                .update(
                    BookContract.UserDataEntry.contentUri, cv,
                    null as String?, null
                )
            cv = ContentValues()
            cv.put("brand_owned_books_count", 0)
            context.contentResolver
                .update(BookContract.BrandEntry.contentUri, cv, null, null)
            cv = ContentValues()
            cv.put("series_owned_books_count", 0)
            context.contentResolver
                .update(BookContract.SeriesEntry.contentUri, cv, null, null)
            cv = ContentValues()
            cv.put("volume_owned_books_count", 0)
            context.contentResolver
                .update(BookContract.VolumeEntry.contentUri, cv, null, null)

            // delete out of band books
            context.contentResolver
                .delete(
                    BookContract.BookEntry.contentUri, "is_out_of_band= ?", arrayOf("1")
                )

            // Start a collection sync.
            val intent = Intent(context, BookListService::class.java)
            intent.action = "com.altevan.digital.ACTION_SYNC_COLLECTION"
            context.startService(intent)

            editor.putBoolean("need_to_register_details", true)
            editor.apply()

            launch(Dispatchers.Main) {
                val toast = Toast.makeText(activity, activity.getString(R.string.logout_success), Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, -100)
                toast.show()

                delay(1000)
                dialog?.dismiss()
            }


        }
    }

    /**
     * Stores the user's actual django username.
     */
    fun setTrueDjangoUsername(trueDjangoUsername: String?) {
        val editor = preferences.edit()
        editor.putString("AlteVanTrueDjangoUserName", trueDjangoUsername)
        editor.apply()
    }

    /**
     * Checks with the server to verify a user is properly logged in.  If not, kill their token.
     *
     * @param activity The activity to provide some UI to sign out with.
     */
    suspend fun verifyServerLogin(activity: AppCompatActivity, synchronously: Boolean = false) {
        AppLogger.debug("AlteVan", "Verifying credentials on the server")

        suspend fun block() {
            val authToken = authToken ?: return

            if (!StringUtils.isBlank(authToken) && NetworkMonitor.isOnline) {
                val networkToken = DigitalClient.getInstance().verifyToken(authToken)

                if (networkToken == 403 && isLoggedIn) {
                    logOut(activity)
                    scope.launch(Dispatchers.Main) {
                        Toast.makeText(activity, activity.getString(R.string.loggedout), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }


        if (synchronously) {
            withContext(scope.coroutineContext) {
                block()
            }
        } else {
            scope.launch {
                block()
            }
        }
    }

    companion object {
        @Volatile
        private lateinit var authManager: AuthManager

        /**
         * Initialize the auth manager.  No other initialization is required.  This should be done before
         * any other calls are made to the auth manager.
         *
         * @throws NullPointerException If the application context is unavailable.
         */
        @Throws(NullPointerException::class)
        fun getInstance(): AuthManager = synchronized(this) {
            if (!::authManager.isInitialized) authManager = AuthManager()

            return@synchronized authManager

        }

        /**
         * Creates an hash key for purposes of storage and verification on the API
         * using the account's email address and password.
         *
         * @return the hash key
         */
        fun createAuthHash(name: String, password: String): String {
            return String(
                Base64.encode("$name:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
                Charsets.UTF_8
            )
        }
    }
}
