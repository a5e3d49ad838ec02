package app.books

/**
 * Carries loaded catalog data as either one item or a list.
 */
sealed class Resource<out T : CatalogItem> {
    class SingleItem<T : CatalogItem>(val data: T) :
        Resource<T>()

    class ItemList<T : CatalogItem>(val data: List<T>) :
        Resource<T>()
}
