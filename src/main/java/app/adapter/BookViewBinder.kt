/*
 * Binds two kinds of view in a book row and returns false for every other view, which leaves that
 * view to the calling adapter. The downloading indicator is shown only when the download provider
 * has a row for the book's uuid. The action button is filled from the row's title, ownership,
 * price, download, geo-restriction and more-info columns.
 */
package app.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.view.View
import com.altevan.digital.R
import com.altevan.digital.provider.DownloadContract
import com.altevan.digital.ui.BookButton
import androidx.cursoradapter.widget.SimpleCursorAdapter

class BookViewBinder(private val context: Context) : SimpleCursorAdapter.ViewBinder {
    /**
     * getColumnIndex returns -1 for a missing column, and the lint check for that is suppressed.
     * Every column read below must therefore be in the cursor's projection.
     */
    @SuppressLint("Range")
    override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
        val bookUuidIndex = cursor.getColumnIndex("book_uuid")

        if (view.id == R.id.downloading) {
            // hidden unless a download exists for this book
            view.visibility = View.GONE
            val uuid = cursor.getString(bookUuidIndex)
            val filter = DownloadContract.Downloads.downloadsUri.buildUpon().appendPath(uuid).build()
            // A provider query runs synchronously on each bind of this view. The !! throws if the
            // resolver returns null.
            val downloadCursor = view.context.contentResolver.query(filter, null, null, null, null)!!
            if (downloadCursor.moveToFirst()) {
                view.visibility = View.VISIBLE
            }
            // Closed as soon as the row check is done, so no cursor is kept between binds.
            downloadCursor.close()
            return true
        } else if (view.id == R.id.action_button && view is BookButton) {
            // A row with a null uuid returns false and leaves the button to the adapter's default
            // binding.
            val uuid = cursor.getString(bookUuidIndex) ?: return false
            val bookTitle = cursor.getString(cursor.getColumnIndex("title"))
            val isOwned = cursor.getInt(cursor.getColumnIndex("is_owned")) > 0
            val price = cursor.getFloat(cursor.getColumnIndex("price"))
            val isLocal = cursor.getInt(cursor.getColumnIndex("is_downloaded")) > 0
            val isGeoRestricted = cursor.getInt(cursor.getColumnIndex("is_geo_restricted")) > 0
            val moreInfo = cursor.getString(cursor.getColumnIndex("more_info_url"))
            val button = view as BookButton
            // The binder's context must be an Activity, or this cast throws ClassCastException.
            val act = context as Activity
            button.updateButtonInfo(act, uuid, bookTitle, moreInfo, isLocal, isOwned, isGeoRestricted, price)
            button.isEnabled = true
            button.visibility = View.VISIBLE
            return true
        }

        return false
    }

}
