/*
 * Supplies the book reader's pager with one PageView per entry of a PageBean array, loading each
 * page image from the directory FileManager gives for the book UUID. instantiateItem builds,
 * scales and adds a view and records it in mViewList, and destroyItem removes it from both the
 * container and the list. This lets setGuidedMode push a mode change to each live view. Direction
 * and start position are read only when a view is created, so setDirection and setStartPosition
 * affect only pages instantiated after the call.
 */
package com.altevan.digital.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.altevan.digital.beans.PageBean;
import com.altevan.digital.ui.PageView;
import com.altevan.digital.util.Constants;
import com.altevan.digital.util.DHLog;
import com.altevan.digital.util.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that creates a PageView for each page of a book.
 */
public class ReaderPagerAdapter extends PagerAdapter {
    private static final String TAG = "AlteVan.ReaderPagerAdapter";

    /**
     * Factor passed to PageView.getScaledBitmapSize when sizing each page's scaled bitmap.
     */
    public static final int bitmapScalingFactor = 2;

    private final Context mContext;
    // reference to all the current view that this adapter has, for later disposal
    private final List<PageView> mViewList = new ArrayList<PageView>();
    private Constants.Direction mDirection = Constants.Direction.RIGHT;
    private boolean mGuidedMode = false;
    private int mReadingStartPosition = 0;
    private PageView mPageView = null;
    private final PageBean[] mPages;
    private final String mBookUUID;

    public ReaderPagerAdapter(final Context context, String bookUUID, PageBean[] pages,
                       boolean guidedMode) {
        this.mContext = context;
        this.mPages = pages;
        this.mBookUUID = bookUUID;
        this.mGuidedMode = guidedMode;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // mPageView is overwritten on every call; if the position is past the array, the catch
        // logs it and the returned view is a bare PageView never added to the container or
        // mViewList.
        mPageView = new PageView(mContext, position);
        try {
            final PageBean page = mPages[position];
            mPageView.setPageData(page);
            mPageView.setLayout(mGuidedMode);
            mPageView.setImageFile(getBitmapPath(page.getSrcImage()));
            mPageView.setTag(page.getSrcImage());
            mPageView.setCurrentViewportIndex(mGuidedMode, mDirection);
            final BitmapFactory.Options options = mPageView.getScaledBitmapSize(bitmapScalingFactor);
            mPageView.setScaledHeight(options.outHeight);
            mPageView.setScaledWidth(options.outWidth);
            // Downscale the non-viewable views to save memory.
            boolean viewFocused = container.getFocusedChild() != null;
            // Only the start-position page is upscaled, and only while the container has no
            // focused child; with start position 3, pages 2 and 4 are downscaled, as is page 3
            // once a child has focus.
            if (mReadingStartPosition == position && !viewFocused) {
                mPageView.upscale();
            }
            else {
                mPageView.downscale();
            }

            container.addView(mPageView);
            mViewList.add(mPageView);
        }
        catch (IndexOutOfBoundsException e) {
            DHLog.e(TAG, "IndexOutOfBounds for position: " + position, e, mContext);
        }
        return mPageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((PageView) object);
        // Dropping the view from mViewList keeps setGuidedMode from updating views no longer
        // shown.
        mViewList.remove(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // A null page array yields zero pages.
        return (mPages != null) ? mPages.length : 0;
    }

    /**
     * @return array of pages that are loaded.
     */
    @Deprecated
    public PageBean[] getPages() {
        return mPages;
    }

    private File getBitmapPath(String bitmapName) {
        FileManager fm = FileManager.getInstance(mContext);
        File bookDir = fm.getBookDir(mBookUUID);
        return new File(bookDir, bitmapName);
    }

    @SuppressWarnings("unused")
    private Uri getBitmapURI(String bitmapName) {
        File bitmapFile = getBitmapPath(bitmapName);
        return Uri.fromFile(bitmapFile);
    }


    /**
     * Clears only the tracked list; the views stay in their container, but later setGuidedMode
     * calls no longer reach them.
     */
    public void recycleViews() {
        // clear the list out
        mViewList.clear();
    }


    public void setGuidedMode(boolean guidedMode) {
        mGuidedMode = guidedMode;
        for (PageView view : mViewList) {
            view.setGuidedMode(mGuidedMode);
        }
    }

    public void setDirection(Constants.Direction direction) {
        this.mDirection = direction;
    }

    public void setStartPosition(int selectedBookStartPosition) {
        this.mReadingStartPosition = selectedBookStartPosition;
    }

}
