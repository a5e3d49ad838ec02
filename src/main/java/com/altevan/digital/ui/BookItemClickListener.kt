/*
 * Routes a tap on a book list row either to a deeper level of a tree browse or to opening a book.
 * onItemClick takes the row's cursor from the adapter, stores the scroll position on the fragment,
 * and then either drills forward or hands the row to handleBookClick. On any list other than the
 * on-device one, a book opens its detail screen. On the on-device list, book_version is compared
 * with downloaded_version, and a newer version brings up createUpdateDialog before anything opens.
 */
package com.altevan.digital.ui

import android.app.AlertDialog
import android.content.Context
import android.database.Cursor
import android.view.View
import android.widget.AdapterView
import app.browse.BrowseLevel
import com.altevan.digital.R
import com.altevan.digital.provider.BookContract
import com.altevan.digital.service.BookDownloadService
import app.fragment.base.FlatFragment
import app.fragment.base.TreeFragment2
import kotlinx.coroutines.MainScope
import app.util.FileManager
import app.util.OptionsItemManager

/**
 * A simple on click listener for handling BookProvider cursors. This class
 * makes a lot of assumptions on the cursor as passed to
 * [BookItemClickListener.onItemClick] method. If this listener does not
 * suit your needs, you may want to create your own [AdapterView.OnItemClickListener].
 */
class BookItemClickListener(
    private val fragment: FlatFragment,
) : AdapterView.OnItemClickListener {
    /**
     * Open reader/bookdetail taking archival upgrades in consideration
     */
    private fun handleBookClick(parent: AdapterView<*>, cursor: Cursor) {
        val bookUuid = cursor.getString(cursor.getColumnIndex("book_uuid"))
        // The version columns are read only on the on-device list, and every other list opens the
        // detail screen instead.
        if (BookContract.BookEntry.onDeviceUri != fragment.getUri()) {
            OptionsItemManager.startBookDetailActivity(parent.context, bookUuid, MainScope())
        } else {
            val version = cursor.getInt(cursor.getColumnIndex("book_version"))
            val downloadedVersion = cursor.getInt(
                cursor.getColumnIndex(
                    "downloaded_version",
                ),
            )
            // An equal or lower version means the local copy is current: book_version 3 with
            // downloaded_version 3 opens the reader, while 4 against 3 shows the update dialog.
            if (version <= downloadedVersion) {
                OptionsItemManager.startReaderActivity(parent.context, bookUuid, null, MainScope())
            } else {
                val title = cursor.getString(cursor.getColumnIndex("title"))
                createUpdateDialog(parent.context, bookUuid, title).show()
            }
        }
    }

    /**
     * The dialog can't be cancelled by back or outside taps, so the user must choose: updating
     * archives the current copy and queues a new download, and declining opens the existing copy
     * in the reader.
     */
    private fun createUpdateDialog(context: Context, uuid: String, bookTitle: String): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.update_dialog_title)
            .setMessage(R.string.update_dialog_message)
            .setCancelable(false)
            .setPositiveButton(R.string.update_dialog_positive_button) { _, _ ->
                FileManager.instance.archiveBook(uuid)
                BookDownloadService.enqueueDownload(context, uuid, bookTitle)
            }
            .setNegativeButton(R.string.update_dialog_negative_button) { dialog, _ ->
                dialog.dismiss()
                OptionsItemManager.startReaderActivity(context, uuid, null, MainScope())
            }
            .create()

    override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long,
    ) {
        val cursor = parent.adapter.getItem(position) as Cursor
        // A fragment that is not a TreeFragment2 sends every tap straight to handleBookClick,
        // while a tree fragment first drills through its levels until Books is reached.
        if (fragment !is TreeFragment2) {
            fragment.setScrollPosition(position)
            handleBookClick(parent, cursor)
        } else {
            fragment.setScrollPosition(position)
            if (fragment.getCurrentType() != BrowseLevel.Books) {
                fragment.drillForward(cursor)
            } else {
                // At the Books level drilling ends, so forward drilling is switched off before the
                // book opens.
                fragment.setForwardDrilling(false)
                handleBookClick(parent, cursor)
            }
        }
    }
}
