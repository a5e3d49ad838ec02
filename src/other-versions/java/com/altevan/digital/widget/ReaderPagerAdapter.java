package com.altevan.digital.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.altevan.digital.ui.SettingsActivity;
import com.altevan.digital.util.Constants;
import com.altevan.digital.util.FileManager;
import com.altevan.digital.util.Page;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter implementation that manages the pages of a comic book.
 *
 */
public class ReaderPagerAdapter extends PagerAdapter {
    /** Default bitmap decoding options **/
    private final BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();

    /** Bitmap decoding to use **/
    public static final Bitmap.Config PREFERRED_BITMAP_CONFIG = Bitmap.Config.RGB_565;

    /** Reference to the context **/
    private WeakReference<Context> mContextRef;

    /** UUID of the book **/
    private String mBookUUID;

    /** Collection of pages in the book **/
    private List<Page> mPages;

    /** Collection of PageViews **/
    private List<PageView> mViewList;

    /** Guided mode state **/
    private boolean mGuidedMode;

    /** Current direction **/
    private Constants.Direction mDirection;

    /**
     * Create a new ReaderPagerAdapter
     * @param pages The collection of pages to display
     * @param uuid The UUID of the book
     * @param context The current context
     */
    public ReaderPagerAdapter(List<Page> pages, String uuid, Context context) {
        // Guided mode follows the saved panel-zoom setting. The other constructor takes it
        // explicitly.
        mGuidedMode = SettingsActivity.getPanelZoom(context);
        initReaderPagerAdapter(pages, uuid, context);
    }

    /**
     * Create a new ReaderPagerAdapter with explicit panel mode
     * @param pages The collection of pages to display
     * @param uuid The UUID of the book
     * @param context The current context
     * @param guidedMode The desired guided mode enabled state
     */
    public ReaderPagerAdapter(List<Page> pages, String uuid, Context context, boolean guidedMode) {
        mGuidedMode = guidedMode;
        initReaderPagerAdapter(pages, uuid, context);
    }

    /**
     * Initialize the ReaderPagerAdapter
     * @param pages The collection of pages to display
     * @param uuid The UUID of the book
     * @param context The current Context
     */
    private void initReaderPagerAdapter(List<Page> pages, String uuid, Context context) {
        mPages = pages;
        mBookUUID = uuid;
        // Held weakly so the adapter does not keep the context alive. After it is collected,
        // getContext() and the book path lookup receive null.
        mContextRef = new WeakReference<Context>(context);
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888. A 1000x1500 page takes
        // about 3 MB instead of 6 MB, but loses alpha.
        mBitmapOptions.inPreferredConfig = PREFERRED_BITMAP_CONFIG;
        // Starts as RIGHT, so guided pages open on their first viewport until setDirection()
        // reports a backward move.
        mDirection = Constants.Direction.RIGHT;
        mViewList = new ArrayList<PageView>();
    }

    /**
     * Create the PageView for a position and add it to the container
     * @param container The containing ViewPager
     * @param position The page position (index) to create
     * @return The PageView, or null if the position is out of range
     */
    public Object instantiateItem(View container, int position) {
        // Stays null when the position is out of range. The exception is logged, nothing is added
        // to the container, and null is returned.
        PageView thePage = null;

        try {
            Page pageData = mPages.get(position);
            thePage = new PageView(getContext(), position);
            // Get the Bitmap for this page
            String imagePath = pageData.getSourceImage();
            // The bitmap is null when the page file is missing.
            Bitmap pageBitmap = getPageBitmap(imagePath);
            // Configure the PageView Layout
            thePage.setPageData(pageData);
            thePage.setLayout(mGuidedMode);
            // Set the PageView Bitmap
            thePage.setImageBitmap(pageBitmap);
            // Set the start viewport
            if (mGuidedMode && thePage.getViewportIndex() <= 0) {
                if (mDirection.equals(Constants.Direction.LEFT)) {
                    thePage.setViewportIndex(thePage.getViewports().size() - 1);
                } else {
                    thePage.setViewportIndex(0);
                }
            }
            // Add the PageView
            ((ViewPager) container).addView(thePage);
            // Tracked so recycleViews() and setGuidedMode() can reach every live view.
            // destroyItem() removes it again.
            mViewList.add(thePage);
        } catch (IndexOutOfBoundsException ex) {
            Log.e("AlteVan", "IndexOutOfBounds for position: "+position, ex);
        }

        return thePage;
    }

