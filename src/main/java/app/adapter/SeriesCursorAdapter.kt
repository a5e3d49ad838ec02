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
    : CursorAdapterBase(context, layout, cursor, from, to, flags, DownloadingViewBinder()) {

    override fun getUuidColumn(): String = "series_uuid"

    override fun getNameColumn(): String = "series_name"

    override fun getCoverColumn(): String = "series_cover_image"

    /**
     * Range lint is suppressed because getColumnIndex can return -1. The series uuid column must
     * be in the cursor.
     */
    @SuppressLint("Range")
    override fun getBannerLabel(bannersFragment: BannersFragment): String? {
        val cursor = getCursor()
        // The cursor must be on the series row being bound, because all three label lookups read
        // its current uuid.
        val uuid = cursor.getString(cursor.getColumnIndex(getUuidColumn()))
        // Books are linked to the series through "book_series_uuid".
        return BookListUtils.queryCoverForFragment(bannersFragment, uuid, "book_series_uuid")
    }

    @SuppressLint("Range")
    override fun getShortLabel(): String? {
        val cursor = getCursor()
        val uuid = cursor.getString(cursor.getColumnIndex(getUuidColumn()))
        val context = getContext()
        return BookListUtils.queryOwnedCover(context, uuid, "book_series_uuid")
    }

    @SuppressLint("Range")
    override fun getSubtitle(): String? {
        val cursor = getCursor()
        val uuid = cursor.getString(cursor.getColumnIndex(getUuidColumn()))
        val context = getContext()
        return BookListUtils.queryFreeCover(context, uuid, "book_series_uuid")
    }

    override fun getNewCountColumn() = "series_new_books_count"
}
