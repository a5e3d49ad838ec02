/*
 * Describes one person credited on a book with a role; Gson fills it from JSON, and the two
 * setters let the book uuid and sort order be assigned after parsing.
 */
package app.books

import android.content.ContentValues
import com.google.gson.annotations.SerializedName

data class Creator(
    private val name: String,
    private val role: String,
    @SerializedName("creator_book_uuid")
    private var creatorBookUuid: String?,
    @SerializedName("sort_order")
    private var sortOrder: String?
) {

    fun setCreatorBookUuid(creatorBookUuid: String?) {
        this.creatorBookUuid = creatorBookUuid
    }

    fun setSortOrder(sortOrder: String?) {
        this.sortOrder = sortOrder
    }

    /**
     * Only name and role are written into the values.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put(
            "name",
            name
        )
        values.put(
            "role",
            role
        )
        return values
    }
}
