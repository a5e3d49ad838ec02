/*
 * Builds and upgrades the SQLite schema for books, per-book user data, brands, series, volumes,
 * genres, creators and a full-text search table, and offers static helpers for id lookups,
 * link-table inserts and search-query cleanup. SQLiteOpenHelper calls onCreate on a fresh database
 * and onUpgrade when DATABASE_VERSION rises; onUpgrade hands the work to BookDatabaseMigrations,
 * passing this helper back in. Triggers on the book table keep user_data and books_search in step,
 * so code that writes book rows gets those child rows without further calls.
 */
package com.altevan.digital.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.altevan.digital.util.DHLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQLiteOpenHelper for the books database.
 */
public class BooksDatabaseHelper extends SQLiteOpenHelper implements BookDatabaseTables {

    public static final String TAG = "AlteVan.BooksDatabaseHelper";

    private static final String DATABASE_NAME = "rusty.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with this value as newVersion, which
     * picks the migration branch; 31 selects the cancel-delete-rebuild path.
     */
    private static final int DATABASE_VERSION = 31;

    /**
     * Meant as a table expression for queries; the LEFT OUTER join keeps a book even when it has
     * no matching user_data row, leaving those columns null.
     */
    public static final String BOOKS_JOIN_USER_DATA =
            "book LEFT OUTER JOIN user_data ON book.book_uuid = user_data.user_data_book_uuid";

    /**
     * Drives from the full-text table, so each search row yields one result, with book and
     * user_data columns joined by uuid and null where no match exists.
     */
    public static final String BOOKS_SEARCH_JOIN_BOOKS =
            "books_search LEFT OUTER JOIN book ON book.book_uuid = books_search.search_book_uuid"
            + " LEFT OUTER JOIN user_data ON user_data.user_data_book_uuid = books_search.search_book_uuid";

    // "Stop words" are super common terms that offer no value to search.
    public static final List<String> STOP_WORDS =
            new ArrayList<String>(Arrays.asList("a","and","of","the"));

    /**
     * Kept so onUpgrade can pass it to cancelPendingDownloads, and exposed through getContext.
     */
    private final Context mContext;

