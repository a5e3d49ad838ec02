/*
 * Runs the app's syncs against a local test server under Robolectric and reads the results back
 * through the book provider's content URIs. Syncs start as the app starts them: opening the store,
 * signing in, menu items and the launcher. The tests count sync-complete broadcasts with
 * waitForSyncs, so each wait's number is the running total within one test. Gate is a TCP relay
 * between the app and the server that can hold requests, letting a test keep a sync running or
 * make two syncs overlap. The helpers at the end turn cursors into short strings, so one
 * assertEquals checks several columns or rows.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import app.util.OptionsItemManager;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.activity.LauncherActivity;
import com.altevan.digital.activity.LocalSearchActivity;
import com.altevan.digital.activity.StoreActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookListService;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** Catalog, collection, book-details and progress sync into the book provider, and the sync indicator. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private StubServer server;

    private static final String HARBOR = "0b000000-0000-4000-8000-000000000001", CRANE = "0b000000-0000-4000-8000-000000000002";
    private static final String NIGHT_HARBOR = "05000000-0000-4000-8000-000000000001";
    private static final String NH_VOL_1 = "0a000000-0000-4000-8000-000000000001", NH_VOL_2 = "0a000000-0000-4000-8000-000000000002";
    /**
     * The uuid prefix for books: book(n), userData(n) and creators(n) append the digit n, so BOOK
     * + 7 is book 7. This holds only for single-digit n; 10 would make the last group one digit
     * longer.
     */
    private static final String BOOK = "0c000000-0000-4000-8000-00000000000";
    private static final String ONE = "reader.one@example.com", ONE_PASSWORD = "harbor-light-1";

    @Before
    public void start() throws Exception {
        // A fresh server for each test; the app is pointed at it unless a test points it at a Gate
        // or a closed port.
        server = AppRun.startServer();
    }

    @After
    public void stop() throws Exception {
        AppRun.stop(server);
    }

    @Test
    public void storeOpeningSyncsTheCatalogWithCountsAndEtag() throws Exception {
        openStore();
        // Opening the store starts the catalog sync; this waits for its completion broadcast.
        waitForSyncs(1);

        // The stored etag must equal the ETag header the server sends for the catalog path, which
        // serverEtag reads directly.
        assertEquals(serverEtag("api/v5/brands/?depth=3"), etag());
        assertEquals(2, count(BookContract.BrandEntry.INSTANCE.getContentUri()));
        assertEquals(3, count(BookContract.SeriesEntry.INSTANCE.getContentUri()));
        assertEquals(4, count(BookContract.VolumeEntry.INSTANCE.getContentUri()));
        assertEquals(8, count(BookContract.BookEntry.INSTANCE.getContentUri()));
        // Harbor Light: 6 books, 2 free, 1 new; Crane and Lotus: 2 books, none free, 1 new.
        assertEquals("6 2 1", row(brand(HARBOR), "brand_books_count", "brand_free_books_count", "brand_new_books_count"));
        assertEquals("2 0 1", row(brand(CRANE), "brand_books_count", "brand_free_books_count", "brand_new_books_count"));
        // row joins columns with spaces: the Night Harbor series has 4 books, 1 free and 1 new.
        assertEquals("4 1 1", row(series(NIGHT_HARBOR), "series_books_count", "series_free_books_count", "series_new_books_count"));
        assertEquals("1 0 1", row(volume(NH_VOL_2), "volume_books_count", "volume_free_books_count", "volume_new_books_count"));
        // The title contains spaces itself, so the string is the title followed by the price and
        // the new flag.
        assertEquals("Night Harbor #4 2.99 1", row(book(4), "title", "price", "book_is_new"));
        // A default of -1 means a missing total fails the check instead of passing as 0.
        assertEquals(2, prefs().getInt("free_total_book_count", -1));
        assertEquals(2, prefs().getInt("new_total_book_count", -1));
        // No toast means the sync showed no error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A catalog sync that another sync overlapped runs again the next time; the server then answers 304 and nothing changes. */
    @Test
    public void aRepeatedCatalogSyncGetsNotModifiedAndKeepsTheDataWithoutAnError() throws Exception {
        // The gate relays to the server's port; closing it at the end of the block also lets any
        // held request through.
        try (Gate gate = new Gate(server.port())) {
            AppRun.pointAt(gate.url());
            // Held before the store opens, so the catalog request waits in the gate and the sync
            // stays running.
            gate.hold();
            openStore();
            // One STARTING broadcast: the catalog sync has begun and is blocked in the gate.
            AppRun.waitFor("the catalog sync to start", () -> AppRun.sent(STARTING) == 1);
            AuthManager.Companion.getInstance().logIn(ONE, ONE_PASSWORD);
            // Signing in starts the collection sync while the catalog sync is still held, so the
            // two overlap.
            AppRun.waitFor("the collection sync to start", () -> AppRun.sent(STARTING) == 2);
            gate.release();
            // Only one completion is awaited here before reading the etag.
            waitForSyncs(1);
            String etag = etag();
            // Changed here so that a full answer would show: it would write the server's sort key back.
            ContentValues mark = new ContentValues();
            mark.put("brand_sort_key", "kept");
            // Changes the Harbor brand's sort key locally, so a full catalog answer would show by
            // overwriting it.
            cr().update(BookContract.BrandEntry.INSTANCE.getContentUri(), mark, "brand_uuid = ?", new String[]{HARBOR});

            openStore();
            // The second completion in this test; the count includes the first.
            waitForSyncs(2);

            // The same etag and the kept sort key together show that the repeated sync stored
            // nothing from the server.
            assertEquals(etag, etag());
            assertEquals("kept", row(brand(HARBOR), "brand_sort_key"));
            assertEquals(8, count(BookContract.BookEntry.INSTANCE.getContentUri()));
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aSyncThatFailsShowsItsError() throws Exception {
        int closed;
        // Binds an ephemeral loopback port and closes it at once, leaving a port with no listener,
        // so the app's connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        AppRun.pointAt("http://127.0.0.1:" + closed + "/");
        openStore();
        waitForSyncs(1);

        assertEquals("Failed to sync catalog", ShadowToast.getTextOfLatestToast());
        // A failed sync leaves no brands and no etag; etag() reads a missing key as "".
        assertEquals(0, count(BookContract.BrandEntry.INSTANCE.getContentUri()));
        assertEquals("", etag());
    }

    @Test
    public void signingInSyncsTheCollectionAndMarksTheOwnedBooks() throws Exception {
        openStore();
        waitForSyncs(1);
        AuthManager.Companion.getInstance().logIn(ONE, ONE_PASSWORD);
        // The first completion is the catalog and the second the collection sync started by
        // signing in.
        waitForSyncs(2);

        for (int n = 1; n <= 8; n++)
            assertEquals("book " + n, n == 2 || n == 3 || n == 7 ? "1" : "0", row(book(n), "is_owned"));
        assertEquals(3, count(BookContract.BookEntry.INSTANCE.getCollectionUri()));
        // Books 2 and 3 are in a Harbor Light series and book 7 is a Crane and Lotus book: 2 + 1 =
        // 3, the collection total below.
        assertEquals("2", row(brand(HARBOR), "brand_owned_books_count"));
        assertEquals("1", row(brand(CRANE), "brand_owned_books_count"));
        assertEquals(3, prefs().getInt("collection_total_book_count", -1));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullSyncFromTheMenuMergesReadingProgressBothWays() throws Exception {
        AuthManager.Companion.getInstance().logIn(ONE, ONE_PASSWORD);
        // Signing in starts the collection sync; this is the first completion.
        waitForSyncs(1);
        // Book 2 was last read here before the server's progress (page 5 on 2024-03-01); book 3 was just read
        // here (page 7, panel 2), as the reader saves it, and the server has nothing for it.
        progress(2, 0, 0, false, "2024-01-01 00:00:00");
        // Indices are zero-based: page 6 and viewport 1 are stored here and are expected on the
        // server as page 7, panel 2.
        progress(3, 6, 1, true, now());
        // Book 7's page is past its end, so the server refuses it and it stays to be sent again.
        progress(7, 998, 0, true, now());

        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(AppRun.app(), LocalSearchActivity.class)
                .putExtra(SearchManager.QUERY, "harbor");
        // A search activity with a query; its menu carries the request_sync item that starts the
        // full sync.
        LocalSearchActivity activity = Robolectric.buildActivity(LocalSearchActivity.class, search).setup().get();
        shadowOf(activity).clickMenuItem(R.id.request_sync);
        waitForSyncs(2);

        assertEquals(8, count(BookContract.BookEntry.INSTANCE.getContentUri()));
        assertEquals(3, count(BookContract.BookEntry.INSTANCE.getCollectionUri()));
        // Book 2 takes the server's newer progress: server page 5 becomes index 4, viewport 0, and
        // the row is no longer dirty.
        assertEquals("4 0 0", row(userData(2), "page_index", "viewport_index", "is_dirty"));
        // Polls the server's book details until the sent one-based values appear.
        AppRun.waitFor("book 3's progress on the server", () -> serverProgress(3).contains("\"current_page\":7,\"current_viewport\":2"));
        // The local dirty flag is cleared only after the server accepted the progress, so this is
        // a separate wait.
        AppRun.waitFor("book 3's progress marked sent", () -> row(userData(3), "is_dirty").equals("0"));
        // The refused page leaves book 7 dirty, to be sent on a later sync.
        assertEquals("1", row(userData(7), "is_dirty"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingABooksDetailsStoresItThenItsDescriptionAndCreators() throws Exception {
        StoreActivity store = openStore();
        waitForSyncs(1);
        // A book not stored here yet, as one from the featured page or a remote search can be: its catalog slice is fetched.
        cr().delete(BookContract.BookEntry.INSTANCE.getContentUri(), "book_uuid = ?", new String[]{BOOK + 7});
        // Opening details for a book with no local row fetches its catalog slice first; that fetch
        // is the second completion awaited below.
        OptionsItemManager.INSTANCE.startBookDetailActivity(store, BOOK + 7, kotlinx.coroutines.CoroutineScopeKt.MainScope());
        // The details screen is not launched by Robolectric; the captured intent is used to build
        // it below.
        Intent details = AppRun.nextStarted();
        waitForSyncs(2);
        assertEquals("Paper Crane Chapter 1", row(book(7), "title"));
        // The slice brings the title but no creators; those come only with the details refresh.
        assertEquals(0, count(creators(7)));

        // Stored now: the details screen's refresh fetches its details.
        BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class, details).setup().get();
        // The refresh menu item fetches the book's details, which is the third completion.
        shadowOf(activity).clickMenuItem(R.id.request_refresh);
        waitForSyncs(3);
        assertEquals("Read right to left: a folded crane carries a message between two cities.", row(book(7), "description"));
        // rows keeps the provider's order: commas between creators, spaces between name, role and
        // sort order.
        assertEquals("Rin Aoki Writer 0,Rin Aoki Artist 1,Sam Ortega Translator 2", rows(creators(7), "name", "role", "sort_order"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The provider's routes over a synced catalog and collection, with one book on the device; and the download queue's. */
    @Test
    public void theProvidersAnswerTheirRoutesOverTheSyncedData() throws Exception {
        openStore();
        waitForSyncs(1);
        AuthManager.Companion.getInstance().logIn(ONE, ONE_PASSWORD);
        waitForSyncs(2);
        // Book 5 (Tin Pilots #1) is on the device, as the download service marks it.
        ContentValues downloaded = new ContentValues();
        downloaded.put("is_downloaded", true);
        // Exactly one user-data row is updated, so book 5 must already have one after the syncs.
        assertEquals(1, cr().update(userData(5), downloaded, null, null));
        // The prefix of every book-provider route below.
        String p = "content://com.altevan.digital.provider.BookContract/";

        // names sorts the values, so these strings do not depend on the order the provider
        // returns.
        assertEquals("Tin Pilots #1", names(p + "books/on_device", "title"));
        assertEquals("Night Harbor #2,Night Harbor #3,Paper Crane Chapter 1", names(p + "books/collection", "title"));
        assertEquals("Night Harbor #1,Tin Pilots #1", names(p + "books/free", "title"));
        assertEquals("Night Harbor #4,Paper Crane Chapter 2", names(p + "books/new", "title"));
        assertEquals("Paper Crane Chapter 1,Paper Crane Chapter 2", names(p + "books/catalog/search/crane", "title"));
        assertEquals("Night Harbor #2,Night Harbor #3,Tin Pilots #1", names(p + "books/collection/search/harbor", "title"));
        assertEquals("Tin Pilots #1", names(p + "books/on_device/search/pilots", "title"));
        assertEquals("Harbor Light Comics", names(p + "brands/free", "brand_name"));
        assertEquals("Crane and Lotus,Harbor Light Comics", names(p + "brands/new", "brand_name"));
        assertEquals("Crane and Lotus,Harbor Light Comics", names(p + "brands/collection", "brand_name"));
        assertEquals("Harbor Light Comics", names(p + "brands/on_device", "brand_name"));
        assertEquals("Night Harbor,Tin Pilots", names(p + "brands/" + HARBOR + "/series", "series_name"));
        assertEquals("Night Harbor,Tin Pilots", names(p + "brands/free/" + HARBOR + "/series", "series_name"));
        assertEquals("Night Harbor", names(p + "brands/new/" + HARBOR + "/series", "series_name"));
        assertEquals("Night Harbor", names(p + "brands/collection/" + HARBOR + "/series", "series_name"));
        assertEquals("Tin Pilots", names(p + "brands/on_device/" + HARBOR + "/series", "series_name"));
        assertEquals("Night Harbor Vol. 1", names(p + "series/free/" + NIGHT_HARBOR + "/volumes", "volume_name"));
        assertEquals("Night Harbor Vol. 2", names(p + "series/new/" + NIGHT_HARBOR + "/volumes", "volume_name"));
        assertEquals("Night Harbor Vol. 1", names(p + "series/collection/" + NIGHT_HARBOR + "/volumes", "volume_name"));
        assertEquals("Night Harbor Vol. 1,Night Harbor Vol. 2", names(p + "series/" + NIGHT_HARBOR + "/volumes", "volume_name"));
        assertEquals("Night Harbor #2,Night Harbor #3", names(p + "volumes/collection/" + NH_VOL_1 + "/books", "title"));
        assertEquals("Night Harbor #1", names(p + "volumes/free/" + NH_VOL_1 + "/books", "title"));
        assertEquals("Night Harbor #4", names(p + "volumes/new/" + NH_VOL_2 + "/books", "title"));
        assertEquals("Night Harbor #1,Night Harbor #2,Night Harbor #3", names(p + "volumes/" + NH_VOL_1 + "/books", "title"));
        // One user-data row for each of the 8 catalog books, owned or not.
        assertEquals(8, count(BookContract.UserDataEntry.INSTANCE.getContentUri()));
        // A single book URI has an item MIME type; the filtered series route has a directory type.
        assertEquals("vnd.android.cursor.item/vnd.altevan.book", cr().getType(book(5)));
        assertEquals("vnd.android.cursor.dir/vnd.altevan.series", cr().getType(Uri.parse(p + "brands/free/" + HARBOR + "/series")));

        Uri downloads = Uri.parse("content://com.altevan.digital.provider.DownloadContract/downloads");
        ContentValues queued = new ContentValues();
        queued.put("book_uuid", BOOK + 3);
        queued.put("book_title", "Night Harbor #3");
        // insert returns the new row's URI, which is queried directly below.
        Uri item = cr().insert(downloads, queued);
        assertEquals("Night Harbor #3", row(item, "book_title"));
        // The same row is also reachable by appending the book's uuid to the downloads URI.
        assertEquals("Night Harbor #3", row(Uri.withAppendedPath(downloads, BOOK + 3), "book_title"));
        // Deleting by uuid removes one row and leaves the queue empty.
        assertEquals(1, cr().delete(Uri.withAppendedPath(downloads, BOOK + 3), null, null));
        assertEquals(0, count(downloads));
    }

    @Test
    public void indicatorShowsALoadingStringWhileASyncRunsAndHidesAfter() throws Exception {
        try (Gate gate = new Gate(server.port())) {
            AppRun.pointAt(gate.url());
            Intent launch = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
            // The launcher run fetches the loading strings and client settings that the indicator
            // needs.
            Robolectric.buildActivity(LauncherActivity.class, launch).setup();
            AppRun.waitFor("the loading strings and client settings",
                    () -> prefs().contains("loading_strings") && prefs().contains("CATALOG_URL"));

            // Held only after the launcher's requests have passed, so only the store's catalog
            // sync is blocked.
            gate.hold();
            StoreActivity store = openStore();
            View progress = store.findViewById(R.id.sync_progress);
            TextView text = store.findViewById(R.id.sync_progress_text);
            List<String> loading = List.of("Inking the panels...", "Sorting the long boxes...", "Warming up the presses...");
            AppRun.waitFor("the indicator with a loading string", () -> {
                // AppRun.deliver(store) is called on each poll before the views are read.
                AppRun.deliver(store);
                // The indicator must be visible and show one of the three configured strings,
                // picked by the app.
                return progress.getVisibility() == View.VISIBLE && loading.contains(text.getText().toString());
            });
            // With the gate still held the service still reports a running sync.
            assertTrue(listService().isSyncing());

            gate.release();
            AppRun.waitFor("the indicator to hide", () -> {
                AppRun.deliver(store);
                return progress.getVisibility() == View.GONE;
            });
            // After release the held sync completes and stores both brands.
            assertEquals(2, count(BookContract.BrandEntry.INSTANCE.getContentUri()));
        }
    }

    // ------------------------------------------------------------------------------------------ helpers

    /**
     * A relay in front of the stand-in server whose requests wait while it is held: a slow network, so that a
     * running sync can be seen from the screen.
     */
    private static final class Gate implements AutoCloseable {
        /**
         * Port 0 gives an ephemeral loopback port; url() reports it to the app.
         */
        private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final int target;
        /**
         * A latch with count 0 lets every await pass at once. hold() swaps in a latch with count 1
         * and release() counts it down. The field is volatile so relay threads see a latch swapped
         * by the test thread.
         */
        private volatile CountDownLatch open = new CountDownLatch(0);

        Gate(int target) throws IOException {
            this.target = target;
            // Accepts on a daemon thread and relays each connection on its own thread. close()
            // closes the socket, which makes accept throw and ends the loop.
            daemon(() -> {
                while (true) {
                    try {
                        Socket in = socket.accept();
                        daemon(() -> relay(in));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }

        /** Client to server, each chunk waiting for the gate; the server is reached only once the first chunk passes. */
        private void relay(Socket in) {
            byte[] b = new byte[8192];
            Socket out = null;
            try (in) {
                InputStream i = in.getInputStream();
                // read returns -1 at end of stream, which ends the loop; each chunk waits on the
                // latch in force when it arrives.
                for (int n; (n = i.read(b)) > 0; ) {
                    open.await();
                    // The upstream connection opens lazily on the first chunk, so a held request
                    // never reaches the server until release.
                    if (out == null) {
                        Socket server = out = new Socket(InetAddress.getLoopbackAddress(), target);
                        // Copies the server's response back to the client on another thread; the
                        // try closes the upstream socket when copying ends.
                        daemon(() -> {
                            try (server) {
                                server.getInputStream().transferTo(in.getOutputStream());
                            } catch (IOException ignored) {
                                // either side closed
                            }
                        });
                    }
                    out.getOutputStream().write(b, 0, n);
                }
            } catch (IOException | InterruptedException ignored) {
                // either side closed
            } finally {
                try {
                    // The client socket is closed by the try block, the upstream one here.
                    if (out != null) out.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        private static void daemon(Runnable r) {
            Thread t = new Thread(r);
            // Daemon threads, so threads left blocked in accept, read or await do not keep the JVM
            // running.
            t.setDaemon(true);
            t.start();
        }

        String url() {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }

        void hold() {
            open = new CountDownLatch(1);
        }

        void release() {
            open.countDown();
        }

        @Override
        public void close() throws IOException {
            // Released before closing, so relay threads waiting on the latch go on instead of
            // waiting forever.
            release();
            socket.close();
        }
    }

    private static StoreActivity openStore() {
        return Robolectric.buildActivity(StoreActivity.class, new Intent(AppRun.app(), StoreActivity.class)).setup().get();
    }

    /**
     * AppRun.sent counts how many broadcasts with an action were sent since the test began.
     */
    private static final String STARTING = "com.altevan.digital.ACTION_SYNC_STARTING", COMPLETE = "com.altevan.digital.ACTION_SYNC_COMPLETE";

    /** Waits until the service has reported n syncs complete since the test began. */
    private static void waitForSyncs(int n) {
        // Uses >=, so extra completions beyond n do not make the wait hang.
        AppRun.waitFor(n + " syncs", () -> AppRun.sent(COMPLETE) >= n);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // modified_at is written as GMT in this pattern, matching how the reader stores it.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** Local reading progress as the reader stores it. */
    private static void progress(int book, int page, int viewport, boolean dirty, String modifiedAt) {
        ContentValues v = new ContentValues();
        v.put("page_index", page);
        v.put("viewport_index", viewport);
        v.put("is_dirty", dirty);
        v.put("modified_at", modifiedAt);
        // Asserts one updated row, so the book must already have a user-data row.
        assertEquals(1, cr().update(userData(book), v, null, null));
    }

    private String serverProgress(int book) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/v5/books/details/" + BOOK + book).openConnection();
            // Basic authentication from the account and password, Base64 encoded from the platform
            // charset's bytes.
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((ONE + ":" + ONE_PASSWORD).getBytes()));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes());
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            // An I/O failure becomes an AssertionError, so the caller's wait condition stops with
            // the error.
            throw new AssertionError(e);
        }
    }

    private static Uri book(int n) {
        return BookContract.BookEntry.INSTANCE.getBookUri(BOOK + n);
    }

    private static Uri userData(int n) {
        return BookContract.BookEntry.INSTANCE.getUserDataUri(BOOK + n);
    }

    private static Uri creators(int n) {
        // The creators of a book are a sub-path of its book URI.
        return Uri.withAppendedPath(book(n), "creators");
    }

    private static Uri brand(String uuid) {
        return Uri.withAppendedPath(BookContract.BrandEntry.INSTANCE.getContentUri(), uuid);
    }

    private static Uri series(String uuid) {
        return Uri.withAppendedPath(BookContract.SeriesEntry.INSTANCE.getContentUri(), uuid);
    }

    private static Uri volume(String uuid) {
        return Uri.withAppendedPath(BookContract.VolumeEntry.INSTANCE.getContentUri(), uuid);
    }

    private static BookListService listService() {
        return (BookListService) AppRun.service(BookListService.class);
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app());
    }

    private static String etag() {
        return prefs().getString("last_catalog_etag", "");
    }

    private String serverEtag(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        try {
            // Reading the header sends the request; only the ETag is used and the body is not
            // read.
            return c.getHeaderField("ETag");
        } finally {
            c.disconnect();
        }
    }

    private static ContentResolver cr() {
        return AppRun.app().getContentResolver();
    }

    private static int count(Uri uri) {
        try (Cursor c = cr().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The column's values over the rows the URI gives, sorted, joined by commas. */
    private static String names(String uri, String column) {
        try (Cursor c = cr().query(Uri.parse(uri), new String[]{column}, null, null, null)) {
            List<String> out = new ArrayList<>();
            while (c.moveToNext()) out.add(c.getString(0));
            // Sorted so the joined string is the same whatever order the provider uses.
            java.util.Collections.sort(out);
            return String.join(",", out);
        }
    }

    /** The given columns of the one row the URI gives, joined by spaces. */
    private static String row(Uri uri, String... columns) {
        String all = rows(uri, columns);
        // A comma means a second row; a single value that itself contains a comma fails this check
        // too.
        assertFalse(uri + " has more than one row: " + all, all.contains(","));
        return all;
    }

    /** The given columns of each row the URI gives (in the provider's order), spaces between columns, commas between rows. */
    private static String rows(Uri uri, String... columns) {
        try (Cursor c = cr().query(uri, columns, null, null, null)) {
            StringBuilder b = new StringBuilder();
            while (c.moveToNext()) {
                // A comma goes before every row except the first.
                if (!c.isFirst()) b.append(',');
                // Values come in the requested column order; a null value is appended as the text
                // "null".
                for (int i = 0; i < columns.length; i++) b.append(i == 0 ? "" : " ").append(c.getString(i));
            }
            return b.toString();
        }
    }
}
