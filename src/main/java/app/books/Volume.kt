package app.books

import android.content.ContentValues
import com.google.gson.annotations.SerializedName

data class Volume(
    override val name: String?,
    override val uuid: String,
    @SerializedName("cover_image")
    override val coverImage: String?,
    override val typePath: String,
    override val children: List<CatalogItem>?,
    private var etag: String?,
    @SerializedName("sort_key")
    private var sortKey: String,
    @SerializedName("series_uuid")
    private var seriesUuid: String,
    private var number: Int?,
    @SerializedName("books_count")
    private var booksCount: Int = 0,
    @SerializedName("free_books_count")
    private var freeBooksCount: Int = 0,
    @SerializedName("new_books_count")
    private var newBooksCount: Int = 0,
    @SerializedName("owned_books_count")
    private var ownedBooksCount: Int = 0,
    var books: MutableList<Book> = mutableListOf(),
) : CatalogItem {
    /**
     * Children and books are never written. Null cover image, etag or number and counts of zero
     * or less are omitted, so existing column values stay.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("volume_uuid", uuid)
        values.put("volume_series_uuid", seriesUuid)
        values.put("volume_name", name)
        values.put("volume_sort_key", sortKey)

        coverImage?.let {
            values.put("volume_cover_image", it)
        }
        etag?.let {
            values.put("volume_etag", it)
        }
        number?.let {
            values.put("volume_number", it)
        }
        if (booksCount > 0) {
            values.put("volume_books_count", booksCount)
        }

        if (freeBooksCount > 0) {
            values.put("volume_free_books_count", freeBooksCount)
        }

        if (newBooksCount > 0) {
            values.put("volume_new_books_count", newBooksCount)
        }

        if (ownedBooksCount > 0) {
            values.put("volume_owned_books_count", ownedBooksCount)
        }

        return values
    }
}
