/*
 * Holds one series' data and converts it between a database Cursor row, ContentValues for writing
 * back, an Android Parcel and the StackBean interface, under which its volumes are the children.
 * The Cursor constructor and toContentValues both use series_ column names, so the two must be
 * changed together. Volumes are never read from a cursor or a parcel. Every constructor starts
 * them as an empty array, and only setVolumes fills it.
 */
package com.altevan.digital.beans;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

/**
 * Container for series data
 */
public class SeriesBean extends StackBean {

    private String mUuid;
    private String mName;
    private VolumeBean[] mVolumes;
    private String mEtag;
    private String mSortKey;
    private String mCoverImage;
    private String mBrandUuid;
    /**
     * All four counts start at 0, and toContentValues writes a count only when it is above 0.
     */
    private int mBooksCount;
    private int mFreeBooksCount = 0;
    private int mNewBooksCount = 0;
    private int mOwnedBooksCount = 0;

    public static final String TAG = "AlteVan.SeriesBean";

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBooksCount() {
        return mBooksCount;
    }

    public String getBrandUuid() {
        return mBrandUuid;
    }
    
    /**
     * Wraps mVolumes as a fixed-size list backed by the array, so set() writes through and add or
     * remove throw. After setVolumes(null), this call throws NullPointerException.
     */
    public List<? extends StackBean> getChildren() { return Arrays.asList(getVolumes()); };

    public String getCoverImage() {
        return mCoverImage;
    }

    public String getEtag() {
        return mEtag;
    }

    public int getFreeBooksCount() {
        return mFreeBooksCount;
    }

    public String getName() {
        return mName;
    }

    public int getNewBooksCount() {
        return mNewBooksCount;
    }

    public int getOwnedBooksCount() {
        return mOwnedBooksCount;
    }

    public String getSortKey() {
        // Falls back to the name and caches it. With mSortKey null and the name "Alpha", this
        // returns "Alpha" and stores it. A later setName("Beta") still leaves the key as "Alpha"
        // until setSortKey replaces it.
        if (mSortKey == null) {
            mSortKey = mName;
        }
        return mSortKey;
    }

    /**
     * Fixed type segment exposed through StackBean; VolumeBean returns "volumes" here instead.
     */
    public String getTypePath() { return "series"; };

    public String getUuid() {
        return mUuid;
    }

    public VolumeBean[] getVolumes() {
        return mVolumes;
    }

    public void setBooksCount(int booksCount) {
        this.mBooksCount = booksCount;
    }

    public void setBrandUuid(String brandUuid) {
        this.mBrandUuid = brandUuid;
    }

    public void setCoverImage(String coverImage) {
        this.mCoverImage = coverImage;
    }

    public void setEtag(String etag) {
        this.mEtag = etag;
    }

    public void setFreeBooksCount(int freeBooksCount) {
        this.mFreeBooksCount = freeBooksCount;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setNewBooksCount(int newBooksCount) {
        this.mNewBooksCount = newBooksCount;
    }

    public void setOwnedBooksCount(int ownedBooksCount) {
        this.mOwnedBooksCount = ownedBooksCount;
    }

    public void setSortKey(String sortKey) {
        this.mSortKey = sortKey;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public void setVolumes(VolumeBean[] volumes) {
        this.mVolumes = volumes;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // These six keys are put every time, even when the value is null, so the map always holds
        // them.
        values.put("series_uuid", getUuid());
        values.put("series_etag", getEtag());
        values.put("series_name", getName());
        // Goes through getSortKey, so a null key is written as the name and is also cached on the
        // bean.
        values.put("series_sort_key", getSortKey());
        values.put("series_cover_image", getCoverImage());
        values.put("series_brand_uuid", getBrandUuid());

        // A count of 0 or below adds no key. For example, 12 books and 0 free books gives
        // series_books_count=12 and no series_free_books_count, so a database write with these
        // values does not set that column.
        if (getBooksCount() > 0)
            values.put("series_books_count", getBooksCount());

        if (getFreeBooksCount() > 0)
            values.put("series_free_books_count",
                    getFreeBooksCount());

        if (getNewBooksCount() > 0)
            values.put("series_new_books_count",
                    getNewBooksCount());

        if (getOwnedBooksCount() > 0)
            values.put("series_owned_books_count",
                    getOwnedBooksCount());

        return values;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is six strings, then the books, free, new and owned counts, and the Parcel
        // constructor reads the same sequence. Volumes are not written.
        dest.writeString(mName);
        dest.writeString(mUuid);
        dest.writeString(mEtag);
        // Writes the raw field, not getSortKey, so a null sort key stays null across the parcel
        // and is filled from the name lazily on the receiving side.
        dest.writeString(mSortKey);
        dest.writeString(mCoverImage);
        dest.writeString(mBrandUuid);
        dest.writeInt(mBooksCount);
        dest.writeInt(mFreeBooksCount);
        dest.writeInt(mNewBooksCount);
        dest.writeInt(mOwnedBooksCount);
    }
    
    public SeriesBean() {
        // Starting with a non-null array lets getChildren return an empty list instead of
        // throwing.
        mVolumes = new VolumeBean[0];
    }

    /**
     * @param c
     *            Cursor to retrieve data from, positioned at target record
     */
    public SeriesBean(Cursor c) {
        // Every column named here must be in the cursor's projection, since getColumnIndex returns
        // -1 for a missing one. All fields, the name included, use series_
        // columns.
        mName = c.getString(c.getColumnIndex("series_name"));
        mUuid = c.getString(c.getColumnIndex("series_uuid"));
        mEtag = c.getString(c.getColumnIndex("series_etag"));
        mSortKey = c.getString(
                c.getColumnIndex("series_sort_key"));
        mCoverImage = c
                .getString(c.getColumnIndex(
                        "series_cover_image"));
        mBrandUuid = c
                .getString(c.getColumnIndex("series_brand_uuid"));
        mBooksCount = c
                .getInt(c.getColumnIndex("series_books_count"));
        mFreeBooksCount = c
                .getInt(c.getColumnIndex("series_free_books_count"));
        mNewBooksCount = c
                .getInt(c.getColumnIndex("series_new_books_count"));
        mOwnedBooksCount = c
                .getInt(c
                        .getColumnIndex("series_owned_books_count"));

        // Volumes are not read from the cursor; they start empty and must be set separately.
        mVolumes = new VolumeBean[0];
    }

    /**
     * Reads match writeToParcel field for field; a shifted read would put each later value into
     * the wrong field.
     */
    private SeriesBean(Parcel in) {
        mName = in.readString();
        mUuid = in.readString();
        mEtag = in.readString();
        mSortKey = in.readString();
        mCoverImage = in.readString();
        mBrandUuid = in.readString();
        mBooksCount = in.readInt();
        mFreeBooksCount = in.readInt();
        mNewBooksCount = in.readInt();
        mOwnedBooksCount = in.readInt();
        
        // Volumes do not travel in the parcel, so a rebuilt series has none even if the sender had
        // some.
        mVolumes = new VolumeBean[0];
    }
    
    /**
     * Android looks up this static field by name to rebuild SeriesBean objects and arrays.
     */
    public static final Parcelable.Creator<SeriesBean> CREATOR = new Parcelable.Creator<SeriesBean>() {

        @Override
        public SeriesBean createFromParcel(Parcel source) {
            return new SeriesBean(source);
        }

        @Override
        public SeriesBean[] newArray(int size) {
            return new SeriesBean[size];
        }        
    };

}
