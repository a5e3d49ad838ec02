/*
 * Exposes a single downloads table, kept in its own downloads.db, through the ContentProvider
 * interface. A static UriMatcher sorts incoming URIs into three cases: the whole table, one row by
 * numeric _id, or one row by book UUID. delete, update and query turn that match into a WHERE
 * clause combined with the caller's selection. onCreate must open the database before any other
 * call, because every method dereferences it with !!. Writes call notifyChange on the URI they
 * touched, and query registers its cursor on the queried URI, so observers reload after changes.
 */
package com.altevan.digital.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils
import app.util.AppLogger

class QueuedDownloadContentProvider : ContentProvider() {
    override fun getType(uri: Uri): String {
        // Returns the directory type for the whole table and the item type for either single-row
        // form; any other URI throws.
        return when (uriMatcher!!.match(uri)) {
            DOWNLOADS -> "vnd.android.cursor.dir/vnd.altevan.download"
            DOWNLOAD_ID, DOWNLOAD_BOOK_UUID -> "vnd.android.cursor.item/vnd.altevan.download"
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val rowsAffected: Int
        val segment: String?
        when (uriMatcher!!.match(uri)) {
            DOWNLOADS -> rowsAffected = database!!.delete("downloads", selection, selectionArgs)
            DOWNLOAD_ID -> {
                // pathSegments[1] is the segment after "downloads". It holds only digits here
                // because the "#" pattern matched, so it is concatenated without quoting.
                segment = uri.pathSegments[1]
                rowsAffected = database!!.delete("downloads",
                    "_id=" + segment + if (TextUtils.isEmpty(selection)) "" else " AND ($selection)",
                    selectionArgs)
            }
            DOWNLOAD_BOOK_UUID -> {
                segment = uri.pathSegments[1]
                // The UUID is quoted by sqlEscapeString, e.g. abc becomes 'abc'; a non-empty
                // caller selection is wrapped in parentheses and ANDed on.
                rowsAffected = database!!.delete("downloads",
                    "book_uuid=" + DatabaseUtils.sqlEscapeString(segment) + if (TextUtils.isEmpty(selection)) "" else " AND ($selection)",
                    selectionArgs)
            }
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
        context!!.contentResolver.notifyChange(uri, null)
        return rowsAffected
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Every insert goes to the downloads table whatever the URI. book_uuid is UNIQUE, so a
        // second row for the same book fails; insert then returns -1 and the SQLException below is
        // thrown.
        val id = database!!.insert("downloads",
            "url", values)
        if (id > 0) {
            // Builds the new row's URI by appending its id, and notifies observers of that item
            // URI.
            val itemUri = ContentUris.withAppendedId(DownloadContract.Downloads.downloadsUri, id)
            context!!.contentResolver.notifyChange(itemUri, null)
            return itemUri
        }
        throw SQLException("Failed to insert row into $uri")
    }

    override fun onCreate(): Boolean {
        val helper: SQLiteOpenHelper = DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
        // If the database cannot be opened, this yields null, the failure is logged, and onCreate
        // returns false so the provider reports that it could not start.
        database = try {
            helper.writableDatabase
        } catch (e: SQLiteException) {
            null
        }
        if (database == null) {
            AppLogger.reportError(TAG, "Could not open downloads database")
        }
        return database != null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val qb = SQLiteQueryBuilder()
        qb.tables = "downloads"
        // Single-row URIs add a filter to the builder, and the query builder ANDs the caller's
        // selection onto that filter.
        when (uriMatcher!!.match(uri)) {
            DOWNLOADS -> {}
            DOWNLOAD_ID -> qb.appendWhere("_id=" + uri.pathSegments[1])
            DOWNLOAD_BOOK_UUID -> qb.appendWhere("book_uuid=" + DatabaseUtils.sqlEscapeString(uri.pathSegments[1]))
        }
        // If no sort order is specified use the default
        var orderBy = sortOrder
        if (TextUtils.isEmpty(orderBy)) {
            // created_at defaults to CURRENT_TIMESTAMP text, which sorts chronologically, so
            // ascending order lists the oldest queued download first.
            orderBy = "created_at ASC"
        }
        val cursor = qb.query(database, projection, selection, selectionArgs, null, null, orderBy)
        // Ties the cursor to this URI so that later notifyChange calls for it prompt the cursor to
        // reload.
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val count: Int
        val segment: String?
        when (uriMatcher!!.match(uri)) {
            DOWNLOADS -> count = database!!.update("downloads", values, selection, selectionArgs)
            DOWNLOAD_ID -> {
                segment = uri.pathSegments[1]
                // Builds the WHERE clause the same way delete does: the digit-only _id is appended
                // as is, and the caller's selection is ANDed in parentheses.
                count = database!!.update("downloads", values, "_id=" + segment + if (TextUtils.isEmpty(selection)) "" else " AND ($selection)",
                    selectionArgs)
            }
            DOWNLOAD_BOOK_UUID -> {
                segment = uri.pathSegments[1]
                // The UUID is quoted by sqlEscapeString before it joins the WHERE clause.
                count = database!!.update("downloads", values, "book_uuid=" + DatabaseUtils.sqlEscapeString(segment) + if (TextUtils.isEmpty(selection)) "" else " AND ($selection)",
                    selectionArgs)
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    private class DatabaseHelper(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context,
        name, factory, version) {
        override fun onCreate(db: SQLiteDatabase) {
            // book_uuid is NOT NULL UNIQUE, which allows only one queued download per book;
            // created_at defaults to the insert time, stored as text.
            val downloadsTableSql = ("create table " + "downloads"
                    + " ("
                    + "_id INTEGER primary key, "
                    + "book_uuid" + " TEXT NOT NULL UNIQUE"
                    + "," + "book_title" + " TEXT NOT NULL DEFAULT ''"
                    + "," + "url" + " TEXT NOT NULL DEFAULT ''"
                    + "," + "created_at" + " TEXT DEFAULT CURRENT_TIMESTAMP"
                    + " ); ")
            db.execSQL(downloadsTableSql)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any version change drops the table and recreates it empty, discarding all queued
            // downloads.
            AppLogger.warn(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data")
            db.execSQL("DROP TABLE IF EXISTS " + "downloads")
            onCreate(db)
        }
    }

    companion object {
        private const val TAG = "AlteVan.QueuedDownloadContentProvider"

        // database, table and field information
        const val DATABASE_NAME = "downloads.db"
        /**
         * Raising this value makes SQLiteOpenHelper run onUpgrade, which wipes the table.
         */
        const val DATABASE_VERSION = 11

        // content provider parts
        private var uriMatcher: UriMatcher? = null

        // URI matches
        private const val DOWNLOADS = 1
        private const val DOWNLOAD_ID = 2
        private const val DOWNLOAD_BOOK_UUID = 3

        init {
            uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
            // Patterns are tried in the order they were added, so an all-digit segment such as
            // downloads/42 resolves to DOWNLOAD_ID, and any other single segment resolves to
            // DOWNLOAD_BOOK_UUID.
            uriMatcher!!.addURI("com.altevan.digital.provider.DownloadContract", "downloads", DOWNLOADS)
            uriMatcher!!.addURI("com.altevan.digital.provider.DownloadContract", "downloads" + "/#", DOWNLOAD_ID)
            uriMatcher!!.addURI("com.altevan.digital.provider.DownloadContract", "downloads" + "/*", DOWNLOAD_BOOK_UUID)
        }
    }

    /**
     * Set by onCreate; it stays null if the database could not be opened.
     */
    private var database: SQLiteDatabase? = null
}