    /**
     * Remove a page (index) from the ViewPager container and recycle it
     * @param container The containing ViewPager
     * @param position The original position (index) of the item to be removed
     * @param object The (PageView) object returned from ReaderPagerAdapter.instantiateItem
     */
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView((PageView)object);
        // Dropped from the list before recycling, so a later recycleViews() does not recycle it
        // twice.
        mViewList.remove((PageView) object);
        recycleView((PageView)object);
    }

    /**
     * Get the number of pages available
     * @return int
     */
    public int getCount() {
        // A null page list counts as an empty book.
        int count = 0;
        if (mPages != null) {
            count = mPages.size();
        }
        return count;
    }

    /**
     * Determine whether a PageView is from an object key
     * @param view PageView to check
     * @param object The (PageView) object returned from ReaderPagerAdapter.instantiateItem
     * @return boolean
     */
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, because instantiateItem() returns the view itself as the key.
        return view == ((PageView)object);
    }

    /**
     * Get the Bitmap representing the Page located at a file path
     * @param filePath String representing a path to the image relative to the book directory
     * @return Bitmap
     */
    private Bitmap getPageBitmap(String filePath) {
        return getPageBitmapFromDisk(filePath);
    }

    /**
     * Get a Bitmap from the disk
     * @param filePath
     * @return Bitmap or null if there is no file at the specified location
     */
    private Bitmap getPageBitmapFromDisk(String filePath) {
        Bitmap bmp = null;
        // The path is resolved against the book's directory.
        File loc = getBitmapPath(filePath);
        if (loc.exists()) {
            bmp = BitmapFactory.decodeFile(loc.getAbsolutePath(), mBitmapOptions);
        } else {
            Log.e("AlteVan", String.format("Page %s does not exist!", loc.toString()));
        }

        return bmp;
    }

    /**
     * Returns a bitmap absolute file path
     * @param filePath The String representing a relative file path
     * @return File
     */
    private File getBitmapPath(String filePath) {
        Context context = mContextRef.get();
        return new File(FileManager.getInstance(context).getBookDir(mBookUUID), filePath);
    }

    /**
     * Recycle a PageView and its viewports
     * @param view The Pageview to recycle
     */
    public void recycleView(PageView view) {
        // Attempt to recycle the PageView Bitmap
        Drawable currentDrawable = view.getDrawable();
        // Only a BitmapDrawable's bitmap is recycled. Any other drawable is left in place by the
        // ClassCastException catch.
        if (currentDrawable != null) {
            try {
                Bitmap currentBitmap = ((BitmapDrawable)currentDrawable).getBitmap();
                // The view is detached from the bitmap before recycle(), so it never draws a
                // recycled bitmap.
                view.setImageBitmap(null);
                view.setViewports(null);

                if (currentBitmap != null) {
                    currentBitmap.recycle();
                }

            } catch (java.lang.ClassCastException ex) {
                // Not a BitmapDrawable; nothing to recycle
            }
        }
    }

    /**
     * Recycle all Views
     */
    public void recycleViews() {
        for (PageView page : mViewList) {
            recycleView(page);
        }
        // Cleared after the loop, because removing during the for-each would throw
        // ConcurrentModificationException.
        mViewList.clear();
    }

    /**
     * Manually set the collection of pages for this ReaderPagerAdapter
     * @param pages The pages to use
     */
    public void setPages(List<Page> pages) {
        // Does not call notifyDataSetChanged(). Views already created keep their old Page data.
        mPages = pages;
    }

    /**
     * Get the pages for this ReaderPagerAdapter
     * @return List<Page>
     */
    public List<Page> getPages() {
        return mPages;
    }

    /**
     * Get the current context
     * @return Context or null if WeakReference has been garbage collected
     */
    public Context getContext() {
        return mContextRef.get();
    }

    /**
     * Set the page mode
     * @param isGuided
     */
    public void setGuidedMode(boolean isGuided) {
        // Applied to live views at once. Views created later pick up the flag in
        // instantiateItem().
        mGuidedMode = isGuided;
        for (PageView page : mViewList) {
            if (!isGuided) {
                page.showFullPage();
            } else {
                page.showCurrentViewport(false);
            }
        }
    }

    /**
     * Set the current direction
     * @param dir The direction
     */
    public void setDirection(Constants.Direction dir) {
        mDirection = dir;
    }

    /**
     * No state is saved or restored
     */
    public Parcelable saveState() {
        // Returning null means the pager keeps no adapter state across save and restore.
        return null;
    }
    public void restoreState(Parcelable state, ClassLoader loader) { }
    public void startUpdate(View container) { }
    public void finishUpdate(View container) { }
}
