package com.altevan.digital.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.altevan.digital.util.Constants;
import com.altevan.digital.util.Page;
import com.altevan.digital.util.Viewport;

import java.util.List;

public class PageView extends TransformImageViewBase {
	
	private Page mPageData;
	private int mPageIndex;
	private List<Viewport> mViewports;
	/**
	 * When false, every layout pass shows the full page.
	 */
	private boolean mShowInitialViewport = false;

	public PageView (Context context) {
		super(context);
		initPageView(0);
	}
	
	public PageView(Context context, int pageIndex) {
		super(context);
		initPageView(pageIndex);
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPageView(0);
	}

	public PageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPageView(0);
	}
	
	private void initPageView(int pageIndex) {
		setScaleType(ImageView.ScaleType.MATRIX);
		mPageIndex = pageIndex;
	}
	
	/**
	 * Get the page index
	 * @return the page index
	 */
	public int getPageIndex() {
		return mPageIndex;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// onLayout runs on every layout pass, so any zoom is reset each time. With
		// mShowInitialViewport true, setPageData must come before the first layout.
		if (mShowInitialViewport) {
			resetTransformations();
			showViewport(false, mPageData.getCurrentViewportIndex());
		} else {
			showFullPage(false);
		}
	}
	
	public void setLayout(boolean mShowInitialViewport) {
		this.mShowInitialViewport = mShowInitialViewport;
	}
	
	/**
	 * Gets the underlying PageView data for this View.
	 * @return the PageData object
	 */
	public Page getPageData() {
		return mPageData;
	}
	
	/**
	 * Sets the PageView data for this View.
	 * @param pageData the page data to set
	 */
	public void setPageData(Page pageData) {
		this.mPageData = pageData;
		// A null or empty list leaves mViewports unchanged, so a new view keeps null and shows the
		// full page.
		if (mPageData.getViewports() != null && mPageData.getViewports().size()  > 0) {
			mViewports = mPageData.getViewports();
		}
	}
	
	/**
	 * Gets the viewport list.
	 * @return the viewport list
	 */
	public List<Viewport> getViewports() {
		return mViewports;
	}
	
	/**
	 * Sets the default viewport list for this page.
	 * @param viewports the viewport list to set
	 */
	public void setViewports(List<Viewport> viewports) {
		this.mViewports = viewports;
	}
	
	/**
	 * Test if this page has another viewport in the given direction.
	 * @param direction the direction to look in
	 * @return true if there is another viewport in that direction
	 */
	public boolean hasNextViewport(Constants.Direction direction) {
		boolean hasViewport = false;
		// If there are viewports
		if (mViewports != null && mViewports.size() > 0) {
			if (direction == Constants.Direction.RIGHT) {
				// If the current viewport index is less than the length of 
				// the viewport list, we have a next viewport.
				if (mPageData.getCurrentViewportIndex() + 1 < mViewports.size()) {
					hasViewport = true;
				} else {
					hasViewport = false;
				}
			} else if (mPageData.getCurrentViewportIndex() > 0) {
				// Any other direction: there is a previous viewport unless we are at the first one.
				hasViewport = true;
			} else {
				hasViewport = false;
			}
		}
		return hasViewport;
	}
	
	/**
	 * Transition to the last viewport on the page.
	 */
	public void toLastViewport() {
		if (mViewports != null) {
			// A non-null empty list gives index -1, which showViewport sends to the full page
			// because of its size check.
			showViewport(false, mViewports.size()-1);
		} else {
			showFullPage();
		}
	}
	
	/**
	 * Transition to the first viewport on the page.
	 */
	public void toFirstViewport() {
		if (mViewports != null) {
			showViewport(false, 0);
		} else {
			showFullPage();
		}
	}
	
	public int getViewportIndex() {
		return mPageData.getCurrentViewportIndex();
	}
	
	public void setViewportIndex(int index) {
		mPageData.setCurrentViewportIndex(index);
	}
	
	/**
	 * The index isn't bounds-checked; an out of range index with viewports present throws
	 * IndexOutOfBoundsException. The stored index changes only after the transform is applied.
	 */
	public synchronized void showViewport(boolean animate, int viewportIndex) {

		// Calculate screen metrics
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		if (mViewports != null && mViewports.size() > 0) {
			Viewport vp = mViewports.get(viewportIndex);
			float x = vp.getPositionX();
			float y = vp.getPositionY();
			float w = vp.getWidth();
			float h = vp.getHeight();
			
			showViewport(animate, x, y, w, h);
			mPageData.setCurrentViewportIndex(viewportIndex);

		} else {
			showFullPage();
		}
	}

	/**
	 * Fits the rectangle to the view on its tighter axis and centers it on the other. Example:
	 * view 1000x800, rectangle x=100 y=100 w=500 h=200. ratioX=2 and ratioY=4, so ratio=2, and y
	 * becomes 100-(800-400)/4=0. The pan is (-200, 0), leaving a 200px margin above and below. A
	 * zero w or h gives an infinite ratio.
	 */
	protected void showViewport(boolean animate, float x, float y, float w, float h) {

		// Scale + center on the viewport
		float ratio;
		float ratioX = getWidth() / w;
		float ratioY = getHeight() / h;
		if (ratioX < ratioY) {
			ratio = ratioX;
			y -= (getHeight() - h * ratio) / (2 * ratio);
		} else {
			ratio = ratioY;
			x -= (getWidth() - w * ratio) / (2 * ratio);
		}

		if (animate) {
			zoomAndPanTo(ratio, -x*ratio, -y*ratio, 250.0f);
		} else {
			zoomAndPanTo(ratio, -x*ratio, -y*ratio);
		}
	}
	
	/**
	 * Transitions to the next viewport on the page in the given direction
	 */
	public void showNextViewport(Constants.Direction dir) {
		// No bounds check; callers need hasNextViewport first, or showViewport may be given an
		// invalid index.
		int targetIndex = mPageData.getCurrentViewportIndex();
		if (dir == Constants.Direction.RIGHT) {
			targetIndex++;
		} else {
			targetIndex--;
		}
		showViewport(true, targetIndex);
	}
	
	public void showCurrentViewport(boolean animate) {
		showViewport(animate, mPageData.getCurrentViewportIndex());
	}
	
	public void showFullPage() {
		showFullPage(true);
	}
	
	public void showFullPage(boolean animate) {
		Bitmap b = getImageBitmap();
		// Without a bitmap, nothing changes.
		if (b != null) {
			showViewport(animate, 0, 0, b.getWidth(), b.getHeight());
		}
	}
}
