/*
 * Binds a cursor of book groupings to list rows, with concrete subclasses naming the columns and
 * the base class doing the binding. The constructor looks up the current fragment, builds one
 * Picasso instance shared by all adapters, and picks a view binder. Every non-null cursor passed
 * to swapCursor or changeCursor gets a fresh alphabet indexer over the name column. setViewText
 * turns the page count column into a book count label, recounting books from the content provider
 * on non-book banner tabs, and setViewImage loads covers and toggles the new marker.
 */
package com.altevan.digital.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.altevan.digital.R;
import com.altevan.digital.activity.BaseActivity;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.fragment.BannersFragment;
import com.altevan.digital.fragment.base.FlatFragment;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.util.BookListUtils;
import com.altevan.digital.util.FileManager;
import com.altevan.digital.util.LocalCoverDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.Collator;

import org.apache.commons.lang3.StringUtils;

public abstract class StackListAdapter extends SimpleCursorAdapter {
    private static final String TAG = "AlteVan.Adapter.StackListAdapter";

    /**
     * Checked by exact class against BookshelfActivity in setViewImage to choose between disk
     * covers and plain URL loading.
     */
    protected final Context mContext;
    /**
     * Stays null when the context is not a BaseActivity or its current fragment is not a
     * FlatFragment; setViewImage null-checks it.
     */
    protected FlatFragment mFragment;

    /**
     * Assigned only in swapCursor and changeCursor, so it is null until the first non-null cursor
     * arrives through one of them.
     */
    private AlphabetIndexer mIndexer;

    // Picasso instance that loads covers through LocalCoverDownloader
    private static Picasso mPicasso;

    public StackListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        mContext = context;

        // A failed cast is swallowed, leaving mFragment null instead of aborting construction.
        try {
            final BaseActivity baseActivity = (BaseActivity) mContext;
            mFragment = (FlatFragment) baseActivity.getCurrentFragment();
        } catch (ClassCastException e) {
        }

        // Locking on the class keeps two adapters built at once from each creating the shared
        // instance; it is built from the application context so it does not hold on to an
        // activity.
        synchronized (StackListAdapter.class) {
            if (mPicasso == null) {
                final Context appContext = mContext.getApplicationContext();
                Picasso.Builder picassoBuilder = new Picasso.Builder(appContext);
                picassoBuilder.downloader(new LocalCoverDownloader(appContext));
                mPicasso = picassoBuilder.build();
            }
        }

