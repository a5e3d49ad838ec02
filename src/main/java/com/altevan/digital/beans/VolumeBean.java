/*
 * Holds one volume's data, including its volume number and the UUID of its parent series. It
 * converts that data between a Cursor row, ContentValues, an Android Parcel and the StackBean
 * interface, under which its books are the children. The Cursor constructor and toContentValues
 * share volume_ column names and must be changed together. Books are never read from a cursor or a
 * parcel: each constructor starts them as an empty array, and only setBooks fills it.
 */
package com.altevan.digital.beans;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

/**
 * Container for volume data
 */
public class VolumeBean extends StackBean {

    private String mUuid;
    private String mName;
    private BookBean[] mBooks;
    private String mEtag;
    private String mSortKey;
    private int mVolumeNumber;
    private String mCoverImage;
    /**
     * Links the volume to its parent series and is stored as volume_series_uuid.
     */
    private String mSeriesUuid;
    /**
     * All four counts start at 0, and toContentValues writes a count only when it is above 0.
     */
    private int mBooksCount;
    private int mFreeBooksCount = 0;
    private int mNewBooksCount = 0;
    private int mOwnedBooksCount = 0;

    public static final String TAG = "AlteVan.VolumeBean";
    
    @Override
    public int describeContents() {
        return 0;
    }

    public BookBean[] getBooks() {
        return mBooks;
    }

    public int getBooksCount() {
        return mBooksCount;
    }
    
    /**
     * Fixed-size list backed by mBooks: set() writes through and add or remove throw. After
     * setBooks(null), this call throws NullPointerException.
     */
    public List<? extends StackBean> getChildren() { return Arrays.asList(getBooks()); };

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

    public String getSeriesUuid() {
        return mSeriesUuid;
    }

    public String getSortKey() {
        // Falls back to the name and caches it. With mSortKey null and the name "Vol. 3", this
        // returns "Vol. 3" and keeps it even after setName changes the name, until setSortKey
        // replaces it.
        if (mSortKey == null) {
            mSortKey = mName;
        }
        return mSortKey;
    }

    /**
     * Fixed type segment exposed through StackBean; SeriesBean returns "series" instead.
     */
    public String getTypePath() { return "volumes"; };    

    public String getUuid() {
        return mUuid;
    }

    public int getVolumeNumber() {
        return mVolumeNumber;
    }

    public void setBooks(BookBean[] books) {
        this.mBooks = books;
    }

    public void setBooksCount(int booksCount) {
        this.mBooksCount = booksCount;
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

    public void setSeriesUuid(String seriesUuid) {
        this.mSeriesUuid = seriesUuid;
    }

    public void setSortKey(String sortKey) {
        this.mSortKey = sortKey;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public void setVolumeNumber(int volumeNumber) {
        this.mVolumeNumber = volumeNumber;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("volume_uuid", getUuid());
        values.put("volume_name", getName());
        values.put("volume_etag", getEtag());
        values.put("volume_cover_image", getCoverImage());
        // Uses getSortKey, so a null key is written as the name and is cached on the bean.
        values.put("volume_sort_key", getSortKey());
        // The volume number is always written, 0 included, unlike the counts below.
        values.put("volume_number", getVolumeNumber());
        values.put("volume_series_uuid", getSeriesUuid());

        // A count of 0 or below adds no key. For example, 5 books and 0 owned gives
        // volume_books_count=5 and no volume_owned_books_count, so a database write with these
        // values does not set that column.
        if (getBooksCount() > 0)
            values.put("volume_books_count", getBooksCount());

        if (getFreeBooksCount() > 0)
            values.put("volume_free_books_count", getFreeBooksCount());

        if (getNewBooksCount() > 0)
            values.put("volume_new_books_count", getNewBooksCount());

        if (getOwnedBooksCount() > 0)
            values.put("volume_owned_books_count", getOwnedBooksCount());

        return values;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is name, uuid, etag, sort key, volume number, cover image and series UUID,
        // then the four counts, and the Parcel constructor must read in that order. Books are not
        // written, and the raw sort key is written, so a null key stays null.
        dest.writeString(mName);
        dest.writeString(mUuid);
        dest.writeString(mEtag);
        dest.writeString(mSortKey);
        dest.writeInt(mVolumeNumber);
        dest.writeString(mCoverImage);
        dest.writeString(mSeriesUuid);
        dest.writeInt(mBooksCount);
        dest.writeInt(mFreeBooksCount);
        dest.writeInt(mNewBooksCount);
        dest.writeInt(mOwnedBooksCount);
    }

    
    public VolumeBean() {
        mBooks = new BookBean[0];
    }

    /**
     * @param c
     *            Cursor to retrieve data from, positioned at target record
     */
    public VolumeBean(Cursor c) {
        // Every column named here must be in the cursor's projection, since getColumnIndex returns
        // -1 for a missing one.
        mName = c.getString(c.getColumnIndex("volume_name"));
        mUuid = c.getString(c.getColumnIndex("volume_uuid"));
        mEtag = c.getString(c.getColumnIndex("volume_etag"));
        mSortKey = c.getString(c.getColumnIndex("volume_sort_key"));
        mVolumeNumber = c.getInt(c.getColumnIndex("volume_number"));
        mCoverImage = c.getString(c.getColumnIndex("volume_cover_image"));
        mSeriesUuid = c.getString(c.getColumnIndex("volume_series_uuid"));
        mBooksCount = c.getInt(c.getColumnIndex("volume_books_count"));
        mFreeBooksCount = c.getInt(c.getColumnIndex("volume_free_books_count"));
        mNewBooksCount = c.getInt(c.getColumnIndex("volume_new_books_count"));
        mOwnedBooksCount = c.getInt(c.getColumnIndex("volume_owned_books_count"));

        // Books are not read from the cursor; they start empty and must be set separately.
        mBooks = new BookBean[0];
    }

    /**
     * Reads mirror writeToParcel one for one. Moving the int read of mVolumeNumber, for instance,
     * would shift every later string and int into the wrong field.
     */
    private VolumeBean(Parcel in) {
        mName = in.readString();
        mUuid = in.readString();
        mEtag = in.readString();
        mSortKey = in.readString();
        mVolumeNumber = in.readInt();
        mCoverImage = in.readString();
        mSeriesUuid = in.readString();
        mBooksCount = in.readInt();
        mFreeBooksCount = in.readInt();
        mNewBooksCount = in.readInt();
        mOwnedBooksCount = in.readInt();
        
        // Books do not travel in the parcel, so a rebuilt volume has an empty book array.
        mBooks = new BookBean[0];
    }

    /**
     * Android looks up this static field by name to rebuild VolumeBean objects and arrays.
     */
    public static final Parcelable.Creator<VolumeBean> CREATOR = new Parcelable.Creator<VolumeBean>() {

        @Override
        public VolumeBean createFromParcel(Parcel source) {
            return new VolumeBean(source);
        }

        @Override
        public VolumeBean[] newArray(int size) {
            return new VolumeBean[size];
        }        
    };    
}
