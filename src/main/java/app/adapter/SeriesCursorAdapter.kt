/*
 * Maps series rows onto StackCursorAdapter's column names, with DownloadingViewBinder binding the
 * row values. The banner label, short label and subtitle each come from a BookListUtils query that
 * matches the current row's series uuid against book_series_uuid.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import app.library.BannersFragment
import app.util.BookListUtils

class SeriesCursorAdapter(
        context: Context,
        layout: Int,
        cursor: Cursor?,
        from: Array<String>,
        to: IntArray,
        flags: Int)
    : StackCursorAdapter(context, layout, cursor, from, to, flags, DownloadingViewBinder()) {

    override val uuidColumn: String = "series_uuid"

    override val nameColumn: String = "series_name"

    override val coverColumn: String = "series_cover_image"

    /**
     * Assumes series_uuid is in the cursor's projection. A missing column gives index -1, and the
     * lint check for that is suppressed.
     */
    @SuppressLint("Range")
    override fun getBannerLabel(bannersFragment: BannersFragment): String? {
        // Reads whichever row the cursor currently points at, so the caller must position the
        // cursor on the series first.
        val cursor = getCursor()
        val uuid = cursor.getString(cursor.getColumnIndex(uuidColumn))
        return BookListUtils.queryCoverForFragment(bannersFragment, uuid, "book_series_uuid")
    }

    @get:SuppressLint("Range")
    override val shortLabel: String? get() {
        val cursor = getCursor()
        val uuid = cursor.getString(cursor.getColumnIndex(uuidColumn))
        return BookListUtils.queryOwnedCover(context, uuid, "book_series_uuid")
    }

    @get:SuppressLint("Range")
    override val subtitle: String? get() {
        val cursor = getCursor()
        val uuid = cursor.getString(cursor.getColumnIndex(uuidColumn))
        return BookListUtils.queryFreeCover(context, uuid, "book_series_uuid")
    }

    override val newCountColumn = "series_new_books_count"
}
