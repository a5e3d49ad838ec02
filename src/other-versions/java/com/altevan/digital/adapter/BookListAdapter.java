package com.altevan.digital.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.altevan.digital.R;
import com.altevan.digital.fragment.BannersFragment;
import com.altevan.digital.fragment.base.FlatFragment;
import com.altevan.digital.provider.DownloadContract;
import com.altevan.digital.ui.BookButton;

/**
 * List adapter for displaying a list of books.
 */
public class BookListAdapter extends StackListAdapter {

    /**
     * mContext is cast to Activity when binding the action button, so this adapter must be built
     * with an Activity context.
     */
    private Context mContext;

    public BookListAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                           int flags) {
        super(context, layout, c, from, to, flags);
        mContext = context;
    }

    /**
     * These column names must exist in the cursor. The binder below also reads book_uuid, title,
     * book_archive, is_owned, price, is_downloaded, is_geo_restricted and more_info_url directly,
     * and a missing column makes getColumnIndex return -1.
     */
    @Override
    public String getEtagColumn() {
        return "book_version";
    }

    @Override
    public String getUuidColumn() {
        return "book_uuid";
    }

    @Override
    public String getNameColumn() {
        return "title";
    }

    @Override
    public String getCoverUrlColumn() {
        return "cover_image";
    }

    @Override
    public String getNewBookCountColumn() {
        return "user_is_new";
    }

    @Override
    public String getLocalCollectionCoverUrl() {
        // In the case of a BookListAdapter, there is no concept of a collection so return
        // null.
        return null;
    }

    /**
     * Books have no free or banner cover of their own. Like the collection cover, this always
     * returns null.
     */
    @Override
    public String getLocalFreeCoverUrl() {
        return null;
    }

    @Override
    public String getLocalBannerCoverUrl(BannersFragment fragment) {
        // This is not a banner so no need to return this.
        return null;
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder getCustomViewBinder() {
        return new BookListViewBinder();
    }

    /**
     * Set the text for a particular view.  Extend this method to further customize subclasses
     * when binding data.
     *
     * @param view       The view to set text on.
     * @param pageString The page string.
     */
    @Override
    public void setViewText(TextView view, String pageString) {
        // "1" becomes "1 Page" and "12" becomes "12 Pages". Views other than the page count get
        // the text unchanged. pageString must not be null here.
        if (view.getId() == R.id.book_page_count) {
            // Use the singular word for a single page.
            String pageWord = pageString.equals("1") ? "Page" : "Pages";
            pageString = String.format("%s %s", pageString, pageWord);
        }
        view.setText(pageString);
    }

    /**
     * Get the fragment reference.
     *
     * @return The fragment reference.
     */
    public FlatFragment getFragment() {
        return mFragment;
    }

    /**
     * Returning false hands the view back to SimpleCursorAdapter's default binding.
     */
    protected class BookListViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * Bind an object to a given view in the SimpleCursorAdapter.
         *
         * @param view        The view to be bound to the data.
         * @param cursor      The data cursor.
         * @param columnIndex The index of the column containing the data value.
         * @return True if the binding was handled in the
         * ViewBinder.  Otherwise, return false.
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean handledBinding = true;
            // Handle the book downloading state.
            if (view.getId() == R.id.downloading) {
                // Hide the downloading view by default, then check for an active download, and
                // display the downloading view if needed.
                view.setVisibility(View.GONE);
                // A provider query runs for each bound row on the binding thread. Any row in the
                // result means a download for that uuid is active.
                String uuid = cursor.getString(cursor.getColumnIndex("book_uuid"));
                // Build a content URI out of the UUID to find the download task.
                Uri downloadUri = DownloadContract.Downloads.CONTENT_URI.buildUpon().appendPath
                        (uuid).build();
                final ContentResolver contentResolver = view.getContext().getContentResolver();
                Cursor c = contentResolver.query(downloadUri, null, null, null, null);
                if (c.moveToFirst()) {
                    view.setVisibility(View.VISIBLE);
                }
                c.close();
            }
            // Handle the action button for the book.  The BookButton manages state internally.
            else if (view.getId() == R.id.action_button && view instanceof BookButton) {
                BookButton actionButton = (BookButton) view;

                String bookUuid = cursor.getString(
                        cursor.getColumnIndex("book_uuid"));
                // only bind the button when there is a book uuid.
                if (bookUuid != null) {

                    String bookName = cursor.getString(
                            cursor.getColumnIndex("title"));
                    String bookArchive = cursor.getString(
                            cursor.getColumnIndex("book_archive"));
                    // The integer flags count as true when greater than 0, so 0 or a NULL column
                    // gives false.
                    Boolean bookOwned =
                            cursor.getInt(cursor.getColumnIndex
                                    ("is_owned")
                            )
                                    > 0;
                    Float bookPrice =
                            cursor.getFloat(cursor.getColumnIndex
                                    ("price")
                            );
                    Boolean bookDownloaded =
                            cursor.getInt(cursor.getColumnIndex
                                    ("is_downloaded")
                            )
                                    > 0;

                    Boolean geoRestricted =
                            cursor.getInt(cursor.getColumnIndex
                                    ("is_geo_restricted")
                            )
                                    > 0;

                    String moreInfo =
                            cursor.getString(cursor.getColumnIndex
                                    ("more_info_url"));

                    actionButton.updateButtonInfo(
                            (Activity) mContext,
                            bookUuid,
                            bookName,
                            moreInfo,
                            bookDownloaded,
                            bookOwned,
                            geoRestricted,
                            bookPrice);
                    // Enabled and visible are set on every successful bind, because row views are
                    // reused across books.
                    actionButton.setEnabled(true);
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    handledBinding = false;
                }
            } else {
                handledBinding = false;
            }
            return handledBinding;
        }
    }
}
