/*
 * Creates one PageView per book page for a ViewPager, loading each image from the book's directory
 * and laying it out for guided or normal mode. lastIndex links instantiateItem and setPrimaryItem:
 * the primary page is upscaled and the others are downscaled. pageViews tracks the live views, so
 * a guided-mode change reaches each of them. destroyItem removes views from that list.
 */
package app.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.util.AppLogger
import app.util.FileManager
import com.altevan.digital.util.Constants
import com.altevan.digital.beans.PageBean
import com.altevan.digital.ui.PageView
import java.io.File
import java.util.ArrayList

class ReaderPagerAdapter(private val context: Context, private val bookUUID: String,
    val pages: Array<PageBean>?, guidedMode: Boolean) : PagerAdapter() {
    /**
     * Starts at 0, so page 0 can be upscaled when it is first created, before setPrimaryItem has
     * run.
     */
    private var lastIndex = 0
    private var currentView: PageView? = null
    private var guidedMode: Boolean = guidedMode
    private val pageViews: MutableList<PageView> = ArrayList()
    /**
     * New pages use this direction to pick their starting viewport. Changing it affects only pages
     * created afterwards.
     */
    private var direction = Constants.Direction.RIGHT

    private fun resolvePageFile(fileName: String): File {
        return File(FileManager.instance.getBookDir(bookUUID), fileName)
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        val pageView = view as PageView
        collection.removeView(pageView)
        pageViews.remove(pageView)
    }

    override fun getCount(): Int {
        // A null page array gives an empty pager.
        return pages?.size ?: 0
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val pageView = PageView(context, position)
        currentView = pageView
        try {
            // An out-of-range position is logged by the catch below. The returned view then has no
            // page data and is not added to the container or to pageViews.
            val page = pages!![position]
            pageView.setPageData(page)

            // Adjust the layout for guided mode
            pageView.setLayout(guidedMode)

            // Set the file to pull the image and drawable from
            pageView.setImageFile(resolvePageFile(page.srcImage))

            // Tag the page with its src image
            pageView.tag = page.srcImage
            pageView.setCurrentViewportIndex(guidedMode, direction)

            // Store the sampled height and width on the page view
            val opts = pageView.getScaledBitmapSize(2.0)
            pageView.setScaledHeight(opts.outHeight)
            pageView.setScaledWidth(opts.outWidth)

            // The last viewed index
            val index = lastIndex
            // The last viewed page is upscaled when the container has no focused child. Every other
            // page loads downscaled.
            if (index == position && collection.focusedChild == null) {
                pageView.upscale()
            } else {
                pageView.downscale()
            }
            collection.addView(pageView)
            pageViews.add(pageView)
        } catch (e: IndexOutOfBoundsException) {
            AppLogger.error("AlteVan.ReaderPagerAdapter", "IndexOutOfBounds for position: $position", e)
        }
        return pageView
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        // Only a change of primary page upscales, so repeated calls for the same position do
        // nothing. The page that was primary before is not downscaled here.
        if (position != lastIndex) {
            lastIndex = position
            (`object` as? PageView)?.upscale()
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    fun clearViews() {
        // Drops only the references. Views already in the container stay there, and a later
        // destroyItem removal from this list finds nothing.
        pageViews.clear()
    }

    fun setDirection(dir: Constants.Direction) {
        direction = dir
    }

    fun setGuidedMode(guided: Boolean) {
        // Stored for pages created later, and also pushed to every view that is alive now.
        guidedMode = guided
        for (child in pageViews) {
            child.setGuidedMode(guidedMode)
        }
    }
}
