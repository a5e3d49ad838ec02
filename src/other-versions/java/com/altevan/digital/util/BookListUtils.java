package com.altevan.digital.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TimingLogger;

import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.beans.BookBean;
import com.altevan.digital.beans.BrandBean;
import com.altevan.digital.beans.SeriesBean;
import com.altevan.digital.beans.StackBean;
import com.altevan.digital.beans.UserBookDetailsBean;
import com.altevan.digital.beans.VolumeBean;
import com.altevan.digital.fragment.BannersFragment;
import com.altevan.digital.net.DungeonHTTPClient;
import com.altevan.digital.provider.BookContentProvider;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.provider.DownloadContract;
import com.altevan.digital.settings.SettingsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.type.TypeReference;

/**
 * BookListUtils provides helper methods to perform insertion operations for Book Bean data.
 */
public class BookListUtils {

    public static final String TAG = "AlteVan.BookListUtils";

    public static final String BOOK = "books";
    public static final String SERIES = "series";
    public static final String VOLUME = "volumes";
    public static final String BRAND = "brands";
    public static final String HELP_BOOK_UUID = "help";

    public static final String FREE_TOTAL_BOOK_COUNT = "free_total_book_count";
    public static final String NEW_TOTAL_BOOK_COUNT = "new_total_book_count";
    public static final String COLLECTION_TOTAL_BOOK_COUNT = "collection_total_book_count";

    /**
     * Shared by every parse call and reassigned at the start of each hierarchy parse. The
     * parse*List methods add splits to it, so calling them directly before any hierarchy parse
     * finds it still null.
     */
    public static TimingLogger mTiming;  // For debug performance profiling

    /**
     * Inserts the Hierarchical Catalog data (motherload) from the Hierarchical Catalog JSON into
     * the database. This includes Brand, Series, Book, and Volume data.
     *
     * @param context -   Context associated with the application.
     * @param in      -   InputStream containing the Hierarchical Catalog JSON data
     * @throws IOException
     */
    public static void parseCatalog(Context context, InputStream in) throws IOException {
        parseHierarchicalCatalog(context, in, BRAND);
    }

    /**
     * See {@link #parseCatalog(Context, InputStream)}.
     * Parses the hierarchical collection API, starting with 'brands' for all levels.
     *
     * @param context - Context
     * @param in      - InputStream from JSON Source
     * @throws IOException
     */
    public static void parseCollection(Context context, InputStream in) throws IOException {
        parseHierarchicalCollection(context, in, BRAND);
    }

    /**
     * parse an entire hierarchical catalog call from the bookstore service API.
     *
     * @param context     Context
     * @param in          InputStream from JSON Source
     * @param typetoParse String containing the 'type' representing the highest level of the
     *                    hierarchical catalogs API to start parsing from
     * @return the parsed beans of the highest level
     * @throws IOException
     */
    public static List<StackBean> parseHierarchicalCatalog(Context context, InputStream in,
                                                           String typetoParse)
            throws IOException {
        return parseHierarchyByType(context, typetoParse, in, false);
    }

    /**
     * parse a portion of the hierarchical collection API starting at a given level
     *
     * @param context  Context
     * @param in       InputStream from JSON Source
     * @param typeToParse String - indicating the endpoint at the highest level to parse
     * @return List<StackBean> the parsed beans of the highest level
     * @throws IOException
     */
    public static List<StackBean> parseHierarchicalCollection(Context context, InputStream in,
                                                              String typeToParse)
            throws IOException {
        return parseHierarchyByType(context, typeToParse, in, true);
    }

