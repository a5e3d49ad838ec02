package app.books

/**
 * Pairs loaded catalog data with an optional etag, null when none.
 */
data class SyncedData<out T : CatalogItem>(val data: Resource<T>, val etag: String? = null) {
    val resource: Resource<T>
        get() = data

    override fun toString(): String = "SuccessType(data=$data, etag=$etag)"
}
