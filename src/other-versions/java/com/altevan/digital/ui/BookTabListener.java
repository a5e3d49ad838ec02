package com.altevan.digital.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altevan.digital.R;
import com.altevan.digital.activity.BaseActivity;
import com.altevan.digital.fragment.base.FlatFragment;
import com.altevan.digital.util.DHLog;

/**
 * A simple {@link ActionBar.TabListener} that creates, shows, and hides
 * fragments using a {@link BaseActivity}.
 */
public class BookTabListener<F extends Fragment> implements ActionBar.TabListener {
  private Fragment mFragment;
  private final BaseActivity mActivity;
  private final Class<F> mClass;
  private final int mTagId;
  private final Bundle mArgs;

  public BookTabListener(BaseActivity activity, int tagId, Class<F> clz) {
    this(activity, tagId, clz, null);
  }

  public BookTabListener(BaseActivity activity, int tagId, Class<F> clz, Bundle args) {
    mActivity = activity;
    mTagId = tagId;
    mClass = clz;
    mArgs = args;

    // Check to see if we already have a fragment for this tab, probably
    // from a previously saved state.  If so, deactivate it, because our
    // initial state is that a tab isn't shown.
    mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mActivity.getString(tagId));
    // Detach keeps the instance, so the first selection reattaches it instead of adding a second
    // fragment under the same tag.
    if (mFragment != null && !mFragment.isDetached()) {
      FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
      ft.detach(mFragment);
      ft.commit();
    }
  }

  
  /**
   * The transaction passed in is not used; each callback begins and commits its own on the
   * activity's support fragment manager.
   */
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction unused) {
    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
    if (mFragment == null) {
      // If we don't have a fragment yet, instantiate it and add it to the fragment container.
      mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
      // The tag is the string of mTagId, the same one the constructor looks up, so after the
      // activity is recreated this fragment is found again instead of a duplicate being added.
      ft.add(R.id.fragment_container, mFragment, mActivity.getString(mTagId));
    } else {
      // If we already have a fragment instance, then attach it
      ft.attach(mFragment);
    }
    ft.commit();
  }

  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction unused) {
    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
    // Nothing is committed when the tab was never selected and no fragment was restored.
    if (mFragment != null) {
      // Detach the fragment, but do not destroy it, because we may want this content again if the user 
      // returns to the current tab.
      ft.detach(mFragment);
      ft.commit();
    }
  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    DHLog.d("AlteVan", "Tab was re-selected. This should ONLY happen when the currently active tab has been tapped again.");
    // reset the view of the fragment currently shown in the container
    try {
      // Resets whatever fragment sits in the container, not necessarily mFragment; a
      // non-FlatFragment fails the cast and is ignored.
      FlatFragment springboardFragment = (FlatFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      springboardFragment.resetView();
    } catch (ClassCastException e) {
      // the current fragment is not a FlatFragment, so there is nothing to reset
    }
  }
}
