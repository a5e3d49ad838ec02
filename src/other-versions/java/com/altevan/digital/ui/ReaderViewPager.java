/*
 * A ViewPager for paging through a book that offers each touch first to the current PageView, then
 * to a gesture detector, and only then to normal paging, which is blocked in guided mode, while
 * zooming and in full-page landscape mode. Edge taps, flings and traverseBook either step between
 * viewports of one page (guided mode) or between pages, and report start, end, page and viewport
 * changes to an OnBookStateChangeListener. The current page is cached in mCurrentPage, cleared
 * when the adapter changes or a page is selected, and found again lazily among the children.
 * Right-to-left mode swaps which end counts as first and last.
 */
package com.altevan.digital.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altevan.digital.adapter.ReaderPagerAdapter;
import com.altevan.digital.beans.PageBean;
import com.altevan.digital.beans.ViewportBean;
import com.altevan.digital.util.Constants;
import com.altevan.digital.util.DHLog;

public class ReaderViewPager extends ViewPager {

    /**
     * Callbacks raised by this pager; onBookRestored is raised only from goToRestored's default
     * branch, always with (0, 0).
     */
    public interface OnBookStateChangeListener {
        void onBookRestored(int pageIndex, int viewportIndex);
        void onBookStart();
        void onBookEnd();
        void onBookPageChange(int pageIndex, int viewportIndex);
        void onBookViewportChange(int pageIndex, int viewportIndex);
        void onToggleBookChrome();
        void onToggleGuidedMode();
    }

    private OnBookStateChangeListener mBookStateChangeListener;

    private static final String TAG = "AlteVan.ReaderViewPager";
    /**
     * Pixel offset at which a drag counts as pager scrolling; from then until the scroll goes
     * idle, touches are no longer offered to the page view.
     */
    private static final int VIEWPAGER_SCROLL_SLOP = 20;

    /**
     * Set through setRestoredPage and setRestoredViewport before goToRestored; a page index of 0
     * means no restored position.
     */
    private int mRestoredPageIndex = 0;
    private int mRestoredViewportIndex = 0;

    private boolean mGuidedMode = false;
    private boolean mIsRtl = false;
    private boolean mIsViewPagerScrolling = false;

    /**
     * Direction of the last traverseBook call, read by onPageSelected to choose the first or last
     * viewport of the new page; it is null until traverseBook has run.
     */
    private Constants.Direction mNewPageViewportDirection;

    private volatile PageView mCurrentPage;

    public ReaderViewPager(Context context) {
        super(context);
        // Field initializers run after super() returns, so mPageChangeListener is already assigned
        // here.
        super.setOnPageChangeListener(mPageChangeListener);
    }

    public ReaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPageChangeListener(mPageChangeListener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // The cached page belongs to the old adapter's children, so it is dropped and the scroll
        // flag reset.
        mCurrentPage = null;
        mIsViewPagerScrolling = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        PageView currentPage = getCurrentPage();

        if(currentPage != null) {

            // A constrained zoom ends zoom mode and swallows the event.
            if(currentPage.isZoomingConstrained()) {
                exitZoomMode();
                return true;
            }

            // Once the pager has scrolled past the slop, the page view is skipped so the pager
            // keeps the drag.
            if(!mIsViewPagerScrolling && currentPage.onTouchEvent(event)) {
                return true;
            }

            if(mGestureDetector.onTouchEvent(event)) {
                return true;
            }

            // Returning true without calling super keeps the ViewPager from swiping.
            if(mGuidedMode || currentPage.isZooming() || currentPage.isZoomingConstrained() ||
                    currentPage.isFullPageLandscapeMode()) {
                return true;
            }

            try {
                // Either exception from the ViewPager is logged and the event is consumed, so it
                // does not propagate.
                return super.onTouchEvent(event);
            } catch (ArrayIndexOutOfBoundsException e) {
                DHLog.e(TAG, "onTouchEvent:", e, getContext());
                return true;
            } catch (IllegalArgumentException iae) {
                DHLog.e(TAG, "onTouchEvent:", iae, getContext());
                return true;
            }
        }

        // With no current page every event is consumed, so no paging happens.
        return true;
    }

    private void exitZoomMode() {

        PageView currentPage = getCurrentPage();

        // Acts only while zooming: clears both zoom flags and calls show on the page.
        if(currentPage != null && currentPage.isZooming()) {
            currentPage.setIsZooming(false);
            currentPage.setIsZoomingConstrained(false);
            currentPage.show();
        }
    }