        // getCustomViewBinder is consulted only here, so what it returns after construction has no
        // effect.
        if (this.getCustomViewBinder() != null) {
            setViewBinder(this.getCustomViewBinder());
        } else {
            setViewBinder(new StackListViewBinder());
        }
    }

    /*
     * Whenever the cursor changes, a SmarterAlphabetIndexer is rebuilt on the
     * subclass's name column, or the old indexer is detached if the cursor is cleared.
	 */
    @Override
    public Cursor swapCursor(Cursor c) {
        // The leading space in the alphabet gives blank names, which compare maps to a space,
        // their own section ahead of A. A null cursor only detaches the old indexer.
        if (c == null && mIndexer != null) {
            mIndexer.setCursor(null);
        } else if (c != null) {
            mIndexer = new SmarterAlphabetIndexer(c, c.getColumnIndex(getNameColumn()),
                    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        // Hands back the previous cursor unclosed, as SimpleCursorAdapter does; changeCursor below
        // closes it instead.
        return super.swapCursor(c);
    }

    @Override
    public void changeCursor(Cursor c) {
        if (c == null && mIndexer != null) {
            mIndexer.setCursor(null);
        } else if (c != null) {
            mIndexer = new SmarterAlphabetIndexer(c, c.getColumnIndex(getNameColumn()),
                    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        super.changeCursor(c);
    }

    @Override
    public void setViewText(TextView v, String text) {
        final int id = v.getId();
        // Only the page count view gets special text; every other view takes the column text
        // unchanged.
        if (id == R.id.book_page_count) {
            // The color is reset on every bind because the Pre-Release branch below switches it to
            // the attention color and rows are reused.
            v.setTextColor(v.getContext().getResources()
                    .getColor(R.color.light_text_secondary));
            if (!StringUtils.isEmpty(text)) {
                if (mFragment instanceof BannersFragment) {
                    BannersFragment bannerFragment = (BannersFragment) mFragment;
                    // On brands, series or volumes tabs the column value is replaced by a live
                    // count of books that belong to this row and also match the fragment's books
                    // filter.
                    if (!bannerFragment.getCurrentType().equals("books")) {
                        String type = bannerFragment.getCurrentType();
                        String uuid = getCursor().getString(
                                getCursor().getColumnIndex(getUuidColumn()));
                        String uuidColumn = null;
                        if (type.equals("brands"))
                            uuidColumn = BookContract.Books
                                    .getQualifiedColumn("book_brand_uuid");
                        else if (type.equals("series"))
                            uuidColumn = BookContract.Books
                                    .getQualifiedColumn("book_series_uuid");
                        else if (type.equals("volumes"))
                            uuidColumn = BookContract.Books
                                    .getQualifiedColumn("book_volume_uuid");

                        // The uuid is bound as the first argument, ahead of the fragment's own
                        String[] fragmentArgs = bannerFragment.getSelectionArgs("books");
                        String[] selectionArgs;
                        // Example: fragment args {"a","b"} become {uuid,"a","b"}, matching the
                        // uuidColumn=? placeholder that opens the selection.
                        if (fragmentArgs == null) {
                            selectionArgs = new String[]{String.valueOf(uuid)};
                        } else {
                            selectionArgs = new String[fragmentArgs.length + 1];
                            selectionArgs[0] = String.valueOf(uuid);
                            System.arraycopy(fragmentArgs, 0, selectionArgs, 1, fragmentArgs.length);
                        }

                        // Only book_uuid is projected because just the row count is used.
                        Cursor c = mFragment.getActivity().getContentResolver()
                                .query(BookContract.Books.CONTENT_URI, new String[]{"book_uuid"},
                                        uuidColumn + "=?"
                                                + " AND "
                                                + bannerFragment.getSelectionWithoutPrefix("books"),
                                        selectionArgs, null);


                        text = Integer.toString(c.getCount());
                        c.close();
                    }
                }
                // Example: 1 shows "1 Book" and 3 shows "3 Books"; zero or less sets no text, and
                // non-numeric text makes parseInt throw.
                int pagesOrBooks = Integer.parseInt(text);
                if (pagesOrBooks > 0)
                    v.setText(String.format("%d %s",
                            pagesOrBooks,
                            pagesOrBooks == 1 ? "Book" : "Books"));
            } else {
                // With no count and no cover URL the row is labelled Pre-Release in the attention
                // color.
                Cursor c = getCursor();
                if (StringUtils.isEmpty(c.getString(c.getColumnIndex(getCoverUrlColumn())))) {
                    v.setText("Pre-Release");
                    v.setTextColor(v.getContext().getResources()
                            .getColor(R.color.attention_text));
                }
            }
        } else {
            v.setText(text);
        }
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        Cursor c = getCursor();
        switch (v.getId()) {
            case R.id.cover_entry:
                if (c != null) {
                    // Prefer the fragment's local cover URL when it has one
                    if (mFragment != null) {
                        String mCurrentCollectionArt = mFragment.getLocalCoverUrl();
                        // A non-empty local cover URL from the fragment overrides the column value
                        // for every row.
                        if (!StringUtils.isEmpty(mCurrentCollectionArt)) {
                            value = mCurrentCollectionArt;
                        }
                    }
                    if (!StringUtils.isEmpty(value)) {
                        // The key is the first path segment of the cover URI, e.g. a path of
                        // /abc/cover.jpg gives abc; a URI with no path segments makes get(0)
                        // throw.
                        String key = Uri.parse(value).getPathSegments().get(0);
                        String etag = BookListUtils.getEtagForBook(mContext, key);

                        if (etag == null) {
                            c.getString(c.getColumnIndex(getEtagColumn()));
                        }

                        // On the bookshelf, prefer a cover file that is already on disk
                        if (mContext.getClass().equals(BookshelfActivity.class)) {
                            // The row's uuid names the cover file FileManager keeps for it.
                            String uuid = c.getString(getCursor().getColumnIndex(getUuidColumn()));
                            FileManager fm = FileManager.getInstance(mContext);
                            File coverImage = fm.getCoverFile(uuid);

                            if (!coverImage.exists()) {
                                // With no file on disk the shared instance fetches through
                                // LocalCoverDownloader; an existing file goes through the default
                                // Picasso instance.
                                mPicasso.load(value)
                                        .placeholder(R.drawable.loading_cover)
                                        .fit()
                                        .into(v);
                            } else {
                                Picasso.with(mContext).load(coverImage)
                                        .placeholder(R.drawable.loading_cover)
                                        .fit()
                                        .into(v);
                            }
                        } else {
                            // Other screens, including subclasses of BookshelfActivity since the
                            // class test is exact, load the URL with the default Picasso instance.
                            Picasso.with(mContext).load(value)
                                    .placeholder(R.drawable.loading_cover)
                                    .fit()
                                    .into(v);
                        }
                    }
                }
                break;
            case R.id.new_marker:
                // On the bookshelf the marker follows the new book count column
                if (mContext.getClass().equals(BookshelfActivity.class)) {
                    if (c != null) {
                        String new_marker = c.getString(c
                                .getColumnIndex(getNewBookCountColumn()));
                        // Shown only for a parseable count above zero; a non-numeric value makes
                        // parseInt throw.
                        if (!StringUtils.isEmpty(new_marker)
                                && Integer.parseInt(new_marker) > 0) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    } else
                        v.setVisibility(View.GONE);
                } else {
                    // Elsewhere the bound value itself decides, e.g. "0.5" shows the marker and
                    // "0" or empty hides it.
                    if (!StringUtils.isEmpty(value)
                            && Float.parseFloat(value) > 0) {
                        v.setVisibility(View.VISIBLE);
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }

                break;
        }
    }

    /* collator-based indexer that ignores a leading "the " */
    private class SmarterAlphabetIndexer extends AlphabetIndexer {
        /**
         * Primary strength ignores case and accents, so "a" matches section "A".
         */
        private final Collator mCollator = Collator.getInstance();

        public SmarterAlphabetIndexer(Cursor cursor, int sortedColumnIndex,
                                      CharSequence alphabet) {
            super(cursor, sortedColumnIndex, alphabet);
            mCollator.setStrength(Collator.PRIMARY);
        }

        @Override
        protected int compare(String word, String letter) {
            String firstWord;

            // Only the first character, after any leading "the ", is compared: "The Hobbit" files
            // under H, an empty name under the space section, and "Theory" under T because it
            // lacks the space.
            if (word.length() == 0)
                firstWord = " ";
            else {
                if (word.length() > 4
                        && word.toLowerCase().startsWith("the ")) {
                    firstWord = word.substring(4, 5);
                } else {
                    firstWord = word.substring(0, 1);
                }
            }

            return mCollator.compare(firstWord, letter);
        }
    }

    /*
     * Default view binder, used when getCustomViewBinder() returns null.
     * It hides the downloading indicator and leaves other views to the adapter.
     */
    private static class StackListViewBinder implements ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor c, int columnIndex) {
            boolean handled = false;

            final int id = view.getId();

            // Returning true tells SimpleCursorAdapter this view is bound, so it is not also given
            // the column text or image.
            if (id == R.id.downloading) {
                view.setVisibility(View.GONE);

                handled = true;
            }

            return handled;
        }
    }

    // Column names and cover lookups supplied by concrete subclasses
    public abstract String getLocalCollectionCoverUrl();

    public abstract String getLocalFreeCoverUrl();

    public abstract String getLocalBannerCoverUrl(BannersFragment fragment);

    /**
     * Read by setViewText to decide whether a row without a count is Pre-Release.
     */
    public abstract String getCoverUrlColumn();

    public abstract String getEtagColumn();

    /**
     * Read to locate the on-disk cover file and, on banner tabs, to count the row's books.
     */
    public abstract String getUuidColumn();

    /**
     * The indexer's section column; its values feed SmarterAlphabetIndexer.compare.
     */
    public abstract String getNameColumn();

    /**
     * Parsed as an integer to show or hide the new marker on the bookshelf.
     */
    public abstract String getNewBookCountColumn();

    protected abstract ViewBinder getCustomViewBinder();
}
