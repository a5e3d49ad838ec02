package app.books

/**
 * Shared fields of catalog entries; sealed, so implementers stay in this package.
 */
sealed interface CatalogItem {
    val typePath: String?
    val children: List<CatalogItem>?
    val coverImage: String?
    val uuid: String?
    val name: String?
}