    /**
     * Creates a new instance of BooksDatabaseHelper.
     * @param context - <code>Context</code> based component (Provider, Service or Activity) using
     *                this instance of BooksDatabaseHelper.
     */
    public BooksDatabaseHelper(final Context context) {
        // The file is opened lazily on the first getReadableDatabase or getWritableDatabase call;
        // the null factory means default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            mContext = context;
        } catch (NullPointerException e) {
            throw new NullPointerException("BooksDatabaseHelper was passed a null context!");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs before createUserDataTable and createSearchTable because both create triggers ON
        // book, and SQLite rejects a trigger on a table that does not exist yet.
        createBooksTable(db);
        createUserDataTable(db);
        createBrandsTable(db);
        createSeriesTable(db);
        createVolumesTable(db);
        createGenresTable(db);
        createCreatorsTable(db);
        createSearchTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A read-only handle cannot run DDL, so the migration is skipped and only logged.
        if (!db.isReadOnly()) {
            DHLog.d(TAG, String.format("Upgrading database from version %d to %d.", oldVersion, newVersion));
            // The branch is chosen by the target version alone; for example, going from 27 to 31
            // runs only the case 31 steps, with none for 28 to 30.
            switch (newVersion) {
                case 28:
                case 30:
                    BookDatabaseMigrations.dropAndCreateSeries(db, this);
                    BookDatabaseMigrations.pagesMigrationOne(db, this);
                    break;
                case 29:
                    BookDatabaseMigrations.userDataMigrationOne(db, this);
                    break;
                // These run before dropAndCreateAll, while the existing tables are still in place.
                case 31:
                    // Cancel any pending downloads, empty any local downloaded books, nuke and pave the DB.
                    BookDatabaseMigrations.cancelPendingDownloads(mContext);
                    BookDatabaseMigrations.deleteAllDownloadedBooks(db, this);
                    BookDatabaseMigrations.dropAndCreateAll(db, this);
                    break;
                // Any other target version rebuilds every table, discarding all stored data.
                default:
                    BookDatabaseMigrations.dropAndCreateAll(db, this);
                    break;
            }
            DHLog.d(TAG, "Database upgrade complete.");
        } else {
            DHLog.d(TAG, "Cannot upgrade readonly database!");
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Looks up the local id of a book.
     *
     * @param db - {@link SQLiteDatabase}
     * @param bookUuid - string uuid of book we are looking for.
     * @return - the book_id from the database or -1 if it wasn't found.
     */
    @Deprecated
    public int getBookId(SQLiteDatabase db, String bookUuid) {
        // book_uuid is unique with REPLACE, so at most one row matches and moveToFirst reads it.
        final Cursor cursor = db.query(
                "book",
                new String[]{ "_id" },
                "book_uuid= ?",
                new String[] { bookUuid },
                null,null,null);
        // -1 is returned when no row matches, so callers must check for it before using the id.
        int returnId = -1;
        if(cursor.moveToFirst()) {
            returnId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        // Remember to close and destroy all worthy cursors.
        cursor.close();
        return returnId;
    }

    /**
     * Looks up the id of a genre by its name.
     *
     * @param db - {@link SQLiteDatabase}
     * @param genre - {@link String} the name of the genre
     * @return - the id or if it wasn't found -1.
     */
    @Deprecated
    public static int getGenreId(SQLiteDatabase db, String genre) {
        // genre.name is unique, so at most one row can match the given name.
        final Cursor cursor = db.query(
                "genre",
                new String[]{},
                "name = ?",
                new String[] { genre },
                null,null,null);
        int returnId = -1;
        if(cursor.moveToFirst()) {
            returnId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        // Remember to close and destroy all worthy cursors.
        cursor.close();
        return returnId;
    }

    @Deprecated
    public static int getCreatorId(SQLiteDatabase db, String name, String role) {
        // The UNIQUE (name, role) constraint means one row at most; the same name with a different
        // role is a separate creator with its own id.
        final Cursor cursor = db.query(
                "creators",
                new String[]{},
                "name = ? AND role = ? ",
                new String[] { name, role },
                null,null,null);
        int creatorId = -1;
        if(cursor.moveToFirst()) {
            creatorId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return creatorId;
    }

    @Deprecated
    public int getSeriesId(SQLiteDatabase db, String seriesName) {
        // series_name is unique with REPLACE, so the lookup is by name and returns one id or -1.
        final Cursor cursor = db.query(
                "series",
                new String[]{},
                "series_name = ?",
                new String[] { seriesName },
                null,null,null);
        int returnId = -1;
        if(cursor.moveToFirst()) {
            returnId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        // Remember to close and destroy all worthy cursors.
        cursor.close();
        return returnId;
    }

    /**
     * Builds full-text match text from the fourth path segment: non-stop words are each prefixed
     * with a space, the stop word "a" (index 0) is kept without a space, the other stop words are
     * dropped, then punctuation is stripped. For example "the dark, night" becomes " dark night",
     * and "a tale" becomes "a tale".
     */
    public static String getQueryString(Uri uri) {
        StringBuilder qBuilder = new StringBuilder();
        // The uri needs at least four path segments, or get(3) throws IndexOutOfBoundsException.
        // Splitting on single whitespace characters turns a run of spaces into empty words, and
        // each one adds a lone space.
        String[] query = uri.getPathSegments().get(3).split("\\s");
        for (String word : query) {
            // The match is case-sensitive, so "The" is not treated as a stop word and is kept.
            final int indexOf = STOP_WORDS.indexOf(word);
            // If not found append
            if (indexOf < 0) {
                qBuilder.append(" ").append(word);
            } else if (indexOf == 0){
                // The first stop word is kept, without a leading space; the others are dropped
                qBuilder.append(word);
            }
        }

        // Remove all punctuation from the query.
        final String queryString = qBuilder.toString().replaceAll("\\p{Punct}", "");
        return queryString;
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. Because of UNIQUE
     * (creator_book_uuid, creator_id) ON CONFLICT REPLACE, a repeated pair replaces the earlier
     * row instead of adding another.
     */
    public static long insertBooksToCreators(SQLiteDatabase db, String bookUuid, long id) {
        final ContentValues booksToCreatorsValues = new ContentValues();
        booksToCreatorsValues.put("creator_book_uuid", bookUuid);
        booksToCreatorsValues.put("creator_id", id);
        return db.insert("books_to_creators", "creator_book_uuid", booksToCreatorsValues);
    }

    /**
     * Same pattern as insertBooksToCreators: a repeated book-genre pair replaces its earlier row,
     * and -1 signals a failed insert.
     */
    public static long insertBooksToGenres(SQLiteDatabase db, String bookUuid, long id) {
        final ContentValues booksToGenresValues = new ContentValues();
        booksToGenresValues.put("genre_book_uuid", bookUuid);
        booksToGenresValues.put("genre_id", id);
        return db.insert("books_to_genres", "genre_book_uuid", booksToGenresValues);
    }

    public static void createBooksTable(SQLiteDatabase db) {
        // UNIQUE (book_uuid) ON CONFLICT REPLACE turns an insert with an existing uuid into a
        // delete plus insert, so the row gets a new _id and the insert triggers fire again.
        db.execSQL("CREATE TABLE IF NOT EXISTS book (_id INTEGER PRIMARY KEY,book_uuid TEXT NOT NULL,"
                + "title TEXT NOT NULL,creator_name TEXT,page_count INTEGER DEFAULT 0,cover_image TEXT,"
                + "book_archive TEXT,description BLOB,book_version INTEGER DEFAULT 0,book_brand_uuid TEXT,"
                + "book_series_uuid TEXT,book_volume_uuid TEXT,book_uuid_google TEXT,issue_number INTEGER,"
                + "next_in_series TEXT,price REAL DEFAULT 0,next_in_series_url TEXT,is_rtl BOOLEAN DEFAULT 0,"
                + "book_is_new BOOLEAN DEFAULT 0,is_geo_restricted BOOLEAN DEFAULT 0,modified_at INTEGER,"
                + "release_date TEXT,sort_key TEXT NOT NULL,search_text TEXT,more_info_url TEXT,"
                + "is_out_of_band BOOLEAN DEFAULT 0,pages BLOB,"
                + "FOREIGN KEY(book_brand_uuid) REFERENCES book(brand_uuid),"
                + "FOREIGN KEY(book_series_uuid) REFERENCES series(series_uuid),"
                + "FOREIGN KEY(book_volume_uuid) REFERENCES volume(volume_uuid), "
                + "UNIQUE (book_uuid) ON CONFLICT REPLACE);");
        // These CREATE INDEX statements lack IF NOT EXISTS, so this method only works on a
        // database where the indexes are absent, as in onCreate or after tables are dropped.
        String indexBookUUID = "CREATE INDEX book_book_uuid_index ON book(book_uuid);";
        db.execSQL(indexBookUUID);
        String indexBookVolUUID = "CREATE INDEX book_volume_uuid_index ON book(book_volume_uuid);";
        db.execSQL(indexBookVolUUID);
        String indexBookSerUUID = "CREATE INDEX book_series_uuid_index ON book(book_series_uuid);";
        db.execSQL(indexBookSerUUID);
        String indexBookBranUUID = "CREATE INDEX book_brand_uuid_index ON book(book_brand_uuid);";
        db.execSQL(indexBookBranUUID);
    }

    public static void createUserDataTable(SQLiteDatabase db) {
        // user_data table should be considered a child of books.
        // Its rows are created by an AFTER INSERT trigger on book.
        db.execSQL("CREATE TABLE IF NOT EXISTS user_data (_id INTEGER PRIMARY KEY, user_id TEXT,"
                + "user_data_book_uuid TEXT NOT NULL, is_owned BOOLEAN DEFAULT 0, user_is_new BOOLEAN DEFAULT 1, "
                + "is_hidden BOOLEAN DEFAULT 0, is_downloaded BOOLEAN DEFAULT 0, downloaded_version INTEGER DEFAULT 0, "
                + "is_purchasing BOOLEAN DEFAULT 0, viewport_index INTEGER DEFAULT 0, page_index INTEGER DEFAULT 0, "
                + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, modified_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                + "is_dirty BOOLEAN DEFAULT 0, FOREIGN KEY (user_data_book_uuid) REFERENCES book(book_uuid), "
                + "UNIQUE (user_data_book_uuid) ON CONFLICT IGNORE);");
        // Every book insert, including one that replaces an existing uuid, attempts a user_data
        // row. UNIQUE ... ON CONFLICT IGNORE leaves an existing row for that uuid untouched, so
        // ownership and reading position survive a book refresh.
        final String onCreateTrigger = "CREATE TRIGGER IF NOT EXISTS book_user_data_insert AFTER INSERT ON "
                + "book BEGIN INSERT INTO user_data (user_data_book_uuid) VALUES(new.book_uuid); END;";
        db.execSQL(onCreateTrigger);
        // Like the book indexes, this has no IF NOT EXISTS and fails if the index is already
        // present.
        String indexBookUserUUID = "CREATE INDEX user_data_book_uuid_index ON user_data(user_data_book_uuid);";
        db.execSQL(indexBookUserUUID);
    }

    public static void createBrandsTable(SQLiteDatabase db) {
        // Both uuid and name are unique with REPLACE, so inserting a brand whose name matches
        // another row removes that row even when the uuids differ.
        db.execSQL("CREATE TABLE IF NOT EXISTS brand (_id INTEGER PRIMARY KEY, brand_uuid TEXT NOT NULL,"
                + "brand_name TEXT NOT NULL,brand_books_count INTEGER,brand_free_books_count INTEGER DEFAULT 0,"
                + "brand_new_books_count INTEGER DEFAULT 0,brand_owned_books_count INTEGER DEFAULT 0,"
                + "brand_sort_key TEXT NOT NULL,brand_etag TEXT,brand_cover_image TEXT, "
                + "UNIQUE (brand_uuid) ON CONFLICT REPLACE, UNIQUE (brand_name) ON CONFLICT REPLACE);");
        String indexBrandUUID = "CREATE INDEX brand_uuid_index ON brand(brand_uuid);";
        db.execSQL(indexBrandUUID);
    }

    public static void createSeriesTable(SQLiteDatabase db) {
        // As with brand, a clash on either series_uuid or series_name deletes the old row before
        // the new one is stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS series (_id INTEGER PRIMARY KEY, series_uuid TEXT NOT NULL,"
                + "series_name TEXT NOT NULL, series_books_count INTEGER,series_free_books_count INTEGER DEFAULT 0,"
                + "series_new_books_count INTEGER DEFAULT 0,series_owned_books_count INTEGER DEFAULT 0,"
                + "series_brand_uuid TEXT NOT NULL, series_sort_key TEXT NOT NULL,series_etag TEXT,"
                + "series_cover_image TEXT,FOREIGN KEY(series_brand_uuid) REFERENCES brand(brand_uuid), "
                + "UNIQUE (series_uuid) ON CONFLICT REPLACE, UNIQUE (series_name) ON CONFLICT REPLACE);");
        String indexSeriesUUID = "CREATE INDEX series_uuid_index ON series(series_uuid);";
        db.execSQL(indexSeriesUUID);
        String indexSeriesBrandUUID = "CREATE INDEX series_brand_uuid_index ON series(series_brand_uuid);";
        db.execSQL(indexSeriesBrandUUID);
    }

    public static void createVolumesTable(SQLiteDatabase db) {
        // Only volume_uuid is unique here; volume names may repeat across series.
        db.execSQL("CREATE TABLE IF NOT EXISTS volume (_id INTEGER PRIMARY KEY, volume_uuid TEXT NOT NULL,"
                + "volume_name TEXT NOT NULL,volume_books_count INTEGER,volume_free_books_count INTEGER DEFAULT 0,"
                + "volume_new_books_count INTEGER DEFAULT 0,volume_owned_books_count INTEGER DEFAULT 0,"
                + "volume_number INTEGER, volume_series_uuid TEXT NOT NULL, volume_sort_key TEXT NOT NULL,"
                + "volume_etag TEXT,volume_cover_image TEXT,"
                + "FOREIGN KEY(volume_series_uuid) REFERENCES series(series_uuid), "
                + "UNIQUE (volume_uuid) ON CONFLICT REPLACE);");
        String indexVolumeUUID = "CREATE INDEX volume_uuid_index ON volume(volume_uuid);";
        db.execSQL(indexVolumeUUID);
        String indexVolumeSeriesUUID = "CREATE INDEX volume_series_uuid_index ON volume(volume_series_uuid);";
        db.execSQL(indexVolumeSeriesUUID);
    }

    /**
     * A genre name that is already present is ignored rather than replaced, so its _id stays
     * stable for the books_to_genres rows that point at it.
     */
    public static void createGenresTable(SQLiteDatabase db) {
        // Create the Genres Table
        db.execSQL("CREATE TABLE IF NOT EXISTS genre (_id INTEGER PRIMARY KEY, "
                + "name TEXT UNIQUE ON CONFLICT IGNORE NOT NULL);");

        // Create books_to_genres table
        db.execSQL("CREATE TABLE IF NOT EXISTS books_to_genres (_id INTEGER PRIMARY KEY, "
                + "genre_book_uuid TEXT NOT NULL, genre_id INTEGER NOT NULL, "
                + "UNIQUE (genre_book_uuid,genre_id) ON CONFLICT REPLACE);");
    }

    /**
     * A repeated (name, role) pair is ignored, so the first insert fixes the creator's _id and
     * sort_order.
     */
    public static void createCreatorsTable(SQLiteDatabase db) {
        // Create the Creators Table
        db.execSQL("CREATE TABLE IF NOT EXISTS creators (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, "
                + "role TEXT NOT NULL, sort_order INTEGER, UNIQUE (name,role) ON CONFLICT IGNORE);");

        // Create the books_to_creators table
        db.execSQL("CREATE TABLE IF NOT EXISTS books_to_creators (_id INTEGER PRIMARY KEY, "
                + "creator_book_uuid TEXT NOT NULL, creator_id INTEGER NOT NULL, "
                + "UNIQUE (creator_book_uuid,creator_id) ON CONFLICT REPLACE);");
    }

    /**
     * An fts3 table with the porter tokenizer matches stemmed words, for example "running" also
     * matches "run". This CREATE has no IF NOT EXISTS, so it fails if books_search already exists.
     */
    public static void createSearchTable(SQLiteDatabase db) {
        // Create the Search Table
        db.execSQL("CREATE VIRTUAL TABLE books_search USING fts3(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "search_book_uuid TEXT NOT NULL, search_text TEXT NOT NULL, UNIQUE (search_book_uuid),"
                + "tokenize=porter)");

        // Create the searchTriggers for Books Table.
        final String onCreateTrigger = "CREATE TRIGGER IF NOT EXISTS books_search_insert AFTER INSERT ON "
                + "book BEGIN INSERT INTO books_search (search_book_uuid,search_text"
                + ") VALUES (new.book_uuid, new.search_text); END;";
        // Copies the new book's uuid and search_text into the index on insert, so search results
        // follow book inserts with no extra code.
        db.execSQL(onCreateTrigger);

        // ON UPDATE TRIGGER
        final String onUpdateTrigger = "CREATE TRIGGER IF NOT EXISTS books_search_update AFTER UPDATE ON " +
                "book BEGIN UPDATE books_search SET search_text" +
                " = new.search_text WHERE search_book_uuid = old." +
                "book_uuid; END;";
        // Only search_text is refreshed, located by the old uuid; if an update changes book_uuid,
        // the search row keeps the old value and no longer joins to its book.
        db.execSQL(onUpdateTrigger);

        // ON DELETE TRIGGER
        final String onDeleteTrigger = "CREATE TRIGGER IF NOT EXISTS books_search_delete AFTER DELETE ON " +
                "book BEGIN DELETE FROM books_search WHERE " +
                "search_book_uuid = old.book_uuid; END;";
        // Removes the search row when its book is deleted, so the search table holds no entries
        // for deleted books.
        db.execSQL(onDeleteTrigger);
    }
}
