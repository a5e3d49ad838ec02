/*
 * Chooses between a tree and a flat presentation from a stored count of inserted books. Above 25
 * it switches to the tree URI and the first ordered type; otherwise it uses the flat URI and the
 * last type. The count is read from default shared preferences under a subclass key and defaults
 * to -1. If a finished load shows a changed count, the view mode is decided again and the loader
 * restarted, and that cursor is not delivered.
 */
package com.altevan.digital.fragment.base;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.loader.content.Loader;

public abstract class FlattenableTreeFragment extends TreeFragment {
	protected boolean mIsTreeView = false;

	public static final int PARAM_FLAT_DISPLAY_CUTOFF = 25;
	public static final String PARAM_CURRENT_COUNT_INSERTED_BOOKS = "current_count_inserted_books";

	protected int mCurrentCountOfInsertedBooks = 0;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int newCount = getInsertedBookCount();
		boolean countIsDifferent = (newCount != mCurrentCountOfInsertedBooks);
		mCurrentCountOfInsertedBooks = newCount;

		if (countIsDifferent) {
			compareCountToCutoff();
		} else {
			super.onLoadFinished(loader, cursor);
		}
	}

	@Override
	protected void initializeLoaderState() {
		mCurrentCountOfInsertedBooks = getInsertedBookCount();
		// A missing (-1) or zero count forces flat. With a count and no current type the cutoff
		// decides; otherwise the existing type is reloaded.
		if (mCurrentCountOfInsertedBooks > 0) {
			if (mCurrentType == null) {
				compareCountToCutoff();
			} else {
				restartLoader();
			}
		} else {
			forceFlat();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(PARAM_CURRENT_COUNT_INSERTED_BOOKS, 
				mCurrentCountOfInsertedBooks);
		outState.putBoolean("is_tree_view", mIsTreeView);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Missing keys give 0 and false. The superclass restore then also runs.
			mCurrentCountOfInsertedBooks = savedInstanceState.getInt(PARAM_CURRENT_COUNT_INSERTED_BOOKS);
			mIsTreeView = savedInstanceState.getBoolean("is_tree_view");
		} 

		super.restoreState(savedInstanceState);
	}

	public abstract String getPrefKey();

	public int getInsertedBookCount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		return prefs.getInt(getPrefKey(), -1);
	}

	protected void compareCountToCutoff() {
		if (mCurrentCountOfInsertedBooks > PARAM_FLAT_DISPLAY_CUTOFF) {
			forceTree();
		} else {
			forceFlat();
		}
	}

	public void forceFlat() {
		mIsTreeView = false;
		mUri = getFlatUri();
		mCurrentType = orderedTypes[orderedTypes.length - 1];
		restartLoader();
	}

	public void forceTree() {
		mIsTreeView = true;
		mUri = getTreeUri();
		mCurrentType = orderedTypes[0];
		restartLoader();
	}

	@Override
	public boolean isTreeView() {
		return mIsTreeView;
	}
	
}
