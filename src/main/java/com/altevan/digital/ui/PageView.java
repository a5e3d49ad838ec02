/*
 * Shows one page image in a matrix-transformed image view, either as the whole page or, in guided
 * mode, zoomed to one viewport rectangle at a time. Touch input passes through onTouchEvent, which
 * handles two-finger zoom, and then a GestureDetector that pans when zoomed or in landscape
 * full-page mode. Every placement goes through showFinalImage, which turns a source rectangle into
 * a scale and pan for zoomAndPanTo. The view is also a Picasso Target: upscale and downscale
 * reload imageFile at a size chosen from the texture limit and a heap estimate, and the decoded
 * bitmap replaces the drawable. mPageData must be set before any viewport call or a guided-mode
 * layout, because getCurrentViewportIndex dereferences it without a null check.
 */
package com.altevan.digital.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.altevan.digital.beans.PageBean;
import com.altevan.digital.beans.ViewportBean;
import com.altevan.digital.util.Constants;
import app.util.AppLogger;
import com.altevan.digital.util.ReaderHelper;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

/**
 * Positions a panzoomable Page view for guided or full page mode
 */
public class PageView extends TransformImageViewBase implements Target {

    /**
     * Built in each constructor; onTouchEvent passes it every event that the pinch handling does
     * not consume.
     */
    protected GestureDetector mGestureDetector;

    /**
     * Holds the viewport list, the current viewport index and the page pixel size;
     * rescuableUpscale and the viewport index accessors use it without a null check.
     */
    private PageBean mPageData;
    private int mPageIndex = 0;
    private boolean mGuidedMode = false;

    /**
     * Passed as density for animated full-page and viewport placement; rescuableUpscale sets it to
     * 1 after requesting a reload, downscale sets it to 2, and onBitmapFailed only retries while
     * it is not 1.
     */
    private int mDeviceScale = 1;
    /**
     * Fraction by which the last upscale shrank the bitmap below the page size, or 1; a value of
     * 0.5 makes guided placement at density 1 use an effective density of 2.
     */
    private double mMemoryAdjustedScale = 1;
    /**
     * Target size for downscale and the base of the memory estimate; it is set from outside
     * through the setters.
     */
    private int mScaledHeight;
    private int mScaledWidth;
    /**
     * Bytes per pixel used in the memory estimate.
     */
    private final int mImageDensity = 4;

    /**
     * Source for every Picasso load and for the bounds-only decode in getScaledBitmapSize.
     */
    private File imageFile;

