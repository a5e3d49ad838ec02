/*
 * Creates, upgrades and queries the local SQLite catalogue of books, with their user state,
 * brands, series, volumes, genres, creators and a full-text search index. SQLiteOpenHelper calls
 * onCreate on a fresh database, and that runs the companion's create methods; onUpgrade picks a
 * migration path by the target version. Triggers on the book table keep user_data and books_search
 * in step on their own, so callers only write book rows. The companion's find and add helpers take
 * an open database from the caller and look up or link genre and creator rows by name.
 */
package com.altevan.digital.provider

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import app.util.AppLogger

/**
 * The helper keeps the Context because the version 31 upgrade path needs it to cancel downloads as
 * well as touch the database.
 */
class BooksDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Returns the _id of the book whose book_uuid matches, or -1 when there is no such row; UNIQUE
     * on book_uuid means at most one row can match.
     */
    fun findBookId(db: SQLiteDatabase, uuid: String): Int {
        val cursor = db.query("book", arrayOf("_id"),
            "book_uuid= ?", arrayOf(uuid), null, null, null)
        var bookId = -1
        if (cursor.moveToFirst()) {
            bookId = cursor.getInt(cursor.getColumnIndex("_id"))
        }
        // The cursor is closed before returning on both the found and the not-found path.
        cursor.close()

        return bookId
    }

    /**
     * Order matters: book must exist before createUserDataTables and createSearchTables, because
     * both install triggers ON book.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createBookTable(db)
        createUserDataTables(db)
        createBrandTable(db)
        createSeriesTable(db)
        createVolumeTable(db)
        createGenreTables(db)
        createCreatorTables(db)
        createSearchTables(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A read-only handle cannot run the migration statements, so the upgrade is skipped with
        // only a log line.
        if (db.isReadOnly) {
            AppLogger.debug(TAG,"Cannot upgrade readonly database!");
            return;
        }

        AppLogger.debug(TAG,"Upgrading database from version " + oldVersion + " to " +
                newVersion + ".");

        // The branch is chosen by the target version, not oldVersion; since the helper passes
        // DATABASE_VERSION (31), an upgrade from any older file takes the 31 branch.
        when (newVersion) {
            31 -> {
                // Download cancellation runs against the old schema, before resetSchema is called.
                DatabaseMigrations.cancelAllDownloads(context);
                DatabaseMigrations.cancelDownloadedBooks(db)
                DatabaseMigrations.resetSchema(db, this)
            }
            29 -> {
                DatabaseMigrations.migrateAddUserDataFlags(db)
            }
            28, 30 -> {
                DatabaseMigrations.migrateDropSeries(db)
                DatabaseMigrations.migrateAddPagesColumn(db)
            }
            else -> {
                // Any target version not listed above falls back to resetting the schema.
                DatabaseMigrations.resetSchema(db, this)
            }
        }

        AppLogger.debug(TAG,"Database upgrade complete.")

    }

    companion object {
        private const val TAG = "AlteVan.BooksDatabaseHelper"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with this value
         * as newVersion.
         */
        private const val DATABASE_VERSION = 31
        private const val DATABASE_NAME = "rusty.db"

        // Words that get special handling when building a search query
        private val stopWords: List<String> = ArrayList(listOf("a", "and", "of", "the"))

        /**
         * Because the indexes below lack IF NOT EXISTS, this expects a database where they are
         * absent, as on first creation or after a reset.
         */
        fun createBookTable(db: SQLiteDatabase) {
            // With ON CONFLICT REPLACE, inserting a book whose book_uuid already exists deletes
            // the old row and inserts the new one, so the AFTER INSERT triggers fire again for
            // that uuid.
            val createTableQuery = "CREATE TABLE IF NOT EXISTS book (" +
                "_id INTEGER PRIMARY KEY," +
                "book_uuid TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "creator_name TEXT," +
                "page_count INTEGER DEFAULT 0," +
                "cover_image TEXT," +
                "book_archive TEXT," +
                "description BLOB," +
                "book_version INTEGER DEFAULT 0," +
                "book_brand_uuid TEXT," +
                "book_series_uuid TEXT," +
                "book_volume_uuid TEXT," +
                "book_uuid_google TEXT," +
                "issue_number INTEGER," +
                "next_in_series TEXT," +
                "price REAL DEFAULT 0," +
                "is_rtl BOOLEAN DEFAULT 0," +
                "book_is_new BOOLEAN DEFAULT 0," +
                "is_geo_restricted BOOLEAN DEFAULT 0," +
                "modified_at INTEGER," +
                "release_date TEXT," +
                "sort_key TEXT NOT NULL," +
                "search_text TEXT," +
                "more_info_url TEXT," +
                "is_out_of_band BOOLEAN DEFAULT 0," +
                "pages BLOB," +

                "FOREIGN KEY(book_brand_uuid) REFERENCES book(brand_uuid)," +
                "FOREIGN KEY(book_series_uuid) REFERENCES series(series_uuid)," +
                "FOREIGN KEY(book_volume_uuid) REFERENCES volume(volume_uuid)" +

                ", UNIQUE (book_uuid) ON CONFLICT REPLACE" + ");"

            db.execSQL(createTableQuery)

            db.execSQL("CREATE INDEX book_book_uuid_index ON book(book_uuid);")
            db.execSQL("CREATE INDEX book_volume_uuid_index ON book(book_volume_uuid);")
            db.execSQL("CREATE INDEX book_series_uuid_index ON book(book_series_uuid);")
            db.execSQL("CREATE INDEX book_brand_uuid_index ON book(book_brand_uuid);")
        }

        /**
         * Holds per-book reading and ownership state, keyed by book uuid rather than by book _id.
         */
        fun createUserDataTables(db: SQLiteDatabase) {
            // ON CONFLICT IGNORE keeps the first user_data row per book: when a book is
            // re-inserted and the trigger below fires again, the existing owned, downloaded and
            // page state stays as it was.
            val createTableQuery = "CREATE TABLE IF NOT EXISTS user_data (" +
                "_id INTEGER PRIMARY KEY, " +
                "user_id TEXT," +
                "user_data_book_uuid TEXT NOT NULL, " +
                "is_owned BOOLEAN DEFAULT 0, " +
                "user_is_new BOOLEAN DEFAULT 1, " +
                "is_hidden BOOLEAN DEFAULT 0, " +
                "is_downloaded BOOLEAN DEFAULT 0, " +
                "downloaded_version INTEGER DEFAULT 0, " +
                "is_purchasing BOOLEAN DEFAULT 0, " +
                "viewport_index INTEGER DEFAULT 0, " +
                "page_index INTEGER DEFAULT 0, " +
                "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "modified_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "is_dirty BOOLEAN DEFAULT 0, " +

                "FOREIGN KEY (user_data_book_uuid) REFERENCES book(book_uuid)" +
                ", UNIQUE (user_data_book_uuid) ON CONFLICT IGNORE" + ");";

            db.execSQL(createTableQuery)

            // Every book insert seeds a user_data row, so user_is_new starts at 1 and the other
            // flags at 0 unless a row already exists.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS book_user_data_insert AFTER INSERT ON book" +
                    " BEGIN " +
                    "INSERT INTO user_data (user_data_book_uuid) VALUES(new.book_uuid);" +
                    " END;")

            db.execSQL("CREATE INDEX user_data_book_uuid_index ON user_data(user_data_book_uuid);")
        }

        fun createBrandTable(db: SQLiteDatabase) {
            // Both the uuid and the name are unique with REPLACE, so inserting a brand that reuses
            // either one removes the earlier row.
            val createTableQuery = "CREATE TABLE IF NOT EXISTS brand (" +
                "_id INTEGER PRIMARY KEY, " +
                "brand_uuid TEXT NOT NULL," +
                "brand_name TEXT NOT NULL," +
                "brand_books_count INTEGER," +
                "brand_free_books_count INTEGER DEFAULT 0," +
                "brand_new_books_count INTEGER DEFAULT 0," +
                "brand_owned_books_count INTEGER DEFAULT 0," +
                "brand_sort_key TEXT NOT NULL," +
                "brand_etag TEXT," +
                "brand_cover_image TEXT" +

                ", UNIQUE (brand_uuid) ON CONFLICT REPLACE" +
                ", UNIQUE (brand_name) ON CONFLICT REPLACE" +
                ");";

            db.execSQL(createTableQuery);

            db.execSQL("CREATE INDEX brand_uuid_index ON brand(brand_uuid);")
        }

        fun createSeriesTable(db: SQLiteDatabase) {
            // As with brand, a new series that repeats an existing series_name replaces that row
            // even when its uuid differs.
            val createTableQuery = "CREATE TABLE IF NOT EXISTS series (" +
                "_id INTEGER PRIMARY KEY, " +
                "series_uuid TEXT NOT NULL," +
                "series_name TEXT NOT NULL, " +
                "series_books_count INTEGER," +
                "series_free_books_count INTEGER DEFAULT 0," +
                "series_new_books_count INTEGER DEFAULT 0," +
                "series_owned_books_count INTEGER DEFAULT 0," +
                "series_brand_uuid TEXT NOT NULL, " +
                "series_sort_key TEXT NOT NULL," +
                "series_etag TEXT," +
                "series_cover_image TEXT," +

                "FOREIGN KEY(series_brand_uuid) REFERENCES brand(brand_uuid)" +

                ", UNIQUE (series_uuid) ON CONFLICT REPLACE" +
                ", UNIQUE (series_name) ON CONFLICT REPLACE" +
                ");"

            db.execSQL(createTableQuery)

            db.execSQL("CREATE INDEX series_uuid_index ON series(series_uuid);")
            db.execSQL("CREATE INDEX series_brand_uuid_index ON series(series_brand_uuid);")
        }

        fun createVolumeTable(db: SQLiteDatabase) {
            val createTableQuery = "CREATE TABLE IF NOT EXISTS volume (" +
                "_id INTEGER PRIMARY KEY, " +
                "volume_uuid TEXT NOT NULL," +
                "volume_name TEXT NOT NULL," +
                "volume_books_count INTEGER," +
                "volume_free_books_count INTEGER DEFAULT 0," +
                "volume_new_books_count INTEGER DEFAULT 0," +
                "volume_owned_books_count INTEGER DEFAULT 0," +
                "volume_number INTEGER, " +
                "volume_series_uuid TEXT NOT NULL, " +
                "volume_sort_key TEXT NOT NULL," +
                "volume_etag TEXT," +
                "volume_cover_image TEXT," +

                "FOREIGN KEY(volume_series_uuid) REFERENCES series(series_uuid)" +

                ", UNIQUE (volume_uuid) ON CONFLICT REPLACE" +
                ");";

            db.execSQL(createTableQuery)

            db.execSQL("CREATE INDEX volume_uuid_index ON volume(volume_uuid);")
            db.execSQL("CREATE INDEX volume_series_uuid_index ON volume(volume_series_uuid);")
        }

        fun createGenreTables(db: SQLiteDatabase) {
            val genreQuery = "CREATE TABLE IF NOT EXISTS genre (" +
                "_id INTEGER PRIMARY KEY, " +
                "name TEXT UNIQUE ON CONFLICT IGNORE NOT NULL" +
                ");";

            db.execSQL(genreQuery)

            val bookGenreQuery = "CREATE TABLE IF NOT EXISTS books_to_genres (" +
                "_id INTEGER PRIMARY KEY, " +
                "genre_book_uuid TEXT NOT NULL, " +
                "genre_id INTEGER NOT NULL" +

                ", UNIQUE (genre_book_uuid,genre_id) ON CONFLICT REPLACE" +
                ");";

            db.execSQL(bookGenreQuery)
        }

        fun createCreatorTables(db: SQLiteDatabase) {
            val creatorQuery = "CREATE TABLE IF NOT EXISTS creators (" +
                "_id INTEGER PRIMARY KEY, " +
                "name TEXT NOT NULL, " +
                "role TEXT NOT NULL, " +
                "sort_order INTEGER" +

                ", UNIQUE (name,role) ON CONFLICT IGNORE" +
                ");";

            db.execSQL(creatorQuery)

            val bookCreatorQuery = "CREATE TABLE IF NOT EXISTS books_to_creators (" +
                "_id INTEGER PRIMARY KEY, " +
                "creator_book_uuid TEXT NOT NULL, " +
                "creator_id INTEGER NOT NULL" +

                ", UNIQUE (creator_book_uuid,creator_id) ON CONFLICT REPLACE" +
                ");";

            db.execSQL(bookCreatorQuery)
        }

        /**
         * Uses an FTS3 virtual table with the Porter stemmer, so a search for "running" can match
         * "run"; there is no IF NOT EXISTS here, so it expects the table to be absent.
         */
        fun createSearchTables(db: SQLiteDatabase) {
            val createTableQuery = "CREATE VIRTUAL TABLE books_search USING fts3(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "search_book_uuid TEXT NOT NULL, " +
                "search_text TEXT NOT NULL" +

                ", UNIQUE (search_book_uuid)" +

                ",tokenize=porter" +

                ")";

            db.execSQL(createTableQuery)

            // The DELETE first stops search rows from piling up when a book is replaced through
            // the book table's REPLACE conflict rule and inserted again.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS books_search_insert AFTER INSERT ON book BEGIN " +
                "DELETE FROM books_search WHERE search_book_uuid = new.book_uuid; " +
                "INSERT INTO books_search (search_book_uuid,search_text) " +
                "VALUES (new.book_uuid, new.search_text); END;");

            // Only search_text is copied; the row is found by the old uuid and search_book_uuid
            // itself is left unchanged.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS books_search_update AFTER UPDATE ON book BEGIN " +
                "UPDATE books_search SET search_text" +
                " = new.search_text" +
                " WHERE search_book_uuid = old.book_uuid; END;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS books_search_delete AFTER DELETE ON book BEGIN " +
                "DELETE FROM books_search WHERE search_book_uuid = old.book_uuid; END;");
        }

        /**
         * Returns the new row id, or -1 from SQLiteDatabase.insert on error; the null-column hack
         * names creator_book_uuid, so a null bookUUID reaches the NOT NULL constraint.
         */
        fun addBookCreator(db: SQLiteDatabase, bookUUID: String?, creatorID: Long): Long {
            val values = ContentValues();

            values.put("creator_book_uuid", bookUUID)
            values.put("creator_id", creatorID)

            return db.insert("books_to_creators", "creator_book_uuid", values)
        }

        fun findCreatorId(db: SQLiteDatabase, name: String, role: String): Int {
            // An empty column array selects every column, which includes the _id read below.
            val cursor = db.query("creators", arrayOf(), "name = ? AND role = ? ",
                    arrayOf(name, role), null, null, null)

            // Stays -1 when no creator has this exact name and role.
            var creatorId = -1
            if (cursor.moveToFirst()) {
                creatorId = cursor.getInt(cursor.getColumnIndex("_id"))
            }
            cursor.close();

            return creatorId;
        }

        /**
         * A repeated book and genre pair replaces the existing link through the table's REPLACE
         * rule, and the id of the new row is returned.
         */
        fun addBookGenre(db: SQLiteDatabase, bookUUID: String?, genreID: Long): Long {
            val values = ContentValues()

            values.put("genre_book_uuid", bookUUID)
            values.put("genre_id", genreID)

            return db.insert("books_to_genres", "genre_book_uuid", values)
        }

        /**
         * Returns -1 when the name is not present; the match is exact and case-sensitive under
         * SQLite's default collation.
         */
        fun findGenreId(db: SQLiteDatabase, name: String): Int {
            val cursor = db.query("genre", arrayOf(), "name = ?",
                    arrayOf(name), null, null, null)

            var genreId = -1
            if (cursor.moveToFirst()) {
                genreId = cursor.getInt(cursor.getColumnIndex("_id"))
            }
            cursor.close()

            return genreId
        }

        fun buildSearchQuery(uri: Uri): String {
            val builder = StringBuilder()
            // The search text is the fourth path segment, so the URI needs at least four segments
            // or get throws.
            val query = uri.pathSegments.get(3)
            // The split is on single whitespace characters, so two spaces in a row give an empty
            // segment, which is appended as an extra space.
            for (segment in query.split("\\s".toRegex()).toTypedArray()) {
                // Only words not in stopWords (index -1) and "a" (index 0) are kept; "and", "of"
                // and "the" match no branch and are dropped. For "the art of a war" the builder
                // holds " art a war". The match is exact, so "The" or "the," is kept.
                when (stopWords.indexOf(segment)) {
                    0 -> {
                        builder.append(" ")
                        builder.append(segment)
                    }
                    -1 -> {
                        builder.append(" ")
                        builder.append(segment)
                    }
                }
            }

            val preparedQuery = builder.toString()

            // Punctuation is stripped only after the stop-word check, and the leading space from
            // the first append stays in the result.
            return preparedQuery.replace("\\p{Punct}".toRegex(), "")
        }
    }
}
