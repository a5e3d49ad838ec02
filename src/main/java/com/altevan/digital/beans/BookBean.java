/*
 * Holds one book's metadata and converts it between three forms: an Android Parcel, a database row
 * read from a Cursor or written as ContentValues, and a Base64 string of Java-serialized pages
 * kept in the "pages" column. The parcel constructor and writeToParcel must read and write the
 * fields in exactly the same order. getCreatorContentValues and getGenreContentValues turn the
 * creator and genre arrays into separate rows keyed by the book uuid. Some fields travel only
 * through parcels and setters: mIsFree and mSeriesSortKey are neither read from the cursor nor
 * written to ContentValues, and mGenres is neither parcelled nor stored in a column.
 */
package com.altevan.digital.beans;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import app.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookBean extends StackBean {
    public static final String TAG = "AlteVan.BookBean";
    
    /**
     * Rebuilds a BookBean through the private parcel constructor, so a parcel written by
     * writeToParcel can be read back.
     */
    public static final Parcelable.Creator<BookBean> CREATOR = new Parcelable.Creator<BookBean>() {
        @Override
        public BookBean createFromParcel(Parcel in) {
            return new BookBean(in);
        }

        @Override
        public BookBean[] newArray(int size) {
            return new BookBean[size];
        }
    };
    private String      mBookUuid;
    private String      mTitle;
    private String      mDescription;
    private String      mCoverImage;
    private String      mBookArchive;
    private String      mBookVersion;
    private String      mModifiedAt;
    private String      mReleaseDate;
    private String      mSortKey;
    private String      mSearchText;
    private String      mMoreInfoUrl;
    /**
     * Page count, issue number and price default to zero, and toContentValuesWithoutNulls treats
     * zero page count and zero price as "no value".
     */
    private int         mPageCount    = 0;
    private String      mBrandUuid;
    private String      mSeriesUuid;
    private String[]    mGenres;
    private String      mVolumeUuid;
    private String      mBookUuidGoogle;
    private int         mIssueNumber  = 0;
    private float       mPrice        = 0.0f;
    private boolean     mIsRtl        = false;
    private boolean     mIsFree       = false;
    private boolean     mIsNew        = false;
    private boolean     mIsGeoRestricted = false;
    /**
     * Public, and also filled by setSerializedPages when a bean is built from a cursor.
     */
    public PageBean[]   mPages;
    public String       mNextInSeries;
    private String      mSeriesSortKey;

    public CreatorBean[] mCreators;

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving or adding one on either
     * side shifts every later read. mSeriesSortKey comes right after mMoreInfoUrl in both methods,
     * not in field-declaration order.
     */
    private BookBean(Parcel in) {
        mBookUuid           = in.readString();
        mTitle              = in.readString();
        mDescription        = in.readString();
        mCoverImage         = in.readString();
        mBookArchive        = in.readString();
        mBookVersion        = in.readString();
        mModifiedAt         = in.readString();
        mReleaseDate        = in.readString();
        mSortKey            = in.readString();
        mSearchText         = in.readString();
        mMoreInfoUrl        = in.readString();
        mSeriesSortKey      = in.readString();
        mPageCount          = in.readInt();
        mBrandUuid          = in.readString();
        mSeriesUuid         = in.readString();
        mVolumeUuid         = in.readString();
        mBookUuidGoogle     = in.readString();
        mIssueNumber        = in.readInt();
        mPrice              = in.readFloat();
        // Booleans are stored as single bytes, where 1 means true and any other value means false.
        mIsRtl              = (in.readByte() == 1);
        mIsFree             = (in.readByte() == 1);
        mIsNew              = (in.readByte() == 1);
        mIsGeoRestricted    = (in.readByte() == 1 ? true : false);
        // Creators are read before mNextInSeries and pages after it, matching the write order.
        mCreators           = in.createTypedArray(CreatorBean.CREATOR);
        mNextInSeries       = in.readString();
        mPages              = in.createTypedArray(PageBean.CREATOR);
    }

    public BookBean() {
    }

    /**
     * Reads the current row by column name, so the cursor must already be positioned on a row and
     * must contain every named column. The flags become true for any stored integer above zero.
     * mIsFree, mSeriesSortKey, mCreators and mGenres are not read here.
     */
    public BookBean(Cursor cursor) {
        mBookUuid           = cursor.getString(cursor.getColumnIndex("book_uuid"));
        mTitle              = cursor.getString(cursor.getColumnIndex("title"));
        mDescription        = cursor.getString(cursor.getColumnIndex("description"));
        mCoverImage         = cursor.getString(cursor.getColumnIndex("cover_image"));
        mBookArchive        = cursor.getString(cursor.getColumnIndex("book_archive"));
        mBookVersion        = cursor.getString(cursor.getColumnIndex("book_version"));
        mModifiedAt         = cursor.getString(cursor.getColumnIndex("modified_at"));
        mReleaseDate        = cursor.getString(cursor.getColumnIndex("release_date"));
        mSortKey            = cursor.getString(cursor.getColumnIndex("sort_key"));
        mSearchText         = cursor.getString(cursor.getColumnIndex("search_text"));
        mMoreInfoUrl        = cursor.getString(cursor.getColumnIndex("more_info_url"));
        mBrandUuid          = cursor.getString(cursor.getColumnIndex("book_brand_uuid"));
        mSeriesUuid         = cursor.getString(cursor.getColumnIndex("book_series_uuid"));
        mPageCount          = cursor.getInt(cursor.getColumnIndex("page_count"));
        mVolumeUuid         = cursor.getString(cursor.getColumnIndex("book_volume_uuid"));
        mBookUuidGoogle     = cursor.getString(cursor.getColumnIndex("book_uuid_google"));
        mIssueNumber        = cursor.getInt(cursor.getColumnIndex("issue_number"));
        mPrice              = cursor.getFloat(cursor.getColumnIndex("price"));
        mIsRtl              = (cursor.getInt(cursor.getColumnIndex("is_rtl")) > 0);
        mIsNew              = (cursor.getInt(cursor.getColumnIndex("book_is_new")) > 0);
        mIsGeoRestricted    = (cursor.getInt(cursor.getColumnIndex("is_geo_restricted")) > 0);
        mNextInSeries       = cursor.getString(cursor.getColumnIndex("next_in_series"));
        // The "pages" column holds the Base64 string produced by getSerializedPages, decoded back
        // into mPages.
        setSerializedPages(cursor.getString(cursor.getColumnIndex("pages")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBookArchive() {
        return mBookArchive;
    }

    public String getBookUuid() {
        return mBookUuid;
    }

    public String getBookUuidGoogle() {
        return mBookUuidGoogle;
    }

    public String getBookVersion() {
        return mBookVersion;
    }

    public String getBrandUuid() {
        return mBrandUuid;
    }

    /**
     * Books are leaves of the stack tree, so this returns null rather than an empty list.
     */
    @Override
    public List<? extends StackBean> getChildren() {
        return null;
    }

    @Override
    public String getCoverImage() {
        return mCoverImage;
    }

    /**
     * Builds one row per creator in array order, with sort_order taken from the position: three
     * creators get 0, 1 and 2. Each row carries this book's uuid so it can be linked back to the
     * book.
     */
    public ArrayList<ContentValues> getCreatorContentValues() {
        ArrayList<ContentValues> creators = new ArrayList<ContentValues>();
        int sortOrder = 0;
        for (CreatorBean creator : getCreators()) {
            ContentValues contentValues = creator.toContentValues();
            contentValues.put("sort_order", sortOrder);
            contentValues.put("creator_book_uuid", getBookUuid());
            creators.add(contentValues);
            sortOrder++;
        }
        return creators;
    }

    public CreatorBean[] getCreators() {
        return mCreators;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Builds one row per genre string, each with the genre name and this book's uuid. A genre that
     * appears twice produces two identical rows.
     */
    public ArrayList<ContentValues> getGenreContentValues() {
        ArrayList<ContentValues> genres = new ArrayList<ContentValues>();

        for (String genre : getGenres()) {
            ContentValues cv = new ContentValues();
            cv.put("name", genre);
            cv.put("genre_book_uuid", getBookUuid());
            genres.add(cv);
        }
        return genres;
    }
    
    public String[] getGenres() {
        return mGenres;
    }

    public int getIssueNumber() {
        return mIssueNumber;
    }

    public String getModifiedAt() {
        return mModifiedAt;
    }

    public String getMoreInfoUrl() {
        return mMoreInfoUrl;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    public String getNextInSeries() {
        return mNextInSeries;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public PageBean[] getPages() {
        return mPages;
    }

    public float getPrice() {
        return mPrice;
    }

    public String getReleaseDate() {
        return mReleaseDate;
    }

    public String getSearchText() {
        return mSearchText;
    }

    /**
     * Reverses getSerializedPages by Base64-decoding the string and reading a PageBean array from
     * a Java object stream. On any failure mPages keeps its earlier value.
     */
    private void setSerializedPages(String data){
        byte[] binaryData;
        try {
            binaryData = Base64.decode(data, Base64.DEFAULT);
        } catch(NoClassDefFoundError e) {
            // If the Base64 class fails to initialise, decoding is retried with the literal flag
            // value 0.
            binaryData = Base64.decode(data, 0);
        } catch (NullPointerException e) {
            // If decoding throws a NullPointerException, it is reported and the method returns
            // before any stream is opened, leaving mPages unset.
            AppLogger.reportError("AlteVan.BookBean", "Null pointer: "+ e);
            return;
        }

        // The cast requires the stream to hold a PageBean array; a class or stream error is only
        // logged.
        try(ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(binaryData))) {
            PageBean[] o = (PageBean[]) ois.readObject();
            mPages = o;
        } catch (ClassNotFoundException | IOException e) {
            AppLogger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Writes the pages array with Java serialization and encodes the bytes as Base64 text, so it
     * can be stored in the "pages" column and restored by setSerializedPages. Returns null if
     * writing fails with an IOException.
     */
    public String getSerializedPages() {
        String ret = null;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(getPages());
            try {
                // Uses the same fallback to flag value 0 as decoding, so both directions use
                // matching Base64 settings.
                ret = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            } catch(NoClassDefFoundError e) {
                ret = new String(Base64.encode(baos.toByteArray(), 0));
            }
        } catch (IOException e) {
            AppLogger.error(TAG, e.getMessage(), e);
        } finally {
            // oos is still null if the constructor threw, so the NullPointerException is caught
            // together with close failures.
            try{
                oos.close();
                baos.close();
            }
            catch (NullPointerException | IOException ex){
                // no need to do anything here
            }
        }
        return ret;
    }

    public String getSeriesSortKey() {
        return mSeriesSortKey;
    }

    public String getSeriesUuid() {
        return mSeriesUuid;
    }

    public String getSortKey() {
        return mSortKey;
    }

    /**
     * Trims on read and leaves the stored title untouched, so getName and the "title" column both
     * get the trimmed text.
     */
    public String getTitle() {
        return mTitle != null ? mTitle.trim() : null;
    }

    @Override
    public String getTypePath() {
        return "books";
    }

    @Override
    public String getUuid() {
        return getBookUuid();
    }

    public String getVolumeUuid() {
        return mVolumeUuid;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public boolean isGeoRestricted() {
        return mIsGeoRestricted;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isRtl() {
        return mIsRtl;
    }

    public void setBookArchive(String bookArchive) {
        mBookArchive = bookArchive;
    }

    public void setBookUuid(String bookUuid) {
        mBookUuid = bookUuid;
    }

    public void setBookUuidGoogle(String bookUuidGoogle) {
        mBookUuidGoogle = bookUuidGoogle;
    }

    public void setBookVersion(String bookVersion) {
        mBookVersion = bookVersion;
    }

    public void setBrandUuid(String brandUuid) {
        mBrandUuid = brandUuid;
    }

    public void setCoverImage(String coverImage) {
        mCoverImage = coverImage;
    }

    public void setCreators(CreatorBean[] creators) {
        mCreators = creators;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setGenres(String[] genres) {
        mGenres = genres;
    }

    public void setIsFree(boolean isFree) {
        mIsFree = isFree;
    }

    public void setIsGeoRestricted(boolean isGeoRestricted) {
        mIsGeoRestricted = isGeoRestricted;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    public void setIsRtl(boolean rtl) {
        mIsRtl = rtl;
    }
    
    public void setIssueNumber(int issueNumber) {
        mIssueNumber = issueNumber;
    }

    public void setModifiedAt(String modifiedAt) {
        mModifiedAt = modifiedAt;
    }
    
    public void setMoreInfoUrl(String moreInfoUrl) {
        mMoreInfoUrl = moreInfoUrl.trim();
    }

    public void setNextInSeries(String nextInSeries) {
        mNextInSeries = nextInSeries;
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
    }

    public void setPages(PageBean[] pages) {
        mPages = pages;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    public void setReleaseDate(String releaseDate) {
        mReleaseDate = releaseDate;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public void setSeriesSortKey(String seriesSortKey) {
        mSeriesSortKey = seriesSortKey;
    }

    public void setSeriesUuid(String seriesUuid) {
        mSeriesUuid = seriesUuid;
    }

    public void setSortKey(String sortKey) {
        mSortKey = sortKey;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setVolumeUuid(String volumeUuid) {
        mVolumeUuid = volumeUuid;
    }

    /**
     * Maps each stored field to its column name, the same names the Cursor constructor reads,
     * except "pages". Boolean flags go in as Booleans and numbers as Integer or Float.
     */
    private ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put("book_uuid", this.getBookUuid());
        values.put("title", this.getTitle());
        values.put("description", this.getDescription());
        values.put("cover_image", this.getCoverImage());
        values.put("book_archive", this.getBookArchive());
        values.put("book_version", this.getBookVersion());
        values.put("modified_at", this.getModifiedAt());
        values.put("release_date", this.getReleaseDate());
        values.put("sort_key", this.getSortKey());
        values.put("search_text", this.getSearchText());
        values.put("more_info_url", this.getMoreInfoUrl());
        values.put("page_count", this.getPageCount());
        values.put("book_brand_uuid", this.getBrandUuid());
        values.put("book_series_uuid", this.getSeriesUuid());
        values.put("book_volume_uuid", this.getVolumeUuid());
        values.put("book_uuid_google", this.getBookUuidGoogle());
        values.put("issue_number", this.getIssueNumber());
        values.put("is_rtl", this.isRtl());
        values.put("book_is_new", this.isNew());
        values.put("is_geo_restricted", this.isGeoRestricted());
        values.put("price", this.mPrice);
        values.put("next_in_series", this.mNextInSeries);
        return values;
    }

    /**
     * Return ContentValues without null values, zero page count or price, and the RTL flag
     * @param excludeIsNew whether to leave the new and geo-restricted flags out of the resulting {@link ContentValues} object
     * @return {@link ContentValues} without null values
     */
    public ContentValues toContentValuesWithoutNulls(boolean excludeIsNew){
        // Copies all values into a second object and removes entries from the copy, while the loop
        // walks the untouched original so the set being iterated is never changed.
        ContentValues contentValues = toContentValues();
        ContentValues resultValues = new ContentValues();
        resultValues.putAll(contentValues);
        // The new and geo-restricted flags are dropped here, before the loop, because they are
        // Booleans and would never match the null check.
        if (excludeIsNew){
            resultValues.remove("book_is_new");
            resultValues.remove("is_geo_restricted");
        }
        // Example: page_count 0, price 0.0, a null description and is_rtl true give a result
        // without page_count, price, description or is_rtl, while every other non-null column
        // stays.
        for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.equals("page_count")){
                // we have to do 1-step casting from Object to String
                // and only then to int. can't cast Object to int
                if (Integer.parseInt(value.toString()) == 0){
                    resultValues.remove(key);
                }
            } else if (key.equals("price")){
                // we have to do 1-step casting from Object to String
                // and only then to float. can't cast Object to float
                if (Float.parseFloat(value.toString()) == 0){
                    resultValues.remove(key);
                }
            } else if (key.equals("is_rtl")){
                resultValues.remove(key);
            } else {
                if (value == null){
                    resultValues.remove(key);
                }
            }
        }
        return resultValues;
    }

    /**
     * Identifies the bean by its uuid alone, which is null for a bean whose uuid was never set.
     */
    @Override
    public String toString() {
        return this.getBookUuid();
    }

    /**
     * The write order here is the contract the parcel constructor reads back; the flag 0 passed
     * for nested arrays means no special write flags. mGenres is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBookUuid);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mCoverImage);
        dest.writeString(mBookArchive);
        dest.writeString(mBookVersion);
        dest.writeString(mModifiedAt);
        dest.writeString(mReleaseDate);
        dest.writeString(mSortKey);
        dest.writeString(mSearchText);
        dest.writeString(mMoreInfoUrl);
        dest.writeString(mSeriesSortKey);
        dest.writeInt(mPageCount);
        dest.writeString(mBrandUuid);
        dest.writeString(mSeriesUuid);
        dest.writeString(mVolumeUuid);
        dest.writeString(mBookUuidGoogle);
        dest.writeInt(mIssueNumber);
        dest.writeFloat(mPrice);
        dest.writeByte((byte) (mIsRtl ? 1 : 0));
        dest.writeByte((byte) (mIsFree ? 1 : 0));
        dest.writeByte((byte) (mIsNew ? 1 : 0));
        dest.writeByte((byte) (mIsGeoRestricted ? 1 : 0));
        // Typed arrays are written with their length, so the reader recreates them through the
        // element CREATOR.
        dest.writeTypedArray(mCreators, 0);
        dest.writeString(mNextInSeries);
        dest.writeTypedArray(mPages, 0);
    }
}
