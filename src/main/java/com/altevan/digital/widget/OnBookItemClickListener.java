package com.altevan.digital.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.altevan.digital.R;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookDownloadService;
import app.util.FileManager;
import app.util.OptionsItemManager;

import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Contains logic and behavior for what happens when the user clicks
 * on an item within the book list fragment.
 * 
 */
public class OnBookItemClickListener implements AdapterView.OnItemClickListener {

	private final Uri mUri;
	
	/**
	 * Build a new OnBookItemClickListener instance.
	 * 
	 * @param uri the content provider uri to branch behavior, as we
	 * handle API and Bookshelf list modes in the same list view.
	 */
	public OnBookItemClickListener(Uri uri) {
		mUri = uri;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The item is the adapter's cursor moved to this position, so its values must be read
		// before anything moves it.
		Cursor cursor = (Cursor)parent.getAdapter().getItem(position);
		final String bookUUID = cursor.getString(cursor.getColumnIndex("book_uuid"));

		// Bookshelf
		if (BookContract.BookEntry.INSTANCE.getOnDeviceUri().equals(mUri)) {

			// Handle updates to existing books.
			int remote = cursor.getInt(cursor.getColumnIndex("book_version"));
			int local = cursor.getInt(cursor.getColumnIndex("downloaded_version"));

			// Only a remote version newer than the downloaded one prompts for an update. An equal
			// or older one opens the reader directly.
			if (remote > local) {
				// This is a book the user already has, but which has since been updated.
				// Show a dialog box to prompt the user to update his/her book.

				final String bookTitle = cursor.getString(cursor.getColumnIndex("title"));
				final String bookURL = cursor.getString(cursor.getColumnIndex("book_archive"));
				// Title, URL and UUID are copied into strings now, so the button handlers don't
				// depend on where the cursor points later.
				final AlertDialog dialog = buildUpdateDialog(cursor, parent.getContext(), bookUUID, bookURL, bookTitle);
				dialog.show();

			} else {
				// Book is current, go to reader
				OptionsItemManager.INSTANCE.startReaderActivity(parent.getContext(), bookUUID, null, CoroutineScopeKt.MainScope());
			}
		} else {
			// All books
			OptionsItemManager.INSTANCE.startBookDetailActivity(parent.getContext(), bookUUID, CoroutineScopeKt.MainScope());
		}
	}
	
	/**
	 * Builds a dialog to be used when updated books are present.
	 */
	private AlertDialog buildUpdateDialog(Cursor c, final Context ctx,
			final String uuid, final String bookUrl, final String bookTitle) {
		return new AlertDialog.Builder(ctx)
		.setTitle(R.string.update_dialog_title)
		.setMessage(R.string.update_dialog_message)
		.setCancelable(false)
		.setPositiveButton(R.string.update_dialog_positive_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Archive the existing book
						FileManager.getInstance().archiveBook(uuid);
						BookDownloadService.Companion.enqueueDownload(ctx, uuid, bookTitle);
					}
				})
				.setNegativeButton(R.string.update_dialog_negative_button,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Declining opens the copy already on the device.
						OptionsItemManager.INSTANCE.startReaderActivity(ctx, uuid, null, CoroutineScopeKt.MainScope());
					}
				})
				.create();
	}
}