    /**
     * Reads the whole JSON list of the named level, then writes that level and every level beneath
     * it. An unrecognised type reads nothing from the stream, writes nothing and returns an empty
     * list. forCollection is unboxed in every step, so it must not be null.
     */
    private static List<StackBean> parseHierarchyByType(Context context,
            String typeToParse,
            InputStream in,
            Boolean forCollection)
            throws IOException {
        mTiming = new TimingLogger("AlteVan", "parseHierarchyByType");
        ObjectMapper mapper = getMapper();
        // The wildcard lets one variable hold whichever bean list is parsed. Each branch reads the
        // type that matches its cast, so the unchecked casts hold.
        ArrayList<? extends StackBean> beans;
        // Try each available type to parse
        if (typeToParse.equals(BRAND)) {
            beans = mapper.readValue(in, new TypeReference<ArrayList<BrandBean>>() {
            });
            parseBrandsList(context, (ArrayList<BrandBean>) beans, forCollection);
        } else if (typeToParse.equals(SERIES)) {
            beans = mapper.readValue(in, new TypeReference<ArrayList<SeriesBean>>() {
            });
            parseSeriesList(context, (ArrayList<SeriesBean>) beans, forCollection);
        } else if (typeToParse.equals(VOLUME)) {
            beans = mapper.readValue(in, new TypeReference<ArrayList<VolumeBean>>() {
            });
            parseVolumesList(context, (ArrayList<VolumeBean>) beans, forCollection);
        } else if (typeToParse.equals(BOOK)) {
            beans = mapper.readValue(in, new TypeReference<ArrayList<BookBean>>() {
            });
            parseBooksList(context, (ArrayList<BookBean>) beans, forCollection);
        } else {
            beans = new ArrayList<StackBean>();
        }
        // TimingLogger only writes its splits when its tag is loggable at VERBOSE level.
        mTiming.dumpToLog();
        DHLog.d(TAG, "Bulk catalog insert completed.");
        return (ArrayList<StackBean>) beans;
    }

    // store brand list, extract series and pass to series parse
    public static void parseBrandsList(Context context, ArrayList<BrandBean> brands,
                                       Boolean forCollection) {
        // Collection mode sums only owned counts; catalog mode sums free and new counts. The sums
        // replace the stored totals rather than adding to them. For example, free counts of 3 and
        // 5 store 8. Each brand must carry a non-null series array, because Arrays.asList rejects
        // a null array.
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentValues> brandValues = new ArrayList<ContentValues>();
        ArrayList<SeriesBean> series = new ArrayList<SeriesBean>();

        int freeTotalBookCount = 0;
        int newTotalBookCount = 0;
        int collectionTotalBookCount = 0;
        for (BrandBean brandBean : brands) {
            brandValues.add(brandBean.toContentValues());
            SeriesBean[] seriesArray = brandBean.getSeries();
            series.addAll(Arrays.asList(seriesArray));
            if (forCollection) {
                collectionTotalBookCount += brandBean.getOwnedBooksCount();
            } else {
                freeTotalBookCount += brandBean.getFreeBooksCount();
                newTotalBookCount += brandBean.getNewBooksCount();
            }
        }
// calculate total books for free/new filter bar counts
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (forCollection) {
            editor.putInt(COLLECTION_TOTAL_BOOK_COUNT, collectionTotalBookCount);
        } else {
            editor.putInt(FREE_TOTAL_BOOK_COUNT, freeTotalBookCount);
            editor.putInt(NEW_TOTAL_BOOK_COUNT, newTotalBookCount);
        }
        // commit writes synchronously, so the totals are stored before any table work begins.
        editor.commit();

        mTiming.addSplit("parseBrandsList - parse");
        // Need to clear out anything that contains no owned books
        if (!forCollection) {
            // In catalog mode, rows with no owned books are removed before the insert, so brands
            // the collection already marked as owned survive. Deleting after the insert could also
            // remove rows just written if they carry an owned count below 1.
            resolver.delete(BookContract.Brands.CONTENT_URI, "brand_owned_books_count" + " < ?", new String[]{"1"});
        }
        DHLog.d(TAG, "Inserting " + brandValues.size() + " brands from partial catalog data " +
                "into database...");
        // Parent rows go in before the cascade reaches child levels, so each level is written
        // before the level below it.
        resolver.bulkInsert(BookContract.Brands.CONTENT_URI,
                brandValues.toArray(new ContentValues[brandValues.size()]));
        mTiming.addSplit("parseBrandsList - bulk insert");

        // starting off a tree of later inserts
        parseSeriesList(context, series, forCollection);
    }

