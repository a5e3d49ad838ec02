package app.books

/**
 * Wraps a catalog load as either synced data or an error message.
 */
sealed class Outcome<out T : CatalogItem> {
    class Loaded<out T : CatalogItem>(val result: SyncedData<T>) : Outcome<T>()
    class Failure(val error: String) : Outcome<Nothing>()
}
