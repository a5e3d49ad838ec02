/*
 * Defines the content URIs, table names and column names that the book provider and its database
 * code share. Every URI is built from baseContentUri by appending path segments, so the entries
 * nest: books, books/on_device, books/<uuid> and books/<uuid>/user_data hang off one root. The
 * qualifyColumn helpers prefix a column with its table name so it stays unambiguous in joined
 * queries. Each nested object is a singleton whose URIs are computed once, when that object is
 * first used, and no other state is kept.
 */
package com.altevan.digital.provider

import android.net.Uri
import android.provider.BaseColumns

object BookContract {
    val baseContentUri: Uri = Uri.parse("content://com.altevan.digital.provider.BookContract")

    object BookEntry : BaseColumns {
        val instance: BookEntry get() = this
        val contentUri: Uri = baseContentUri.buildUpon().appendPath("books").build()

        val onDeviceUri: Uri = contentUri.buildUpon().appendPath("on_device").build()

        val collectionUri: Uri = contentUri.buildUpon().appendPath("collection").build()

        val catalogUri: Uri = contentUri.buildUpon().appendPath("catalog").build()

        const val TABLE_NAME = "book"
        // Prefixes the table name, e.g. qualifyColumn("_id") gives "book._id", so a column name
        // shared by joined tables can be told apart.
        fun qualifyColumn(column: String): String {
            return "$TABLE_NAME.$column"
        }

        fun getBookUri(bookUUID: String): Uri {
            return contentUri.buildUpon().appendPath(bookUUID).build()
        }

        // Nests the user data table name under a single book, e.g. UUID "abc" gives
        // .../books/abc/user_data.
        fun getUserDataUri(bookUUID: String): Uri {
            return contentUri.buildUpon().appendPath(bookUUID).appendPath(UserDataEntry.TABLE_NAME).build()
        }

        const val PAGES = "pages"
    }

    object UserDataEntry : BaseColumns {
        val contentUri: Uri = baseContentUri.buildUpon().appendPath("user_data").build()

        const val TABLE_NAME = "user_data"
        fun qualifyColumn(column: String?): String {
            return "$TABLE_NAME.$column"
        }

        // Fields names
        const val BOOK_UUID = "user_data_book_uuid"
        const val IS_DOWNLOADED = "is_downloaded"
        const val IS_DIRTY = "is_dirty"
        const val IS_HIDDEN = "is_hidden"
        const val MODIFIED_AT = "modified_at"
    }

    object SeriesEntry : BaseColumns {
        val instance: SeriesEntry get() = this
        val contentUri: Uri = baseContentUri.buildUpon().appendPath("series").build()

        const val TABLE_NAME = "series"

        fun qualifyColumn(column: String): String {
            return "$TABLE_NAME.$column"
        }

        /**
         * Puts prefix before uuid: getSeriesUri2("u1", "p") gives .../series/p/u1, and
         * getSeriesVolumesUri then appends "volumes" to that.
         */
        fun getSeriesUri2(uuid: String, prefix: String): Uri {
            return contentUri.buildUpon().appendPath(prefix).appendPath(uuid).build()
        }

        fun getSeriesVolumesUri(uuid: String, prefix: String): Uri {
            return getSeriesUri2(uuid, prefix).buildUpon().appendPath("volumes").build()
        }
    }


    object BrandEntry : BaseColumns {
        val instance: BrandEntry get() = this
        /**
         * appendEncodedPath adds "brands" without percent-encoding it, which gives the same
         * segment as appendPath would for this plain text.
         */
        val contentUri: Uri = baseContentUri.buildUpon().appendEncodedPath("brands").build()

        const val TABLE_NAME = "brand"

        fun qualifyColumn(column: String): String {
            return "$TABLE_NAME.$column"
        }

        private fun getBrandUri2(uuid: String, prefix: String): Uri {
            return contentUri.buildUpon().appendPath(prefix).appendPath(uuid).build()
        }

        /**
         * Yields .../brands/<prefix>/<uuid>/series, using SeriesEntry.TABLE_NAME as the last
         * segment.
         */
        fun getBrandSeriesUri(uuid: String, prefix: String): Uri {
            return getBrandUri2(uuid, prefix).buildUpon().appendPath(SeriesEntry.TABLE_NAME).build()
        }

    }

    object VolumeEntry : BaseColumns {
        val instance: VolumeEntry get() = this
        val contentUri: Uri = baseContentUri.buildUpon().appendEncodedPath("volumes").build()

        const val TABLE_NAME = "volume"

        fun qualifyColumn(column: String?): String {
            return "$TABLE_NAME.$column"
        }

        fun getVolumeUri2(uuid: String, prefix: String): Uri {
            return contentUri.buildUpon().appendPath(prefix).appendPath(uuid).build()
        }

        /**
         * Yields .../volumes/<prefix>/<uuid>/books, following the same prefix-then-uuid layout as
         * the series URIs.
         */
        fun getVolumeBooksUri(uuid: String, prefix: String): Uri {
            return getVolumeUri2(uuid, prefix).buildUpon().appendPath("books").build()
        }
    }

    object CreatorEntry : BaseColumns {
        val contentUri: Uri = baseContentUri.buildUpon().appendPath("creators").build()
    }

    object GenreEntry : BaseColumns {
        val contentUri: Uri = baseContentUri.buildUpon().appendPath("genres").build()

        const val TABLE_NAME = "genre"
    }
}
