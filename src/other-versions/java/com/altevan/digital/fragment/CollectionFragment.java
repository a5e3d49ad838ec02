package com.altevan.digital.fragment;

import android.provider.BaseColumns;

import com.altevan.digital.adapter.StackListAdapter;
import com.altevan.digital.fragment.base.FlattenableTreeFragment;
import com.altevan.digital.provider.BookContract;

/**
 * Collection browser over a brands, series, volumes, books hierarchy, where
 * FlattenableTreeFragment decides the current level in mCurrentType and this class supplies that
 * level's columns. Grouping levels use the owned-books count, books use their own fields. The
 * cover URL comes from the list adapter's collection value, and the pref key and URI prefix tie
 * this tree to its "collection" data.
 */
public class CollectionFragment extends FlattenableTreeFragment {

    @Override
    public String[] getProjection() {
        // mCurrentType must be non-null here; any level name other than the four handled returns
        // null.
        if (mCurrentType.equals("brands")) {
            // Every grouping-level column is qualified with its table; the count shown is the
            // owned-books count rather than a total.
            return new String[]{
                    BookContract.Brands.getQualifiedColumn(BaseColumns._ID),
                    BookContract.Brands.getQualifiedColumn("brand_uuid"),
                    BookContract.Brands.getQualifiedColumn("brand_etag"),
                    BookContract.Brands.getQualifiedColumn("brand_name"),
                    BookContract.Brands.getQualifiedColumn("brand_cover_image"),
                    BookContract.Brands.getQualifiedColumn("brand_owned_books_count"),
                    BookContract.Brands.getQualifiedColumn("brand_new_books_count")
            };
        } else if (mCurrentType.equals("series")) {
            return new String[]{
                    BookContract.Series.getQualifiedColumn(BaseColumns._ID),
                    BookContract.Series.getQualifiedColumn("series_uuid"),
                    BookContract.Series.getQualifiedColumn("series_etag"),
                    BookContract.Series.getQualifiedColumn("series_name"),
                    BookContract.Series.getQualifiedColumn("series_cover_image"),
                    BookContract.Series.getQualifiedColumn("series_owned_books_count"),
                    BookContract.Series.getQualifiedColumn("series_new_books_count")
            };
        } else if (mCurrentType.equals("volumes")) {
            return new String[]{
                    BookContract.Volumes.getQualifiedColumn(BaseColumns._ID),
                    BookContract.Volumes.getQualifiedColumn("volume_uuid"),
                    BookContract.Volumes.getQualifiedColumn("volume_etag"),
                    BookContract.Volumes.getQualifiedColumn("volume_name"),
                    BookContract.Volumes.getQualifiedColumn("volume_cover_image"),
                    BookContract.Volumes.getQualifiedColumn("volume_owned_books_count"),
                    BookContract.Volumes.getQualifiedColumn("volume_new_books_count")
            };
        } else if (mCurrentType.equals("books")) {
            // Book level qualifies only _ID and book_uuid; user_is_new marks newness here, unlike
            // FreeFragment which uses book_is_new.
            return new String[]{
                    BookContract.Books.getQualifiedColumn(BaseColumns._ID),
                    BookContract.Books.getQualifiedColumn("book_uuid"),
                    "title",
                    "page_count",
                    "cover_image",
                    "is_downloaded",
                    "book_archive",
                    "is_owned",
                    "book_version",
                    "downloaded_version",
                    "is_rtl",
                    "user_is_new",
                    "price",
                    "is_geo_restricted",
                    "more_info_url"
            };
        }
        return null;
    }

    @Override
    public String[] getCursorFrom() {
        // Grouping levels share one shape (cover, name, owned count, _ID, new count) so a single
        // entry layout can bind any of them by position.
        if (mCurrentType.equals("brands")) {
            return new String[]{
                    "brand_cover_image",
                    "brand_name",
                    "brand_owned_books_count",
                    BaseColumns._ID,
                    "brand_new_books_count",
            };
        } else if (mCurrentType.equals("series")) {
            return new String[]{
                    "series_cover_image",
                    "series_name",
                    "series_owned_books_count",
                    BaseColumns._ID,
                    "series_new_books_count"
            };
        } else if (mCurrentType.equals("volumes")) {
            return new String[]{
                    "volume_cover_image",
                    "volume_name",
                    "volume_owned_books_count",
                    BaseColumns._ID,
                    "volume_new_books_count"
            };
        } else if (mCurrentType.equals("books")) {
            // Book order differs from the grouping levels: page_count takes the count slot, and
            // the last four entries carry price, geo restriction, newness and link.
            return new String[]{
                    "cover_image",
                    "title",
                    "page_count",
                    BaseColumns._ID,
                    "price",
                    "is_geo_restricted",
                    "user_is_new",
                    "more_info_url"
            };
        }

        return null;
    }

    @Override
    public String getLocalCoverUrl() {
        try {
            // Only a failed cast yields null; any other failure still propagates to the caller.
            return ((StackListAdapter) getListView().getAdapter()).getLocalCollectionCoverUrl();
        } catch (ClassCastException cce) {
            return null;
        }
    }

    @Override
    public String getPrefKey() {
        // Key this tree uses to store its total book count.
        return "collection_total_book_count";
    }

    @Override
    public String getUriPrefix() {
        // Prefix that keeps this tree's URIs apart from the free and full-catalog trees.
        return "collection";
    }
}
