/*
 * Holds one-off database steps for the book store: cancelling downloads, collecting downloaded
 * book IDs for archiving, rebuilding the whole schema, and three in-place schema migrations. Each
 * step runs SQL on a database handle that the caller passes in. resetSchema and migrateDropSeries
 * hand control back to BooksDatabaseHelper to recreate what they dropped. The ALTER TABLE steps
 * add columns, and SQLite rejects adding a column that already exists, so each of those migrations
 * can run only once against a given database.
 */
package com.altevan.digital.provider

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import com.altevan.digital.receiver.BookDownloadCancelReceiver
import app.util.FileManager

class DatabaseMigrations {
    companion object {
        /**
         * Sends an explicit broadcast addressed to BookDownloadCancelReceiver, so the cancel-all
         * action is delivered to that receiver class.
         */
        fun cancelAllDownloads(context: Context) {
            val cancelDownloadIntent = Intent(context, BookDownloadCancelReceiver::class.java)
                .setAction("com.altevan.digital.ACTION_CANCEL_ALL_DOWNLOADS")
            context.sendBroadcast(cancelDownloadIntent)
        }

        fun cancelDownloadedBooks(db: SQLiteDatabase) {
            // Reads every user data row whose is_downloaded is 1 and collects its book UUID, then
            // passes the whole list to archiveBooks in one call; when no row matches, an empty
            // list is passed.
            db.query(BookContract.UserDataEntry.TABLE_NAME, null, "is_downloaded=?", arrayOf("1"), null, null, null).use { cursor ->
                val fileManager = FileManager.getInstance()
                if (cursor != null) {
                    val downloadedBooks = ArrayList<String>()
                    while (cursor.moveToNext()) {
                        downloadedBooks.add(cursor.getString(cursor.getColumnIndex(BookContract.UserDataEntry.BOOK_UUID)))
                    }
                    fileManager.archiveBooks(downloadedBooks)
                }
            }
        }

        /**
         * Drops every book-related table and the search and user-data triggers, then calls
         * helper.onCreate so the schema is rebuilt empty; all stored book data is lost.
         */
        fun resetSchema(db: SQLiteDatabase, helper: BooksDatabaseHelper) {
            db.execSQL("DROP TABLE IF EXISTS " + BookContract.BookEntry.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + BookContract.BrandEntry.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + BookContract.SeriesEntry.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + BookContract.VolumeEntry.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS books_to_creators")
            db.execSQL("DROP TABLE IF EXISTS creators")
            db.execSQL("DROP TABLE IF EXISTS books_to_genres")
            db.execSQL("DROP TABLE IF EXISTS " + BookContract.GenreEntry.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS books_search")
            db.execSQL("DROP TABLE IF EXISTS " + BookContract.UserDataEntry.TABLE_NAME)
            db.execSQL("DROP TRIGGER IF EXISTS books_search_insert")
            db.execSQL("DROP TRIGGER IF EXISTS books_search_update")
            db.execSQL("DROP TRIGGER IF EXISTS books_search_delete")
            db.execSQL("DROP TRIGGER IF EXISTS book_user_data_insert")

            helper.onCreate(db)
        }

        fun migrateDropSeries(db: SQLiteDatabase) { // schema updates
            val dropSeriesTableSql = String.format(
                "DROP TABLE IF EXISTS %s",
                BookContract.SeriesEntry.TABLE_NAME
            )
            // Only the series table is dropped, and createSeriesTable is then run to rebuild it.
            db.execSQL(dropSeriesTableSql)

            BooksDatabaseHelper.createSeriesTable(db)
        }

        /**
         * Adds the pages BLOB column to the book table, drops the viewports and pages tables, and
         * then marks every user data row as not downloaded.
         */
        fun migrateAddPagesColumn(db: SQLiteDatabase) {

            // schema updates
            val addPagesTableSql = String.format(
                "ALTER TABLE %s ADD COLUMN %s BLOB", BookContract.BookEntry.TABLE_NAME,
                BookContract.BookEntry.PAGES
            )
            db.execSQL(addPagesTableSql)
            val dropViewportsTableSql = String.format("DROP TABLE IF EXISTS %s", "viewports")
            db.execSQL(dropViewportsTableSql)
            val dropPagesTableSql = String.format("DROP TABLE IF EXISTS %s", "pages")
            db.execSQL(dropPagesTableSql)

            // data updates
            val resetDownloadedBooksSql = String.format(
                "UPDATE %s SET %s=0",
                BookContract.UserDataEntry.TABLE_NAME, BookContract.UserDataEntry.IS_DOWNLOADED
            )
            db.execSQL(resetDownloadedBooksSql)
        }

        /**
         * Adds is_dirty and is_hidden with DEFAULT 0, which existing rows take on. modified_at is
         * added with no default, so the final UPDATE sets it to the epoch for every existing row.
         */
        fun migrateAddUserDataFlags(db: SQLiteDatabase) { // schema updates
            val addDirtyFlagSql = String.format(
                "ALTER TABLE %s ADD COLUMN %s BOOLEAN DEFAULT 0",
                BookContract.UserDataEntry.TABLE_NAME, BookContract.UserDataEntry.IS_DIRTY
            )
            db.execSQL(addDirtyFlagSql)
            val addHiddenFlagSql = String.format(
                "ALTER TABLE %s ADD COLUMN %s BOOLEAN DEFAULT 0",
                BookContract.UserDataEntry.TABLE_NAME, BookContract.UserDataEntry.IS_HIDDEN
            )
            db.execSQL(addHiddenFlagSql)
            val addModifiedAtColumnSql = String.format(
                "ALTER TABLE %s ADD COLUMN %s TIMESTAMP",
                BookContract.UserDataEntry.TABLE_NAME, BookContract.UserDataEntry.MODIFIED_AT
            )
            db.execSQL(addModifiedAtColumnSql)

            // Data updates
            val modifiedAtDefaultSql = String.format(
                "UPDATE %s SET %s='1970-01-01 00:00:00'",
                BookContract.UserDataEntry.TABLE_NAME, BookContract.UserDataEntry.MODIFIED_AT
            )
            db.execSQL(modifiedAtDefaultSql)
        }
    }
}
