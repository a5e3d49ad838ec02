package com.altevan.digital.beans;

import android.os.Parcelable;

import java.util.List;

/**
 * Common parent for the container beans that hold child beans.
 */
public abstract class StackBean implements Parcelable {

    /**
     * Series return their volumes and volumes return their books, each wrapping the backing array.
     */
    public abstract List<? extends StackBean> getChildren();

    public abstract String getCoverImage();

    public abstract String getName();

    public abstract String getTypePath();

    public abstract String getUuid();
}