    // store list of Series and pass to parse Volumes
    public static void parseSeriesList(Context context, ArrayList<SeriesBean> seriesBeans,
                                       Boolean forCollection) {
        // Flattens the volumes of every series into one list and passes it down. Each series must
        // carry a non-null volume array.
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentValues> seriesValues = new ArrayList<ContentValues>();
        ArrayList<VolumeBean> volumes = new ArrayList<VolumeBean>();

        for (SeriesBean book : seriesBeans) {
            seriesValues.add(book.toContentValues());
            VolumeBean[] volumeArray = book.getVolumes();
            volumes.addAll(Arrays.asList(volumeArray));
        }
        mTiming.addSplit("parseSeriesList - parse");
        // Need to clear out anything that contains no owned books
        if (!forCollection) {
            // Same catalog-only delete as for brands, and it runs before the insert for the same
            // reason.
            resolver.delete(BookContract.Series.CONTENT_URI, "series_owned_books_count" + " < ?", new String[]{"1"});
        }
        DHLog.d(TAG, "Inserting " + seriesValues.size() + " series from partial catalog data " +
                "into database...");
        resolver.bulkInsert(BookContract.Series.CONTENT_URI,
                seriesValues.toArray(new ContentValues[seriesValues.size()]));
        mTiming.addSplit("parseSeriesList - bulk insert");
        parseVolumesList(context, volumes, forCollection);
    }

    // store list of volumes, extract embedded books and pass to
    // books insert
    public static void parseVolumesList(Context context, ArrayList<VolumeBean> volumes,
                                        Boolean forCollection) {
        // Flattens the books of every volume into one list. Each volume must carry a non-null book
        // array.
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentValues> volumeValues = new ArrayList<ContentValues>();
        ArrayList<BookBean> books = new ArrayList<BookBean>();

        for (VolumeBean volume : volumes) {
            volumeValues.add(volume.toContentValues());
            BookBean[] bookArray = volume.getBooks();
            books.addAll(Arrays.asList(bookArray));
        }
        mTiming.addSplit("parseVolumesList - parse");
        // Need to clear out anything that contains no owned books
        if (!forCollection) {
            // Same catalog-only delete as for brands, ahead of the insert.
            resolver.delete(BookContract.Volumes.CONTENT_URI, "volume_owned_books_count" + " < ?", new String[]{"1"});
        }
        DHLog.d(TAG, "Inserting " + volumeValues.size() + " volumes from partial catalog data " +
                "into database...");
        resolver.bulkInsert(BookContract.Volumes.CONTENT_URI,
                volumeValues.toArray(new ContentValues[volumeValues.size()]));
        mTiming.addSplit("parseVolumesList - bulk insert");
        parseBooksList(context, books, forCollection);
    }

