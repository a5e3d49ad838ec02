/*
 * Holds one page's display data: title, source image, MIME type, size, sort order, preview and
 * skip flags, and viewports. It can be passed on either as an Android Parcel or through Java
 * serialization. writeToParcel and the private Parcel constructor share one field order, and
 * CREATOR is how Android rebuilds instances from that data.
 */
package com.altevan.digital.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PageBean implements Parcelable, Serializable {
    private String mMimeType;
    private ViewportBean[] mViewports;
    private String mTitle;
    private int mWidth;
    private int mHeight;
    private String mSrcImage;
    private int mSortOrder;
    private boolean mIsPreview;
    private boolean mIsSkip;
    /**
     * Never written to the parcel, so a PageBean rebuilt through CREATOR always has 0 here,
     * whatever the sender held.
     */
    private int mCurrentViewportIndex;

    /**
     * Java serialization checks this value, so changing it makes pages serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 2641179640622922840L;

    public int getCurrentViewportIndex() {
        return mCurrentViewportIndex;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public String getSrcImage() {
        return mSrcImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public ViewportBean[] getViewports() {
        return mViewports;
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean isIsPreview() {
        return mIsPreview;
    }


    public boolean isSkip() {
        return mIsSkip;
    }

    public void setCurrentViewportIndex(int currentViewportIndex) {
        this.mCurrentViewportIndex = currentViewportIndex;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public void setIsPreview(boolean isPreview) {
        this.mIsPreview = isPreview;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public void setSkip(boolean isSkip) {
        this.mIsSkip = isSkip;
    }

    public void setSortOrder(int sortOrder) {
        this.mSortOrder = sortOrder;
    }

    public void setSrcImage(String srcImage) {
        this.mSrcImage = srcImage;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setViewports(ViewportBean[] viewports) {
        this.mViewports = viewports;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    @Override
    public int describeContents() {
        // 0 means the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: three strings, three ints, two flag bytes, then the
        // viewport array. The Parcel constructor reads in exactly this sequence.
        dest.writeString(mTitle);
        dest.writeString(mSrcImage);
        dest.writeString(mMimeType);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mSortOrder);
        // Each boolean travels as one byte, 1 for true and 0 for false.
        dest.writeByte((byte)(mIsPreview ? 1 :0));
        dest.writeByte((byte)(mIsSkip ? 1 :0));
        dest.writeTypedArray(mViewports, 0);
    }

    public PageBean() {
        mWidth = 0;
        mHeight = 0;
        mSortOrder = 0;
        mCurrentViewportIndex = 0;
        mIsPreview = false;
        mIsSkip = false;
    }

    /**
     * The defaults set first are all overwritten by the reads below, except mCurrentViewportIndex,
     * which stays 0. Each read must mirror writeToParcel, or every later field takes the wrong
     * slot.
     */
    private PageBean(Parcel in) {
        mWidth = 0;
        mHeight = 0;
        mSortOrder = 0;
        mCurrentViewportIndex = 0;
        mIsPreview = false;
        mIsSkip = false;

        mTitle = in.readString();
        mSrcImage = in.readString();
        mMimeType = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mSortOrder = in.readInt();
        // Any byte other than 1 reads as false.
        mIsPreview = in.readByte() == 1;
        mIsSkip = in.readByte() == 1;
        // Each element is rebuilt through ViewportBean.CREATOR, matching writeTypedArray in
        // writeToParcel.
        mViewports = in.createTypedArray(ViewportBean.CREATOR);
    }
    
    /**
     * Android looks up this static field by name to rebuild PageBean objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<PageBean> CREATOR = new Parcelable.Creator<PageBean>() {

        @Override
        public PageBean createFromParcel(Parcel source) {
            return new PageBean(source);
        }

        @Override
        public PageBean[] newArray(int size) {
            return new PageBean[size];
        }        
    };
}
