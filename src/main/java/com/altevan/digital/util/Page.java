/*
 * Holds one page's data: id, source image, width, height, sort order, the index of the viewport
 * being shown, and a list of viewports. Pages come from database rows through fromCursor and
 * singleFromCursor, or are rebuilt from a Parcel through CREATOR, which reads fields in the order
 * writeToParcel wrote them. Viewports are supplied afterwards through addViewport or setViewports,
 * and getViewports returns the live list rather than a copy.
 */
package com.altevan.digital.util;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.altevan.digital.net.data.Viewport;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper object to hold all the data for an individual page.
 *
 */
public class Page implements Parcelable {

	private int mPageId;
	private String mSourceImage;
	private int mWidth;
	private int mHeight;
	private int mSortOrder;
	/**
	 * Set only by callers or a Parcel, never from a cursor, so a page built by singleFromCursor
	 * starts at viewport 0.
	 */
	private int mCurrentViewportIndex;
	/**
	 * Initialized here so that readFromParcel, called from the Parcel constructor after field
	 * initializers run, has a list to read viewports into.
	 */
	private List<Viewport> mViewports = new ArrayList<Viewport>();

	public Page() {
		
	}
	
	public Page(Parcel in) {
		readFromParcel(in);
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A Parcel stores no field names, so this order must match readFromParcel exactly; moving
		// one write alone would shift every later value.
		out.writeInt(mPageId);
		out.writeString(mSourceImage);
		out.writeInt(mWidth);
		out.writeInt(mHeight);
		out.writeInt(mSortOrder);
		out.writeInt(mCurrentViewportIndex);
		out.writeTypedList(mViewports);
	}
	
	public void readFromParcel(Parcel in) {
		// Read in the same order they were written
		mPageId = in.readInt();
		mSourceImage = in.readString();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mSortOrder = in.readInt();
		mCurrentViewportIndex = in.readInt();
		in.readTypedList(mViewports, Viewport.CREATOR);
	}
	
	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

	public static List<Page> fromCursor(Cursor cursor) {
    	List<Page> pages = new ArrayList<Page>();
    	
    	// An empty cursor gives an empty list. Rows are read from the cursor's current position
    	// onward, so rows the cursor has already moved past are not included.
    	if (cursor.getCount() > 0) {
    		while (cursor.moveToNext()) {
    			pages.add(singleFromCursor(cursor));
    		}
    	}
    	
    	return pages;
    	
    }
    
    public static Page singleFromCursor(Cursor cursor) {
    	Page page = new Page();
    	
    	try {
    		// If a column is missing, the error is logged and the page keeps the fields set before
    		// it, with the rest left at 0 or null; for example, without a width column the id,
    		// image and height are set, but width and sort order stay 0.
    		page.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
    		page.setSourceImage(cursor.getString(cursor.getColumnIndexOrThrow("src_image")));
    		page.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow("height")));
    		page.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow("width")));
    		page.setSortOrder(cursor.getInt(cursor.getColumnIndexOrThrow("sort_order")));
    	} catch (IllegalArgumentException e) {
    		Log.e("AlteVan", "An expected column was missing from the cursor", e);
    	}
    	
    	return page;
    }
    
    public void addViewport(Viewport vp) {
    	mViewports.add(vp);
    }
    
    
	public int getId() {
		return mPageId;
	}
	public void setId(int sequenceId) {
		this.mPageId = sequenceId;
	}
	public String getSourceImage() {
		return mSourceImage;
	}
	public void setSourceImage(String sourceImage) {
		this.mSourceImage = sourceImage;
	}
	public int getWidth() {
		return mWidth;
	}
	public void setWidth(int width) {
		this.mWidth = width;
	}
	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int height) {
		this.mHeight = height;
	}
	public int getSortOrder() {
		return mSortOrder;
	}
	public void setSortOrder(int sortOrder) {
		this.mSortOrder = sortOrder;
	}
	/**
	 * @return the currentViewport
	 */
	public int getCurrentViewportIndex() {
		return mCurrentViewportIndex;
	}

	/**
	 * @param currentViewport the currentViewport to set
	 */
	public void setCurrentViewportIndex(int currentViewport) {
		this.mCurrentViewportIndex = currentViewport;
	}
	public List<Viewport> getViewports() {
		return mViewports;
	}
	public void setViewports(List<Viewport> viewports) {
		this.mViewports = viewports;
	}
	
	
}
