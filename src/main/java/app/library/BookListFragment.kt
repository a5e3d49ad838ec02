/*
 * Shows books as one flat list. The adapter is built in onCreate and kept in a field for the base
 * class to read. getProjection names every column the query loads, and bookColumns names the
 * smaller set the adapter binds to views. getSelection returns a fixed string.
 */
package app.library

import android.os.Bundle
import app.adapter.BookCursorAdapter
import app.adapter.StackCursorAdapter
import app.fragment.base.FlatFragment
import com.altevan.digital.provider.BookContract

class BookListFragment : FlatFragment() {

    private val sortKey : String = "sort_key"
    private var adapter : StackCursorAdapter? = null

    /**
     * Passed to the adapter next to getDisplayedViewIds(). Every name here is also in
     * getProjection, so the adapter only binds columns that the query loads.
     */
    fun bookColumns() = arrayOf(
        "cover_image",
        "title",
        "page_count",
        "_id",
        "price",
        "is_geo_restricted",
        "more_info_url",
        "user_is_new"
    )

    /**
     * Gives null while no activity is attached, so requireActivity() is only reached when it
     * cannot throw. The adapter starts with a null cursor and flags 0.
     */
    override fun createAdapter() = if(activity == null) null else BookCursorAdapter(
        requireActivity(),
        getEntryLayout(),
        null,
        bookColumns(),
        getDisplayedViewIds(),
        0
    )

    override fun setAdapter(adapter: StackCursorAdapter?) { this.adapter = adapter }

    override fun getAdapter() = this.adapter

    /**
     * Only _id and book_uuid go through BookEntry.qualifyColumn. The other names are passed bare.
     */
    override fun getProjection() = arrayOf(
        BookContract.BookEntry.qualifyColumn("_id"),
        BookContract.BookEntry.qualifyColumn("book_uuid"),
        "title",
        "page_count",
        "cover_image",
        "is_downloaded",
        "book_archive",
        "is_owned",
        "book_version",
        "downloaded_version",
        "is_rtl",
        "user_is_new",
        "book_is_new",
        "price",
        "is_geo_restricted",
        "more_info_url",
    )

    /**
     * The selection is always the fixed sortKey string. It does not change with fragment state.
     */
    override fun getSelection()  = this.sortKey


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate. If no activity is attached yet, createAdapter returns null
        // and the stored adapter stays null.
        setAdapter(createAdapter())
    }

    companion object {

    }
}
