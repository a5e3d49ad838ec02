package com.altevan.digital.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.altevan.digital.util.Constants;
import com.altevan.digital.util.Page;

/**
 * Simple ViewPager for displaying Books with pages
 *
 */
public class ReaderViewPager extends ViewPager
        implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
    /**
     * Resolved from child views by page index. It can be null before the first match and then
     * keeps its last value.
     */
    private PageView mFocusedPage;

    /** Fraction of the width on the left/right sides where a tap turns the page */
    private static double MARGIN_PERCENT = 0.2;

    /** The minimun allowable zoom level (1x) **/
    public static final float MIN_ZOOM_LEVEL = 1.0f;

    /** The maximum allowable zoom level (5x)**/
    public static final float MAX_ZOOM_LEVEL = 5.0f;

    /** The zoom level when double tapping a page (2x) **/
    public static final float TAP_ZOOM_LEVEL = 2.0f;

    /** Saved page index **/
    private int mRestoredPageIndex = -1;

    /** Saved viewport index **/
    private int mRestoredViewportIndex = -1;

    /** Whether the book reads right-to-left **/
    private boolean mBookIsRTL;

    /** A flag to check if zooming is in progress **/
    private boolean mZooming;

    /** The current zoom factor, whether from a multi-pinch zoom or double-tap **/
    private float mCurrentScale;

    /** The initial distance between two touch points in a multi-point zoom event **/
    private float mInitialDistance;

    /** The mid point of a multi-touch zoom event **/
    private PointF mMidPoint;

    /** Guided mode flag **/
    private boolean mGuidedMode;

    /** The global touch slop for a multi-touch zoom event **/
    private int mTouchSlop;

    /** The current page index **/
    private int mFocusedIndex;

    /** Gesture detector class for normal user interaction **/
    private GestureDetector mGestureDetector;

    /** The current direction of the view pager **/
    private Constants.Direction mDirection;

    /** Listener for state and view changes **/
    private OnBookStateChangeListener mBookStateChangeListener;

    /**
     * A listener interface for any component that wants to be notified of changes in either the book
     * contents, view or state.
     */
    public interface OnBookStateChangeListener {

        /**
         * Called when the book is restored to its first page
         * @param pageIndex The current page
         * @param viewportIndex The current viewport
         */
        void onBookRestored(int pageIndex, int viewportIndex);

        /**
         * Called when the book changes pages
         * @param pageIndex The current page
         * @param viewportIndex The current viewport
         */
        void onBookPageChange(int pageIndex, int viewportIndex);

        /**
         * Called when the current viewport changes
         * @param pageIndex The current page
         * @param viewportIndex The current viewport
         */
        void onBookViewportChange(int pageIndex, int viewportIndex);

        /**
         * Called when the user tries to go back from the first page of the book
         */
        void onBookStart();

        /**
         * Called when the user tries to go on from the last page of the book
         */
        void onBookEnd();

        /**
         * Called when a finger taps the middle area of the view pager, to show/hide the chrome
         */
        void onToggleBookChrome();
    }

    /**
     * An implementation of OnPageChangeListener for use with the PageView
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int i) {
            // Set as the focused page
            mFocusedIndex = i;
            // Turn off zoom mode
            mZooming = false;
            // Find the PageView
            findCurrentPage(mFocusedIndex);
            if (mFocusedPage != null) {
                // mDirection stays null until the first gesture, so the initially selected page
                // keeps its viewport.
                if (mDirection != null && mGuidedMode) {
                    if (mDirection.equals(Constants.Direction.RIGHT)) {
                        // Show the first viewport
                        mFocusedPage.toFirstViewport();
                    } else {
                        // Show the last viewport
                        mFocusedPage.toLastViewport();
                    }
                }
            }
            // Notify page changed
            if (mBookStateChangeListener != null && mFocusedPage != null) {
                // Reports the page's own viewport after it was moved to the first or last one.
                mBookStateChangeListener.onBookPageChange(mFocusedPage.getPageIndex(), mFocusedPage.getViewportIndex());
            }
        }

        public void onPageScrolled(int i, float v, int i1) { }

        public void onPageScrollStateChanged(int i) { }
    };

    /**
     * Create a new ReaderViewPager
     * @param context The current context
     */
    public ReaderViewPager(Context context) {
        super(context);
        initReaderViewPager(context, 0, 0);
    }

    /**
     * Create a new ReaderViewPager
     * @param context The current context
     * @param pageIndex A page index to begin with
     * @param viewportIndex A viewport index to begin with
     */
    public ReaderViewPager(Context context, int pageIndex, int viewportIndex) {
        super(context);

        initReaderViewPager(context, pageIndex, viewportIndex);
    }

    /**
     * Create a new ReaderViewPager
     * @param context The current context
     * @param attributeSet A list of attributes
     */
    public ReaderViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initReaderViewPager(context, 0, 0);
    }

    /**
     * Initialize a new ReaderViewPager
     * @param context The current context
     */
    private void initReaderViewPager(Context context, int restoredPageIndex, int restoredViewportIndex) {
        // Installed through super. A later setOnPageChangeListener() call replaces it, and page
        // selection stops resetting zoom and viewports.
        super.setOnPageChangeListener(mPageChangeListener);
        mRestoredPageIndex = restoredPageIndex;
        mRestoredViewportIndex = restoredViewportIndex;
        mFocusedIndex = mRestoredPageIndex;
        mMidPoint = new PointF();
        mCurrentScale = 0.0f;

        mTouchSlop = ViewConfiguration.getTouchSlop();
        // Because this class also implements OnDoubleTapListener, GestureDetector delivers double
        // and confirmed single taps here too.
        mGestureDetector = new GestureDetector(this);
        mDirection = null;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // goToRestored() needs the adapter for getCount() and getPages(), so it runs only after
        // super has stored it.
        super.setAdapter(adapter);
        // Go to restored page
        goToRestored();
    }

    @Override
    public boolean onTouchEvent(MotionEvent incomingEvent) {
        // Handle custom zooming
        boolean handled = false;
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        int action = incomingEvent.getAction() & MotionEvent.ACTION_MASK;

        // Refreshed on every event because the pager may have changed its children. mFocusedPage
        // must be non-null for the zoom branches below.
        findCurrentPage(getCurrentItem());

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            midPoint(mMidPoint, incomingEvent);
            // The base scale is captured once when zooming begins. Later pointer-downs only move
            // the midpoint.
            if (!mZooming) {
                // We are now in zoom mode
                mZooming = true;
                mCurrentScale = mFocusedPage.getScale();
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Lifting a finger at scale 1 or below ends zoom. Resetting the distance makes the
            // next pinch measure a new baseline.
            mCurrentScale = mFocusedPage.getScale();
            if (mCurrentScale <= 1.0f) {
                leaveZoomMode();
            }
            mInitialDistance = 0.0f;
        }

        // Pinch scaling needs two pointers while zooming. Everything else goes to the gesture
        // detector.
        if (action == MotionEvent.ACTION_MOVE && mZooming && incomingEvent.getPointerCount() >= 2) {
            handled = handleZoomEvent(incomingEvent);
        } else {
            handled = mGestureDetector.onTouchEvent(incomingEvent);
        }

        if(!handled) {

            // For unconsumed events, moves are swallowed while guided viewports remain in the
            // current direction. All events are swallowed while zoomed. Only otherwise can the
            // pager swipe pages.
            if (action == MotionEvent.ACTION_MOVE && mGuidedMode && mFocusedPage != null && mFocusedPage.hasNextViewport(mDirection)) {
                handled = true;
            } else {
                if (mZooming) {
                    handled = true;
                } else {
                    handled = super.onTouchEvent(incomingEvent);
                }
            }

        }
        return handled;
    }

    /**
     * Zoom event handler for multi-touch
     * @param event The incoming MotionEvent
     * @return boolean
     */
    private boolean handleZoomEvent(MotionEvent event) {
        boolean handled = false;
        float distance = spacing(event);
        // Touch-slop, here independently tracked.
        if (distance >= mTouchSlop) {
            // The first qualifying move sets the baseline, so the scale starts at exactly the
            // current one.
            if (mInitialDistance == 0.0f) {
                // We now have two fingers on the screen, and at least one of them is moving
                // Time to start measuring
                mInitialDistance = distance;
            } else {
                // Example: fingers spread from 200 to 300 px at base scale 1.5 give 2.25. Values
                // above MAX_ZOOM_LEVEL are skipped, not clamped, and no lower bound is applied.
                float scale = (distance / mInitialDistance) * mCurrentScale;
                if (mMidPoint != null && scale <= MAX_ZOOM_LEVEL) {
                    // Zoom
                    mFocusedPage.zoomTo(scale, mMidPoint.x, mMidPoint.y);
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Get the distance between two touch points
     * @param event The incoming MotionEvent
     * @return float
     */
    private float spacing(MotionEvent event) {
        // Only pointers 0 and 1 are measured. Extra fingers are ignored.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Get the middle point of two touch points
     * @param point
     * @param event
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Set the page mode
     * @param isGuided
     */
    public void setGuidedMode(boolean isGuided) {
        // Zoom state is reset so the new mode starts unzoomed with no stale midpoint or scale.
        mZooming = false;
        mGuidedMode = isGuided;
        mMidPoint = new PointF();
        mCurrentScale = 0.0f;
        if (getAdapter() != null) {
            ((ReaderPagerAdapter)getAdapter()).setGuidedMode(isGuided);
        }
    }

    /**
     * Get the current page index
     * @return Int
     */
    public int getPageIndex() {
        return mFocusedIndex;
    }

    /**
     * Get the current viewport
     * @return The viewport index of the current page
     */
    public int getViewportIndex() {
        // Read from the Page data, not the view. mFocusedIndex must be within the page list.
        return ((ReaderPagerAdapter)getAdapter()).getPages().get(mFocusedIndex).getCurrentViewportIndex();
    }

    /**
     * Get the viewport count of the current page
     * @return int
     */
    public int getViewportCount() {
        // Looked up lazily, but still null if no child has the current index.
        if (mFocusedPage == null) {
            findCurrentPage(getCurrentItem());
        }
        return mFocusedPage.getViewports().size();
    }

    /**
     * Set the new restored page index
     * @param newIndex A page index to begin with
     */
    public void setRestoredPage(int newIndex) {
        mRestoredPageIndex = newIndex;
    }

    /**
     * Set the new restored viewport index
     * @param newIndex A viewport index to begin with
     */
    public void setRestoredViewport(int newIndex) {
        mRestoredViewportIndex = newIndex;
    }

    /**
     * Set the reading direction of the book
     * @param isRTL The direction for the book
     */
    public void setIsRTL(boolean isRTL) {
        mBookIsRTL = isRTL;
    }

    /**
     * Find the current PageView, using the page index
     * @param pageIndex the current page index
     */
    private void findCurrentPage(int pageIndex) {
        // If several children match, the last one wins. With no match, mFocusedPage is unchanged.
        for (int i = 0; i < getChildCount(); i++) {
            if (((PageView)getChildAt(i)).getPageIndex()  == pageIndex) {
                mFocusedPage = (PageView)getChildAt(i);
            }
        }
    }

    /**
     * Explicitly set a new page to be displayed
     * @param item The new page to display; this is an index, not a page number
     * @param smoothScroll The parameter to use for smooth scrolling
     */
    @Override
    public void setCurrentItem(final int item, final boolean smoothScroll) {
        // Recycle the distant views first, and then handle it in super
        // Iterate backwards so removing a child does not skip the next one
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // Children two or more pages away are recycled and removed. For item 5, pages 4, 5 and
            // 6 stay.
            if (Math.abs(((PageView)getChildAt(i)).getPageIndex() - item) >= 2) {
                ((ReaderPagerAdapter)getAdapter()).recycleView(((PageView)getChildAt(i)));
                removeViewAt(i);
            }
        }
        // Runs after pruning, so super only sees the neighbouring pages.
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * Set the view pager to its last known page/viewport
     */
    public void goToRestored() {
        // Only a positive index counts as a restored position. Index 0 takes the else branch.
        if (mRestoredPageIndex > 0) {
            setCurrentItem(mRestoredPageIndex, false);
            // If there's a valid guided mode viewport, go to it
            if (mRestoredViewportIndex >= 0 && mGuidedMode) {
                ((ReaderPagerAdapter) getAdapter()).getPages().get(mRestoredPageIndex).setCurrentViewportIndex(mRestoredViewportIndex);
            }
        } else {

            // An RTL book opens on the last index.
            if (mBookIsRTL) {
                // Set the current page to the last item
                mRestoredPageIndex = getAdapter().getCount() - 1;
                setCurrentItem(mRestoredPageIndex, false);
            } else {
                mRestoredPageIndex = 0;
                setCurrentItem(mRestoredPageIndex, false);
                if (mBookStateChangeListener != null) {
                    mBookStateChangeListener.onBookRestored(0,0);
                }
            }
        }

        // Keeps the focused index in step with the page just selected.
        mFocusedIndex = mRestoredPageIndex;
    }

    /**
     * Test edge cases for when the user is on the last page
     * @param direction The viewpager's current scroll direction
     * @return boolean
     */
    private boolean isOnLastPage(Constants.Direction direction) {
        // Check if the current page is at the end
        return (mBookIsRTL && direction == Constants.Direction.RIGHT && mFocusedIndex == 0) ||
                (!mBookIsRTL && direction == Constants.Direction.RIGHT && mFocusedIndex == getAdapter().getCount() - 1);
    }

    /**
     * Test edge cases for when the user is on the first page
     * @param direction The viewpager's current scroll direction
     */
    private boolean isOnFirstPage(Constants.Direction direction) {
        // In an RTL book the first page is the last index, so moving LEFT there is the start.
        return (mBookIsRTL && direction == Constants.Direction.LEFT && mFocusedIndex == getAdapter().getCount() - 1) ||
                (!mBookIsRTL && direction == Constants.Direction.LEFT && mFocusedIndex == 0);
    }

    /**
     * Centralize the logic for determining which page is next in the book
     * @param direction The current direction
     * @param changePage Whether to move to the next or previous page if there is no next viewport
     * @return boolean
     */
    public boolean traverseBook(Constants.Direction direction, boolean changePage) {
        boolean didChange = false;
        // If we are in guided mode and have a next viewport, show it
        if (mGuidedMode && mFocusedPage != null && mFocusedPage.hasNextViewport(direction)) {
            // A remaining guided viewport always wins over turning the page.
            mFocusedPage.showNextViewport(direction);
            // Resynced so a following pinch scales from the new viewport's scale.
            mCurrentScale = mFocusedPage.getScale();
            if (mBookStateChangeListener != null) {
                mBookStateChangeListener.onBookViewportChange(mFocusedPage.getPageIndex(), mFocusedPage.getViewportIndex());
            }
            didChange = true;

            // Has reached end of book
        } else if (isOnLastPage(direction)) {
            if (mBookStateChangeListener != null) {
                mBookStateChangeListener.onBookEnd();
            }

            // Reaching either end counts as handled even though the page does not change.
            didChange = true;
            // Has reached beginning of book
        } else  if (isOnFirstPage(direction)) {
            if (mBookStateChangeListener != null) {
                mBookStateChangeListener.onBookStart();
            }

            didChange = true;
            // Else transition to the next or previous page
        } else if (changePage) {
            // changePage is false for flings, where the pager completes the swipe itself. The
            // listener is told viewport 0.
            int newIndex;
            if (direction == Constants.Direction.LEFT) {
                newIndex = mFocusedIndex - 1;
                setCurrentItem(mFocusedIndex - 1);
            } else {
                newIndex = mFocusedIndex + 1;
                setCurrentItem(mFocusedIndex + 1);
            }
            if (mBookStateChangeListener != null) {
                mBookStateChangeListener.onBookPageChange(newIndex, 0);

            }
            didChange = true;
        }
        return didChange;
    }

    /**
     * Leave zoom mode, restore to the current viewport
     */
    public void leaveZoomMode() {
        // mFocusedPage must be non-null. It returns to the current viewport in guided mode or the
        // full page otherwise.
        mZooming = false;
        if (mGuidedMode) {
            mFocusedPage.showCurrentViewport(true);
        } else {
            mFocusedPage.showFullPage();
        }
    }

    public boolean onSingleTapUp(MotionEvent motionEvent) {



        // Returning false leaves single taps to onSingleTapConfirmed(), which waits out a possible
        // double tap.
        return false;
    }

    public void onShowPress(MotionEvent motionEvent) { }

    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        // Scrolling the Bitmap or moving to another viewport with guided mode
        boolean didTraverse = false;
         // While zoomed, scrolling pans. The distances are last minus current position, so they
         // are negated to move the image with the finger.
         if (mZooming) {
             // Do pan
            mFocusedPage.panBy(-v, -v2, true, mGuidedMode);
            didTraverse = true;
        } else {
             Constants.Direction testDirection;
             // Positive v means the finger moved left, which is forward (RIGHT) in a left-to-right
             // book and reversed for RTL.
             if (v > 0) {
                 testDirection = mBookIsRTL ? Constants.Direction.LEFT : Constants.Direction.RIGHT;
             } else {
                 testDirection = mBookIsRTL ? Constants.Direction.RIGHT : Constants.Direction.LEFT;
             }
             mDirection = testDirection;
             ((ReaderPagerAdapter)getAdapter()).setDirection(testDirection);
             // True only while guided viewports remain, which keeps onTouchEvent() from letting
             // the pager swipe.
             if (mGuidedMode && mFocusedPage != null && mFocusedPage.hasNextViewport(testDirection)) {
                 didTraverse = true;
             }
        }
        return didTraverse;
    }

    public void onLongPress(MotionEvent motionEvent) { }

    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        boolean didTraverse = false;
        // Turning pages
        Constants.Direction testDirection =  v < 0 ? (mBookIsRTL ? Constants.Direction.LEFT : Constants.Direction.RIGHT)
                : (mBookIsRTL ? Constants.Direction.RIGHT : Constants.Direction.LEFT);
        mDirection = testDirection;
        ((ReaderPagerAdapter)getAdapter()).setDirection(testDirection);

        if (!mZooming) {
            // The result is ignored and false is returned, so the event still reaches the
            // ViewPager and it can finish a page swipe.
            traverseBook(testDirection, false);
        } else {
            // If zooming, do nothing
            didTraverse = true;
        }
        return didTraverse;
    }

    /**
     * Returning false lets ACTION_DOWN reach the ViewPager so it can start tracking drags.
     */
    public boolean onDown(MotionEvent motionEvent) { return false; }

    /**
     * Set the override for where the OnBookStateChangeListener should send events.
     * @param listener an OnBookStateChangeListener to send events to
     */
    public void setOnBookStateChangeListener(OnBookStateChangeListener listener) {
        mBookStateChangeListener = listener;
    }

    /**
     * Handle Double Tap zoom at scale=2
     * @param motionEvent
     * @return boolean
     */
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // Determine if we are zooming in or out; double tap zoom is at 2x
        if (!mZooming) {
            // We are now in zoom mode
            mZooming = true;
            // Zoom to point
            mFocusedPage.zoomTo(2.0f, motionEvent.getX(), motionEvent.getY(), 250f);
            // Set so a pinch started after a double tap scales from 2x. A second double tap leaves
            // zoom whatever the scale.
            mCurrentScale = 2.0f;
        } else {
            leaveZoomMode();
        }
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Handle a single tap event, which is usual page turning
     * @param event The touch event
     */
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean didTraverse = false;

        float eventX = event.getX();
        // With MARGIN_PERCENT 0.2 on a 1000 px wide view, taps left of 200 go back and right of
        // 800 go forward.
        float leftBound = (float) (getWidth() * MARGIN_PERCENT);
        float rightBound = (float) (getWidth() * (1 - MARGIN_PERCENT));
        Constants.Direction testDirection = null;
        if (eventX < leftBound) {
            testDirection = Constants.Direction.LEFT;
        } else if (eventX > rightBound) {
            testDirection =Constants.Direction.RIGHT;
        }

        if (testDirection != null) {
            mDirection = testDirection;
            ((ReaderPagerAdapter)getAdapter()).setDirection(testDirection);
            didTraverse = traverseBook(testDirection, true);
        } else {
            // Notify the activity to show/hide the chrome based on the listener set
            if (mBookStateChangeListener != null) {
                mBookStateChangeListener.onToggleBookChrome();
                // Reported as handled only when a listener exists to receive the toggle.
                didTraverse = true;
            }
        }
        return didTraverse;
    }
}