    // bulk insert of a list of books
    public static void parseBooksList(Context context, ArrayList<BookBean> booksBeans,
                                      Boolean forCollection) {
        // The help book is skipped both for insertion and for ownership marking.
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentValues> bookValues = new ArrayList<ContentValues>();
        List<String> bookUuids = new ArrayList<String>();

        for (BookBean bookBean : booksBeans) {
            // Exclude the help book from the catalog
            if (!HELP_BOOK_UUID.equals(bookBean.getBookUuid())) {
                bookValues.add(bookBean.toContentValuesWithoutNulls(false));
                if (forCollection) {
                    bookUuids.add(bookBean.getBookUuid());
                }
            }
        }
        mTiming.addSplit("parseBooksList - parse");
        // Need to clear out anything that isn't owned and isn't downloaded
        if (!forCollection) {
            // Keeps every book that has a user_data row marked owned or downloaded. All other book
            // rows are removed before the fresh catalog rows go in.
            resolver.delete(BookContract.Books.CONTENT_URI, "book_uuid" + " NOT IN (" +
                    "SELECT " + "user_data_book_uuid" +
                    " FROM " + "user_data" +
                    " WHERE " + "is_owned" + " >= ? OR " + "is_downloaded" + " >= ?)", new String[]{"1", "1"});
        }
        DHLog.d(TAG, "Inserting " + bookValues.size() + " books from partial catalog data " +
                "into database...");
        resolver.bulkInsert(BookContract.Books.CONTENT_URI,
                bookValues.toArray(new ContentValues[bookValues.size()]));
        mTiming.addSplit("parseBooksList - bulk insert books");
        // Ownership is reset only when the response listed at least one book, so an empty
        // collection leaves earlier ownership flags as they were. The order matters: clearing all
        // ownership after marking the listed books would leave nothing owned.
        if (forCollection && bookUuids.size() > 0) {
            BookContentProvider.markAllBooksAsNotOwned(resolver);
            BookContentProvider.markBooksAsOwned(resolver, bookUuids);
        }
        mTiming.addSplit("parseBooksList - markBooksAsOwned");
    }

    /**
     * Parses the details of a single book and inserts the book and its creators into the database.
     *
     * @param context
     * @param in       InputStream from JSON Source
     * @param bookUuid uuid of the book the details belong to
     * @throws IOException
     */
    public static void parseBookDetails(Context context, InputStream in, String bookUuid)
            throws IOException {
        // The uuid from the caller replaces whatever uuid the JSON held. The book row is inserted
        // before its creators.
        BookBean bookBean = getMapper().readValue(in, new TypeReference<BookBean>() {
        });
        bookBean.setBookUuid(bookUuid);
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentValues> bookValues = new ArrayList<ContentValues>();
        ArrayList<ContentValues> creatorValues = bookBean.getCreatorContentValues();
        bookValues.add(bookBean.toContentValuesWithoutNulls(true));
        DHLog.d(TAG, "Inserting " + bookValues.size() + " book detail from partial catalog data " +
                "into database...");
        resolver.bulkInsert(BookContract.Books.CONTENT_URI,
                bookValues.toArray(new ContentValues[bookValues.size()]));
        resolver.bulkInsert(BookContract.Creators.CONTENT_URI,
                creatorValues.toArray(new ContentValues[creatorValues.size()]));
    }

    // instantiate and populate jackson object mapper
    private static ObjectMapper getMapper() {
        // Unknown JSON properties are ignored, so extra server fields do not fail the parse. A
        // single object where a list is expected is read as a one-element list; for example, a
        // lone brand object yields a list of one brand.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
        mapper.configure(
                DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
                true
        );
        PropertyNamingStrategy naming = new CamelCaseNamingStrategy();
        mapper.setPropertyNamingStrategy(naming);
        return mapper;
    }

    /**
     * Parses a book manifest and inserts the results into the database so that the book can be
     * displayed in the ReaderActivity.
     *
     * @param inFile
     * @throws IOException
     */
    public static void parseAndInsertBookManifest(Context context, File inFile,
                                                  Uri bookUri)
            throws IOException {
        // The manifest is fully parsed before any database write, so a malformed file throws
        // IOException and leaves the rows untouched.
        BookBean bookBean = parseBookManifest(context, inFile, bookUri);
        insertBookManifest(context, bookBean, bookUri);
    }

    private static BookBean parseBookManifest(Context context, File inFile,
                                              Uri bookUri)
            throws IOException {
        // This mapper does not accept a single value as an array, unlike getMapper.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
        PropertyNamingStrategy naming = new CamelCaseNamingStrategy();
        mapper.setPropertyNamingStrategy(naming);

        // Parse book manifest
        final BookBean bookBean = mapper.readValue(inFile,
                new TypeReference<BookBean>() {
                }
        );

        return bookBean;
    }

