package com.altevan.digital.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One viewport of a page: a rectangle in full-page pixels that the guided reader zooms to. Read
 * from the book manifest by Jackson and stored inside the Java-serialized pages of a book.
 */
public class ViewportBean implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private float mPosX;
    private float mPosY;
    private float mWidth;
    private float mHeight;

    public ViewportBean() {
    }

    private ViewportBean(Parcel in) {
        mPosX = in.readFloat();
        mPosY = in.readFloat();
        mWidth = in.readFloat();
        mHeight = in.readFloat();
    }

    public float getPosX() {
        return mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setPosX(float posX) {
        mPosX = posX;
    }

    public void setPosY(float posY) {
        mPosY = posY;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mPosX);
        dest.writeFloat(mPosY);
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
    }

    public static final Parcelable.Creator<ViewportBean> CREATOR = new Parcelable.Creator<ViewportBean>() {
        @Override
        public ViewportBean createFromParcel(Parcel source) {
            return new ViewportBean(source);
        }

        @Override
        public ViewportBean[] newArray(int size) {
            return new ViewportBean[size];
        }
    };
}
