/*
 * Fills in the volume-level columns and lookups that StackCursorAdapter needs, and binds with
 * DownloadingViewBinder so the downloading indicator stays hidden. The label, subtitle and banner
 * getters read the current row's uuid and pass it with the "book_volume_uuid" column to
 * BookListUtils, so the cursor must sit on a row first.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import app.library.BannersFragment
import app.util.BookListUtils

class VolumeStackListAdapter(
    context: Context, layout: Int, cursor: Cursor?,
    from: Array<String>, to: IntArray, flags: Int
) : StackCursorAdapter(
    context, layout, cursor,
    from, to, flags, DownloadingViewBinder()
) {

    @get:SuppressLint("Range")
    override val shortLabel: String?
        get() {
            val cursor = cursor
            val uuid = cursor.getString(cursor.getColumnIndex(uuidColumn))
            return BookListUtils.queryOwnedCover(context, uuid, "book_volume_uuid")
        }

    @get:SuppressLint("Range")
    override val subtitle: String?
        get() {
            val cursor = cursor
            val uuid = cursor.getString(cursor.getColumnIndex(uuidColumn))
            return BookListUtils.queryFreeCover(context, uuid, "book_volume_uuid")
        }

    override val coverColumn: String
        get() = "volume_cover_image"

    @SuppressLint("Range")
    override fun getBannerLabel(fragment: BannersFragment): String? {
        val cursor = cursor
        val id = cursor.getString(cursor.getColumnIndex(uuidColumn))
        return BookListUtils.queryCoverForFragment(fragment, id, "book_volume_uuid")
    }

    /**
     * The letter indexer rebuilt on each cursor change buckets rows by the first letter of this
     * column, skipping a leading "The ".
     */
    override val nameColumn: String
        get() = "volume_name"
    override val newCountColumn: String
        get() = "volume_new_books_count"
    /**
     * Also keys the bookshelf's local cover file lookup.
     */
    override val uuidColumn: String
        get() = "volume_uuid"

}
