package com.altevan.digital.fragment;

import android.provider.BaseColumns;

import com.altevan.digital.adapter.BookListAdapter;
import com.altevan.digital.adapter.StackListAdapter;
import com.altevan.digital.fragment.base.FlatFragment;
import com.altevan.digital.provider.BookContract;

/**
 * Flat book list that supplies FlatFragment with the book columns to query, the columns to bind,
 * its adapter and its sort key.
 */
public class BookFragment extends FlatFragment {

    public static final String TAG = "AlteVan.BookFragment";


    @Override
    public String[] getProjection() {
        // Only _ID and book_uuid are qualified with the books table name; the remaining names are
        // used as given.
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
                "book_is_new",
                "price",
                "is_geo_restricted",
                "more_info_url"
        };
    }

    @Override
    public String[] getCursorFrom() {
        // Source columns for the adapter, matched by position with getCursorTo(), so reordering
        // here changes which view shows which value.
        return new String[]{
                "cover_image",
                "title",
                "page_count",
                BaseColumns._ID,
                "price",
                "is_geo_restricted",
                "more_info_url",
                "user_is_new"
        };
    }

    @Override
    public StackListAdapter createCursorAdapter() {
        // With no activity there is no Context for the adapter, so null is returned instead.
        if (getActivity() == null)
            return null;

        // The cursor starts as null and is supplied later; flags are 0.
        return new BookListAdapter(
                getActivity(),
                mListEntryLayoutResource, null,
                getCursorFrom(),
                getCursorTo(), 0);
    }

    @Override
    public String getStackSortKey() {
        return "sort_key";
    }



}
