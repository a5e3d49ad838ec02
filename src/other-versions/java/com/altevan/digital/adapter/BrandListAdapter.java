/*
 * Maps a brand-list cursor onto the shared stack-list adapter by naming the brand columns for
 * etag, uuid, name, cover image and new-book count. The three local cover lookups read the brand
 * UUID from whatever row the adapter's cursor currently points at. They pass it, with the book
 * column "book_brand_uuid", to BookListUtils, so the cursor must already sit on the wanted row.
 */
package com.altevan.digital.adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.altevan.digital.fragment.BannersFragment;
import com.altevan.digital.util.BookListUtils;

/**
 * List adapter for displaying a list of brands.
 */
public class BrandListAdapter extends StackListAdapter {

    public BrandListAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                            int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public String getLocalCollectionCoverUrl() {
        // retrieve the brand uuid
        Cursor cursor = getCursor();
        // getUuidColumn() resolves to "brand_uuid", so this reads that column of the current row,
        // which must be a valid position of the cursor.
        String brandUUID = cursor.getString(cursor.getColumnIndex(getUuidColumn()));
        return BookListUtils.getLocalCollectionCoverUrl(
                mContext, brandUUID, "book_brand_uuid");
    }

    @Override
    public String getLocalFreeCoverUrl() {
        // retrieve the brand uuid
        Cursor cursor = getCursor();
        String brandUUID = cursor.getString(cursor.getColumnIndex(getUuidColumn()));
        return BookListUtils.getLocalFreeCoverUrl(
                mContext, brandUUID, "book_brand_uuid");
    }

    @Override
    public String getLocalBannerCoverUrl(BannersFragment fragment) {
        // retrieve the brand uuid
        Cursor cursor = getCursor();
        String bannerUUID = cursor.getString(cursor.getColumnIndex(getUuidColumn()));
        return BookListUtils.getLocalBannerCoverUrl(
                fragment, bannerUUID, "book_brand_uuid");
    }

    @Override
    public String getEtagColumn() {
        return "brand_etag";
    }

    @Override
    public String getUuidColumn() {
        return "brand_uuid";
    }

    @Override
    public String getNameColumn() {
        return "brand_name";
    }

    @Override
    public String getCoverUrlColumn() {
        return "brand_cover_image";
    }

    @Override
    public String getNewBookCountColumn() {
        return "brand_new_books_count";
    }

    /**
     * Returning null supplies no custom view binder for brand rows.
     */
    @Override
    protected SimpleCursorAdapter.ViewBinder getCustomViewBinder() {
        return null;
    }
}