    public void setIsGuidedMode(boolean isGuidedMode) {
        mGuidedMode = isGuidedMode;
        // The adapter gets the mode too, and zoom is left so guided mode starts unzoomed.
        if(getAdapter() != null) {
            ((ReaderPagerAdapter) getAdapter()).setGuidedMode(isGuidedMode);
        }
        exitZoomMode();
    }

    public boolean getIsGuidedMode() {
        return mGuidedMode;
    }

    public void setIsRtl(boolean isRtl) {
        mIsRtl = isRtl;
    }

    /**
     * Returns 0 when there is no current page or it has no viewports array.
     */
    public int getViewportCount() {
        PageView currentPage = getCurrentPage();

        if(currentPage != null) {
            ViewportBean[] viewports = currentPage.getViewports();

            if(viewports != null) {
                return viewports.length;
            }
        }

        return 0;
    }

    public PageView getCurrentPage() {

        // Lazily matches the child whose page index equals the current item; every child is cast
        // to PageView. If none matches yet, null is returned and the next call searches again.
        if(mCurrentPage == null) {
            for (int i = 0; i < getChildCount(); i++) {
                PageView currentPage = (PageView) getChildAt(i);
                if (currentPage != null && currentPage.getPageIndex() == getCurrentItem()) {
                    mCurrentPage = currentPage;
                    break;
                }
            }
        }

        return mCurrentPage;
    }

    public void setRestoredPage(int page){
        mRestoredPageIndex = page;
    }

    public void setRestoredViewport(int viewport){
        mRestoredViewportIndex = viewport;
    }

    public void goToRestored() {

        // Restored index above 0: jump there without animation; in guided mode the viewport index
        // is stored on that page's PageBean, so the index must lie inside the adapter's pages
        // array.
        if(mRestoredPageIndex > 0) {
            setCurrentItem(mRestoredPageIndex, false);

            if(mRestoredViewportIndex >= 0 && mGuidedMode) {
                PageBean[] pages = ((ReaderPagerAdapter)getAdapter()).getPages();
                PageBean pageBean = pages == null ? null : pages[mRestoredPageIndex];

                if(pageBean != null) {
                    pageBean.setCurrentViewportIndex(mRestoredViewportIndex);
                }
            }
        }
        else if(mIsRtl) {
            // In RTL with no restored page the book opens at the last item, e.g. a count of 10
            // gives item 9.
            mRestoredPageIndex = getAdapter().getCount() - 1;
            setCurrentItem(mRestoredPageIndex, false);
        }
        else {
            mRestoredPageIndex = 0;
            // Otherwise the pager stays on its current item and reports a restore at (0, 0).
            setCurrentItem(getCurrentItem(), false);
            if(mBookStateChangeListener != null) {
                mBookStateChangeListener.onBookRestored(0, 0);
            }
        }
    }

    private boolean isOnLastPage(Constants.Direction direction) {
        // In RTL the end is item 0 moving LEFT; in LTR it is the last item moving RIGHT, e.g.
        // count 5, item 4 and RIGHT gives true.
        if(mIsRtl) {
            return getCurrentItem() == 0 && Constants.Direction.LEFT.equals(direction);
        }
        else {
            return getCurrentItem() == getAdapter().getCount() - 1 && Constants.Direction.RIGHT.equals(direction);
        }
    }

