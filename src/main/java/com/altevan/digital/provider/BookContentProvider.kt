/*
 * Exposes SQLite tables for books, user data, brands, series, volumes, genres and creators through
 * Android's ContentProvider interface. Each entry point turns the incoming Uri into a UriType code
 * with the shared uriMatcher. A when block then picks the table or join, the WHERE clause and the
 * bound arguments for that code, and runs them on the database held by dbHelper. After a write the
 * provider sends change notifications, and insert, delete and update call getType to decide
 * whether the book list Uri must also be told. bulkInsert wraps per-table upserts in one
 * transaction with recursive triggers switched on. The companion holds the Uri table and helpers
 * that callers use through a ContentResolver to read titles and parent uuids and to set ownership
 * and purchasing flags.
 */
package com.altevan.digital.provider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils
import app.util.AppLogger
import com.altevan.digital.provider.UriType as BookUriCode

/**
 * Holds no state besides dbHelper, and all Uri routing lives in the companion's uriMatcher. Adding
 * a Uri therefore means registering it there and adding a branch to query, getType and each write
 * method that should accept it.
 */
class BookContentProvider : ContentProvider() {

    /**
     * Assigned in onCreate and read by every query and write method, so using the provider before
     * onCreate has run throws UninitializedPropertyAccessException.
     */
    private lateinit var dbHelper: BooksDatabaseHelper