    /**
     * Queries the database for the book's version, which serves as its eTag.
     *
     * @param context
     * @param bookUuid
     * @return The book's eTag.
     */
    public static String getEtagForBook(Context context, String bookUuid) {
        // Returns null when the query gives no cursor, no row matches, or the stored version is
        // null.
        String[] projection = {
                "book_version"
        };
        String selection = "book_uuid" + " = ?";
        String[] selectionArgs = {bookUuid};
        Cursor cursor = context.getContentResolver().query(BookContract.Books.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
        String eTag = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                eTag = cursor.getString(cursor.getColumnIndex("book_version"));
            }
            cursor.close();
        }
        return eTag;
    }

    /**
     * Gets the cover image for the latest owned comic that belongs to passed in item.
     *
     * @param context              - the Activity that is using this method.
     * @param collectionStackTypes - the uuid of the series/volume/brand that is to be looked up
     *                             for a book cover image
     * @param uuid                 - the column of the series/volume/brand type
     * @return the url for the cover image
     */
    public static String getLocalCollectionCoverUrl(Context context,
                                                    String collectionStackTypes,
                                                    String uuid) {
        // uuid is spliced into the SQL as a column name, so it must be a known column. Only the
        // value is bound.
        String selection = uuid + " = ? AND " +
                "is_owned" + " = ?";
        String[] selectionArgs = {collectionStackTypes, "1"};
        return getLocalCoverUrl(context, selection, selectionArgs);
    }

    /**
     * Gets the cover image for the latest free comic that belongs to passed in item.
     *
     * @param context          - the Activity that is using this method.
     * @param freeStackTypes   - the uuid of the series/volume/brand that is to be looked up for
     *                         a book cover image
     * @param uuid             - the column of the series/volume/brand type
     * @return the url for the cover image.
     */
    public static String getLocalFreeCoverUrl(Context context,
                                              String freeStackTypes,
                                              String uuid) {
        String selection = uuid + " = ? AND " +
                "price" + " = ?";
        String[] selectionArgs = {freeStackTypes, "0"};
        return getLocalCoverUrl(context, selection, selectionArgs);
    }

    /**
     * Gets the cover image for the latest banner image that belongs to passed in item.
     *
     * @param context           - the fragment that is using this method.
     * @param bannerStackTypes  - the uuid of the series/volume/brand that is to be looked up for
     *                          a book cover image
     * @param bannerUuid        - the column of the series/volume/brand type
     * @return the url for the cover image
     */
    public static String getLocalBannerCoverUrl(BannersFragment context,
                                                String bannerStackTypes,
                                                String bannerUuid) {
        // The value is escaped and inlined rather than bound, because selectionArgs come from the
        // fragment and must line up with the placeholders in its own selection. String.valueOf
        // turns a null value into the text null.
        String selection = bannerUuid + "=" +
                DatabaseUtils.sqlEscapeString(String.valueOf(bannerStackTypes)) + " AND " +
                context.getSelectionWithoutPrefix(BookListUtils.BOOK);
        String[] selectionArgs = context.getSelectionArgs(BookListUtils.BOOK);
        return getLocalCoverUrl(context.getActivity(), selection, selectionArgs);
    }

    /**
     * Gets the cover image for the latest comic that matches the selection.
     *
     * @param context    - the Activity that is using this method.
     * @param selection
     * @param selectionArgs
     * @return the url for the cover image
     */
    private static String getLocalCoverUrl(Context context, String selection,
                                           String[] selectionArgs) {
        final String[] COVER_COLUMNS = {
                "title",
                "release_date",
                "cover_image"
        };
        // Newest release first, with sort_key breaking ties. Only the first row's cover_image is
        // read, and null is returned when nothing matches.
        Cursor localBookCursor = context.getContentResolver().query(
                BookContract.Books.CONTENT_URI,
                COVER_COLUMNS,
                selection,
                selectionArgs,
                "release_date" + " DESC," +
                        "sort_key" + " DESC");

        String localCoverUrl = null;
        if (localBookCursor.moveToFirst()) {
            localCoverUrl = localBookCursor.getString(localBookCursor.getColumnIndex(
                    "cover_image"));
        }
        localBookCursor.close();

        return localCoverUrl;
    }

    /**
     * Check if the collection contains any books.
     *
     * @param context
     * @return true if collection is empty; else false.
     */
    public static boolean isCollectionEmpty(Context context) {
        String[] projection = {
                "book_uuid",
        };
        Cursor collectionCursor = context.getContentResolver().query(
                BookContract.Books.COLLECTION_URI,
                projection,
                null,
                null,
                null);
        // Only whether any row exists is checked; no column is read.
        boolean isCollectionEmpty = !collectionCursor.moveToFirst();
        collectionCursor.close();
        return isCollectionEmpty;
    }

    /**
     * Checks if the book shelf is empty.
     *
     * @param context
     * @return true if the book shelf is empty; else false.
     */
    public static boolean isBookshelfEmpty(Context context) {
        String[] projection = {
                "book_uuid",
        };
        Cursor shelfCursor = context.getContentResolver().query(
                BookContract.Books.ON_DEVICE_URI,
                projection,
                null,
                null,
                null);
        boolean isBookshelfEmpty = !shelfCursor.moveToFirst();
        shelfCursor.close();
        return isBookshelfEmpty;
    }

    /**
     * Checks if the book uuid is in the catalog.
     *
     * @param context
     * @param bookUuid
     * @return true if the book is in the catalog; else false.
     */
    public static boolean isBookInCatalog(Context context, String bookUuid) {
        final String[] PROJECTION = {
                "user_data_book_uuid",
        };
        Uri uri = BookContract.Books.getBookUri(bookUuid);
        boolean isBookInCatalog = false;

        Cursor book = context.getContentResolver().query(
                uri,
                PROJECTION,
                null,
                null,
                null);
        String userDataBookUuid = null;
        if (book.moveToFirst()) {
            userDataBookUuid = book.getString(
                    book.getColumnIndex("user_data_book_uuid"));
            // A matching row whose user_data_book_uuid is null still counts as not in the catalog.
            isBookInCatalog = userDataBookUuid != null;
        }
        book.close();
        return isBookInCatalog;
    }

    /**
     * Checks if the book is currently downloading.
     *
     * @param context
     * @param bookUuid
     * @return true if the book is in the process of downloading; false otherwise
     */
    public static boolean isBookCurrentlyDownloading(Context context, String bookUuid) {
        boolean isBookCurrentlyDownloading = false;
        // A null context or resolver yields false. Any row at the download uri for this uuid
        // counts as downloading.
        if (context != null){
            final String[] BOOK_DOWNLOADING_COLUMN
                    = new String[]{"book_uuid"};
            Uri downloadUri = DownloadContract.Downloads.CONTENT_URI;
            Uri uri = downloadUri.buildUpon()
                    .appendPath(bookUuid).build();
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null){
                Cursor bookDownloading = resolver.query(
                        uri,
                        BOOK_DOWNLOADING_COLUMN,
                        null,
                        null,
                        null);

                isBookCurrentlyDownloading = bookDownloading.moveToFirst();
                bookDownloading.close();
            }
        }
        return isBookCurrentlyDownloading;
    }

    /**
     * Checks if the book is downloaded.
     *
     * @param context
     * @param bookUuid
     * @return true if the book is already in the bookshelf; else false.
     */
    public static boolean isBookDownloaded(Context context, String bookUuid) {
        final String[] PROJECTION = {
                "is_downloaded",
        };
        // A missing row counts as not downloaded; any positive is_downloaded counts as downloaded.
        Uri uri = BookContract.Books.getBookUri(bookUuid);
        boolean isBookDownloaded = false;
        Cursor book = context.getContentResolver().query(
                uri,
                PROJECTION,
                null,
                null,
                null);
        int downloadProgress = 0;
        if (book.moveToFirst()) {
            downloadProgress = book.getInt(
                    book.getColumnIndex("is_downloaded"));
        }
        book.close();
        if (downloadProgress > 0) {
            isBookDownloaded = true;
        }
        return isBookDownloaded;
    }

    /**
     * Checks if the book is in the process of being purchased.
     *
     * @param context
     * @param bookUuid
     * @return true if the book is being purchased; else false.
     */
    public static boolean isBookPurchasing(Context context, String bookUuid) {
        final String[] PROJECTION = {
                "is_purchasing",
        };
        Uri uri = BookContract.Books.getBookUri(bookUuid);
        boolean isBookPurchasing = false;
        // A null context yields false. The uri is built before this check, but it is not queried
        // without a context.
        if (context != null){
            Cursor book = context.getContentResolver().query(
                    uri,
                    PROJECTION,
                    null,
                    null,
                    null);
            int isPurchasing = 0;
            if (book.moveToFirst()) {
                isPurchasing = book.getInt(
                        book.getColumnIndex("is_purchasing"));
            }
            book.close();
            if (isPurchasing > 0) {
                isBookPurchasing = true;
            }
        }
        return isBookPurchasing;
    }

    /**
     * Returns the Google UUID override for a book UUID, or NULL if none exists.
     *
     * @param resolver Content resolver to use for query.
     * @param bookUuid book UUID to override.
     * @return Google UUID override if found, otherwise NULL.
     */
    public static String getOverrideUuid(ContentResolver resolver, String bookUuid) {
        final String[] projection = {
                "book_uuid_google"
        };

        // Returns null both when no row exists and when the stored override is null.
        Uri bookUri = BookContract.Books.getBookUri(bookUuid);
        Cursor bookCursor = resolver.query(
                bookUri,
                projection,
                null,
                null,
                null);
        String override = null;
        if (bookCursor.moveToFirst()) {
            override = bookCursor.getString(bookCursor.getColumnIndex("book_uuid_google"));
        }

        bookCursor.close();

        return override;
    }

    /**
     * Reverse of getOverrideUuid. If several rows share the override, the first row the provider
     * returns wins, and null is returned when none match.
     */
    public static String getBookUuidFromOverrideUuid(ContentResolver resolver, String bookUuidGoogle) {
        final String[] projection = {
                "book_uuid"
        };

        final String selection = "book_uuid_google" + " = ?";
        final String[] selectionArgs = new String[]{
                bookUuidGoogle
        };

        Cursor bookCursor = resolver.query(
                BookContract.Books.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
        String override = null;
        if (bookCursor.moveToFirst()) {
            override = bookCursor.getString(bookCursor.getColumnIndex("book_uuid"));
        }

        bookCursor.close();

        return override;
    }

    /**
     * Insert results from parsing the book manifest into the database so that the book can be
     * displayed in the ReaderActivity.
     *
     * @param context
     * @param bookBean
     * @param bookUri
     */
    private static void insertBookManifest(Context context, BookBean bookBean, Uri bookUri) {
        // The pages are written before is_downloaded is set, so the book is only flagged as
        // downloaded once its pages are stored. The two updates are separate, so if the second one
        // fails, pages remain stored without the flag.
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("pages", bookBean.getSerializedPages());
        values.put("is_rtl", bookBean.isRtl());

        resolver.update(bookUri, values, null, null);

        // Now add the etag value
        ContentValues userDataValues = new ContentValues();
        userDataValues.put(
                "downloaded_version",
                bookBean.getBookVersion());
        userDataValues.put(
                "is_downloaded",
                true);

        // Appends a user_data path segment to the book uri to address that book's user data.
        Uri userDataUri = Uri.withAppendedPath(bookUri, "user_data");
        resolver.update(userDataUri, userDataValues, null, null);
    }

    /**
     * Reconciles server reading positions with local ones, record by record. A dirty local record
     * that is newer than the remote one is posted to the server and then marked clean. A remote
     * record that is newer is queued to overwrite the local one. Equal timestamps, or remote
     * records with no local row, change nothing.
     */
    public static void parseUserBookDetails(Context context, InputStream in)
            throws IOException {
        final ContentResolver resolver = context.getContentResolver();
        final ArrayList<ContentValues> valuesToUpdate = new ArrayList<ContentValues>();
        // Both timestamps are parsed in GMT at one-second precision, so records modified within
        // the same second compare as equal.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
        PropertyNamingStrategy naming = new CamelCaseNamingStrategy();
        mapper.setPropertyNamingStrategy(naming);

        // Parse and pull out user_data objects
        ArrayList<UserBookDetailsBean> beans = mapper.readValue(in,
                new TypeReference<ArrayList<UserBookDetailsBean>>() {
                }
        );

        DungeonHTTPClient client = null;

        // Iterate over the parsed UserBookDetailsBeans, collecting the ones that
        // have a more recent `modified_at` timestamp
        for (UserBookDetailsBean bean : beans) {
            final ContentValues bookDetailValues = bean.toContentValues();
            String bookUuid = bookDetailValues.getAsString("user_data_book_uuid");

            // Query for the associated local object from the content provider
            String selection = "user_data_book_uuid" + "=?";
            String[] selectionArgs = {bookUuid};
            Cursor cursor = resolver.query(
                    BookContract.UserData.CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    null
            );

            // A ParseException on either timestamp skips only this record; the loop carries on
            // with the next one.
            try {
                if (cursor.moveToFirst()) {
                    // If the remote object is older than the local object AND
                    // the local object was modified, send a POST request to update
                    // the most recent version of the object
                    Date remoteTimestamp = format.parse(bookDetailValues.getAsString(
                            "modified_at"));
                    Date localTimestamp = format.parse(cursor.
                            getString(cursor.getColumnIndex("modified_at")));
                    boolean localDirty = cursor.getInt(
                            cursor.getColumnIndex("is_dirty")) == 1;
                    if (localDirty && remoteTimestamp.before(localTimestamp)) {
                        // Read the current page and viewport of the local object
                        int currentPageIndex =
                                cursor.getInt(cursor.getColumnIndex("page_index"));
                        int currentViewportIndex =
                                cursor.getInt(cursor.getColumnIndex("viewport_index"));
                        String userAgent = SettingsUtils.getUserAgent(context);
                        client = new DungeonHTTPClient(userAgent,
                                AuthManager.getInstance(context),
                                context);
                        try {
                            client.postUserBookDetails(bookUuid, currentPageIndex, currentViewportIndex);
                        } finally {
                            client.destroy();
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("is_dirty", false);
                        resolver.update(
                                BookContract.Books.getBookUserDataUri(bookUuid),
                                contentValues,
                                null,
                                null);

                    } else if (remoteTimestamp.after(localTimestamp)) {
                        // Stored as clean, so the values just taken from the server are not pushed
                        // back on a later sync.
                        bookDetailValues.put("is_dirty", false);
                        valuesToUpdate.add(bookDetailValues);
                    }
                }
            } catch (ParseException e) {
                cursor.close();
                if (client != null) {
                    client.destroy();
                }
            } finally {
                // Guards against closing a cursor the catch block already closed.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        // decrement viewport/page indices to 0-index
        for (ContentValues values : valuesToUpdate) {
            // The remote positions are one-based and local ones zero-based, so page 5 is stored as
            // 4, and a remote 0 becomes -1. Both keys must be present, because a missing one
            // unboxes null.
            int page_index = values.getAsInteger("page_index");
            int viewport_index = values.getAsInteger("viewport_index");
            page_index -= 1;
            viewport_index -= 1;
            values.put("page_index", page_index);
            values.put("viewport_index", viewport_index);

            // Finally, update the ContentProvider with the new remote data!
            String updateSelection = "user_data_book_uuid" + "= ?";
            String[] updateSelectionArgs = {values.getAsString("user_data_book_uuid")};
            // Local updates run only after every record is checked and every post is sent.
            resolver.update(
                    BookContract.UserData.CONTENT_URI,
                    values,
                    updateSelection,
                    updateSelectionArgs
            );
        }
    }
}
