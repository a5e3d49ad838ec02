package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import androidx.preference.PreferenceManager;
import com.altevan.digital.activity.StoreActivity;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookListService;
import android.view.View;
import android.widget.TextView;
import com.altevan.digital.activity.LauncherActivity;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** Issue 5: catalog, collection, book-details and progress sync into the book provider, and the sync indicator. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = AppRun.startServer();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void storeOpeningSyncsTheCatalogWithCountsAndEtag() throws Exception {
        Robolectric.buildActivity(StoreActivity.class, new Intent(AppRun.app(), StoreActivity.class)).setup();
        waitForSync("the catalog", () -> !etag().isEmpty());

        assertEquals(serverEtag("api/v5/brands/?depth=3"), etag());
        assertEquals(2, count(BookContract.BrandEntry.INSTANCE.getContentUri(), null));
        assertEquals(3, count(BookContract.SeriesEntry.INSTANCE.getContentUri(), null));
        assertEquals(4, count(BookContract.VolumeEntry.INSTANCE.getContentUri(), null));
        assertEquals(8, count(BookContract.BookEntry.INSTANCE.getContentUri(), null));
        // Harbor Light: 6 books, 2 free, 1 new; Crane and Lotus: 2 books, none free, 1 new.
        assertEquals("6 2 1", row(BookContract.BrandEntry.INSTANCE.getContentUri(), "brand_name = ?", "Harbor Light Comics",
                "brand_books_count", "brand_free_books_count", "brand_new_books_count"));
        assertEquals("4 1 1", row(BookContract.SeriesEntry.INSTANCE.getContentUri(), "series_name = ?", "Night Harbor",
                "series_books_count", "series_free_books_count", "series_new_books_count"));
        assertEquals("2 1", row(BookContract.VolumeEntry.INSTANCE.getContentUri(), "volume_name = ?", "Tin Pilots Vol. 1",
                "volume_books_count", "volume_free_books_count"));
        assertEquals(2, prefs().getInt("free_total_book_count", -1));
        assertEquals(2, prefs().getInt("new_total_book_count", -1));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void indicatorShowsALoadingStringWhileASyncRunsAndHidesAfter() throws Exception {
        try (Gate gate = new Gate(server.port())) {
            AppRun.pointAt(gate.url());
            Intent launch = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
            Robolectric.buildActivity(LauncherActivity.class, launch).setup();
            AppRun.waitFor("the loading strings and client settings",
                    () -> prefs().contains("loading_strings") && prefs().contains("CATALOG_URL"));

            gate.hold();
            StoreActivity store = Robolectric.buildActivity(StoreActivity.class, new Intent(AppRun.app(), StoreActivity.class)).setup().get();
            View progress = store.findViewById(R.id.sync_progress);
            TextView text = store.findViewById(R.id.sync_progress_text);
            List<String> loading = List.of("Inking the panels...", "Sorting the long boxes...", "Warming up the presses...");
            AppRun.waitFor("the indicator with a loading string",
                    () -> progress.getVisibility() == View.VISIBLE && loading.contains(text.getText().toString()));
            assertTrue(listService().isSyncing());

            gate.release();
            AppRun.waitFor("the indicator to hide", () -> progress.getVisibility() == View.GONE);
            assertEquals(2, count(BookContract.BrandEntry.INSTANCE.getContentUri(), null));
        }
    }

    // ------------------------------------------------------------------------------------------ helpers

    /**
     * A relay in front of the stand-in server whose requests wait while it is held: a slow network, so that a
     * running sync can be seen from the screen.
     */
    private static final class Gate implements AutoCloseable {
        private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final int target;
        private volatile CountDownLatch open = new CountDownLatch(0);

        Gate(int target) throws IOException {
            this.target = target;
            daemon(() -> {
                while (true) {
                    try {
                        Socket in = socket.accept(), out = new Socket(InetAddress.getLoopbackAddress(), this.target);
                        pump(in, out, true);
                        pump(out, in, false);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }

        private void pump(Socket from, Socket to, boolean gated) {
            daemon(() -> {
                byte[] b = new byte[8192];
                try (from; to) {
                    InputStream i = from.getInputStream();
                    OutputStream o = to.getOutputStream();
                    for (int n; (n = i.read(b)) > 0; ) {
                        if (gated) open.await();
                        o.write(b, 0, n);
                        o.flush();
                    }
                } catch (IOException | InterruptedException ignored) {
                    // the other side closed
                }
            });
        }

        private static void daemon(Runnable r) {
            Thread t = new Thread(r);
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
            release();
            socket.close();
        }
    }

    private static BookListService listService() {
        return (BookListService) AppRun.service(BookListService.class);
    }

    /** Waits for the condition and then for the service to have finished every sync it runs. */
    private static void waitForSync(String what, java.util.function.BooleanSupplier done) {
        AppRun.waitFor(what, () -> done.getAsBoolean() && !listService().isSyncing());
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
            return c.getHeaderField("ETag");
        } finally {
            c.disconnect();
        }
    }

    private static ContentResolver cr() {
        return AppRun.app().getContentResolver();
    }

    private static int count(Uri uri, String selection, String... args) {
        try (Cursor c = cr().query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    /** The given columns of the one row the selection finds, joined by spaces. */
    private static String row(Uri uri, String selection, String arg, String... columns) {
        try (Cursor c = cr().query(uri, columns, selection, new String[]{arg}, null)) {
            assertEquals(uri + " " + arg, 1, c.getCount());
            c.moveToFirst();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < columns.length; i++) b.append(i == 0 ? "" : " ").append(c.getString(i));
            return b.toString();
        }
    }
}
