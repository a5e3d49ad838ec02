package com.altevan.digital.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names shared by the content provider and its callers: authority, URI path segments, column
 * names, MIME types and default sort orders. Changing a value here changes stored column names or
 * public URIs.
 */
public class BookContract {

    /**
     * Content URIs are resolved by this authority, so it must equal the authority the provider
     * declares.
     */
    public static final String AUTHORITY =
            "com.altevan.digital.provider.BookContract";

    // base URI parsed from our authority
    private static final Uri BASE_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY);

    // path segments appended to our base URI
    public static final String PATH_UPDATE = "update";
    public static final String PATH_SEARCH = "search";

    /**
     * Each segment is used in more than one place. PATH_BOOKS is both a root and a suffix after a
     * volume uuid, and PATH_USER_DATA is both a root and a suffix after a book uuid. Renaming one
     * changes several URI shapes.
     */
    public static final String PATH_BOOKS = "books";
    public static final String PATH_COLLECTION = "collection";
    public static final String PATH_CATALOG = "catalog";
    public static final String PATH_ON_DEVICE = "on_device";
    public static final String PATH_USER_DATA = "user_data";
    public static final String PATH_FREE = "free";
    public static final String PATH_NEW = "new";

    public static final String PATH_GENRES = "genres";
    public static final String PATH_CREATORS = "creators";

    public static final String PATH_VOLUMES = "volumes";
    public static final String PATH_SERIES = "series";
    public static final String PATH_BRANDS = "brands";



    /**
     * Column definitions for the Book database table.
     */
    public static final class Books implements BaseColumns {
        /**
         * BOOK_ID is "_id", the same name as BaseColumns._ID, which Android cursor adapters
         * require. Most other names carry a "book_" prefix or a distinct stem so they do not clash
         * in joins. MODIFIED_AT and SEARCH_TEXT share their names with UserData and BooksSearch,
         * so qualify them in joins.
         */
        public static final String
                BOOK_ID = "_id",
                UUID = "book_uuid",
                BOOK_UUID_GOOGLE = "book_uuid_google",
                TITLE = "title",
                DESCRIPTION = "description",
                IS_OUT_OF_BAND = "is_out_of_band",
                VOLUME_UUID = "book_volume_uuid",
                BRAND_UUID = "book_brand_uuid",
                SERIES_UUID = "book_series_uuid",
                CREATOR_NAME = "creator_name",
                PAGE_COUNT = "page_count",
                COVER_URL = "cover_image",
                RELEASE_DATE = "release_date",
                SORT_KEY ="sort_key",
                VERSION = "book_version",
                ARCHIVE_URL = "book_archive",
                MODIFIED_AT = "modified_at",
                SEARCH_TEXT = "search_text",        // Text to search by
                IS_NEW = "book_is_new",
                IS_RTL = "is_rtl",               // Right-to-Left
                IS_GEO_RESTRICTED = "is_geo_restricted",
                PAGES = "pages",
                ISSUE_NUMBER = "issue_number",
                NEXT_IN_SERIES = "next_in_series",
                NEXT_IN_SERIES_URL = "next_in_series_url",
                PRICE = "price",
                MORE_INFO_URL = "more_info_url";

        // URIs parsed from BASE_CONTENT_URI
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_BOOKS).build();

        // Content provider MIME types
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.altevan.book";
        /**
         * Resolves to "vnd.android.cursor.item/vnd.altevan.book"; the directory type uses
         * "vnd.android.cursor.dir".
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.altevan.book";



        // Default "ORDER BY" clause
        public static final String DEFAULT_SORT_ORDER = SORT_KEY+" ASC";

        public static Uri getBookUri(String uuid) {
            return CONTENT_URI.buildUpon().appendPath(uuid).build();
        }

        /**
         * Gives books/<uuid>/user_data: one book's user data, addressed under the book rather than
         * under the user_data root.
         */
        public static Uri getBookUserDataUri(String uuid) {
            return CONTENT_URI.buildUpon().appendPath(uuid).appendPath(PATH_USER_DATA).build();
        }

        /**
         * These have the same shape as getBookUri(uuid), one segment after "books", so the
         * provider must tell these literal segments apart from a uuid.
         */
        public static final Uri ON_DEVICE_URI = CONTENT_URI.buildUpon().appendPath(PATH_ON_DEVICE).build();
        public static final Uri COLLECTION_URI = CONTENT_URI.buildUpon().appendPath(PATH_COLLECTION).build();
        public static final Uri CATALOG_URI = CONTENT_URI.buildUpon().appendPath(PATH_CATALOG).build();

        /**
         * @return the name of a column namespaced with the "book." prefix, as
         * would be necessary in a {@code JOIN} on columns with identical
         * names.
         */
        public static String getQualifiedColumn(String column) {
            // For example, TITLE gives "book.title". The column is inserted as given, without
            // quoting or checks.
            return String.format("%s.%s", BookDatabaseTables.BOOKS_TABLE_NAME, column);
        }

        private Books() {} // this class cannot be instantiated
    }


    /**
     * Columns carry a "brand_" prefix, except "_id", so they stay distinct from series and volume
     * columns in a join.
     */
    public static final class Brands implements BaseColumns {
        public static final String
                BRAND_ID = "_id",
                UUID = "brand_uuid",
                NAME = "brand_name",
                COVER_URL = "brand_cover_image",
                SORT_KEY = "brand_sort_key",
                BOOKS_COUNT = "brand_books_count",
                OWNED_BOOKS_COUNT = "brand_owned_books_count",
                FREE_BOOKS_COUNT = "brand_free_books_count",
                NEW_BOOKS_COUNT = "brand_new_books_count",
                ETAG = "brand_etag";

        /**
         * appendEncodedPath adds the segment without escaping. It stays correct only while
         * PATH_BRANDS has no characters that need percent-encoding.
         */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_BRANDS).build();

        // Content provider MIME types.
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.altevan.brands";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.altevan.brands";

        // Default "ORDER BY" clause.
        public static final String DEFAULT_SORT_ORDER = SORT_KEY + " ASC";

        /**
         * The path segment comes before the uuid, opposite to the argument order. For example,
         * getBrandUri("abc", PATH_COLLECTION) gives brands/collection/abc.
         */
        public static Uri getBrandUri(String uuid, String path) {
            return CONTENT_URI.buildUpon().appendPath(path).appendPath(uuid).build();
        }
        /**
         * Adds "series" after the brand URI, for example brands/collection/abc/series.
         */
        public static Uri getSeriesURI(String uuid, String path) {
            return getBrandUri(uuid, path).buildUpon().appendPath(PATH_SERIES).build();
        }

        /**
         * @return the name of a column namespaced with the "brand." prefix, as
         * would be necessary in a {@code JOIN} on columns with identical
         * names.
         */
        public static String getQualifiedColumn(String column) {
            return String.format("%s.%s", BookDatabaseTables.BRANDS_TABLE_NAME, column);
        }

        private Brands() {} // this class cannot be instantiated
    }


    public static final class Series implements BaseColumns {
        public static final String
                SERIES_ID = "_id",
                BRAND_UUID = "series_brand_uuid",
                UUID = "series_uuid",
                NAME = "series_name",
                COVER_URL = "series_cover_image",
                SORT_KEY = "series_sort_key",
                BOOKS_COUNT = "series_books_count",
                OWNED_BOOKS_COUNT = "series_owned_books_count",
                FREE_BOOKS_COUNT = "series_free_books_count",
                NEW_BOOKS_COUNT = "series_new_books_count",
                ETAG = "series_etag";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_SERIES).build();

        // Content provider MIME types.
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.altevan.series";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.altevan.series";

        // Default "ORDER BY" clause.
        public static final String DEFAULT_SORT_ORDER = SORT_KEY + " ASC";

        /**
         * Same layout as Brands: series/<path>/<uuid>.
         */
        public static Uri getSeriesUri(String uuid, String path) {
            return CONTENT_URI.buildUpon().appendPath(path).appendPath(uuid).build();
        }
        /**
         * Gives series/<path>/<uuid>/volumes.
         */
        public static Uri getVolumeURI(String uuid, String path) {
            return getSeriesUri(uuid, path).buildUpon().appendPath(PATH_VOLUMES).build();
        }

        /**
         * @return the name of a column namespaced with the "series." prefix, as
         * would be necessary in a {@code JOIN} on columns with identical
         * names.
         */
        public static String getQualifiedColumn(String column) {
            return String.format("%s.%s", BookDatabaseTables.SERIES_TABLE_NAME, column);
        }

        private Series() {} // this class cannot be instantiated
    }


    public static final class Volumes implements BaseColumns {
        public static final String
                VOLUME_ID = "_id",
                UUID = "volume_uuid",
                NAME = "volume_name",
                COVER_URL = "volume_cover_image",
                VOLUME_NUMBER = "volume_number",
                SORT_KEY = "volume_sort_key",
                BOOKS_COUNT = "volume_books_count",
                OWNED_BOOKS_COUNT = "volume_owned_books_count",
                FREE_BOOKS_COUNT = "volume_free_books_count",
                NEW_BOOKS_COUNT = "volume_new_books_count",
                ETAG = "volume_etag",
                SERIES_UUID = "volume_series_uuid";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_VOLUMES).build();

        // Content provider MIME types.
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.altevan.volumes";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.altevan.volumes";

        // Default "ORDER BY" clause.
        public static final String DEFAULT_SORT_ORDER = SORT_KEY + " ASC";

        /**
         * Gives volumes/<path>/<uuid>. CONTENT_URI above uses appendEncodedPath, with the same
         * rule as for brands.
         */
        public static Uri getVolumeUri(String uuid, String path) {
            return CONTENT_URI.buildUpon().appendPath(path).appendPath(uuid).build();
        }
        /**
         * Gives volumes/<path>/<uuid>/books.
         */
        public static Uri getBookURI(String uuid, String path) {
            return getVolumeUri(uuid, path).buildUpon().appendPath(PATH_BOOKS).build();
        }

        /**
         * @return the name of a column namespaced with the "volume." prefix, as
         * would be necessary in a {@code JOIN} on columns with identical
         * names.
         */
        public static String getQualifiedColumn(String column) {
            return String.format("%s.%s", BookDatabaseTables.VOLUMES_TABLE_NAME, column);
        }

        private Volumes() {} // this class cannot be instantiated
    }


    /**
     * ORDER is an SQL keyword, so the stored column is named "sort_order". NAME is plain "name",
     * the same as Genres.NAME.
     */
    public static final class Creators implements BaseColumns {
        public static final String
                CREATOR_ID = "_id",
                NAME = "name",
                ROLE = "role",
                ORDER = "sort_order";

        // URIs parsed from BASE_CONTENT_URI
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_CREATORS).build();

        // Content provider MIME types
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.altevan.creator";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.altevan.creators";

        /**
         * Lists creators by their stored position, lowest first.
         */
        public static final String DEFAULT_SORT_ORDER = ORDER + " ASC";

        /**
         * @return the name of a column namespaced with the "creators." prefix, as
         * would be necessary in a {@code JOIN} on columns with identical
         * names.
         */
        public static String getQualifiedColumn(String column) {
            return String.format("%s.%s", BookDatabaseTables.CREATORS_TABLE_NAME, column);
        }

        private Creators() {
        } // this class cannot be instantiated
    }


    /**
     * Link table: each row pairs a book uuid with a creator "_id". A book can have several
     * creators and a creator several books.
     */
    public static final class BooksToCreators implements BaseColumns {
        public final static String
                ID = "_id",
                BOOK_UUID = "creator_book_uuid",
                CREATOR_ID = "creator_id";

        private BooksToCreators() {
        } // this class cannot be instantiated
    }


    public static final class Genres implements BaseColumns {
        public static final String
                GENRE_ID = "_id",
                NAME = "name";

        // URIs parsed from BASE_CONTENT_URI
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_GENRES).build();

        // Content provider MIME types
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.altevan.genre";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.altevan.genre";

        public static final String DEFAULT_SORT_ORDER = NAME + " ASC";

        private Genres() {
        } // this class cannot be instantiated
    }


    /**
     * Link table pairing a book uuid with a genre "_id".
     */
    public static final class BooksToGenres implements BaseColumns {
        public final static String
                ID = "_id",
                BOOK_UUID = "genre_book_uuid",
                GENRE_ID = "genre_id";

        private BooksToGenres() {
        } // this class cannot be instantiated
    }

    public static final class BooksSearch implements BaseColumns {
        public static final String
                BOOK_UUID = "search_book_uuid",
                SEARCH_TEXT = "search_text";

        /**
         * SQLite trigger names are schema-wide, so these must not repeat any other trigger name.
         * dropAndCreateAll drops them by these names.
         */
        public static final String
                TRIGGER_INSERT = "books_search_insert",
                TRIGGER_UPDATE = "books_search_update",
                TRIGGER_DELETE = "books_search_delete";

        private BooksSearch() {} // this class cannot be instantiated
    }


    /**
     * Per-user state for a book, linked by BOOK_UUID; reading position, ownership and download
     * flags are kept here.
     */
    public static final class UserData implements BaseColumns {
        public static final String
                BOOK_UUID = "user_data_book_uuid",
                USER_ID = "user_id",
                IS_OWNED = "is_owned",
                IS_NEW = "user_is_new",
                IS_DOWNLOADED = "is_downloaded",
                IS_PURCHASING = "is_purchasing",
                IS_DIRTY = "is_dirty",
                DOWNLOADED_VERSION = "downloaded_version",
                VIEWPORT_INDEX = "viewport_index",
                PAGE_INDEX = "page_index",
                CREATED_AT = "created_at",
                MODIFIED_AT = "modified_at",
                IS_HIDDEN = "is_hidden";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_DATA).build();

        // Content provider MIME types
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.altevan.userdata";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.altevan.userdata";
        /**
         * Newest rows first.
         */
        public static final String DEFAULT_SORT_ORDER = CREATED_AT + " DESC";

        // trigger names
        public static final String TRIGGER_INSERT = "book_user_data_insert";

        /**
         * @return the name of a column namespaced with the "user_data." prefix, as
         * would be necessary in a {@code JOIN} on columns with identical
         * names.
         */
        public static String getQualifiedColumn(String column) {
            // Needed for MODIFIED_AT, whose name "modified_at" also exists in the book table.
            return String.format("%s.%s", BookDatabaseTables.USER_DATA_TABLE_NAME, column);
        }

        private UserData() {
        } // this class cannot be instantiated
    }


    private BookContract() {
    } // this class cannot be instantiated

}
