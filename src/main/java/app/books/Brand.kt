/*
 * Holds one catalog brand, filled from JSON by Gson through the SerializedName keys, and flattens
 * it into ContentValues for a brand row, with its series list held beside it.
 */
package app.books

import android.content.ContentValues
import com.google.gson.annotations.SerializedName

data class Brand(
    override val name: String?,
    override val uuid: String?,
    @SerializedName("cover_image")
    override val coverImage: String?,
    override val typePath: String,
    override val children: List<CatalogItem>?,
    @SerializedName("sort_key")
    private val sortKey: String,
    private var etag: String?,
    var series: MutableList<Series> = mutableListOf(),
    @SerializedName("books_count")
    private var booksCount: Int = 0,
    @SerializedName("free_books_count")
    val freeBooksCount: Int = 0,
    @SerializedName("new_books_count")
    val newBooksCount: Int = 0,
    @SerializedName("owned_books_count")
    val ownedBooksCount: Int = 0
) : CatalogItem {
    /**
     * Uuid, name and sort key are put every time, so a null uuid or name is stored as null; the
     * cover image and etag are added only when non-null, so those columns are left out of the
     * values otherwise.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("brand_uuid", uuid)
        values.put("brand_name", name)
        values.put("brand_sort_key", sortKey)

        coverImage?.let {
            values.put("brand_cover_image", it)
        }
        etag?.let {
            values.put("brand_etag", it)
        }
        // Each count is put only when above zero, so a count of 0 adds no key and the row keeps
        // whatever that column already holds when these values are used for an update.
        if (booksCount > 0) {
            values.put("brand_books_count", booksCount)
        }
        if (freeBooksCount > 0) {
            values.put("brand_free_books_count", freeBooksCount)
        }
        if (newBooksCount > 0) {
            values.put("brand_new_books_count", newBooksCount)
        }

        if (ownedBooksCount > 0) {
            values.put("brand_owned_books_count", ownedBooksCount)
        }

        return values
    }
}
