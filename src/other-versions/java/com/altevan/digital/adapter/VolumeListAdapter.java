/*
 * Binds book volume rows for the stack list, mirroring the series adapter with volume column
 * names. Local cover lookups read the volume uuid from the cursor's current row and pass it to
 * BookListUtils with the books column that ties a book to its volume.
 */
package com.altevan.digital.adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.altevan.digital.fragment.BannersFragment;
import com.altevan.digital.util.BookListUtils;

public class VolumeListAdapter extends StackListAdapter {


    public VolumeListAdapter(Context context, int layout, Cursor c, String[] from,
                             int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public String getLocalCollectionCoverUrl() {
        // Get UUID before making query
        Cursor cursor = this.getCursor();
        String uuid = cursor.getString(cursor.getColumnIndex(this.getUuidColumn()));

        // book_volume_uuid names the books column matched against this uuid; the same pairing is
        // used for free and banner covers below.
        return BookListUtils.getLocalCollectionCoverUrl(mContext, uuid, "book_volume_uuid");
    }

    @Override
    public String getLocalFreeCoverUrl() {
        // Get UUID before making query
        Cursor cursor = this.getCursor();
        String uuid = cursor.getString(cursor.getColumnIndex(this.getUuidColumn()));

        return BookListUtils.getLocalFreeCoverUrl(mContext, uuid, "book_volume_uuid");
    }

    @Override
    public String getLocalBannerCoverUrl(BannersFragment rootFragment) {
        Cursor cursor = this.getCursor();
        String uuid = cursor.getString(cursor.getColumnIndex(this.getUuidColumn()));
        return BookListUtils.getLocalBannerCoverUrl(rootFragment, uuid, "book_volume_uuid");
    }

    @Override
    public String getCoverUrlColumn() {
        // An empty value here, together with an empty page count, makes the base class label the
        // row Pre-Release.
        return "volume_cover_image";
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder getCustomViewBinder() {
        return null; // No custom view binder at this time
    }

    @Override
    public String getEtagColumn() {
        return "volume_etag";
    }

    @Override
    public String getNameColumn() {
        return "volume_name";
    }

    @Override
    public String getNewBookCountColumn() {
        return "volume_new_books_count";
    }

    @Override
    public String getUuidColumn() {
        // Read by the base class to find the on-disk cover file and to count a volume's books on
        // banner tabs.
        return "volume_uuid";
    }
}
