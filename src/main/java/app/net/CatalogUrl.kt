package app.net

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Reads the catalog URL from the default shared preferences.
 */
object CatalogUrl {
    /**
     * This default is used until getClientSettings stores a CATALOG_URL value.
     */
    fun getCatalogUrl(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("CATALOG_URL", "api/v5/brands/?depth=3")

    /**
     * The pref server_url (ending in "/"), when set, replaces each of the app's fixed server bases,
     * so every request goes to that one server.
     */
    fun getServerUrl(context: Context, defaultUrl: String) = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("server_url", null) ?: defaultUrl
}