    public PageView(Context context) {
        super(context);
        // Scroll distances are previous minus current position, so they are negated before
        // panning; landscape full page pans only vertically because showFinalImage fits that page
        // to the width.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZooming()) {
                    panBy(-distanceX, -distanceY, true);
                    return true;
                }
                if (isFullPageLandscapeMode()) {
                    panBy(0, -distanceY, true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                try {
                    // A fling that is more vertical than horizontal is consumed in landscape full
                    // page; any other fling, or any exception, returns false and is left
                    // unconsumed.
                    if (Math.abs(event1.getY() - event2.getY()) > Math.abs(event1.getX() - event2.getX())) {
                        if (isFullPageLandscapeMode()) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return false;
            }
        });
        initPageView(0);
    }

    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Same listener as the one-argument constructor, duplicated per constructor.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZooming()) {
                    panBy(-distanceX, -distanceY, true);
                    return true;
                }
                if (isFullPageLandscapeMode()) {
                    panBy(0, -distanceY, true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                try {
                    if (Math.abs(event1.getY() - event2.getY()) > Math.abs(event1.getX() - event2.getX())) {
                        if (isFullPageLandscapeMode()) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return false;
            }
        });
        initPageView(0);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZooming()) {
                    panBy(-distanceX, -distanceY, true);
                    return true;
                }
                if (isFullPageLandscapeMode()) {
                    panBy(0, -distanceY, true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                try {
                    if (Math.abs(event1.getY() - event2.getY()) > Math.abs(event1.getX() - event2.getX())) {
                        if (isFullPageLandscapeMode()) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return false;
            }
        });
        initPageView(0);
    }

    /**
     * Only constructor that records a page index; the others use 0.
     */
    public PageView(Context context, int pageIdx) {
        super(context);
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZooming()) {
                    panBy(-distanceX, -distanceY, true);
                    return true;
                }
                if (isFullPageLandscapeMode()) {
                    panBy(0, -distanceY, true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                try {
                    if (Math.abs(event1.getY() - event2.getY()) > Math.abs(event1.getX() - event2.getX())) {
                        if (isFullPageLandscapeMode()) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return false;
            }
        });
        initPageView(pageIdx);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventAction;
        try {
                // Where getActionMasked is missing, masking the raw action with ACTION_MASK gives
                // the same value.
                eventAction = event.getActionMasked();
        } catch (NoSuchMethodError e) {
                eventAction = event.getAction() & MotionEvent.ACTION_MASK;
        }
        switch (eventAction) {
            case MotionEvent.ACTION_MOVE:
                // A move that the pinch handling consumes skips the gesture detector, so a pinch
                // does not pan as well.
                if (handleTwoFingerZoomEvent(event))
                    return true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // With an original scale of 1.5, midScale is 1.0; releasing one finger at scale
                // 0.8 flags the zoom as constrained.
                float midScale = Math.min(mOriginalScale, 1.0f);
                if (getScale() < midScale) {
                    setIsZoomingConstrained(true);
                }
                // The current scale becomes the new baseline and the distance resets, so the next
                // pinch starts from here and not from the last finger spread.
                setOriginalScale(getScale());
                mPreviousDistance = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The midpoint of the two fingers is taken only when exactly two are down.
                if (event.getPointerCount() == 2)
                    setMidPoint(event);
                setOriginalScale(getScale());
                break;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    public boolean isFullPageLandscapeMode() {
        // True only in full-page mode while the configuration is landscape.
        return !mGuidedMode && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    private void initPageView(int idx) {
        // MATRIX scale type makes the image follow the transform matrix and not a fixed fit.
        setScaleType(ImageView.ScaleType.MATRIX);
        mPageIndex = idx;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Each layout places the page again: guided mode clears the transforms and snaps to the
        // current viewport, otherwise the full page is shown without animation at density 1, not
        // at mDeviceScale.
        super.onLayout(changed, left, top, right, bottom);
        if (mGuidedMode) {
            resetTransformations();
            // Just snap to the current viewport.
            showViewport(false, this.getCurrentViewportIndex());
        } else {
            // Just go with full page.
            showFullPage(false, 1);
        }
    }

    public void setLayout(boolean guided) {
        // Only stores the flag; the page moves at the next layout or show call.
        mGuidedMode = guided;
    }

    public void setGuidedMode(boolean guidedMode) {
        // Moves the page at once: leaving guided mode animates to the full page at density 1,
        // entering it snaps to the current viewport.
        mGuidedMode = guidedMode;
        if (!guidedMode) {
            showFullPage(true, 1);
        } else {
            showCurrentViewport(false);
        }
    }

    public int getCurrentViewportIndex() {
        return mPageData.getCurrentViewportIndex();
    }

    public void setCurrentViewportIndex(boolean guidedMode, Constants.Direction direction) {
        mGuidedMode = guidedMode;
        // Changes the index only in guided mode with an index of zero or less: LEFT moves to the
        // last viewport, any other direction to the first; a positive index is kept.
        if (guidedMode && getCurrentViewportIndex() <= 0) {
            if (direction.equals(Constants.Direction.LEFT)) {
                setCurrentViewportIndexToLast();
            } else {
                setCurrentViewportIndex(0);
            }
        }
    }

    public void setCurrentViewportIndex(int i) {
        mPageData.setCurrentViewportIndex(i);
    }

    public void setCurrentViewportIndexToLast() {
        ViewportBean[] viewports = mPageData.getViewports();
        // A null or empty viewport array leaves the index at 0.
        int idx = 0;
        if (viewports != null && viewports.length > 0)
            idx = viewports.length-1;
        mPageData.setCurrentViewportIndex(idx);
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public PageBean getPageData() {
        return mPageData;
    }

    public void setPageData(PageBean mPageData) {
        this.mPageData = mPageData;
    }

    public void setDeviceScale(int i) {
        mDeviceScale = i;
    }

    public ViewportBean[] getViewports() {
        if (mPageData != null) {
            return mPageData.getViewports();
        }
        return null;
    }

    public boolean hasNextViewport(Constants.Direction direction){
        // With three viewports at index 2, RIGHT gives 3 < 3, false; any other direction tests
        // index > 0; null or empty arrays give false.
        ViewportBean[] viewports = getViewports();
        boolean value = false;
        if (viewports != null && viewports.length > 0) {
            if (Constants.Direction.RIGHT.equals(direction)) {
                value = this.getCurrentViewportIndex()+1 < viewports.length;
            } else {
                value = this.getCurrentViewportIndex() > 0;
            }
        }
        return value;
    }

    public void toFirstViewport(){
        ViewportBean[] viewports = getViewports();
        // A page without viewports falls back to the animated full page at mDeviceScale.
        if (viewports != null && viewports.length > 0) {
            showViewport(false, 0);
        } else {
            showFullPage();
        }
    }

    public void toLastViewport(){
        ViewportBean[] viewports = getViewports();
        if (viewports != null && viewports.length > 0) {
            showViewport(false, viewports.length-1);
        } else {
            showFullPage();
        }
    }

    public synchronized void showViewport(boolean animate, int viewportIndex) {
        // The index is used to read the array directly, so it must be in range; the stored index
        // is updated after the transform is requested.
        ViewportBean[] viewports = getViewports();
        if (viewports != null && viewports.length > 0) {
            ViewportBean bean = viewports[viewportIndex];
            showFinalImage(animate, bean.getPosX(), bean.getPosY(), bean.getWidth(), bean.getHeight(), mDeviceScale);
            setCurrentViewportIndex(viewportIndex);
        } else {
            showFullPage();
        }
    }

    public void show() {
        if (mGuidedMode) {
            showCurrentViewport(true);
        } else {
            showFullPage();
        }
    }

    protected void showFinalImage(boolean animate, float finalXRelativeToOriginal, float finalYRelativeToOriginal,
                                   float finalWidth, float finalHeight, int density) {

        // Maps a rectangle in page coordinates onto the view as one scale and a pan; with a
        // 1000x1500 view, a 500x500 rectangle at (100,200) and density 1, scaleX is 2 and scaleY
        // 3.
        double effectiveDensity = density;
        // Only guided placement at density 1 compensates for a shrunk bitmap, using the reciprocal
        // of mMemoryAdjustedScale.
        if (mGuidedMode && density == 1)
            effectiveDensity = 1 / mMemoryAdjustedScale;

        double viewWidth = getWidth() * effectiveDensity;
        double viewHeight = getHeight() * effectiveDensity;
        double scaleX = viewWidth / finalWidth;
        double scaleY = viewHeight  / finalHeight;

        int orientation = getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Centering applies in guided mode or portrait; landscape full page keeps the width fit
        // with the top edge aligned and leaves the rest to vertical scrolling.
        if (mGuidedMode || !landscape) {
            // In the example, scaleX is smaller, so y becomes 200 - (1500 - 1000) / 4 = 75, and
            // the pan is (-200, -150).
            if (scaleX < scaleY) {
                // Fit the width and center vertically
                finalYRelativeToOriginal -= (viewHeight  - (finalHeight * scaleX)) / (2 * scaleX);
            } else {
                // Fit the height and center horizontally, using the height scale
                finalXRelativeToOriginal -= (viewWidth  - (finalWidth * scaleY)) / (2 * scaleY);
                // From here scaleX holds the chosen uniform scale, which is why both pans below
                // use it.
                scaleX = scaleY;
            }
        }
        double panX = -finalXRelativeToOriginal * scaleX / effectiveDensity;
        double panY = -finalYRelativeToOriginal * scaleX / effectiveDensity;
        // The animated call adds an argument of 250.0; the other places the page at once.
        if (animate) {
            zoomAndPanTo(scaleX, panX, panY, 250.0);
        } else {
            zoomAndPanTo(scaleX, panX, panY);
        }
    }

    public void showNextViewport(Constants.Direction direction) {
        // Steps the index by one without a range check, so callers must keep it in range, as
        // hasNextViewport tests.
        int nextIndex = getCurrentViewportIndex();
        if (direction == Constants.Direction.RIGHT) {
            nextIndex++;
        } else {
            nextIndex--;
        }
        showViewport(true, nextIndex);
    }

    public void showCurrentViewport(boolean animated) {
        showViewport(animated, this.getCurrentViewportIndex());
    }

    public void showFullPage() {
        // Animated, at the current device scale.
        showFullPage(true, this.mDeviceScale);
    }

    public void showFullPage(boolean animate, int density) {
        // Uses the whole drawable bounds from the origin as the rectangle; with no drawable
        // nothing moves.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            Rect bounds = drawable.getBounds();
            if (bounds != null)
                showFinalImage(animate, 0, 0, bounds.width(), bounds.height(), density);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Replaces the placeholder with the decoded bitmap.
        setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        AppLogger.error("AlteVan.TransformImageViewBase", "Failed to draw bitmap");
        // A failed load retries through upscale only while the device scale is not 1; a retry that
        // passes the memory check sets it to 1, so that retry's own failure does not retry again.
        try {
            if (mDeviceScale != 1)
                upscale();
        } catch (OutOfMemoryError e) {
            AppLogger.error("AlteVan.TransformImageViewBase", "Bitmap failed to load.", e);
        } catch (Exception e) {
            AppLogger.error("AlteVan.TransformImageViewBase", "A horrible catch all.", e);
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // rescuableUpscale passes the current drawable as the placeholder, so the old image stays
        // visible while loading.
        setImageDrawable(placeHolderDrawable);
    }

    public void upscale() {
        // Check for memory hijinx first
        try {
            // A NullPointerException is taken to mean no drawable yet; one retry runs 500 ms
            // later, and only if a drawable exists by then.
            rescuableUpscale();
        } catch (NullPointerException e) {
            AppLogger.error("AlteVan.TransformImageViewBase", "No Drawable", e);
            mHandler.postDelayed(new Runnable() { // Delaying by 500 mSeconds
                @Override
                public void run() {
                    if (getDrawable() != null)
                        rescuableUpscale();
                }
            }, 500);
        }
    }

    private void rescuableUpscale() {
        // Nothing is requested when the estimate does not fit. With a texture limit of 4096, a
        // 3000x5000 page and device scale 2, the scales are 1.365 and 0.8192, so the request is
        // 2457x4096 and the adjusted scale is 0.8192.
        if (fullResolutionBitmapFitsInMemory()) {
            int maxTextureSize = ReaderHelper.getMaxTextureSize();

            int width = mPageData.getWidth();
            int height = mPageData.getHeight();

            // With a limit of 8192 the same page gets min(2, 1.6384), which gives 4915x8192; that
            // is not smaller than the page, so it loads at natural size.
            double widthScale = maxTextureSize / (double) width;
            double heightScale = maxTextureSize / (double) height;
            double minScale = Math.min(widthScale, heightScale);
            double normalizedScale = Math.min(mDeviceScale, minScale);

            int scaledWidth = (int) (width * normalizedScale);
            int scaledHeight = (int) (height * normalizedScale);

            try{
                // The cached entry is dropped and both memory policies bypass the memory cache, so
                // the new size is decoded from the file.
                Picasso.with(getContext()).invalidate(getImageFile());
                if (scaledWidth < width && scaledHeight < height) {
                    Picasso.with(getContext())
                        .load(getImageFile())
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .placeholder(getDrawable())
                            .noFade()
                            .resize(scaledWidth, scaledHeight)
                            .onlyScaleDown()
                        .into((Target) this);
                } else {
                    Picasso.with(getContext())
                        .load(getImageFile())
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .placeholder(getDrawable())
                            .noFade()
                        .into((Target) this);
                }
            } catch (IllegalArgumentException e){
                // If building the resized request throws IllegalArgumentException, it is retried
                // once without resizing; a second failure is only logged with the page size and
                // scales.
                try{
                    Picasso.with(getContext())
                            .load(getImageFile())
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .placeholder(getDrawable())
                            .noFade()
                            .into((Target) this);
                } catch (IllegalArgumentException inner){
                    AppLogger.error("AlteVan.TransformImageViewBase", "Tried and failed to catch an image resize\n" +
                            "Width & Width Scale: " + width + " \\ " + widthScale + "\n" +
                            "Height & Height Scale: " + height + " \\ " + heightScale, inner);
                }
            }
            // Set as soon as the request is made, whatever the load outcome; only a shrunk request
            // records its scale.
            mMemoryAdjustedScale = (scaledWidth < width && scaledHeight < height)?  normalizedScale : 1;
            this.setDeviceScale(1);
        }
    }

    public void downscale() {
        // Reloads at the externally set scaled size with center crop and Picasso's default
        // caching, then switches placement to density 2 and clears the shrink factor.
        Picasso.with(getContext()).invalidate(getImageFile());
        Picasso.with(getContext())
                .load(getImageFile())
                    .noFade()
                    .resize(mScaledWidth, mScaledHeight)
                    .centerCrop()
                .into((Target) this);
        setDeviceScale(2);
        mMemoryAdjustedScale = 1;
    }

    public void setScaledHeight(int scaledHeight) {
        mScaledHeight = scaledHeight;
    }

    public void setScaledWidth(int scaledWidth) {
        mScaledWidth = scaledWidth;
    }


    /**
     *  Checks whether a full-resolution bitmap at 4 bytes per pixel would fit into memory.
     *
     * @return Returns true if it fits
     */
    public boolean fullResolutionBitmapFitsInMemory() {
        // With a 1000x1500 scaled size and device scale 2, the estimate is 2*1000*2*1500*4 =
        // 24,000,000 bytes; with a 256 MiB maximum, the overhead is the larger of 4 MiB and 10%,
        // here 25.6 MiB.
        double PERCENT_OF_MEMORY = 0.1;
        long MIN_OVERHEAD = 1024 * 1024 * 4;

        int scale = mDeviceScale;

        long fullPageSize = scale * mScaledWidth * scale * mScaledHeight * mImageDensity;
        long allocatedNativeHeap = Debug.getNativeHeapAllocatedSize();
        long totalNativeHeap = Runtime.getRuntime().maxMemory();
        long allocationOverHead = Math.max(MIN_OVERHEAD, (long) ((double) totalNativeHeap * PERCENT_OF_MEMORY));

        // The estimate plus the allocated native heap and the overhead must stay strictly below
        // Runtime.maxMemory.
        return fullPageSize + allocatedNativeHeap + allocationOverHead < totalNativeHeap;
    }

    public BitmapFactory.Options getScaledBitmapSize(double scale) {
        // Clamping to at least 1 means the result is never larger than the file; a 3000x4000 file
        // at scale 2.5 gives 1200x1600.
        if (scale < 1.0) {
            scale = 1.0;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; imageFile
        // must be non-null here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.imageFile.getAbsolutePath(), options);
        if (options.outHeight > 0 && options.outWidth > 0){
            options.outWidth = (int)((double)options.outWidth / scale);
            options.outHeight = (int)((double)options.outHeight / scale);
        } else {
            // If the file's bounds are not readable, the display size is returned unscaled.
            WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            options.outWidth = size.x;
            options.outHeight = size.y;
        }
        return options;
    }
}
