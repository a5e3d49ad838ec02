package app.browse

/** The levels of the catalog tree: brands hold series, series hold volumes, volumes hold books. */
enum class BrowseLevel(val prefix: String) {
    Brands("brand_sort_key"), Series("series_sort_key"), Volumes("volume_sort_key"), Books("sort_key");

    /** The path segment and saved-state key of the level: "brands", "series", "volumes", "books". */
    fun key(): String = name.lowercase()

    fun child(): BrowseLevel? = values().getOrNull(ordinal + 1)

    fun parent(): BrowseLevel? = values().getOrNull(ordinal - 1)
}
