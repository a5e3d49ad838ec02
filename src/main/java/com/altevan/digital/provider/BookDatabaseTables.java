/*
 * Holds the SQLite table names as plain strings, so classes implementing this interface, such as
 * the migration helpers, can drop, alter and query tables by these names without qualifying them.
 */
package com.altevan.digital.provider;

public interface BookDatabaseTables {
    public static final String
            BOOKS_TABLE_NAME = "book",
            BOOKS_TO_CREATORS_TABLE_NAME = "books_to_creators",
            BOOKS_TO_GENRES_TABLE_NAME = "books_to_genres",
            BRANDS_TABLE_NAME = "brand",
            SERIES_TABLE_NAME = "series",
            VOLUMES_TABLE_NAME = "volume",
            CREATORS_TABLE_NAME = "creators",
            GENRES_TABLE_NAME = "genre",
            BOOKS_SEARCH_TABLE_NAME = "books_search",
            USER_DATA_TABLE_NAME = "user_data";

}
