/*
 * Maps brand rows onto StackCursorAdapter's column names, with DownloadingViewBinder binding the
 * row values. The banner label, short label and subtitle are each found by passing the current
 * row's brand uuid to a BookListUtils query against the book_brand_uuid column.
 */
package app.adapter

import android.content.Context
import android.database.Cursor
import app.library.BannersFragment
import app.util.BookListUtils

class BrandCursorAdapter(
        context: Context,
        layout: Int,
        cursor: Cursor?,
        from: Array<String>,
        to: IntArray,
        flags: Int) : StackCursorAdapter(context, layout, cursor, from, to, flags, DownloadingViewBinder()) {

    override val uuidColumn: String = "brand_uuid"

    override val nameColumn: String = "brand_name"

    override val coverColumn: String = "brand_cover_image"

    override fun getBannerLabel(bannersFragment: BannersFragment): String? {
        // Reads the row the cursor is positioned on, so the cursor must already sit on the brand
        // before this call.
        val cursor = getCursor()

        val uuid = cursor.getString(cursor.getColumnIndex(uuidColumn))
        return BookListUtils.queryCoverForFragment(bannersFragment, uuid, "book_brand_uuid")
    }

    override val shortLabel: String? get() {
        val cursor = getCursor()
        val uuid = cursor.getString(cursor.getColumnIndex(uuidColumn))
        // Recomputed on every read of the property, so each read runs the owned-cover query again.
        return BookListUtils.queryOwnedCover(context, uuid, "book_brand_uuid")
    }

    override val subtitle: String? get() {
        val cursor = getCursor()
        val uuid = cursor.getString(cursor.getColumnIndex(uuidColumn))

        return BookListUtils.queryFreeCover(context, uuid, "book_brand_uuid")
    }

    override val newCountColumn: String = "brand_new_books_count"
}
