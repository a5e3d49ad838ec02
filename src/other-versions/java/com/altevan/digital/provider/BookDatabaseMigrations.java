/*
 * Static helpers that rebuild or alter the book database schema and clean up downloaded content.
 * dropAndCreateAll wipes every table and trigger and hands the rebuild to
 * BooksDatabaseHelper.onCreate, while dropAndCreateSeries rebuilds only the series table.
 * userDataMigrationOne and pagesMigrationOne add columns with ALTER TABLE and then backfill
 * existing rows. cancelPendingDownloads broadcasts a cancel request, and deleteAllDownloadedBooks
 * collects downloaded book uuids and passes them to FileManager. Callers supply an already open
 * database; none of these methods opens it, closes it or starts a transaction.
 */
package com.altevan.digital.provider;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.altevan.digital.receiver.BookDownloadCancelReceiver;
import com.altevan.digital.util.FileManager;

import java.util.ArrayList;

public class BookDatabaseMigrations implements BookDatabaseTables {

    public static final String TAG = "AlteVan";

    public static final int SERIES_MIGRATION_ONE = 28;
    public static final int USER_DATA_MIGRATION_ONE = 29;
    public static final int PAGES_MIGRATION_ONE = 30;
    public static final int IAP_BETA_MIGRATION_ONE = 31;

    /**
     * IF EXISTS lets this run even when some tables are already gone; every stored row, user data
     * included, is lost.
     */
    public static void dropAndCreateAll(SQLiteDatabase db, BooksDatabaseHelper bdbh) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", BOOKS_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", BRANDS_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", SERIES_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", VOLUMES_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", BOOKS_TO_CREATORS_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", CREATORS_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", BOOKS_TO_GENRES_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", GENRES_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", BOOKS_SEARCH_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", USER_DATA_TABLE_NAME));
        db.execSQL(String.format("DROP TRIGGER IF EXISTS %s", BookContract.BooksSearch.TRIGGER_INSERT));
        db.execSQL(String.format("DROP TRIGGER IF EXISTS %s", BookContract.BooksSearch.TRIGGER_UPDATE));
        db.execSQL(String.format("DROP TRIGGER IF EXISTS %s", BookContract.BooksSearch.TRIGGER_DELETE));
        db.execSQL(String.format("DROP TRIGGER IF EXISTS %s", BookContract.UserData.TRIGGER_INSERT));
        // The rebuild runs only after every drop, so the CREATE statements in onCreate cannot
        // clash with old tables.
        bdbh.onCreate(db);
    }

    /**
     * Only series rows are discarded; the other tables keep their data.
     */
    public static void dropAndCreateSeries(SQLiteDatabase db, BooksDatabaseHelper bdbh) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", SERIES_TABLE_NAME));
        BooksDatabaseHelper.createSeriesTable(db);
    }

    public static void userDataMigrationOne(SQLiteDatabase db, BooksDatabaseHelper bdbh) {
        // DEFAULT 0 gives existing rows a false value for each new flag.
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BOOLEAN DEFAULT 0", USER_DATA_TABLE_NAME, BookContract.UserData.IS_DIRTY));
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BOOLEAN DEFAULT 0", USER_DATA_TABLE_NAME, BookContract.UserData.IS_HIDDEN));
        // This column has no default, so existing rows would hold NULL; the next statement sets
        // every row to the epoch timestamp. ADD COLUMN throws if the column already exists, so
        // this must not run twice.
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TIMESTAMP", USER_DATA_TABLE_NAME, BookContract.UserData.MODIFIED_AT));
        db.execSQL(String.format("UPDATE %s SET %s='1970-01-01 00:00:00'", USER_DATA_TABLE_NAME, BookContract.UserData.MODIFIED_AT));
    }

    public static void pagesMigrationOne(SQLiteDatabase db, BooksDatabaseHelper bdbh) {
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BLOB", BOOKS_TABLE_NAME, BookContract.Books.PAGES));

        // These tables are named by literal strings because the contract has no constants for
        // them.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "viewports"));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "pages"));

        // After this reset, no book counts as downloaded, whatever files remain on disk.
        db.execSQL(String.format("UPDATE %s SET %s=0", USER_DATA_TABLE_NAME, BookContract.UserData.IS_DOWNLOADED));
    }

    /**
     * Cancel all pending downloads.
     */
    public static void cancelPendingDownloads(Context context) {
        Intent i = new Intent(context, BookDownloadCancelReceiver.class);
        // The receiver is named explicitly, and this action tells it to cancel every download;
        // sendBroadcast returns before the receiver runs.
        i.setAction("com.altevan.digital.ACTION_CANCEL_ALL_DOWNLOADS");
        context.sendBroadcast(i);
    }

    /**
     * Archive all books that the user downloaded, found by querying
     * UserData.IS_DOWNLOADED.
     */
    public static void deleteAllDownloadedBooks(SQLiteDatabase db, BooksDatabaseHelper bdbh) {
        Context context = bdbh.getContext();

        // get all books that the user downloaded
        Uri uri = BookContract.Books.ON_DEVICE_URI;
        // Reads user_data directly, with every column, for rows whose downloaded flag equals 1.
        Cursor cursor = db.query(BookDatabaseTables.USER_DATA_TABLE_NAME,
                null,
                BookContract.UserData.IS_DOWNLOADED + "=?",
                new String[]{"1"},
                null, null, null);

        // archive the files
        FileManager fileManager = FileManager.getInstance(context);
        // A null cursor means nothing is archived.
        if (cursor != null) {
            ArrayList<String> uuids = new ArrayList<String>();
            try {
                while (cursor.moveToNext()) {
                    // The cursor starts before the first row, so each row is visited once; with no
                    // rows, an empty list still reaches archiveBooks.
                    uuids.add(cursor.getString(cursor.getColumnIndex(BookContract.UserData.BOOK_UUID)));
                }
            } finally {
                // The cursor is closed even if reading a row throws, before any archiving starts.
                cursor.close();
            }
            // The downloaded flags in user_data are left as they are here.
            fileManager.archiveBooks(uuids);
        }
    }


}
