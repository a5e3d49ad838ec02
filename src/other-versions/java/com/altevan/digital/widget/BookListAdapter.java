/*
 * Binds book rows from a cursor to list items, adds a fast-scroll alphabet index on the title
 * column, and loads covers through a CoverDownloader shared from the application context. For each
 * view, SimpleCursorAdapter asks BookListViewBinder first. Only the downloading indicator is
 * handled there, and every other view falls through to the setViewText and setViewImage overrides
 * below. When a book's version is newer than its cover version, the old cover file is deleted once
 * per uuid for the life of the adapter.
 */
package com.altevan.digital.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.altevan.digital.R;
import com.altevan.digital.net.CoverDownloader;
import com.altevan.digital.util.FileManager;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends SimpleCursorAdapter implements SectionIndexer {

	private AlphabetIndexer mIndexer;
	private final CoverDownloader mCoverDownloader;
	private final List<String> mUpdatedUuids;

	public BookListAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		mCoverDownloader = CoverDownloader.getInstance(context.getApplicationContext());
		mUpdatedUuids = new ArrayList<String>();
		setViewBinder(new BookListViewBinder());
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// A null cursor keeps the previous indexer, so the section methods need a non-null cursor
		// to have been swapped in first. AlphabetIndexer expects rows sorted by title. Section 0
		// is the space, 1 is A, and 26 is Z.
		if (cursor != null) {
			// The indexer needs to know which column to index by
			mIndexer = new AlphabetIndexer(cursor,
					cursor.getColumnIndex("title"),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}
		return super.swapCursor(cursor);
	}

	@Override
	public void setViewText(TextView v, String text) {

		switch (v.getId()) {
		// Books contain the page count, but the catalogue does not.
		case R.id.book_page_count:
			// For example, a value of 120 shows as "120 Pages".
			v.setText(String.format("%s Pages", text));
			break;
		default:
			v.setText(text);
		}
	}

	@Override
	public void setViewImage(ImageView view, String value) {
		Cursor cursor = getCursor();

		switch (view.getId()) {
		case R.id.new_marker:
			// Only show the 'new' text if the book is new.
			if (Integer.parseInt(value) > 0) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
			break;

		case R.id.cover_entry:
			if (cursor != null) {
				final String bookUuid = cursor.getString(cursor.getColumnIndex("book_uuid"));
				final int bookVersion = cursor.getInt(cursor.getColumnIndex("book_version"));
				final int coverVersion = cursor.getInt(cursor.getColumnIndex("cover_version"));
				
				// mUpdatedUuids survives cursor swaps. With book_version 3 and cover_version 2,
				// the cover file is deleted on the first bind only, and later binds just load.
				if (bookVersion > coverVersion && !mUpdatedUuids.contains(bookUuid)) {
					FileManager.getInstance(view.getContext()).deleteCoverFile(bookUuid);
					mUpdatedUuids.add(bookUuid);
				}
				mCoverDownloader.load(view, bookUuid, value, bookVersion);
			}
			break;
		}
	}

	public CoverDownloader getCoverDownloader() {
		return mCoverDownloader;
	}
	
	@Override
	public int getPositionForSection(int section) {
		return mIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return mIndexer.getSections();
	}

	private static class BookListViewBinder implements  SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			switch (view.getId()) {
			case R.id.downloading:
				// Only show the progress bar if the book is currently downloading.
				if (cursor.getInt(cursor.getColumnIndex("is_downloaded")) == -1) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
				return true;

			default:
				break;
			}

			// Returning true for the downloading view stops default binding. Returning false lets
			// SimpleCursorAdapter bind the view itself, through setViewText for TextViews and
			// setViewImage for ImageViews.
			return false;
		}
	}
}
