/*
 * Serves pager pages from a caller-supplied stack of fragments, with titles taken from a parallel
 * array at the same position. The page count follows the stack's size, so pushes and pops on the
 * shared stack change what the pager shows. Call setSelectedHasOptionsMenu with the visible
 * position so that only that fragment contributes menu items.
 */
package com.altevan.digital.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import android.util.Log;

import com.viewpagerindicator.TitleProvider;

import java.util.Stack;

public class BookListFragmentAdapter extends FragmentPagerAdapter implements
		TitleProvider {

	private Stack<Fragment> mFragmentStack;
	private String[] mFragmentTitles;

	public BookListFragmentAdapter(FragmentManager fm,
			Stack<Fragment> fragmentStack, String[] fragmentTitles) {
		super(fm);
		mFragmentStack = fragmentStack;
		mFragmentTitles = fragmentTitles;
	}

	@Override
	public int getCount() {
		return mFragmentStack.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// A position at or past the count yields null instead of an index exception; negative
		// positions are not guarded.
		if (position < getCount()) {
			fragment = mFragmentStack.get(position);
		}
		return fragment;
	}

	public void setSelectedHasOptionsMenu(int position) {
		// Gives the options menu to the current selected fragment in order to
		// prevent duplicate menu options from showing.
		for (int i = 0; i < this.getCount(); i++) {
			Fragment fragment = mFragmentStack.get(i);
			if (fragment != null) {
				if (i == position) {
					fragment.setHasOptionsMenu(true);
				} else {
					// Make sure other fragments can't add this option
					// menu.
					fragment.setHasOptionsMenu(false);
				}
			}
		}
	}

	@Override
	public String getTitle(int position) {
		// Falls back to an empty title when the position has no entry or the array is null,
		// logging instead of rethrowing.
		String title = "";
		try {
			title = mFragmentTitles[position];
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.w("AlteVan",
					"getTitle() tried to access a fragment title that doesn't exist",
					e);
		} catch (NullPointerException e) {
			Log.w("AlteVan", "Fragment titles must be null!", e);
		}
		return title;
	}

}
