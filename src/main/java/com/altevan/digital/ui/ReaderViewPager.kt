/*
 * Pages through a comic book with swipes, flings and edge taps, and in guided mode steps through
 * the viewports inside each page before moving to the next page. A touch goes first to the current
 * PageView, then to a gesture detector whose handlers call turnPage, and reaches ViewPager's own
 * swiping only when guided mode, zoom and full-page landscape mode are all off. currentPage is a
 * lazily filled cache of the child whose pageIndex equals currentItem, and it is cleared on page
 * selection and on adapter change so the next read finds the right child. Page and viewport
 * changes, edges and taps are reported through BookStateListener.
 */
package com.altevan.digital.ui

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.adapter.ReaderPagerAdapter
import app.util.AppLogger
import com.altevan.digital.util.Constants.Direction as PageDirection

class ReaderViewPager(context: Context) : ViewPager(context) {
    companion object {
        private const val TAG = "ComicReader.ReaderViewPager"
    }

    /**
     * Page to reopen on; restorePosition treats 0 as no saved page and then picks the book's start
     * based on the reading direction.
     */
    var restoredPageIndex: Int = 0

    private var bookStateListener: BookStateListener? = null

    /**
     * Flips which end counts as the start: when reading right to left, the first page is index
     * count minus one.
     */
    private var rightToLeft = false

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int,
        ) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        // Runs only when a page is cached: that page is downscaled, then the cache is
        // cleared so the next read of currentPage finds the child matching the new currentItem.
        override fun onPageSelected(position: Int) {
            with(currentPage ?: return) {
                downscale()
                currentPage = null
            }
            currentPage?.let { page ->
                page.setIsZooming(false)
                // In guided mode the new page opens on the viewport facing the turn, its first
                // after moving RIGHT and its last otherwise, so reading continues from the side
                // the user came from.
                if (guidedMode) {
                    if (pendingDirection == PageDirection.RIGHT) {
                        page.toFirstViewport()
                    } else {
                        page.toLastViewport()
                    }
                }
                bookStateListener?.onPageSelected(page.pageIndex, page.currentViewportIndex)
            }
        }
    }

    fun setOnBookStateChangeListener(listener: BookStateListener?) {
        bookStateListener = listener
    }

    fun setRtLft(rtl: Boolean) {
        rightToLeft = rtl
    }

    /**
     * In a right-to-left book the start is the highest index, reached going RIGHT; in a
     * left-to-right book it is index 0, reached going LEFT.
     */
    private fun isAtStartEdge(dir: PageDirection): Boolean =
        if (rightToLeft) currentItem == adapter!!.count - 1 && dir == PageDirection.RIGHT
        else currentItem == 0 && dir == PageDirection.LEFT

    /**
     * Mirror of isAtStartEdge: with 5 pages left to right, item 4 going RIGHT is the end; right to
     * left, item 0 going LEFT is.
     */
    private fun isAtEdge(dir: PageDirection): Boolean =
        if (rightToLeft) currentItem == 0 && dir == PageDirection.LEFT
        else currentItem == adapter!!.count - 1 && dir == PageDirection.RIGHT

    fun restorePosition() {
        val idx = restoredPageIndex
        if (idx > 0) {
            setCurrentItem(idx, false)
            // A negative restoredViewportIndex skips the viewport restore; otherwise the index is
            // written onto the adapter's page entry at the same position.
            if (restoredViewportIndex >= 0 && guidedMode) {
                val pages = (adapter as ReaderPagerAdapter).pages
                pages!![idx].currentViewportIndex = restoredViewportIndex
            }
        } else if (rightToLeft) {
            restoredPageIndex = adapter!!.count - 1
            val target = restoredPageIndex
            setCurrentItem(target, false)
            bookStateListener?.onInitialPage(target, 0)
        } else {
            restoredPageIndex = 0
            setCurrentItem(0, false)
            bookStateListener?.onInitialPage(0, 0)
        }
    }

    fun turnPage(dir: PageDirection) {
        (adapter as? ReaderPagerAdapter)?.setDirection(dir)
        // Remembered so that onPageSelected can choose the first or last viewport of the page that
        // arrives.
        pendingDirection = dir
        val page = currentPage
        // Stepping to another viewport inside the page takes priority over a page turn, and the
        // pager moves or reports an edge only when the page has no further viewport in that
        // direction.
        if (guidedMode && page != null && page.hasNextViewport(dir)) {
            page.showNextViewport(dir)
            bookStateListener?.onPageNavigated(page.pageIndex, page.currentViewportIndex)
        } else {
            if (isAtEdge(dir)) bookStateListener?.onLastPageReached()
            else if (isAtStartEdge(dir)) bookStateListener?.onFirstPageReached()
            else {
                // LEFT always means the lower index and RIGHT the higher, whatever the reading
                // direction; the edge checks above keep the index in range.
                val adjacentIndex = if (dir == PageDirection.LEFT) currentItem - 1 else currentItem + 1
                setCurrentItem(adjacentIndex)
            }
        }
    }

    // SimpleOnGestureListener covers onDown, onShowPress, onSingleTapUp by default.
    // Override only the events we need; super (SimpleOnGestureListener) handles the rest.
    private val gestureDetector =
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float,
            ): Boolean {
                // Without a resolved page the fling is left unconsumed, while a zoomed page
                // consumes it so that the pager does not turn.
                val page = currentPage ?: return false
                if (page.isZooming) return true
                // A positive velocityX is a finger moving right, which turns LEFT to the lower
                // index.
                val dir = if (velocityX > 0) PageDirection.LEFT else PageDirection.RIGHT
                if (guidedMode) {
                    turnPage(dir)
                } else {
                    // Outside guided mode only the edges are reported here, and false is returned
                    // so that ViewPager's own swipe performs the turn.
                    if (isAtEdge(dir)) bookStateListener?.onLastPageReached()
                    else if (isAtStartEdge(dir)) bookStateListener?.onFirstPageReached()
                    return false
                }
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                val page = currentPage
                if (page != null && page.isZooming) {
                    resetZoom()
                } else {
                    bookStateListener?.onDoubleTap2()
                }
                return true
            }

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float,
            ): Boolean {
                // Claiming the scroll makes onTouchEvent return before ViewPager sees it, which
                // happens only in guided mode on an unzoomed page that is not in full-page
                // landscape mode.
                if (!guidedMode) return false
                val page = currentPage
                return page != null && !page.isZooming && !page.isFullPageLandscapeMode
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                val page = currentPage ?: return false
                // The edge zones are the outer 20% of the width: on a 1000 px view, x below 200
                // turns LEFT, x above 800 turns RIGHT, and anything between is a center tap.
                val leftZone = (width * 0.2).toFloat()
                val rightZone = (width * (1 - 0.2)).toFloat()
                val x = e.x
                if (page.isZooming) return true
                when {
                    x < leftZone -> turnPage(PageDirection.LEFT)
                    x > rightZone -> turnPage(PageDirection.RIGHT)
                    else -> bookStateListener?.onCenterTap()
                }
                return true
            }
        })

    /**
     * Setting this also informs the adapter and drops any zoom, so every mode switch lands on an
     * unzoomed page.
     */
    var guidedMode = false
        set(value) {
            field = value
            (adapter as? ReaderPagerAdapter)?.setGuidedMode(value)
            resetZoom()
        }

    private var pendingDirection: PageDirection? = null

    @Volatile
    var currentPage: PageView? = null
        get() {
            // Casts every child to PageView and caches the first one whose pageIndex equals
            // currentItem; while no child matches, the value stays null and the scan repeats on
            // each read.
            if (field == null) {
                for (i in 0 until childCount) {
                    val view = getChildAt(i)
                    val page = view as PageView
                    if (page.pageIndex == this.currentItem) {
                        field = page
                        break
                    }
                }
            }
            return field
        }

    /**
     * Acts only on a zoomed page: both zoom flags are cleared and show() redraws the page.
     */
    private fun resetZoom() {
        currentPage?.let { page ->
            if (page.isZooming) {
                page.setIsZooming(false)
                page.setIsZoomingConstrained(false)
                page.show()
            }
        }
    }

    var restoredViewportIndex: Int = 0

    init {
        // Clearing first leaves pageChangeListener as the only listener registered at
        // construction.
        clearOnPageChangeListeners()
        addOnPageChangeListener(pageChangeListener)
    }

    /**
     * The order matters: the page handles the touch first, then the gesture detector, and
     * ViewPager's own dragging runs last and only when no mode or zoom blocks it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val page = currentPage ?: return true  // swallow events
        if (page.isZoomingConstrained) {
            // Constrained zoom is reset and the touch consumed
            resetZoom()
            return true
        }
        if (page.onTouchEvent(event)) return true
        if (gestureDetector.onTouchEvent(event)) return true
        if (guidedMode || page.isZooming || page.isZoomingConstrained || page.isFullPageLandscapeMode) return true
        // Both exception types thrown from ViewPager's touch handling are logged, and the event is
        // treated as consumed instead of propagating.
        return try {
            super.onTouchEvent(event)
        } catch (e: ArrayIndexOutOfBoundsException) {
            AppLogger.error(TAG, "onTouchEvent:", e)
            true
        } catch (e: IllegalArgumentException) {
            AppLogger.error(TAG, "onTouchEvent:", e)
            true
        }
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        currentPage = null  // stale cache from old adapter
    }

    /**
     * The indices passed are adapter positions plus the current viewport within that page, and
     * restorePosition always reports viewport 0 through onInitialPage.
     */
    interface BookStateListener {
        fun onPageNavigated(pageIndex: Int, viewportIndex: Int)

        fun onCenterTap()

        fun onDoubleTap2()

        fun onInitialPage(page: Int, viewportIndex: Int)

        fun onFirstPageReached()

        fun onPageSelected(pageIndex: Int, viewportIndex: Int)

        fun onLastPageReached()
    }
}
