/*
 * Holds one catalog series, parsed from JSON by Gson and tied to its brand through brandUuid;
 * toContentValues flattens it into a series row, while the volumes list is kept beside it and is
 * not written.
 */
package app.books

import android.content.ContentValues
import com.google.gson.annotations.SerializedName

data class Series(
    override val name: String?,
    override val uuid: String,
    @SerializedName("cover_image")
    override val coverImage: String?,
    @SerializedName("large_image")
    private val largeImage: String?,
    override val typePath: String,
    override val children: List<CatalogItem>?,
    private var etag: String?,
    @SerializedName("sort_key")
    private var sortKey: String,
    @SerializedName("brand_uuid")
    private var brandUuid: String,
    @SerializedName("books_count")
    private var booksCount: Int = 0,
    @SerializedName("free_books")
    private var freeBooksCount: Int = 0,
    @SerializedName("new_books_count")
    private var newBooksCount: Int = 0,
    @SerializedName("owned_books_count")
    private var ownedBooksCount: Int = 0,
    var volumes: MutableList<Volume> = mutableListOf(),
) : CatalogItem {
    /**
     * Uuid, brand uuid, name and sort key are put every time; the cover image and etag only when
     * non-null, and largeImage and typePath never reach the values.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("series_uuid", uuid)
        values.put("series_brand_uuid", brandUuid)
        values.put("series_name", name)
        values.put("series_sort_key", sortKey)

        coverImage?.let {
            values.put("series_cover_image", it)
        }
        etag?.let {
            values.put("series_etag", it)
        }
        // Each count is put only when positive, so with booksCount 3 and freeBooksCount 0 only
        // series_books_count is present among the count keys.
        if (booksCount > 0) {
            values.put("series_books_count", booksCount)
        }

        if (freeBooksCount > 0) {
            values.put("series_free_books_count", freeBooksCount)
        }

        if (newBooksCount > 0) {
            values.put("series_new_books_count", newBooksCount)
        }

        if (ownedBooksCount > 0) {
            values.put("series_owned_books_count", ownedBooksCount)
        }

        return values
    }
}