    private boolean isOnFirstPage(Constants.Direction direction) {
        if(mIsRtl) {
            // Mirror of isOnLastPage: RTL starts at the last item moving RIGHT, LTR at item 0
            // moving LEFT.
            return getCurrentItem() == getAdapter().getCount() - 1 && Constants.Direction.RIGHT.equals(direction);
        }
        else {
            return getCurrentItem() == 0 && Constants.Direction.LEFT.equals(direction);
        }
    }

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {
            // The previous page is downscaled and the cache cleared before the lookup, so
            // getCurrentPage finds the newly selected child.
            if(mCurrentPage != null) {
                mCurrentPage.downscale();
            }
            mCurrentPage = null;

            final PageView currentPage = getCurrentPage();

            if(currentPage != null) {
                currentPage.setIsZooming(false);

                if(mGuidedMode) {
                    // RIGHT enters the new page at its first viewport; LEFT, or a null direction
                    // before any traverseBook call, enters at its last.
                    if(Constants.Direction.RIGHT.equals(mNewPageViewportDirection)) {
                        currentPage.toFirstViewport();
                    }
                    else {
                        currentPage.toLastViewport();
                    }
                }

                if(mBookStateChangeListener != null) {
                    mBookStateChangeListener.onBookPageChange(currentPage.getPageIndex(), currentPage.getCurrentViewportIndex());
                }
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The flag is set here and cleared only when the scroll state returns to idle.
            if(positionOffsetPixels >= VIEWPAGER_SCROLL_SLOP){
                mIsViewPagerScrolling = true;
            }

        }

        public void onPageScrollStateChanged(int state) {
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                mIsViewPagerScrolling = false;
            }
        }
    };

    /*****************************************
     *  TRAVERSE BOOK                        *
     *****************************************/

    public void traverseBook(Constants.Direction direction) {
        // The adapter is told the direction before any page change so it matches the step that
        // follows.
        ReaderPagerAdapter adapter = (ReaderPagerAdapter)getAdapter();
        if(adapter != null) {
            adapter.setDirection(direction);
        }

        mNewPageViewportDirection = direction;

        final PageView currentPage = getCurrentPage();

        // In Guided Mode, move within the page while it has another viewport
        if(mGuidedMode && currentPage != null && currentPage.hasNextViewport(mNewPageViewportDirection)) {
            // Show another viewport on the same page
            currentPage.showNextViewport(mNewPageViewportDirection);
            if(mBookStateChangeListener != null) {
                mBookStateChangeListener.onBookViewportChange(currentPage.getPageIndex(), currentPage.getCurrentViewportIndex());
            }
            return;
        }
        // Otherwise, traverse pages
        if (isOnLastPage(direction)) {
            // Book start and end are reported instead of moving.
            if(mBookStateChangeListener != null) {
                mBookStateChangeListener.onBookEnd();
            }
        } else if (isOnFirstPage(direction)) {
            if(mBookStateChangeListener != null) {
                mBookStateChangeListener.onBookStart();
            }
        } else if (direction == Constants.Direction.LEFT) {
            // LEFT always steps to the lower index and any other direction to the higher one in
            // both reading directions; only the start and end checks depend on RTL.
            setCurrentItem(getCurrentItem() - 1);
        } else {
            setCurrentItem(getCurrentItem() + 1);
        }
    }

    /*****************************************
     *  DOUBLE TAP AND FLING GESTURES        *
     *****************************************/

    private final GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

        // In guided mode on an unzoomed, non-landscape page the scroll is consumed, so
        // onTouchEvent returns before the ViewPager can swipe.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if(mGuidedMode) {
                PageView currentPage = getCurrentPage();

                if(currentPage != null && !currentPage.isZooming() && !currentPage.isFullPageLandscapeMode()) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            final PageView currentPage = getCurrentPage();

            if(currentPage != null) {
                if(currentPage.isZooming()) {
                    return true;
                }

                // A positive velocityX (finger moving right) maps to LEFT, i.e. toward the lower
                // index.
                Constants.Direction direction = velocityX > 0 ? Constants.Direction.LEFT : Constants.Direction.RIGHT;

                if(mGuidedMode) {
                    traverseBook(direction);
                    return true;
                }
                // Outside guided mode, false is returned so the event goes on to the ViewPager's
                // own handling; only the start and end callbacks are raised here.
                if(isOnLastPage(direction)) {
                    if(mBookStateChangeListener != null) {
                        mBookStateChangeListener.onBookEnd();
                    }
                } else if(isOnFirstPage(direction)) {
                    if(mBookStateChangeListener != null) {
                        mBookStateChangeListener.onBookStart();
                    }
                }
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            final PageView currentPage = getCurrentPage();

            // Double tap leaves zoom if zooming, otherwise asks the listener to toggle guided
            // mode; it is always consumed.
            if(currentPage != null && currentPage.isZooming()) {
                exitZoomMode();
            } else if(mBookStateChangeListener != null) {
                mBookStateChangeListener.onToggleGuidedMode();
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            final PageView currentPage = getCurrentPage();

            if(currentPage != null) {
                // Outer fifths of the width turn pages, e.g. width 1000: x below 200 goes LEFT,
                // above 800 goes RIGHT, anything between toggles the chrome.
                float leftThreshold = (float)(getWidth()  * 0.2);
                float rightThreshold = (float)(getWidth() * 0.8);
                float xCoordinate = e.getX();

                if(!currentPage.isZooming()) {
                    if(xCoordinate < leftThreshold) {
                        traverseBook(Constants.Direction.LEFT);
                    } else if(xCoordinate > rightThreshold) {
                        traverseBook(Constants.Direction.RIGHT);
                    }
                    else {
                        if(mBookStateChangeListener != null) {
                            mBookStateChangeListener.onToggleBookChrome();
                        }
                    }
                }

                // While zooming the tap is consumed without effect; false is returned only when
                // there is no current page.
                return true;
            }

            return false;
        }
    });

    public void setOnBookStateChangeListener(OnBookStateChangeListener listener) {
        mBookStateChangeListener = listener;
    }
}
