/*
 * Reads and writes the local book database through the content provider: single-row lookups on the
 * book, user data and downloads tables, storing a parsed book manifest, loading a catalog
 * hierarchy, and merging reading progress from the server. insertCatalog starts at the level it is
 * given and recurses down through Brands, Series, Volumes and Books. Each level bulk-inserts its
 * own rows and hands every child item it collected to a single call for the next level.
 * updateUserBookDetails compares server and local modified_at times, uploads dirty local progress
 * on the background scope, and writes newer server rows to user data. All provider calls in this
 * object, apart from those uploads, run on the caller's thread.
 */
package app.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.util.TimingLogger
import androidx.preference.PreferenceManager
import app.books.Book
import app.books.Brand
import app.books.CatalogItem
import app.books.Series
import app.books.UserBookDetails
import app.books.Volume
import app.browse.BrowseLevel
import app.library.BannersFragment
import app.net.DigitalClient
import com.altevan.digital.beans.BookBean
import com.altevan.digital.provider.BookContentProvider
import com.altevan.digital.provider.BookContract
import com.altevan.digital.provider.DownloadContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.PropertyNamingStrategy
import org.codehaus.jackson.type.TypeReference
import java.io.File
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object BookListUtils {

    /**
     * Shared by every insertCatalog call and replaced at the start of each one, recursive calls
     * included. After a nested call returns, the outer call's later splits and its final dump act
     * on the logger the innermost call created.
     */
    private var timingLogger = TimingLogger("AlteVan", "parseHierarchyByType")

    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the others launched here,
     * and Dispatchers.IO suits their network and provider work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns cover_image from the first row of the sort, which is the newest release_date, with
     * sort_key breaking ties, among rows matching the selection; returns null when nothing
     * matches.
     */
    private fun queryCoverImage(context: Context, selection: String, selectionArgs: Array<String>): String? {
        val projection = arrayOf(
                "title",
                "release_date",
                "cover_image")
        var imageLocation: String? = null
        val cursor = context.contentResolver.query(
                BookContract.BookEntry.contentUri,
                projection,
                selection,
                selectionArgs,
                "release_date DESC,sort_key DESC")
        if (cursor!!.moveToFirst()) {
            imageLocation = cursor.getString(cursor.getColumnIndex("cover_image"))
        }
        cursor.close()
        return imageLocation
    }

    /**
     * The pages and is_rtl values go to the book's row; the downloaded version and downloaded flag
     * go to the user_data path under the same book Uri.
     */
    private fun updateBookRecords(context: Context, bookBean: BookBean, bookUri: Uri) {
        //update row in Book Table
        val cr = context.contentResolver

        val bookValues = ContentValues()
        bookValues.put("pages", bookBean.serializedPages)
        bookValues.put("is_rtl", bookBean.isRtl)
        cr.update(bookUri, bookValues, null, null)

        //update the book's row in User Data Table
        val userValues = ContentValues()
        userValues.put("downloaded_version", bookBean.bookVersion)
        userValues.put("is_downloaded", true)
        cr.update(Uri.withAppendedPath(bookUri, "user_data"), userValues, null, null)
    }

    /**
     * Maps a book_uuid_google value to the local book_uuid. When no row matches, the input comes
     * back unchanged; when several match, the first row wins.
     */
    fun findBookUuid(contentResolver: ContentResolver, overrideUuid: String): String {
        val projection = arrayOf("book_uuid")
        val selection = "book_uuid_google = ?"
        var bookUuidPlus: String = overrideUuid

        //query book_uuid column in books table and return the book_uuid from DB
        contentResolver.query(BookContract.BookEntry.contentUri, projection, selection, arrayOf(overrideUuid), null).use { cursor ->
            if (cursor!!.moveToFirst()) {
                bookUuidPlus = cursor.getString(cursor.getColumnIndex("book_uuid"))
            }
        }
        return bookUuidPlus
    }

    /**
     * The uuid argument is placed first because its placeholder comes first in the selection. For
     * example, "book_uuid = ? AND <fragment filter>" gets [uuid, filterArg1, ...].
     */
    fun queryCoverForFragment(bannersFragment: BannersFragment, uuid: String, column: String): String? {
        val selection = column + " = ? AND " + bannersFragment.getSelection(BrowseLevel.Books)
        val selectionArgs = bannersFragment.getSelectionArgs(BrowseLevel.Books)
        return queryCoverImage(bannersFragment.requireActivity(), selection, arrayOf(uuid) + selectionArgs!!)
    }

    /**
     * Restricts the cover lookup to owned rows; the flag is passed as the string "1" because
     * selection arguments are strings.
     */
    fun queryOwnedCover(context: Context, uuid: String, column: String): String? {
        val selection = "$column = ? AND is_owned = ?"
        val selectionArgs = arrayOf(uuid, "1")
        return queryCoverImage(context, selection, selectionArgs)
    }

    /**
     * Restricts the cover lookup to rows whose price equals "0", that is, free books.
     */
    fun queryFreeCover(context: Context, uuid: String, column: String): String? {
        val selection = "$column = ? AND price = ?"
        val selectionArgs = arrayOf(uuid, "0")
        return queryCoverImage(context, selection, selectionArgs)
    }

    /**
     * Does the reverse of findBookUuid and falls back to the given uuid when the row is missing or
     * its book_uuid_google is null.
     */
    fun getGoogleUuid(contentResolver: ContentResolver, uuid: String): String {
        val projection = arrayOf("book_uuid_google")
        val bookUri = BookContract.BookEntry.getBookUri(uuid)
        var googleUuid: String? = null

        contentResolver.query(bookUri, projection, null, null, null).use { cursor ->
            if (cursor!!.moveToFirst()) {
                googleUuid = cursor.getString(cursor.getColumnIndex("book_uuid_google"))
            }
        }

        return googleUuid ?: uuid

    }

    /**
     * Looks for the uuid's row under the downloads Uri. A null context or a null resolver returns
     * false before any query is made.
     */
    fun isBookPresent(context: Context?, uuid: String): Boolean {
        if (context == null) return false

        val isPresent: Boolean
        val bookUri = DownloadContract.Downloads.downloadsUri.buildUpon().appendPath(uuid).build()
        val cr = context.contentResolver ?: return false

        val cursor = cr.query(bookUri, arrayOf("book_uuid"), null, null, null)
        isPresent = cursor!!.moveToFirst()
        cursor.close()

        return isPresent
    }

    /**
     * Returns false both when the book row is missing and when is_downloaded is 0.
     */
    fun isBookDownloaded(context: Context, uuid: String): Boolean {
        val bookUri = BookContract.BookEntry.getBookUri(uuid)
        val cursor = context.contentResolver.query(bookUri, arrayOf("is_downloaded"), null, null, null)
        val isDownloaded = cursor!!.moveToFirst() && cursor.getInt(cursor.getColumnIndex("is_downloaded")) > 0
        cursor.close()
        return isDownloaded
    }

    /**
     * Returns false both when the book row is missing and when user_data_book_uuid is null in it.
     */
    fun hasUserData(context: Context, uuid: String): Boolean {
        val bookUri = BookContract.BookEntry.getBookUri(uuid)
        val cursor = context.contentResolver.query(bookUri, arrayOf("user_data_book_uuid"), null, null, null)
        val hasUserData = cursor!!.moveToFirst() && cursor.getString(cursor.getColumnIndex("user_data_book_uuid")) != null
        cursor.close()
        return hasUserData
    }


    /**
     * A null context returns false. The Uri is built first but goes unused in that case.
     */
    fun isBookPurchasing(context: Context?, uuid: String): Boolean {
        val bookUri = BookContract.BookEntry.getBookUri(uuid)
        if (context == null) return false
        val cursor = context.contentResolver.query(bookUri, arrayOf("is_purchasing"), null, null, null)
        val isPurchasing = cursor!!.moveToFirst() && cursor.getInt(cursor.getColumnIndex("is_purchasing")) > 0
        cursor.close()
        return isPurchasing
    }

    /**
     * Returns true when the on-device view has no rows.
     */
    fun isBookListEmpty(context: Context): Boolean {
        val cursor = context.contentResolver.query(BookContract.BookEntry.onDeviceUri, arrayOf("book_uuid"), null, null, null)
        val cursorEmpty = !cursor!!.moveToFirst()
        cursor.close()
        return cursorEmpty
    }

    /**
     * Returns true when the collection view has no rows.
     */
    fun isUserDataEmpty(context: Context): Boolean {
        val cursor = context.contentResolver.query(BookContract.BookEntry.collectionUri, arrayOf("book_uuid"), null, null, null)
        val cursorEmpty = !cursor!!.moveToFirst()
        cursor.close()
        return cursorEmpty
    }

    /**
     * Parses on the caller's thread and returns once the pages are stored. A missing or bad
     * manifest throws (FileNotFoundException, or another IOException from the parser).
     */
    fun parseAndInsertBookManifest(context: Context, bookManifest: File, bookUri: Uri) {
            // Unknown manifest fields are ignored, and snake_case JSON keys bind to camelCase
            // properties, so "is_rtl" fills isRtl.
            val mapper = ObjectMapper()
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES)

            //map the manifest file to a BookBean
            val bookBean: BookBean = mapper.readValue(bookManifest, object : TypeReference<BookBean>() {})
            //save the parsed pages and version to the database
            updateBookRecords(context, bookBean, bookUri)
    }

    /**
     * Each element of catalog must be of the class matching type, because the casts below are
     * unchecked. With isCollection true, no rows are deleted, only the collection total is stored,
     * and ownership is rewritten at the Books level.
     */
    fun insertCatalog(context: Context, type: BrowseLevel, catalog: List<CatalogItem>, isCollection: Boolean) {

        timingLogger = TimingLogger("AlteVan", "parseHierarchyByType")   //initialize performance logging

        val contentResolver = context.contentResolver

        when (type) {
            BrowseLevel.Brands -> {
                // Children are gathered across all brands so the Series level is handled by one
                // recursive call, not one per brand.
                val childCatItems = ArrayList<CatalogItem>()
                val brandValues = ArrayList<ContentValues>()

                // The totals add up across brands; for example, two brands with freeBooksCount 3
                // and 5 store 8 under free_total_book_count.
                var freeTotal = 0
                var newTotal = 0
                var collTotal = 0
                for (brand in catalog as List<Brand>) {
                    brandValues.add(brand.toContentValues())

                    if (brand.series.isNotEmpty()) {
                        childCatItems.addAll(brand.series)      //Add series to list
                    }

                    if (isCollection) {
                        collTotal += brand.ownedBooksCount
                    } else {
                        freeTotal += brand.freeBooksCount
                        newTotal += brand.newBooksCount
                    }
                }

                // Only the keys for the current mode are written, so the other mode's stored
                // counts stay as they were.
                val prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                if (isCollection) {
                    prefEditor.putInt("collection_total_book_count", collTotal)
                } else {
                    prefEditor.putInt("free_total_book_count", freeTotal)
                    prefEditor.putInt("new_total_book_count", newTotal)
                }
                prefEditor.apply()

                timingLogger.addSplit("parseBrandsList - parse")

                //don't delete brands with owned books
                if (!isCollection) contentResolver.delete(BookContract.BrandEntry.contentUri, "brand_owned_books_count < ?", arrayOf("1"))   //delete rows in brands table where book count is less than 1
                // In catalog mode, brands whose owned count is below 1 were deleted just above,
                // before the insert, so the new rows replace them.
                AppLogger.debug("AlteVan.BookListUtils", "Inserting " + brandValues.size + " brands from partial catalog data into database...")

                try {
                    // bulkInsert returns the inserted row count. A NullPointerException is logged
                    // and swallowed, so the recursion into series still runs.
                    val brandCount = contentResolver.bulkInsert(BookContract.BrandEntry.contentUri, brandValues.toTypedArray()).toString() + " brands inserted"
                    System.out.println(brandCount)

                } catch (e: NullPointerException) {
                    AppLogger.error("AlteVan.BookListUtils", "fun ParseCatalog, error parsing Brands", e)
                }

                timingLogger.addSplit("parseBrandsList - bulk insert")

                //recursive call to parse child items
                this.insertCatalog(context, BrowseLevel.Series, childCatItems, isCollection)
            }

            BrowseLevel.Series -> {
                val childCatItems = ArrayList<CatalogItem>()
                val seriesValues = ArrayList<ContentValues>()

                for (series in catalog as List<Series>) {
                    seriesValues.add(series.toContentValues())

                    if (series.volumes.isNotEmpty()) {
                        childCatItems.addAll(series.volumes)
                    }
                }

                // Series follows the same steps as Brands but stores no preference totals.
                timingLogger.addSplit("parseSeriesList - parse")

                //don't delete series with owned books
                if (!isCollection) {
                    // In catalog mode, only series with an owned count below 1 are deleted; series
                    // with owned books stay.
                    contentResolver.delete(BookContract.SeriesEntry.contentUri, "series_owned_books_count < ?", arrayOf("1"))   //delete rows in series table where book count is less than 1
                }
                AppLogger.debug("AlteVan.BookListUtils", "Inserting " + seriesValues.size + " series from partial catalog data into database...")
                try {
                    // As with brands, a NullPointerException here is logged and the volume level
                    // still runs.
                    val seriesCount = contentResolver.bulkInsert(BookContract.SeriesEntry.contentUri, seriesValues.toTypedArray()).toString() + " Series inserted"
                    System.out.println(seriesCount)

                } catch (e: NullPointerException) {
                    AppLogger.error("AlteVan.BookListUtils", "fun ParseCatalog, error parsing Series", e)
                }

                timingLogger.addSplit("parseSeriesList - bulk insert")

                //recursive call to parse child items
                this.insertCatalog(context, BrowseLevel.Volumes, childCatItems, isCollection)
            }

            BrowseLevel.Volumes -> {
                val childCatItems = ArrayList<CatalogItem>()
                val volumeValues = ArrayList<ContentValues>()

                for (volume in catalog as List<Volume>) {
                    volumeValues.add(volume.toContentValues())

                    if (volume.books.isNotEmpty()) {
                        childCatItems.addAll(volume.books)
                    }
                }

                // Volumes are handled the same way, and their books are passed on to the Books
                // level.
                timingLogger.addSplit("parseVolumesList - parse")

                //don't delete volumes with owned books
                if (!isCollection) {
                    // In catalog mode, only volumes with an owned count below 1 are deleted.
                    contentResolver.delete(BookContract.VolumeEntry.contentUri, "volume_owned_books_count < ?", arrayOf("1"))   //delete rows in volumes table where book count is less than 1
                }

                AppLogger.debug("AlteVan.BookListUtils", "Inserting " + volumeValues.size + " volumes from partial catalog data into database...")
                try {
                    val volumeCount = contentResolver.bulkInsert(BookContract.VolumeEntry.contentUri, volumeValues.toTypedArray()).toString() + " volumes inserted"
                    System.out.println(volumeCount)

                } catch (e: NullPointerException) {
                    AppLogger.error("AlteVan.BookListUtils", "fun ParseCatalog, error parsing Volumes", e)
                }

                timingLogger.addSplit("parseVolumesList - bulk insert")

                //recursive call to parse child items
                this.insertCatalog(context, BrowseLevel.Books, childCatItems, isCollection)
            }

            BrowseLevel.Books -> {
                val bookValues = ArrayList<ContentValues>()
                val bookUuidList = ArrayList<String>()

                for (book in catalog as List<Book>) {
                    // Entries whose bookUuid is "help" are neither inserted nor marked owned.
                    if ("help" != book.bookUuid) {
                        bookValues.add(book.toContentValues(false))

                        // In collection mode, a book with a null bookUuid throws here.
                        if (isCollection) bookUuidList.add(book.bookUuid!!) //construct bookUuidList
                    }
                }

                timingLogger.addSplit("parseBooksList - parse")

                //only delete books that are neither owned nor downloaded
                if (!isCollection) {
                    // Keeps any book whose user_data row has is_owned or is_downloaded at 1 or
                    // more and deletes every other book row before the insert.
                    contentResolver.delete(BookContract.BookEntry.contentUri, "book_uuid NOT IN (SELECT user_data_book_uuid FROM user_data WHERE is_owned >= ? OR is_downloaded >= ?)", arrayOf("1", "1"))
                }
                AppLogger.debug("AlteVan.BookListUtils", "Inserting " + bookValues.size + " books from partial catalog data into database...")
                try {
                    val bookCount = contentResolver.bulkInsert(BookContract.BookEntry.contentUri, bookValues.toTypedArray()).toString() + " books inserted"
                    System.out.println(bookCount)

                } catch (e: NullPointerException) {
                    AppLogger.error("AlteVan.BookListUtils", "fun ParseCatalog, error parsing Books", e)
                }

                timingLogger.addSplit("parseBooksList - bulk insert books")

                //if this is the collection then update the owned column after insert
                if (isCollection && bookUuidList.size > 0) {
                    // clearOwnership runs before markBooksOwned over the collected uuids. Both are
                    // skipped when no uuid was collected, for example for an empty list or a list
                    // holding only "help" entries.
                    BookContentProvider.clearOwnership(contentResolver)
                    BookContentProvider.markBooksOwned(contentResolver, bookUuidList)
                }

                timingLogger.addSplit("parseBooksList - markBooksAsOwned")
            }
        }
        // Books is the last level, so this dump and the message below run once per level as the
        // recursion unwinds.
        timingLogger.dumpToLog()
        AppLogger.debug("AlteVan.BookListUtils", "Bulk catalog insert completed.")
    }

    fun updateUserBookDetails(context: Context, details: List<UserBookDetails>) {

        // Collects the server rows that win the timestamp comparison; they are written only after
        // every row has been compared.
        val client = DigitalClient.getInstance()

        val values = ArrayList<ContentValues>()   //add values to new array list

        //Convert timestamps received from the server and comparable Local timestamps for updating Local and Remote modified_at (timestamps)
        val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Both the server and the local modified_at strings are read with this same GMT formatter,
        // so the two times can be compared directly.
        sdf.timeZone = TimeZone.getTimeZone("GMT") //convert to GMT

        val contentResolver = context.contentResolver

        run {
            for (ubd in details) { //Loop through the server UserBookDetails

                val value = ubd.toContentValues() //insert data in temporary container

                // The server's uuid is the key used both to find the local row and to write it
                // later.
                val userDataBookUuid = value.getAsString("user_data_book_uuid") //get the Server book_uuid

                contentResolver.query(            //query table based on the user_data.book_uuid
                        BookContract.UserDataEntry.contentUri,
                        null,
                        "user_data_book_uuid=?",
                        arrayOf(userDataBookUuid), null
                ).use { cursor ->
                    var timeServer: Date
                    var timeLocal: Date

                    // When no local row exists, this server entry is dropped, because the later
                    // step only updates existing rows.
                    if (cursor!!.moveToFirst()) { //if bookUuid (entry) found it will reside at offset 0

                        try {
                            timeServer = sdf.parse(value.getAsString("modified_at"))!!
                            timeLocal = sdf.parse(cursor.getString(cursor.getColumnIndex("modified_at")))!!

                            // The server sends the local progress when the local row is dirty and
                            // the server time is older. It saves the server values when the server
                            // time is later. For example, server 10:00 and dirty local 10:05
                            // uploads; server 10:10 and local 10:05 saves. Equal times change
                            // nothing.
                            val isDirty = cursor.getInt(cursor.getColumnIndex("is_dirty")) == 1
                            //Local data newer than Remote data because it has not been sync'd yet
                            if (isDirty && timeServer.before(timeLocal)) {

                                // The indexes are read into locals before the launch because the
                                // cursor is closed when the use block ends, and the coroutine may
                                // run after that.
                                val pageIndex = cursor.getInt(cursor.getColumnIndex("page_index"))

                                val viewportIndex = cursor.getInt(cursor.getColumnIndex("viewport_index"))

                                // This runs in the background. The dirty flag is cleared only
                                // after the upload succeeds.
                                scope.launch {
                                    // Only a non-null result clears is_dirty; a null result leaves
                                    // the row dirty.
                                    if (client.updatePageProgress(userDataBookUuid, pageIndex, viewportIndex) != null) { //send the local progress to the server
                                        val resetDirty = ContentValues()
                                        resetDirty.put("is_dirty", false)
                                        contentResolver.update(BookContract.BookEntry.getUserDataUri(userDataBookUuid), resetDirty, null, null)   //resets isDirty flag
                                    }
                                }

                            } else if (timeServer.after(timeLocal)) {
                                // is_dirty is set to false so the saved server values are not
                                // treated as unsynced local changes.
                                value.put("is_dirty", false)
                                values.add(value)
                            }

                        } catch (e: ParseException) {
                            // A modified_at on either side that cannot be parsed skips this book
                            // only; the loop moves on to the next one.
                            AppLogger.debug("Book_List_Utils", "error parsing")
                        }
                    }
                }
            }
        }

        //shift the server's page and viewport indexes down by one before saving
        for (value in values) {
            // The server's indexes are one higher than the stored ones, so a page_index of 5 is
            // saved as 4. A missing index throws.
            var pageIndex = value.getAsInteger("page_index")!!
            pageIndex = pageIndex - 1
            value.put("page_index", pageIndex)

            var viewportIndex = value.getAsInteger("viewport_index")!!
            viewportIndex = viewportIndex - 1
            value.put("viewport_index", viewportIndex)

            // These updates run on the caller's thread and may overlap with upload coroutines
            // still running on the background scope.
            contentResolver.update(BookContract.UserDataEntry.contentUri, value, "user_data_book_uuid= ?", arrayOf(value.getAsString("user_data_book_uuid")))
        }
    }
}
