package app.books

/**
 * Keeps the catalog and featured URLs, exposing them through read-only getters.
 */
data class UserSettings(
    private val FEATURED_URL: String,
    private val CATALOG_URL: String
) {
    val catalogUrl: String
        get() = CATALOG_URL
    val featuredUrl: String
        get() = FEATURED_URL
}
