/*
 * Holds a user's reading state for one book (current page and viewport, hidden, new and dirty
 * flags, modification time) and turns it into ContentValues for storage. Unlike the other beans
 * here, it has no Cursor constructor and no Parcel support, so it is filled only through setters.
 */
package com.altevan.digital.beans;

import android.content.ContentValues;

/**
 * Container for a user's per-book data
 */
public class UserBookDetailsBean {

    private String mBookUuid;
    private int mCurrentPage;
    private int mCurrentViewport = 0;
    private boolean mIsHidden;
    private boolean mIsNew;
    private boolean mIsDirty;
    private String mModifiedAt;

    public String getBookUuid() {
        return mBookUuid;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getCurrentViewport() {
        return mCurrentViewport;
    }

    public String getModifiedAt() {
        return mModifiedAt;
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setBookUuid(String uuid) {
        this.mBookUuid = uuid;
    }

    public void setCurrentPage(int currentPage) {
        this.mCurrentPage = currentPage;
    }

    public void setCurrentViewport(int currentViewport) {
        this.mCurrentViewport = currentViewport;
    }

    public void setIsDirty(boolean isDirty) {
        this.mIsDirty = isDirty;
    }

    public void setIsHidden(boolean isHidden) {
        this.mIsHidden = isHidden;
    }

    public void setIsNew(boolean isNew) {
        this.mIsNew = isNew;
    }

    public void setModifiedAt(String modifiedAt) {
        this.mModifiedAt = modifiedAt;
    }
    
    /**
     * Every key is put on each call, so a page index of 0 and false flags are written too, unlike
     * the count columns in SeriesBean and VolumeBean. The flags go in as Boolean values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("user_data_book_uuid", getBookUuid());
        values.put("page_index", getCurrentPage());
        values.put("viewport_index", getCurrentViewport());
        values.put("modified_at", getModifiedAt());
        values.put("is_hidden", isHidden());
        values.put("user_is_new", isNew());
        values.put("is_dirty", isDirty());

        return values;
    }

    /**
     * Returns only the book UUID, which is null until setBookUuid is called.
     */
    public String toString() {
        return getBookUuid();
    }

}
