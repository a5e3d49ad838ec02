/*
 * Holds a brand's name, identifiers and book counts, and converts them between an Android Parcel,
 * a Cursor row and ContentValues that use "brand_"-prefixed column names. Its series array is
 * never parcelled or read from the database: every constructor starts it empty, and only setSeries
 * fills it. getChildren exposes those series as the brand's children in the stack tree.
 * toContentValues leaves out counts that are not positive, so an update with these values keeps
 * the counts already stored.
 */
package com.altevan.digital.beans;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class BrandBean extends StackBean {
    public static final String TAG = "AlteVan.BrandBean";
    
    /**
     * Rebuilds a BrandBean through the private parcel constructor; series are not restored.
     */
    public static final Parcelable.Creator<BrandBean> CREATOR = new Parcelable.Creator<BrandBean>() {
        @Override
        public BrandBean createFromParcel(Parcel in) {
            return new BrandBean(in);
        }

        @Override
        public BrandBean[] newArray(int size) {
            return new BrandBean[size];
        }
    };

    private String          mName;
    private String          mUuid;
    private String          mSortKey;
    private String          mCoverImage;
    private int             mBooksCount = 0;
    private int             mFreeBooksCount = 0;
    private int             mNewBooksCount = 0;
    private int             mOwnedBooksCount = 0;
    private SeriesBean[]    mSeries;
    private String          mEtag;

    /**
     * Starts with an empty series array so getChildren returns an empty list instead of failing.
     */
    public BrandBean() {
        mSeries = new SeriesBean[0];
    }

    /**
     * Reads the current row by column name, so the cursor must be positioned on a row that has
     * every listed column. Series are not loaded from the row.
     */
    public BrandBean(Cursor cursor) {
        mName = cursor.getString(cursor.getColumnIndex("brand_name"));
        mUuid = cursor.getString(cursor.getColumnIndex("brand_uuid"));
        mSortKey = cursor.getString(cursor.getColumnIndex("brand_sort_key"));
        mCoverImage = cursor.getString(cursor.getColumnIndex("brand_cover_image"));
        mEtag = cursor.getString(cursor.getColumnIndex("brand_etag"));
        mBooksCount = cursor.getInt(cursor.getColumnIndex("brand_books_count"));
        mFreeBooksCount = cursor.getInt(cursor.getColumnIndex("brand_free_books_count"));
        mNewBooksCount = cursor.getInt(cursor.getColumnIndex("brand_new_books_count"));
        mOwnedBooksCount = cursor.getInt(cursor.getColumnIndex("brand_owned_books_count"));
        mSeries = new SeriesBean[0];
    }

    /**
     * Reads in the same order writeToParcel writes: five strings, then four counts.
     */
    private BrandBean(Parcel in) {
        mName = in.readString();
        mUuid = in.readString();
        mSortKey = in.readString();
        mCoverImage = in.readString();
        mEtag = in.readString();
        mBooksCount = in.readInt();
        mFreeBooksCount = in.readInt();
        mNewBooksCount = in.readInt();
        mOwnedBooksCount = in.readInt();
        mSeries = new SeriesBean[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBooksCount() {
        return mBooksCount;
    }

    /**
     * Wraps the series array as a fixed-size list view, so adding to or removing from the list is
     * not supported.
     */
    @Override
    public List<? extends StackBean> getChildren() {
        return Arrays.asList(getSeries());
    }

    @Override
    public String getCoverImage() {
        return mCoverImage;
    }

    public String getEtag() {
        return mEtag;
    }

    public int getFreeBooksCount() {
        return mFreeBooksCount;
    }

    @Override
    public String getName() {
        return mName;
    }

    public int getNewBooksCount() {
        return mNewBooksCount;
    }

    public int getOwnedBooksCount() {
        return mOwnedBooksCount;
    }

    public SeriesBean[] getSeries() {
        return mSeries;
    }

    /**
     * Falls back to the name and stores it, so later calls return that value even if the name
     * changes afterwards. A bean with neither a sort key nor a name returns null.
     */
    public String getSortKey() {
        if (mSortKey == null) {
            mSortKey = mName;
        }
        return mSortKey;
    }

    @Override
    public String getTypePath() {
        return "brands";
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    public void setBooksCount(int booksCount) {
        mBooksCount = booksCount;
    }

    public void setCoverImage(String coverImage) {
        mCoverImage = coverImage;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    public void setFreeBooksCount(int freeBooksCount) {
        mFreeBooksCount = freeBooksCount;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setNewBooksCount(int newBooksCount) {
        mNewBooksCount = newBooksCount;
    }

    public void setOwnedBooksCount(int ownedBooksCount) {
        mOwnedBooksCount = ownedBooksCount;
    }

    public void setSeries(SeriesBean[] series) {
        mSeries = series;
    }

    public void setSortKey(String sortKey) {
        mSortKey = sortKey;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    /**
     * Text columns are always put, even when null, while counts are put only when above zero. For
     * example, a brand with 12 books and 0 free books gets "brand_books_count" = 12 and no
     * "brand_free_books_count" entry.
     */
    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put("brand_uuid", this.getUuid());
        values.put("brand_name", this.getName());
        // Goes through getSortKey, so a missing sort key is saved as the name.
        values.put("brand_sort_key", this.getSortKey());
        values.put("brand_cover_image", this.getCoverImage());
        values.put("brand_etag", this.getEtag());
        if (getBooksCount() > 0){
            values.put("brand_books_count", this.getBooksCount());
        }
        if (getFreeBooksCount() > 0){
            values.put("brand_free_books_count", this.getFreeBooksCount());
        }
        if (getNewBooksCount() > 0){
            values.put("brand_new_books_count", this.getNewBooksCount());
        }
        if (getOwnedBooksCount() > 0){
            values.put("brand_owned_books_count", this.getOwnedBooksCount());
        }
        return values;
    }

    /**
     * Parcels only the scalar fields, so the series array is lost when a brand crosses a parcel
     * boundary.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mUuid);
        dest.writeString(mSortKey);
        dest.writeString(mCoverImage);
        dest.writeString(mEtag);
        dest.writeInt(mBooksCount);
        dest.writeInt(mFreeBooksCount);
        dest.writeInt(mNewBooksCount);
        dest.writeInt(mOwnedBooksCount);
    }
}
