/*
 * Gives StackCursorAdapter the cursor column names for a book row's uuid, title, cover and new
 * flag, and passes value binding to BookViewBinder. The banner label, short label and subtitle are
 * all null for books. Text it sets itself gets a page-count suffix on the page-count view.
 */
package app.adapter

import android.content.Context
import android.database.Cursor
import android.widget.TextView
import app.fragment.base.FlatFragment
import app.library.BannersFragment
import com.altevan.digital.R

class BookCursorAdapter(
        context: Context,
        layout: Int,
        cursor: Cursor?,
        from: Array<String>,
        to: IntArray,
        flags: Int) : StackCursorAdapter(context, layout, cursor, from, to, flags, BookViewBinder(context)) {

    override val uuidColumn: String = "book_uuid"
    override val nameColumn: String = "title"
    override val coverColumn: String = "cover_image"
    override fun getBannerLabel(bannersFragment: BannersFragment): String? = null
    override val shortLabel: String? = null
    override val subtitle: String? = null
    override val newCountColumn: String = "user_is_new"

    override fun setViewText(textView: TextView, text: String) {
        if(textView.id == R.id.book_page_count) {
            // Plural choice is an exact string match: "1" gives "1 Page", and "12" gives "12
            // Pages". A value such as "1.0" or " 1" also gets "Pages".
            textView.text = String.format("%s %s", text, if (text == "1") "Page" else "Pages")
        }
        else {
            textView.text = text
        }
    }

    fun getCursorData(): FlatFragment {
        // Throws NullPointerException while hostFragment is still null, so call it only once the
        // host fragment has been set.
        return hostFragment!!
    }
}
