/*
 * Handles taps on a stack list: it records the position, then in a tree fragment drills one level
 * deeper for any type other than "books", or opens the book. Opening a book from the on-device
 * listing starts the reader, unless the cursor's book_version exceeds downloaded_version, in which
 * case a dialog first offers the update; other listings open the book detail screen.
 */
package com.altevan.digital.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.altevan.digital.R;
import com.altevan.digital.fragment.base.FlatFragment;
import com.altevan.digital.fragment.base.TreeFragment;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.util.FileManager;
import com.altevan.digital.util.OptionsItemManager;

public class StackItemClickListener implements AdapterView.OnItemClickListener
{
    protected FlatFragment mFragment;

    public StackItemClickListener(FlatFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id)
    {
        // store the clicked list position
        mFragment.setListPosition(pos);

        Cursor c = (Cursor)av.getAdapter().getItem(pos);

        if(mFragment instanceof TreeFragment) {
            TreeFragment treeFragment = (TreeFragment)mFragment;
            // Drilling needs a non-null cursor and a type other than "books"; every other case
            // turns forward drilling off and is handled as a book click.
            if ((!treeFragment.getCurrentType().equals("books")) && c != null) {
                treeFragment.drillFragmentForward(c);
                // The type is checked after drilling forward, so the brand view is tracked when
                // the new level is "brands", using the name from the clicked row.
                if (treeFragment.getCurrentType().equals("brands")) {
                    String name = treeFragment.getName(c);
                    treeFragment.trackBrandView(name);
                }
            }
            else {
                treeFragment.setForwardDrilling(false);
                bookClick(av, c);
            }
        }
        else if(mFragment instanceof FlatFragment) {
            bookClick(av, c);
        }
    }

    private void bookClick(AdapterView<?> av, Cursor c)
    {
        final String currentBookId = c.getString(c.getColumnIndex("book_uuid"));
        if(BookContract.Books.ON_DEVICE_URI.equals(mFragment.getUri())) {
            int downloaded_version = c.getInt(c.getColumnIndex("downloaded_version"));
            int available_version = c.getInt(c.getColumnIndex("book_version"));

            // E.g. downloaded 2 and available 3 shows the update dialog; equal versions open the
            // reader directly.
            if(available_version > downloaded_version) {
                final String title = c.getString(c.getColumnIndex ("title"));
                final String archive = c.getString(c.getColumnIndex("book_archive"));

                AlertDialog dialog = buildUpdateDialog(av.getContext(), currentBookId, archive, title);
                dialog.show();
            }
            else {
                OptionsItemManager.startReaderActivity(av.getContext(), currentBookId, null);
            }
        }
        else {
            OptionsItemManager.startBookDetailActivity(av.getContext(), currentBookId);
        }
    }

    private AlertDialog buildUpdateDialog(final Context ctx, final String bookId, final String archive, final String title) {
        // The dialog cannot be cancelled, so the user must pick update or read the current copy.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(R.string.update_dialog_title)
                .setMessage(R.string.update_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_dialog_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The current copy is archived before the new download is queued.
                        FileManager.getInstance(ctx).archiveBook(bookId);

                        // start book download service
                        BookDownloadService.enqueueDownload(ctx, bookId, title);
                    }
                })
                .setNegativeButton(R.string.update_dialog_negative_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Declining opens the reader on the copy already on the device.
                        OptionsItemManager.startReaderActivity(ctx, bookId, null);
                    }
                });

        return builder.create();
    }
}
