/*
 * Holds a user's reading position and flags for one book, parsed by Gson from JSON, and maps them
 * onto user data columns for storage.
 */
package app.books

import android.content.ContentValues
import com.google.gson.annotations.SerializedName

data class UserBookDetails(
    @SerializedName("book_uuid")
    private val uuid: String,
    @SerializedName("current_page")
    val currentPage: Int,
    @SerializedName("current_viewport")
    val currentViewPort: Int,
    @SerializedName("modified_at")
    val modifiedAt: String,
    private val hidden: Boolean,
    private val unread: Boolean,
    private var isDirty: Boolean?
) {

    /**
     * Every field is put unconditionally, including isDirty even when it is null; hidden and
     * unread go into is_hidden and user_is_new as Boolean values.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("user_data_book_uuid", uuid)
        values.put("page_index", currentPage)
        values.put("viewport_index", currentViewPort)
        values.put("modified_at", modifiedAt)
        values.put("is_hidden", hidden)
        values.put("user_is_new", unread)
        values.put("is_dirty", isDirty)
        return values
    }
}
