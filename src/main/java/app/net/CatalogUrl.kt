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
}
