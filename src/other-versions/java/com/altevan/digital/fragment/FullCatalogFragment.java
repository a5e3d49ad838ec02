package com.altevan.digital.fragment;

import android.os.Bundle;
import android.provider.BaseColumns;

import androidx.annotation.Nullable;

import com.altevan.digital.fragment.base.TreeFragment;
import com.altevan.digital.provider.BookContract;

/**
 * Full catalog tree over brands, series, volumes and books, answering TreeFragment with each
 * level's columns using the total books count. It starts at the brands level and its URI when
 * nothing else was set. The book level requests both user_is_new and book_is_new but binds
 * book_is_new, and the URI prefix is empty.
 */
public class FullCatalogFragment extends TreeFragment {
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Defaults are applied before the superclass call so TreeFragment already sees a URI and
        // level when it runs; values set earlier are kept.
        if (mUri == null)
            mUri = BookContract.Brands.CONTENT_URI;

        if (mCurrentType == null)
            mCurrentType = "brands";

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public String[] getProjection() {
        // Returns null for any level other than the four handled, so mCurrentType must hold one of
        // them.
        if (mCurrentType.equals("brands")) {
            // Grouping levels use the plain total count (e.g. brand_books_count), not the owned or
            // free variants the other trees use.
            return new String[]{
                    BookContract.Brands.getQualifiedColumn(BaseColumns._ID),
                    BookContract.Brands.getQualifiedColumn("brand_uuid"),
                    BookContract.Brands.getQualifiedColumn("brand_etag"),
                    BookContract.Brands.getQualifiedColumn("brand_name"),
                    BookContract.Brands.getQualifiedColumn("brand_cover_image"),
                    BookContract.Brands.getQualifiedColumn("brand_books_count"),
                    BookContract.Brands.getQualifiedColumn("brand_new_books_count")
            };
        } else if (mCurrentType.equals("series")) {
            return new String[]{
                    BookContract.Series.getQualifiedColumn(BaseColumns._ID),
                    BookContract.Series.getQualifiedColumn("series_uuid"),
                    BookContract.Series.getQualifiedColumn("series_etag"),
                    BookContract.Series.getQualifiedColumn("series_name"),
                    BookContract.Series.getQualifiedColumn("series_cover_image"),
                    BookContract.Series.getQualifiedColumn("series_books_count"),
                    BookContract.Series.getQualifiedColumn("series_new_books_count")
            };
        } else if (mCurrentType.equals("volumes")) {
            return new String[]{
                    BookContract.Volumes.getQualifiedColumn(BaseColumns._ID),
                    BookContract.Volumes.getQualifiedColumn("volume_uuid"),
                    BookContract.Volumes.getQualifiedColumn("volume_etag"),
                    BookContract.Volumes.getQualifiedColumn("volume_name"),
                    BookContract.Volumes.getQualifiedColumn("volume_cover_image"),
                    BookContract.Volumes.getQualifiedColumn("volume_books_count"),
                    BookContract.Volumes.getQualifiedColumn("volume_new_books_count")
            };
        } else if (mCurrentType.equals("books")) {
            // Both user_is_new and the qualified book_is_new are requested, though only
            // book_is_new is bound by getCursorFrom.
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
                    BookContract.Books.getQualifiedColumn("book_is_new"),
                    "price",
                    "is_geo_restricted",
                    "more_info_url"
            };
        }
        return null;
    }

    @Override
    public String[] getCursorFrom() {
        // Each grouping level lists cover, name, total count, _ID and new count in that order,
        // matching the entry layout by position.
        if (mCurrentType.equals("brands")) {
            return new String[]{
                    "brand_cover_image",
                    "brand_name",
                    "brand_books_count",
                    BaseColumns._ID,
                    "brand_new_books_count"
            };
        } else if (mCurrentType.equals("series")) {
            return new String[]{
                    "series_cover_image",
                    "series_name",
                    "series_books_count",
                    BaseColumns._ID,
                    "series_new_books_count"
            };
        } else if (mCurrentType.equals("volumes")) {
            return new String[]{
                    "volume_cover_image",
                    "volume_name",
                    "volume_books_count",
                    BaseColumns._ID,
                    "volume_new_books_count"
            };
        } else if (mCurrentType.equals("books")) {
            // Book binding puts book_is_new in the fifth slot, where grouping levels put the
            // new-books count.
            return new String[]{
                    "cover_image",
                    "title",
                    "page_count",
                    BaseColumns._ID,
                    "book_is_new",
                    "price",
                    "is_geo_restricted",
                    "more_info_url"
            };
        }
        return null;
    }

    @Override
    public String getUriPrefix() {
        // An empty prefix, unlike the "collection" and "free" trees.
        return "";
    }
}