    override fun onCreate(): Boolean {
        // The platform attaches the context before it calls onCreate, so the !! holds here.
        // Returning true reports that the provider started.
        dbHelper = BooksDatabaseHelper(context!!)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Each branch sets the table or join on this builder, and sometimes DISTINCT. The WHERE
        // text and its arguments are kept in temp3 and temp2 and handed to query() at the end
        // rather than added to the builder.
        val queryBuilder = SQLiteQueryBuilder()
        val uriCode = uriMatcher.enumMatch(uri)

        // temp2 holds the selection arguments, temp3 the selection and temp4 the Uri the returned
        // cursor will watch. They start from the caller's values and Uri.EMPTY, and every matched
        // branch overwrites all three.
        var temp2: Array<String>? = selectionArgs
        var temp3: String? = selection
        var temp4 = Uri.EMPTY

        when(uriCode) {
            // The plain list codes BOOKS, BOOKS_CATALOG, BRANDS, SERIES, VOLUMES, GENRES, CREATORS
            // and USER_DATA pass the caller's selection through unchanged. Every other branch
            // replaces it with a fixed clause, so any selection given with those Uris is ignored.
            BookUriCode.BOOKS -> {
                // The LEFT OUTER JOIN keeps books that have no user_data row. For those books the
                // user_data columns such as is_owned and is_downloaded come back null.
                queryBuilder.tables= "book LEFT OUTER JOIN user_data ON book.book_uuid = user_data.user_data_book_uuid"
                temp3 = selection
                temp2 = selectionArgs
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.BOOKS_COLLECTION -> {
                queryBuilder.tables = "book LEFT OUTER JOIN user_data ON book.book_uuid = user_data.user_data_book_uuid"
                // The '1' is bound as an argument. is_owned >= 1 keeps rows whose flag is set. A
                // book without a user_data row has a null is_owned, so the comparison is not true
                // and the book drops out.
                temp3 = "is_owned >= ?"
                temp2 = arrayOf("1")
                temp4 = BookContract.BookEntry.collectionUri
            }
            BookUriCode.BOOKS_ON_DEVICE -> {
                queryBuilder.tables = "book LEFT OUTER JOIN user_data ON book.book_uuid = user_data.user_data_book_uuid"
                // Same shape as the collection view, but it tests is_downloaded, and the cursor
                // watches onDeviceUri instead of collectionUri.
                temp3 = "is_downloaded >= ?"
                temp2 = arrayOf("1")
                temp4 = BookContract.BookEntry.onDeviceUri
            }
            BookUriCode.BOOKS_COLLECTION_SEARCH -> {
                // The search terms come from BooksDatabaseHelper.buildSearchQuery applied to the
                // whole Uri. They are bound as the last argument, for the MATCH on
                // books_search.search_text.
                val searchTerms = BooksDatabaseHelper.buildSearchQuery(uri)
                // The join starts from books_search, so only rows hit by the MATCH are returned.
                // Book and user_data columns are pulled in through each search row's
                // search_book_uuid.
                queryBuilder.tables = "books_search LEFT OUTER JOIN book ON book.book_uuid = books_search.search_book_uuid LEFT OUTER JOIN user_data ON user_data.user_data_book_uuid = books_search.search_book_uuid"
                // The arguments must follow the placeholder order: the two '1's are for is_owned
                // and is_downloaded, and the search terms are for MATCH. A book that is either
                // owned or downloaded qualifies.
                temp3 = "(is_owned >= ? OR is_downloaded >= ?) AND books_search.search_text MATCH  ?"
                temp2 = arrayOf("1", "1", searchTerms)
                temp4 = BookContract.BookEntry.collectionUri
            }
            BookUriCode.BOOKS_CATALOG -> {
                // Same join and pass-through selection as BOOKS, but the cursor watches
                // catalogUri. Only notifications on catalogUri or Uris beneath it refresh it.
                queryBuilder.tables = "book LEFT OUTER JOIN user_data ON book.book_uuid = user_data.user_data_book_uuid"
                temp3 = selection
                temp2 = selectionArgs
                temp4 = BookContract.BookEntry.catalogUri
            }
            BookUriCode.BOOKS_CATALOG_SEARCH -> {
                val searchTerms = BooksDatabaseHelper.buildSearchQuery(uri)
                queryBuilder.tables = "books_search LEFT OUTER JOIN book ON book.book_uuid = books_search.search_book_uuid LEFT OUTER JOIN user_data ON user_data.user_data_book_uuid = books_search.search_book_uuid"
                // The catalog search has no ownership or download filter; the MATCH alone selects
                // the rows.
                temp3 = "books_search.search_text MATCH ?"
                temp2 = arrayOf(searchTerms)
                temp4 = BookContract.BookEntry.catalogUri
            }
            BookUriCode.BOOKS_ON_DEVICE_SEARCH -> {
                val searchTerms = BooksDatabaseHelper.buildSearchQuery(uri)
                queryBuilder.tables = "books_search LEFT OUTER JOIN book ON book.book_uuid = books_search.search_book_uuid LEFT OUTER JOIN user_data ON user_data.user_data_book_uuid = books_search.search_book_uuid"
                // Placeholder order is the is_downloaded flag first, then the search terms.
                temp3 = "is_downloaded >= ? AND books_search.search_text MATCH ?"
                temp2 = arrayOf("1", searchTerms)
                temp4 = BookContract.BookEntry.onDeviceUri
            }
            BookUriCode.BOOKS_NEED_UPDATE -> {
                queryBuilder.tables = "book LEFT OUTER JOIN user_data ON book.book_uuid = user_data.user_data_book_uuid"
                // Both version columns are cast to INTEGER so they compare as numbers. As text,
                // '10' sorts below '9'; as integers, 10 > 9, so the book is reported as needing an
                // update. Only books that are both owned and downloaded are considered.
                temp3 = "is_owned >= ? AND is_downloaded >= ? AND CAST(book_version AS INTEGER) > CAST(downloaded_version AS INTEGER)"
                temp2 = arrayOf("1", "1")
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.VOLUME_UUID_BOOKS -> {
                queryBuilder.tables = "book LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                temp3 = "book_volume_uuid=?"
                // For volumes/<uuid>/books the path segments are [volumes, <uuid>, books], so
                // index 1 holds the volume uuid.
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.FREE_VOLUME_UUID_BOOKS -> {
                queryBuilder.tables = "book LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                temp3 = "book_volume_uuid=? AND price=?"
                // In volumes/free/<uuid>/books the extra literal segment shifts the uuid to index
                // 2. price is matched against the bound '0'.
                temp2 = arrayOf(uri.pathSegments[2], "0")
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.NEW_VOLUME_UUID_BOOKS -> {
                queryBuilder.tables = "book LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                // Same segment layout as the free variant; book_is_new is matched against '1'.
                temp3 = "book_volume_uuid=? AND book_is_new=?"
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.FREE_BOOKS -> {
                queryBuilder.tables = "book LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                // Applies to every book, with no volume restriction, comparing price with the
                // bound '0'.
                temp3 = "price=?"
                temp2 = arrayOf("0")
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.NEW_BOOKS -> {
                queryBuilder.tables = "book LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                temp3 = "book_is_new=?"
                temp2 = arrayOf("1")
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.VOLUME_COLLECTION_UUID_BOOKS -> {
                queryBuilder.tables = "book LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                // This volume view requires is_owned to equal 1, whereas the BOOKS_COLLECTION list
                // uses is_owned >= 1.
                temp3 = "book_volume_uuid=? AND is_owned=?"
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.VOLUME_ON_DEVICE_UUID_BOOKS -> {
                queryBuilder.tables = "book LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                // DISTINCT removes result rows that are identical across the requested projection,
                // which the user_data join can produce.
                queryBuilder.isDistinct = true
                temp3 = "book_volume_uuid=? AND is_downloaded=?"
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.BOOK_ID -> {
                queryBuilder.tables = "book LEFT OUTER JOIN user_data ON book.book_uuid = user_data.user_data_book_uuid"
                // For books/<id> the numeric id is segment 1 of the path and is bound as an
                // argument.
                temp3 = "_id= ?"
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.BOOK_UUID -> {
                queryBuilder.tables = "book LEFT OUTER JOIN user_data ON book.book_uuid = user_data.user_data_book_uuid"
                // Segment 1 of books/<uuid> is bound against book_uuid.
                temp3 = "book_uuid= ?"
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.BookEntry.contentUri
            }
            BookUriCode.BRANDS -> {
                queryBuilder.tables = "brand"
                temp3 = selection
                temp2 = selectionArgs
                temp4 = BookContract.BrandEntry.contentUri
            }
            BookUriCode.FREE_BRANDS -> {
                queryBuilder.tables = "brand"
                // The brand table keeps per-brand counters, so the free, new and owned brand
                // filters read brand alone without joining books.
                temp3 = "brand_free_books_count>= ?"
                temp2 = arrayOf("1")
                temp4 = BookContract.BrandEntry.contentUri
            }
            BookUriCode.NEW_BRANDS -> {
                queryBuilder.tables = "brand"
                temp3 = "brand_new_books_count>= ?"
                temp2 = arrayOf("1")
                temp4 = BookContract.BrandEntry.contentUri
            }
            BookUriCode.BRAND_COLLECTION -> {
                queryBuilder.tables = "brand"
                temp3 = "brand_owned_books_count>= ?"
                temp2 = arrayOf("1")
                temp4 = BookContract.BrandEntry.contentUri
            }
            BookUriCode.BRAND_ON_DEVICE -> {
                // There is no per-brand on-device counter, so brands are joined through book to
                // user_data. A brand with three downloaded books yields three joined rows, and
                // DISTINCT folds them to one when only brand columns are projected.
                queryBuilder.tables = "brand LEFT JOIN book on brand.brand_uuid = book.book_brand_uuid LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                temp3 = "is_downloaded=?"
                queryBuilder.isDistinct = true
                temp2 = arrayOf("1")
                temp4 = BookContract.BrandEntry.contentUri
            }
            BookUriCode.BRAND_ID -> {
                queryBuilder.tables = "brand"
                // brands/<id> is resolved against _id here, while brands/<uuid> in the next branch
                // is resolved against brand_uuid.
                temp3 = "_id= ?"
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.BrandEntry.contentUri
            }
            BookUriCode.BRAND_UUID -> {
                queryBuilder.tables = "brand"
                temp3 = "brand_uuid= ?"
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.BrandEntry.contentUri
            }
            BookUriCode.SERIES -> {
                queryBuilder.tables = "series"
                temp3 = selection
                temp2 = selectionArgs
                temp4 = BookContract.SeriesEntry.contentUri
            }
            BookUriCode.BRAND_UUID_SERIES -> {
                queryBuilder.tables = "series"
                temp3 = "series_brand_uuid=?"
                // For brands/<uuid>/series the brand uuid is segment 1. The free, new, collection
                // and on-device variants carry an extra literal segment, so they read segment 2.
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.SeriesEntry.contentUri
            }
            BookUriCode.FREE_BRAND_UUID_SERIES -> {
                queryBuilder.tables = "series"
                temp3 = "series_brand_uuid=? AND series_free_books_count>=?"
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.SeriesEntry.contentUri
            }
            BookUriCode.NEW_BRAND_UUID_SERIES -> {
                queryBuilder.tables = "series"
                temp3 = "series_brand_uuid=? AND series_new_books_count>=?"
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.SeriesEntry.contentUri
            }
            BookUriCode.BRAND_COLLECTION_UUID_SERIES -> {
                queryBuilder.tables = "series"
                temp3 = "series_brand_uuid=? AND series_owned_books_count>=?"
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.SeriesEntry.contentUri
            }
            BookUriCode.BRAND_ON_DEVICE_UUID_SERIES -> {
                // Series are joined through book to user_data to find those with downloaded books.
                // DISTINCT keeps one row per series when only series columns are projected.
                queryBuilder.tables = "series LEFT JOIN book on series.series_uuid = book.book_series_uuid LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                temp3 = "series_brand_uuid=? AND is_downloaded=?"
                queryBuilder.isDistinct = true
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.SeriesEntry.contentUri
            }
            BookUriCode.SERIES_ID -> {
                queryBuilder.tables = "series"
                temp3 = "_id= ?"
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.SeriesEntry.contentUri
            }
            BookUriCode.SERIES_UUID -> {
                queryBuilder.tables = "series"
                temp3 = "series_uuid= ?"
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.SeriesEntry.contentUri
            }
            BookUriCode.VOLUMES -> {
                queryBuilder.tables = "volume"
                temp3 = selection
                temp2 = selectionArgs
                temp4 = BookContract.VolumeEntry.contentUri
            }
            BookUriCode.SERIES_UUID_VOLUMES -> {
                queryBuilder.tables = "volume"
                temp3 = "volume_series_uuid=?"
                // series/<uuid>/volumes keeps the series uuid at segment 1; the filtered variants
                // below read segment 2.
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.VolumeEntry.contentUri
            }
            BookUriCode.FREE_SERIES_UUID_VOLUMES -> {
                queryBuilder.tables = "volume"
                temp3 = "volume_series_uuid=? AND volume_free_books_count>=?"
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.VolumeEntry.contentUri
            }
            BookUriCode.NEW_SERIES_UUID_VOLUMES -> {
                queryBuilder.tables = "volume"
                temp3 = "volume_series_uuid=? AND volume_new_books_count>=?"
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.VolumeEntry.contentUri
            }
            BookUriCode.SERIES_COLLECTION_UUID_VOLUMES -> {
                queryBuilder.tables = "volume"
                temp3 = "volume_series_uuid=? AND volume_owned_books_count>=?"
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.VolumeEntry.contentUri
            }
            BookUriCode.SERIES_ON_DEVICE_UUID_VOLUMES -> {
                // Same approach as the on-device brand and series views: the join through book and
                // user_data repeats a volume once per downloaded book, and DISTINCT folds the
                // repeats.
                queryBuilder.tables = "volume LEFT JOIN book on volume.volume_uuid = book.book_volume_uuid LEFT JOIN user_data on book.book_uuid = user_data.user_data_book_uuid"
                temp3 = "volume_series_uuid=? AND is_downloaded=?"
                queryBuilder.isDistinct = true
                temp2 = arrayOf(uri.pathSegments[2], "1")
                temp4 = BookContract.VolumeEntry.contentUri
            }
            BookUriCode.VOLUME_ID -> {
                queryBuilder.tables = "volume"
                temp3 = "_id= ?"
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.VolumeEntry.contentUri
            }
            BookUriCode.VOLUME_UUID -> {
                queryBuilder.tables = "volume"
                temp3 = "volume_uuid= ?"
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.VolumeEntry.contentUri
            }
            BookUriCode.GENRES -> {
                queryBuilder.tables = "genre"
                temp3 = selection
                temp2 = selectionArgs
                temp4 = BookContract.GenreEntry.contentUri
            }
            BookUriCode.BOOK_UUID_GENRES -> {
                // books_to_genres links genres to books. The genre_book_uuid filter keeps only the
                // genres linked to the book named in segment 1 of books/<uuid>/genres.
                queryBuilder.tables = "genre LEFT JOIN books_to_genres on books_to_genres.genre_id=genre._id"
                temp3 = "genre_book_uuid=? "
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.GenreEntry.contentUri
            }
            BookUriCode.CREATORS -> {
                queryBuilder.tables = "creators"
                temp3 = selection
                temp2 = selectionArgs
                temp4 = BookContract.CreatorEntry.contentUri
            }
            BookUriCode.BOOK_UUID_CREATORS -> {
                // Same pattern as the genre branch, using the books_to_creators link table and its
                // creator_book_uuid column.
                queryBuilder.tables = "creators LEFT JOIN books_to_creators on books_to_creators.creator_id=creators._id"
                temp3 = "creator_book_uuid = ?"
                temp2 = arrayOf(uri.pathSegments[1])
                temp4 = BookContract.CreatorEntry.contentUri
            }
            BookUriCode.USER_DATA -> {
                queryBuilder.tables = "user_data"
                temp3 = selection
                temp2 = selectionArgs
                temp4 = BookContract.UserDataEntry.contentUri
            }
            BookUriCode.BOOK_UUID_DATA -> {
                queryBuilder.tables = "user_data"
                temp3 = "user_data_book_uuid = ?"
                temp2 = arrayOf(uri.pathSegments[1])
                // Rows come from user_data, but the cursor watches the book list Uri. That is the
                // Uri update() notifies when it writes through this same code.
                temp4 = BookContract.BookEntry.contentUri
            }
            else -> throw IllegalArgumentException("Unknown Uri " + uri + "! You may need to update your ContentProvider")
        }

        // Reads use the writable handle, the same one the write methods use. No GROUP BY or HAVING
        // is applied.
        val cursor = queryBuilder.query(dbHelper.writableDatabase, projection, temp3, temp2, null, null, sortOrder)
        // The cursor is registered on temp4 and on the Uris beneath it. A notifyChange on that
        // Uri, or on a child such as a single book's Uri, makes observers of this cursor reload.
        cursor.setNotificationUri(context!!.contentResolver, temp4)
        return cursor
    }

    /**
     * Besides answering MIME type requests, getType is called by insert, delete and update to test
     * whether a Uri names a single book or user_data row. Any code not listed throws
     * IllegalArgumentException.
     */
    override fun getType(uri: Uri): String {
        val uriCode = uriMatcher.enumMatch(uri)
        val contentType: String

        when (uriCode) {
            // Every book list code, including the filtered and search views, maps to the book dir
            // type.
            BookUriCode.BOOKS, BookUriCode.BOOKS_COLLECTION, BookUriCode.BOOKS_ON_DEVICE, BookUriCode.BOOKS_COLLECTION_SEARCH,
            BookUriCode.BOOKS_CATALOG, BookUriCode.BOOKS_CATALOG_SEARCH, BookUriCode.BOOKS_ON_DEVICE_SEARCH, BookUriCode.BOOKS_NEED_UPDATE,
            BookUriCode.VOLUME_UUID_BOOKS, BookUriCode.FREE_VOLUME_UUID_BOOKS, BookUriCode.NEW_VOLUME_UUID_BOOKS,
            BookUriCode.FREE_BOOKS, BookUriCode.NEW_BOOKS, BookUriCode.VOLUME_COLLECTION_UUID_BOOKS,BookUriCode.VOLUME_ON_DEVICE_UUID_BOOKS -> contentType = "vnd.android.cursor.dir/vnd.altevan.book"
            // BOOK_ID and BOOK_UUID map to the single book item type. This is what makes delete
            // and update also notify the book list Uri.
            BookUriCode.BOOK_ID, BookUriCode.BOOK_UUID -> contentType = "vnd.android.cursor.item/vnd.altevan.book"
            BookUriCode.BRANDS, BookUriCode.FREE_BRANDS, BookUriCode.NEW_BRANDS, BookUriCode.BRAND_COLLECTION, BookUriCode.BRAND_ON_DEVICE -> contentType = "vnd.android.cursor.dir/vnd.altevan.brands"
            BookUriCode.BRAND_ID, BookUriCode.BRAND_UUID -> contentType = "vnd.android.cursor.item/vnd.altevan.brands"
            BookUriCode.SERIES, BookUriCode.BRAND_UUID_SERIES, BookUriCode.FREE_BRAND_UUID_SERIES, BookUriCode.NEW_BRAND_UUID_SERIES, BookUriCode.BRAND_COLLECTION_UUID_SERIES, BookUriCode.BRAND_ON_DEVICE_UUID_SERIES -> contentType = "vnd.android.cursor.dir/vnd.altevan.series"
            BookUriCode.SERIES_ID, BookUriCode.SERIES_UUID -> contentType = "vnd.android.cursor.item/vnd.altevan.series"
            BookUriCode.VOLUMES, BookUriCode.SERIES_UUID_VOLUMES, BookUriCode.FREE_SERIES_UUID_VOLUMES, BookUriCode.NEW_SERIES_UUID_VOLUMES, BookUriCode.SERIES_COLLECTION_UUID_VOLUMES, BookUriCode.SERIES_ON_DEVICE_UUID_VOLUMES -> contentType = "vnd.android.cursor.dir/vnd.altevan.volumes"
            BookUriCode.VOLUME_ID, BookUriCode.VOLUME_UUID -> contentType = "vnd.android.cursor.item/vnd.altevan.volumes"
            BookUriCode.GENRES, BookUriCode.BOOK_UUID_GENRES -> contentType = "vnd.android.cursor.dir/vnd.altevan.genre"
            BookUriCode.GENRE_ID -> contentType = "vnd.android.cursor.item/vnd.altevan.genre"
            BookUriCode.CREATORS, BookUriCode.BOOK_UUID_CREATORS -> contentType = "vnd.android.cursor.dir/vnd.altevan.creator"
            BookUriCode.CREATOR_ID -> contentType = "vnd.android.cursor.item/vnd.altevan.creators"
            BookUriCode.USER_DATA -> contentType = "vnd.android.cursor.dir/vnd.altevan.userdata"
            // BOOK_UUID_DATA counts as a single user_data item, since it addresses the user_data
            // row of one book.
            BookUriCode.USER_DATA_ID, BookUriCode.BOOK_UUID_DATA -> contentType = "vnd.android.cursor.item/vnd.altevan.userdata"
            else -> throw IllegalArgumentException(String.format("Unknown Uri %s! You may need to update your ContentProvider", uri))
        }
        return contentType
    }

    /**
     * Accepts BOOKS, BRANDS, SERIES, VOLUMES, GENRES, BOOK_UUID_GENRES and CREATORS. For books,
     * genres and creators an existing row is reused instead of failing. The returned Uri ends with
     * the row id that was used.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {

        // A null values object is rejected up front with SQLException, since every branch reads
        // from it.
        if (values == null) {
            val temp = "Failed to insert row into -- values were empty" + uri
            throw SQLException(temp)
        }

        var uri_temp = Uri.EMPTY
        val db = dbHelper.writableDatabase
        var tempBookUuid: String? = null
        val uriCode = uriMatcher.enumMatch(uri)

        when(uriCode){
            BookUriCode.BOOKS -> {
                // Books are deduplicated by book_uuid. findBookId is asked for an existing row
                // first, and a negative result means none exists. A second insert with the same
                // uuid returns the existing row's Uri without changing that row.
                val bookId = dbHelper.findBookId(db, values.getAsString("book_uuid"))
                if(bookId < 0) {
                    // insertOrThrow raises SQLException on failure. A book that cannot be stored
                    // therefore reaches the caller as an exception rather than as an id of -1.
                    val _id = db.insertOrThrow("book", "title", values)
                    uri_temp = ContentUris.withAppendedId(BookContract.BookEntry.contentUri, _id)
                } else {
                    uri_temp = ContentUris.withAppendedId(BookContract.BookEntry.contentUri, bookId.toLong())
                }
                context?.contentResolver?.notifyChange(uri_temp, null, false)
            }
            BookUriCode.BRANDS -> {
                // db.insert, unlike insertOrThrow, returns -1 on failure. In that case the
                // returned Uri ends in -1.
                val _id = db.insert("brand", "brand_name", values)
                uri_temp = ContentUris.withAppendedId(BookContract.BrandEntry.contentUri, _id)
            }
            BookUriCode.SERIES -> {
                val _id = db.insert("series", "series_name", values)
                uri_temp = ContentUris.withAppendedId(BookContract.SeriesEntry.contentUri, _id)
            }
            BookUriCode.VOLUMES -> {
                val _id = db.insert("volume", "volume_name", values)
                uri_temp = ContentUris.withAppendedId(BookContract.VolumeEntry.contentUri, _id)
            }
            BookUriCode.GENRES -> {
                // The book uuid arrives in the same ContentValues under creator_book_uuid. It is
                // removed, which changes the caller's object, so it is not inserted as a genre
                // column. It is then used after the insert to link the genre to that book.
                if(values.containsKey("creator_book_uuid")) {
                    tempBookUuid = values.getAsString("creator_book_uuid")
                    values.remove("creator_book_uuid")
                }

                var _id: Long
                try{
                    // If the insert fails with any SQLException, the genre's id is looked up by
                    // its name instead.
                    _id = db.insertOrThrow("genre", "name", values)
                }catch (e: SQLException){
                    val genre_name = values.getAsString("name")
                    _id = BooksDatabaseHelper.findGenreId(db, genre_name).toLong()
                }

                uri_temp = ContentUris.withAppendedId(BookContract.GenreEntry.contentUri, _id)

                // The book link is written only when a book uuid was supplied and a positive id
                // was obtained.
                if(tempBookUuid != null && _id > 0){
                    BooksDatabaseHelper.addBookGenre(db, tempBookUuid, _id)
                }
            }
            BookUriCode.BOOK_UUID_GENRES -> {
                // For books/<uuid>/genres the book uuid is segment 1 of the path.
                val book_uuid = uri.pathSegments[1]
                var _id: Long

                try {
                    _id = db.insertOrThrow("genre", "name", values)
                }catch (e: SQLiteConstraintException){
                    val genre_name = values.getAsString("name")
                    _id = if(genre_name == null){
                        -1L
                    }else{
                        BooksDatabaseHelper.findGenreId(db, values.getAsString("name")).toLong()
                    }
                }
                val genreBookvalues = ContentValues()
                    genreBookvalues.put("genre_id", _id)
                    genreBookvalues.put("genre_book_uuid", book_uuid)
                // The books_to_genres row is inserted only for a positive genre id. A -1 leaves no
                // link but still produces a Uri ending in -1.
                if(_id > 0) {
                    db.insert("books_to_genres", "genre_id", genreBookvalues)
                }
                uri_temp = ContentUris.withAppendedId(BookContract.GenreEntry.contentUri, _id)
            }
            BookUriCode.CREATORS -> {
                if(values.containsKey("creator_book_uuid")) {
                    tempBookUuid = values.getAsString("creator_book_uuid")
                    values.remove("creator_book_uuid")
                }

                var _id: Long
                try{
                    // On failure the lookup uses name and role together, so a creator is
                    // identified by that pair rather than by name alone.
                    _id = db.insertOrThrow("creators", "name", values)
                }catch (e: SQLException){
                    val creator_name = values.getAsString("name")
                    val creator_role = values.getAsString("role")
                    _id = BooksDatabaseHelper.findCreatorId(db, creator_name, creator_role).toLong()
                }

                uri_temp = ContentUris.withAppendedId(BookContract.CreatorEntry.contentUri, _id)

                if(tempBookUuid != null && _id > 0){
                    BooksDatabaseHelper.addBookCreator(db, tempBookUuid, _id)
                }
            }
            else -> throw IllegalArgumentException(String.format("Unknown Uri %s! You may need to update your ContentProvider", uri))
        }
        // Notifies the row's Uri. Cursors watching a parent list Uri, such as the book list Uri,
        // also reload because they watch descendants.
        context?.contentResolver?.notifyChange(uri_temp, null, false)
        if(getType(uri) == "vnd.android.cursor.item/vnd.altevan.book" || getType(uri) == "vnd.android.cursor.item/vnd.altevan.userdata"){
           context!!.contentResolver?.notifyChange(BookContract.BookEntry.contentUri, null, false)
        }
        return uri_temp
    }

    /**
     * List Uris use the caller's selection unchanged. Single-row Uris join the row key to that
     * selection with AND. The genre and creator link Uris delete from books_to_genres or
     * books_to_creators rather than from the genre or creator tables. Returns the number of rows
     * removed.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val db = dbHelper.writableDatabase
        val uriCode = uriMatcher.enumMatch(uri)
        var temp: Int = 0
        when(uriCode){
            BookUriCode.BOOKS -> {
                // A null selection deletes every row of the table.
                temp = db.delete("book", selection, selectionArgs)
            }
            BookUriCode.BOOK_ID -> {
                val id = uri.pathSegments[1]
                // With a selection, this builds for example _id=5 AND (title = ?); with an empty
                // one, just _id=5. The caller's args then bind only the placeholders of that
                // selection.
                temp = db.delete("book", "_id=" + id + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""), selectionArgs)
            }
            BookUriCode.BOOK_UUID -> {
                val id = uri.pathSegments[1]
                // The uuid placeholder comes first, so its value is prepended. With selection
                // 'price = ?' and args ['0'], the statement is book_uuid=? AND (price = ?) with
                // arguments [<uuid>, '0'].
                temp = db.delete("book", "book_uuid=?" + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""), arrayOf(id) + (selectionArgs ?: emptyArray<String>()))
            }
            BookUriCode.BRANDS -> {
                temp = db.delete("brand", selection, selectionArgs)
            }
            BookUriCode.BRAND_ID -> {
                val id = uri.pathSegments[1]
                temp = db.delete("brand", "_id=" + id + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""), selectionArgs)
            }
            BookUriCode.SERIES -> {
                temp = db.delete("series", selection, selectionArgs)
            }
            BookUriCode.SERIES_ID -> {
                val id = uri.pathSegments[1]
                temp = db.delete("series", "_id=" + id + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""), selectionArgs)
            }
            BookUriCode.VOLUMES -> {
                temp = db.delete("volume", selection, selectionArgs)
            }
            BookUriCode.VOLUME_ID -> {
                val id = uri.pathSegments[1]
                temp = db.delete("volume", "_id=" + id + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""), selectionArgs)
            }
            BookUriCode.GENRES -> {
                temp = db.delete("genre", selection, selectionArgs)
            }
            BookUriCode.BOOK_UUID_GENRES -> {
                val bookId = uri.pathSegments[1]
                // Removes only the book's genre links, not the genre rows themselves.
                temp = db.delete("books_to_genres", "genre_book_uuid=?" + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""), arrayOf(bookId) + (selectionArgs ?: emptyArray<String>()))
            }
            BookUriCode.GENRE_ID -> {
                val id = uri.pathSegments[1]
                temp = db.delete("genre", "_id=" + id + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""), selectionArgs)
            }
            BookUriCode.CREATORS -> {
                temp = db.delete("creators", selection, selectionArgs)
            }
            BookUriCode.BOOK_UUID_CREATORS -> {
                val bookId = uri.pathSegments[1]
                // Removes only the book's creator links. The uuid is bound first, ahead of any
                // caller arguments.
                temp = db.delete("books_to_creators", "creator_book_uuid=?" + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""), arrayOf(bookId) + (selectionArgs ?: emptyArray<String>()))
            }
            BookUriCode.CREATOR_ID -> {
                val id = uri.pathSegments[1]
                temp = db.delete("creators", "_id=" + id + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""), selectionArgs)
            }
            BookUriCode.USER_DATA -> {
                temp = db.delete("user_data", selection, selectionArgs)
            }
            else -> throw IllegalArgumentException("Unknown Uri " + uri + "! You may need to update your ContentProvider")
        }
        // The request Uri is always notified. For BOOK_ID and BOOK_UUID, whose type is the single
        // book item, the book list Uri is notified as well.
        context!!.contentResolver.notifyChange(uri, null, false)
        if(getType(uri) == "vnd.android.cursor.item/vnd.altevan.book" || getType(uri) == "vnd.android.cursor.item/vnd.altevan.userdata"){
           context!!.contentResolver.notifyChange(BookContract.BookEntry.contentUri, null, false)
        }
        return temp
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int {
        // Single-row codes replace the caller's selection and args with a key match, discarding
        // any that were given. List codes use them unchanged.
        val tempTable: String?
        var temp3: String? = selection
        var temp2: Array<String>? = selectionArgs
        var temp4 = uri
        val db = dbHelper.writableDatabase

        val uriCode = uriMatcher.enumMatch(uri)
        when(uriCode){
            BookUriCode.BOOKS -> tempTable = "book"
            // For books/<id> the selection becomes _id=? bound to segment 1.
            BookUriCode.BOOK_ID -> {
                val term = uri.pathSegments[1]
                temp2 = arrayOf(term)
                temp3 = "_id=?"
                tempTable = "book"
            }
            // Updates the user_data row of the book named in segment 1 of books/<uuid>/user_data.
            // Observers are notified on the book list Uri instead of this Uri, which is the Uri
            // query registers for this code.
            BookUriCode.BOOK_UUID_DATA -> {
                val term = uri.pathSegments[1]
                temp2 = arrayOf(term)
                temp4 = BookContract.BookEntry.contentUri
                temp3 = "user_data_book_uuid = ?"
                tempTable = "user_data"
            }
            // With a null selection every user_data row is updated, as clearOwnership does.
            BookUriCode.USER_DATA -> tempTable = "user_data"
            BookUriCode.BOOK_UUID -> {
                val term = uri.pathSegments[1]
                temp2 = arrayOf(term)
                temp3 = "book_uuid=?"
                tempTable = "book"
            }
            BookUriCode.BRANDS -> tempTable = "brand"
            BookUriCode.SERIES_ID -> {
                val term = uri.pathSegments[1]
                temp2 = arrayOf(term)
                temp3 = "_id= ?"
                tempTable = "series"
            }
            BookUriCode.SERIES -> tempTable = "series"
            BookUriCode.VOLUMES -> tempTable = "volume"
            BookUriCode.GENRES -> tempTable = "genre"
            BookUriCode.GENRE_ID -> {
                val term = uri.pathSegments[1]
                temp2 = arrayOf(term)
                temp3 = "_id= ?"
                tempTable = "genre"
            }
            BookUriCode.CREATORS -> tempTable = "creators"
            BookUriCode.CREATOR_ID -> {
                val id = uri.pathSegments[1]
                temp2 = arrayOf(id)
                tempTable = "creators"
                temp3 = "_id=?"
            }
            else -> throw IllegalArgumentException("Unknown Uri " + temp4 + "! You may need to update your ContentProvider")
        }

        // Returns the number of rows changed. The values are passed through as given, so they may
        // set any column of the chosen table.
        val temp: Int = db.update(tempTable, values, temp3, temp2)
        context!!.contentResolver.notifyChange(temp4, null, false)
        // getType is taken on temp4, so for BOOK_ID and BOOK_UUID the book list Uri is notified a
        // second time.
        if(getType(temp4) == "vnd.android.cursor.item/vnd.altevan.book" || getType(temp4) == "vnd.android.cursor.item/vnd.altevan.userdata"){
           context!!.contentResolver.notifyChange(BookContract.BookEntry.contentUri, null, false)
        }
        return temp
    }

    /**
     * Books, brands, series and volumes are upserted by their uuid column. Genres and creators are
     * inserted and linked to the book named in each row. Any other Uri falls back to
     * ContentProvider.bulkInsert, which calls insert once per row.
     */
    override fun bulkInsert(uri: Uri, values: Array<ContentValues>): Int {
        val db = dbHelper.writableDatabase
        // Stays 0 unless an upsert or insert helper returns normally.
        var returnCount: Int = 0
        // Recursive triggers stay enabled only for the duration of the bulk insert
        db.execSQL("PRAGMA recursive_triggers='ON'")
        when(uriMatcher.enumMatch(uri)){
            BookUriCode.BOOKS -> {
                try {
                    // On SQLException the error is logged and setTransactionSuccessful is skipped.
                    // endTransaction then rolls back, and the method returns 0 because returnCount
                    // was never assigned. The list Uri is notified either way.
                    db.beginTransaction()
                    returnCount = upsertRows("book", db, values, "book_uuid")
                    db.setTransactionSuccessful()
                }catch(e:SQLException){
                    AppLogger.error("ComicReader.BookContentProvider", "There a problem inserting books", e)
                }finally {
                    db.endTransaction()
                    context!!.contentResolver.notifyChange(BookContract.BookEntry.contentUri, null, false)
                }
            }
            BookUriCode.BRANDS -> {
                try {
                    db.beginTransaction()
                    returnCount = upsertRows("brand", db, values, "brand_uuid")
                    db.setTransactionSuccessful()
                } catch (e: SQLException) {
                    AppLogger.error("ComicReader.BookContentProvider", "There was a problem inserting brands", e)
                } finally {
                    db.endTransaction()
                    context!!.contentResolver.notifyChange(BookContract.BrandEntry.contentUri, null, false)
                }
            }
            BookUriCode.SERIES -> {
                try{
                    db.beginTransaction()
                    returnCount = upsertRows("series", db, values, "series_uuid")
                    db.setTransactionSuccessful()
                }catch(e:SQLException){
                    AppLogger.error("ComicReader.BookContentProvider", "There a problem inserting series", e)
                }finally{
                    db.endTransaction()
                    context!!.contentResolver.notifyChange(BookContract.SeriesEntry.contentUri, null, false)
                }
            }
            BookUriCode.VOLUMES -> {
                try{
                    db.beginTransaction()

                    returnCount = upsertRows("volume", db, values, "volume_uuid")
                    db.setTransactionSuccessful()
                }catch(e:SQLException){
                    AppLogger.error("ComicReader.BookContentProvider", "There a problem inserting volumes", e)
                }finally{
                    db.endTransaction()
                    context!!.contentResolver.notifyChange(BookContract.VolumeEntry.contentUri, null, false)
                }
            }
            BookUriCode.GENRES -> {
                try{
                    db.beginTransaction()
                    // Genre rows carry their book uuid under genre_book_uuid, and insertGenres
                    // handles the linking.
                    returnCount = insertGenres(db, values)
                    db.setTransactionSuccessful()
                }catch(e:SQLException){
                    AppLogger.error("ComicReader.BookContentProvider", "There a problem inserting genres", e)
                }finally{
                    db.endTransaction()
                    context!!.contentResolver.notifyChange(BookContract.GenreEntry.contentUri, null, false)
                }
            }
            BookUriCode.CREATORS -> {
                try{
                    db.beginTransaction()
                    // Creator rows carry their book uuid under creator_book_uuid, and
                    // insertCreators handles the linking.
                    returnCount = insertCreators(db, values)
                    db.setTransactionSuccessful()
                }catch(e:SQLException){
                    AppLogger.error("ComicReader.BookContentProvider", "There a problem inserting creators", e)
                }finally{
                    db.endTransaction()
                    context!!.contentResolver.notifyChange(BookContract.CreatorEntry.contentUri, null, false)
                }
            }
            else -> returnCount = super.bulkInsert(uri, values)
        }
        // Switches recursive triggers back off for later statements on this connection. This runs
        // only after the when block completes normally.
        db.execSQL("PRAGMA recursive_triggers='OFF'")
        return returnCount
    }

    /**
     * Each row names its book under creator_book_uuid. That key is removed, changing the caller's
     * ContentValues, before the creators insert. InsertHelper.insert returns -1 instead of
     * throwing, so for an existing creator the id comes from findCreatorId by name and role.
     * Returns only the count of new creators: with three rows whose creators include two existing
     * ones, it returns 1 while three links are written.
     */
    private fun insertCreators(db: SQLiteDatabase, values: Array<ContentValues>): Int{
        var returnCount = 0
        val creatorHelper = DatabaseUtils.InsertHelper(db, "creators")

        for(value in values)
        {
            // If another thread is waiting on the database, this commits the work so far and
            // begins a new transaction. A later failure then rolls back only the rows after the
            // last yield.
            db.yieldIfContendedSafely()
            val bookUuid = value.getAsString("creator_book_uuid")
            value.remove("creator_book_uuid")
            var creatorId = creatorHelper.insert(value)
            if(creatorId > -1){
                returnCount++
            }else{
                val creatorName = value.getAsString("name")
                val creatorRole = value.getAsString("role")

                creatorId = BooksDatabaseHelper.findCreatorId( db, creatorName, creatorRole ).toLong()
            }

            // The link is written for every row, whether the creator is new or existing, using
            // whichever id was obtained.
            BooksDatabaseHelper.addBookCreator(db, bookUuid, creatorId)
        }

        // Releases the helper's compiled insert statement once all rows are done.
        creatorHelper.close()

        return returnCount
    }

    /**
     * Same flow as insertCreators, except the book uuid is read from and removed under
     * genre_book_uuid, and an existing genre is found by name alone. The count covers new genres
     * only.
     */
    private fun insertGenres(db:SQLiteDatabase, values:Array<ContentValues>): Int{
        var returnCount = 0
        val genreHelper = DatabaseUtils.InsertHelper(db, "genre")

        for(value in values)
        {
            db.yieldIfContendedSafely()

            val bookUuid = value.getAsString("genre_book_uuid")
            value.remove("genre_book_uuid")
            var genreId = genreHelper.insert(value)
            if(genreId > -1){
                returnCount++
            }else{
                val genreName = value.getAsString("name")
                genreId = BooksDatabaseHelper.findGenreId(db, genreName).toLong()
            }

            // Every row gets a books_to_genres link, whether or not its genre was new.
            BooksDatabaseHelper.addBookGenre(db, bookUuid, genreId)
        }

        genreHelper.close()

        return returnCount
    }

    // Updates the row matching the uuid column and inserts the values when no row was updated
    private fun upsertRows(tableName:String, db:SQLiteDatabase, values:Array<ContentValues>, uuid:String?): Int{
        // Updated and inserted rows are counted separately and summed. For five rows where three
        // already exist, one is new and one insert fails, the result is 3 + 1 = 4.
        var updatedCount = 0
        var returnCount = 0
        val insertHelper = DatabaseUtils.InsertHelper(db, tableName)

        try {
        for(value in values){
            db.yieldIfContendedSafely()
            // The update writes every column of the row where the uuid column equals this row's
            // uuid. When uuid is null or no row matches, the row is inserted instead. Running the
            // update first keeps an existing uuid from being inserted again.
            if( (if (uuid != null) db.update(tableName, value, "$uuid= ?", arrayOf(value.getAsString(uuid)) ) else 0) > 0){
                updatedCount++
            }else{
                // InsertHelper.insert reports failure as -1 rather than throwing, so a failed row
                // is not counted and the loop continues.
                if(insertHelper.insert(value)  > -1){
                    returnCount++
                }
            }
        }
        } finally {
            // Closed in finally so the helper's statement is released even if an update throws.
            insertHelper.close()
        }

        return updatedCount+returnCount
    }

    companion object {
        /**
         * Shared by all provider instances and filled once in the init block before any lookup.
         */
        private val uriMatcher  = EnumUriMatcher()

        init {

            // Maps each Uri pattern to the code matched against the Uri passed into the ContentProvider
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books", BookUriCode.BOOKS)
            // The # segment stands for a numeric row id, which query, delete and update read back
            // as path segment 1.
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/#", BookUriCode.BOOK_ID)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/update", BookUriCode.BOOKS_NEED_UPDATE)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/collection", BookUriCode.BOOKS_COLLECTION)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/on_device", BookUriCode.BOOKS_ON_DEVICE)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/collection/search/*", BookUriCode.BOOKS_COLLECTION_SEARCH)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/on_device/search/*", BookUriCode.BOOKS_ON_DEVICE_SEARCH)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/catalog", BookUriCode.BOOKS_CATALOG)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/catalog/search/*", BookUriCode.BOOKS_CATALOG_SEARCH)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/free", BookUriCode.FREE_BOOKS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/new", BookUriCode.NEW_BOOKS)
            // These three-segment book Uris put the book uuid at segment 1 for the genre, creator
            // and user_data codes.
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/*/genres", BookUriCode.BOOK_UUID_GENRES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/*/creators", BookUriCode.BOOK_UUID_CREATORS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/*/user_data", BookUriCode.BOOK_UUID_DATA)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "books/*", BookUriCode.BOOK_UUID)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "creators", BookUriCode.CREATORS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "creators/#", BookUriCode.CREATOR_ID)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands", BookUriCode.BRANDS)
            // brands/free, new, on_device and collection are list filters. Their four-segment
            // forms, such as brands/free/<uuid>/series, carry the brand uuid at segment 2.
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/free", BookUriCode.FREE_BRANDS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/new", BookUriCode.NEW_BRANDS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/on_device", BookUriCode.BRAND_ON_DEVICE)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/on_device/*/series", BookUriCode.BRAND_ON_DEVICE_UUID_SERIES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/collection", BookUriCode.BRAND_COLLECTION)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/collection/*/series", BookUriCode.BRAND_COLLECTION_UUID_SERIES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/free/*/series", BookUriCode.FREE_BRAND_UUID_SERIES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/new/*/series", BookUriCode.NEW_BRAND_UUID_SERIES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/#", BookUriCode.BRAND_ID)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/*/series", BookUriCode.BRAND_UUID_SERIES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "brands/*", BookUriCode.BRAND_UUID)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "series", BookUriCode.SERIES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "series/#", BookUriCode.SERIES_ID)
            // As with brands, the filtered series forms series/<filter>/<uuid>/volumes carry the
            // series uuid at segment 2, and series/<uuid>/volumes carries it at segment 1.
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "series/on_device/*/volumes", BookUriCode.SERIES_ON_DEVICE_UUID_VOLUMES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "series/collection/*/volumes", BookUriCode.SERIES_COLLECTION_UUID_VOLUMES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "series/free/*/volumes", BookUriCode.FREE_SERIES_UUID_VOLUMES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "series/new/*/volumes", BookUriCode.NEW_SERIES_UUID_VOLUMES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "series/*/volumes", BookUriCode.SERIES_UUID_VOLUMES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "series/*", BookUriCode.SERIES_UUID)

            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "volumes", BookUriCode.VOLUMES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "volumes/#", BookUriCode.VOLUME_ID)
            // The filtered volume forms volumes/<filter>/<uuid>/books carry the volume uuid at
            // segment 2, which the matching query branches read.
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "volumes/on_device/*/books", BookUriCode.VOLUME_ON_DEVICE_UUID_BOOKS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "volumes/collection/*/books", BookUriCode.VOLUME_COLLECTION_UUID_BOOKS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "volumes/free/*/books", BookUriCode.FREE_VOLUME_UUID_BOOKS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "volumes/new/*/books", BookUriCode.NEW_VOLUME_UUID_BOOKS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "volumes/*/books", BookUriCode.VOLUME_UUID_BOOKS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "volumes/*", BookUriCode.VOLUME_UUID)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "genres", BookUriCode.GENRES)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "genres/#", BookUriCode.GENRE_ID)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "genres/#/books", BookUriCode.GENRE_ID_BOOKS)
            uriMatcher.addURI("com.altevan.digital.provider.BookContract", "user_data", BookUriCode.USER_DATA)
        }

        /**
         * Goes through the ContentResolver rather than the database, so it runs the provider's
         * query path. Returns the empty string when the resolver gives no cursor or no book has
         * that uuid.
         */
        fun getBookTitle(contentResolver: ContentResolver, uuid: String): String {
            val cursor = contentResolver.query(BookContract.BookEntry.contentUri,
                    arrayOf("title"),
                    "book_uuid= ?",
                    arrayOf(uuid),
                    null) ?: return ""

            var title = ""

            if(cursor.moveToFirst()){
                // Only the first matching row is read.
                title = cursor.getString(cursor.getColumnIndex("title"))
            }

            cursor.close()

            return title
        }



        /**
         * Collects the volume, series and brand uuids of the given books with one IN query. The
         * map has the keys books, volumes, series and brands, and books holds the input uuids as
         * given, not only those found. If nothing matches, the map comes back empty with no keys.
         */
        fun getBookRelatedUuids(contentResolver: ContentResolver, bookUuids: Array<String>): HashMap<String, HashSet<String>>{
            val retUuids = HashMap<String, HashSet<String>>()
            val volumeUuids = HashSet<String>()
            val seriesUuids = HashSet<String>()
            val brandUuids = HashSet<String>()
            val sourceBooksArgs = HashSet(listOf(*bookUuids))

            val cursor = contentResolver.query(BookContract.BookEntry.contentUri,
                                arrayOf(
                                        "book_volume_uuid",
                                        "book_series_uuid",
                                        "book_brand_uuid"),
                                buildInClause("user_data_book_uuid", bookUuids.size),
                                bookUuids,
                                null)?: return retUuids

            // An empty cursor is closed and the empty map returned.
            if(!cursor.moveToFirst()) {
                cursor.close()
                return retUuids
            }

            // The HashSets drop repeats, so ten books in one volume add that volume's uuid once. A
            // null column value is added as null.
            while(!cursor.isAfterLast){
                volumeUuids.add(cursor.getString(cursor.getColumnIndex("book_volume_uuid")))
                seriesUuids.add(cursor.getString(cursor.getColumnIndex("book_series_uuid")))
                brandUuids.add(cursor.getString(cursor.getColumnIndex("book_brand_uuid")))
                cursor.moveToNext()
            }

            retUuids["books"] = sourceBooksArgs
            retUuids["volumes"] = volumeUuids
            retUuids["series"] = seriesUuids
            retUuids["brands"] = brandUuids

            cursor.close()

            return retUuids
        }

        /**
         * Walks one level up the hierarchy: a book gives its volume uuid, a volume its series
         * uuid, and a series its brand uuid. Any other type, or a uuid with no row, gives null.
         */
        fun getParentUuid(contentResolver: ContentResolver, uuid:String, type: String): String?{
            var retParentUuid: String? = null
            when(type){
                "books" -> {
                    // Queries the single-book Uri for the uuid and reads only book_volume_uuid.
                    val cursor = contentResolver.query(BookContract.BookEntry.getBookUri(uuid), arrayOf("book_volume_uuid"), null,null, null)!!
                    if(cursor.moveToFirst()){
                        retParentUuid = cursor.getString(cursor.getColumnIndex("book_volume_uuid"))
                    }
                    cursor.close()
                }
                "volumes" -> {
                    val cursor = contentResolver.query(BookContract.VolumeEntry.getVolumeUri2(uuid, ""), arrayOf("volume_series_uuid"), null,null, null)!!
                    if(cursor.moveToFirst()){
                        retParentUuid = cursor.getString(cursor.getColumnIndex("volume_series_uuid"))
                    }
                    cursor.close()
                }
                "series" -> {
                    val cursor = contentResolver.query( BookContract.SeriesEntry.getSeriesUri2(uuid, ""), arrayOf("series_brand_uuid"), null,null, null)!!
                    if(cursor.moveToFirst()){
                        retParentUuid = cursor.getString(cursor.getColumnIndex("series_brand_uuid"))
                    }
                    cursor.close()
                }
                else -> return null
            }

            return retParentUuid
        }

        /**
         * Sets is_owned to false on every user_data row, since the update has no selection.
         * update() adds the book list notification only for single book or user_data item Uris, so
         * that notification is sent here.
         */
        fun clearOwnership(contentResolver:ContentResolver): Unit {
            val values = ContentValues()
            values.put("is_owned", false)

            contentResolver.update(BookContract.UserDataEntry.contentUri, values, null, null)

            contentResolver.notifyChange(BookContract.BookEntry.contentUri, null, false)
        }

        fun markBookOwned(contentResolver: ContentResolver, uuid: String): Boolean {
            val bookUri = Uri.withAppendedPath(BookContract.BookEntry.getBookUri(uuid), "user_data")
            val values = ContentValues()
            // Android binds a Boolean as 1 or 0, which is what the is_owned and is_downloaded
            // filters in query compare against.
            values.put("is_owned", true)
            values.put("is_purchasing", false)

            // The update changes only an existing user_data row and never creates one. A book
            // without such a row returns false.
            val affected = contentResolver.update(bookUri, values, null, null)
            contentResolver.notifyChange(BookContract.BookEntry.contentUri, null, false)

            return affected > 0
        }

        /**
         * Updates in batches of 100 uuids, each an IN clause with that many placeholders. For 250
         * uuids this runs updates of 100, 100 and 50 and sums the affected counts. One book list
         * notification follows all the batches.
         */
        fun markBooksOwned(contentResolver: ContentResolver, uuids: List<String>): Int{
            val values = ContentValues()
            values.put("is_owned", true)
            values.put("is_purchasing", false)
            var affected = 0
            val subList = ArrayList<String>()
            for(bookUuid in uuids){
                subList.add(bookUuid)
                // A full batch is sent and the list cleared before more uuids are added, so no
                // statement binds more than 100 arguments.
                if(subList.count() >= 100){
                    affected += contentResolver.update(BookContract.UserDataEntry.contentUri, values, buildInClause("user_data_book_uuid", subList.count()), subList.toTypedArray())
                    subList.clear()
                }
            }
            // Sends the remainder. With an empty input no update runs, but the notification below
            // is still sent.
            if(subList.count() > 0){
                affected += contentResolver.update(BookContract.UserDataEntry.contentUri, values, buildInClause("user_data_book_uuid", subList.count()), subList.toTypedArray())
            }
            contentResolver.notifyChange(BookContract.BookEntry.contentUri, null, false)
            return affected
        }

        /**
         * Sets or clears is_purchasing on the user_data row of one book, leaving a book without
         * such a row unchanged. The book list Uri is then notified.
         */
        fun setPurchasing(contentResolver: ContentResolver, uuid: String, isPurchasing: Boolean) {
            val values = ContentValues()
            values.put("is_purchasing", isPurchasing)
            contentResolver.update(BookContract.UserDataEntry.contentUri, values, "user_data_book_uuid= ?", arrayOf(uuid))
            contentResolver.notifyChange(BookContract.BookEntry.contentUri, null, false)
        }

        /**
         * For length 3, repeat gives "?,?,?," and dropLast removes the trailing comma, producing
         * e.g. user_data_book_uuid in (?,?,?). The caller must pass exactly that many arguments.
         * With length 0 the parentheses are empty.
         */
        fun buildInClause(column: String, inClauseLength: Int): String{
            val joined = "?,".repeat(inClauseLength).dropLast(1)

            return String.format("%s in (%s)", column, joined)
        }
    }
}
