/*
 * Drives the app's book download path end to end under Robolectric. Each test signs in, waits for
 * the collection sync, and queues books through BookDownloadService.enqueueDownload. It then calls
 * Downloads.completeSystemDownloads inside polling waits so that the requests DownloadManager
 * records are actually fetched from the test server. Results are read back only through the app's
 * own outputs: the books and download-queue content providers, the requests DownloadManager still
 * holds, the active notifications tagged with a book's uuid, and the intents the app starts. Every
 * helper relies on the server and context set up in start.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Pair;
import androidx.preference.PreferenceManager;
import app.util.FileManager;
import com.altevan.digital.activity.ReaderActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.beans.BookBean;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.service.BookListService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPowerManager;
import stubs.StubServer;

/**
 * A book download from BookDownloadService.enqueueDownload (as the app's buttons call it) through the
 * service, BookDownload, the unpacking and the manifest, against the stand-in server; cancelling through the
 * notification's own cancel intent (BookDownloadCancelReceiver); failures; Wi-Fi-only and the network coming back
 * (ConnectivityChangeReceiver as the manifest registers it). Downloads plays the system's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Downloads.SystemDownloadManager.class)
public class DownloadTest {
    /**
     * Used both to sign in and to rebuild the expected Basic Authorization header in the first
     * test, so changing them changes both.
     */
    private static final String EMAIL = "reader.one@example.com", PASSWORD = "harbor-light-1";
    /** Owned by reader.one: Paper Crane Chapter 1 (right-to-left, version 2, 9 pages), Night Harbor #2 and #3. */
    private static final String RTL_OWNED = "0c000000-0000-4000-8000-000000000007",
            OWNED_A = "0c000000-0000-4000-8000-000000000002", OWNED_B = "0c000000-0000-4000-8000-000000000003";
    /** Night Harbor #4: paid, not owned by reader.one, so the server refuses its archive. */
    private static final String NOT_OWNED = "0c000000-0000-4000-8000-000000000004";
    /** Paper Crane Chapter 2, cancelled before it is fetched. */
    private static final String OTHER = "0c000000-0000-4000-8000-000000000008";
    /** Free: Night Harbor #1 and Tin Pilots #1. */
    private static final String FREE = "0c000000-0000-4000-8000-000000000001", FREE_2 = "0c000000-0000-4000-8000-000000000005";

    /**
     * Started fresh before each test and stopped after; its baseUrl prefixes every request URI the
     * tests assert on.
     */
    private StubServer server;
    private Context app;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        app = AppRun.app();
        AuthManager.Companion.getInstance().logIn(EMAIL, PASSWORD);
        BookListService list = (BookListService) AppRun.service(BookListService.class);
        // Signing in starts a collection sync, so the wait needs RTL_OWNED's is_owned to read 1
        // and the list service to be idle; otherwise a still-running sync could rewrite book rows
        // while a test runs.
        Downloads.waitLong("the collection sync that signing in starts", () -> Integer.valueOf(1).equals(column(RTL_OWNED, "is_owned")) && !list.isSyncing());
        // NOT_OWNED is outside reader.one's collection, so it reaches the database only through a
        // catalog sync; without its row, Downloads.title would give enqueue a null title.
        Downloads.syncCatalogFor(NOT_OWNED);
    }

    @After
    public void stop() throws Exception {
        AppRun.stop(server);
    }

    @Test
    public void queuedBookIsFetchedWithBasicAuthUnpackedReadIntoTheDatabaseAndItsNotificationOpensTheReader() throws Exception {
        // Queuing writes the queue row and sets is_downloaded to -1 before any request reaches
        // DownloadManager, which the next two asserts check.
        enqueue(RTL_OWNED);
        assertTrue(Downloads.queued(RTL_OWNED));
        assertEquals(Integer.valueOf(-1), Downloads.isDownloaded(RTL_OWNED));
        // peekNextStartedService only looks at Robolectric's list of started services and leaves
        // the intent in it.
        Intent started = shadowOf(AppRun.app()).peekNextStartedService();
        assertEquals(BookDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.altevan.digital.ACTION_START_DOWNLOADS", started.getAction());

        DownloadManager.Request request = awaitRequest(RTL_OWNED);
        // The request URI is the base URL plus api/v5/book/ plus the uuid; request() depends on
        // the uuid being the last path segment.
        assertEquals(server.baseUrl() + "api/v5/book/" + RTL_OWNED, shadowOf(request).getUri().toString());
        // HTTP Basic credentials: "Basic " followed by the Base64 of email:password in UTF-8, with
        // no line wrapping.
        String basic = "Basic " + Base64.encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Authorization", basic)));

        // Each poll completes the waiting requests and then checks. The queue row being gone and
        // the finished text are both required, because either one alone can be seen partway
        // through.
        AppRun.waitFor("the download to complete", () -> {
            Downloads.completeSystemDownloads();
            return !Downloads.queued(RTL_OWNED) && "Tap here to read.".equals(text(notification(RTL_OWNED)));
        });
        assertEquals(Integer.valueOf(1), Downloads.isDownloaded(RTL_OWNED));
        // Reads 2, matching the version noted for RTL_OWNED, so the recorded version comes from
        // the downloaded book.
        assertEquals(Integer.valueOf(2), column(RTL_OWNED, "downloaded_version"));
        BookBean book;
        // The null projection returns the whole row, so every column BookBean reads is present.
        try (Cursor c = app.getContentResolver().query(BookContract.BookEntry.INSTANCE.getBookUri(RTL_OWNED), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            book = new BookBean(c);
        }
        assertTrue(book.isRtl());
        assertEquals(9, book.getPages().length);
        assertEquals("the last page first, as the pager shows it", "pages/009.png", book.getPages()[0].getSrcImage());
        assertEquals(2, book.getPages()[0].getViewports().length);
        // The unpacked book gets its own directory keyed by uuid; the archive was written to the
        // cache dir under the uuid and must be gone afterwards.
        File dir = FileManager.getInstance().getBookDir(RTL_OWNED);
        assertTrue(new File(dir, "manifest.json").isFile());
        assertTrue(new File(dir, "pages/009.png").isFile());
        assertFalse("the archive is deleted after unpacking", new File(FileManager.getInstance().getCacheDir(), RTL_OWNED).exists());

        Notification done = notification(RTL_OWNED);
        assertEquals("Paper Crane Chapter 1", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        done.contentIntent.send();
        // nextStarted takes the activity intent that sending the content intent started.
        Intent reader = AppRun.nextStarted();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(RTL_OWNED, reader.getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID"));
    }

    @Test
    public void twoBooksQueuedOneAfterTheOtherDownloadAndTheFirstCanStillBeCancelled() throws Exception {
        enqueue(OWNED_A);
        // Waiting for each request before queuing the next one checks that a second enqueue starts
        // its own fetch while the first is still in progress. The count of 2 catches a duplicate
        // request.
        awaitRequest(OWNED_A);
        enqueue(OWNED_B);
        awaitRequest(OWNED_B);
        assertEquals("each queued book is fetched once", 2, shadowOf(downloadManager()).getRequestCount());

        // Two more queued at once: one pass starts both, and lets its Wi-Fi lock go.
        enqueue(FREE);
        enqueue(FREE_2);
        awaitRequest(FREE);
        awaitRequest(FREE_2);
        // A lock count of zero on the WifiManager shadow shows that the pass released its Wi-Fi
        // lock once both requests were handed over.
        AppRun.waitFor("the pass's Wi-Fi lock let go", () -> shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount() == 0);
        assertEquals("each queued book is fetched once", 4, shadowOf(downloadManager()).getRequestCount());

        // Sending the deleteIntent does what dismissing the notification does and reaches the
        // cancel receiver.
        notification(OWNED_A).deleteIntent.send();
        AppRun.waitFor("the first download to be cancelled", () -> !Downloads.queued(OWNED_A) && notification(OWNED_A) == null);
        assertEquals(Integer.valueOf(0), Downloads.isDownloaded(OWNED_A));
        // Cancelling removes the request from DownloadManager, so request() no longer finds it in
        // the query.
        assertNull("the first transfer is stopped", request(OWNED_A));

        // OWNED_B still completing shows the cancel touched only OWNED_A's row and request.
        AppRun.waitFor("the second download to complete", () -> {
            Downloads.completeSystemDownloads();
            return !Downloads.queued(OWNED_B) && Integer.valueOf(1).equals(Downloads.isDownloaded(OWNED_B));
        });
        assertEquals("the cancelled book stays not downloaded", Integer.valueOf(0), Downloads.isDownloaded(OWNED_A));
    }

    @Test
    public void cancelFromTheNotificationRemovesTheRowResetsTheBookStopsTheTransferAndClearsTheNotification() throws Exception {
        enqueue(OTHER);
        awaitRequest(OTHER);
        Notification ongoing = notification(OTHER);
        assertNotNull(ongoing);

        ongoing.deleteIntent.send();
        AppRun.waitFor("the download to be cancelled", () -> !Downloads.queued(OTHER) && notification(OTHER) == null);
        assertEquals(Integer.valueOf(0), Downloads.isDownloaded(OTHER));
        assertNull("the transfer is stopped", request(OTHER));
    }

    @Test
    public void aDownloadRemovedBeforeItsPollQueriesItEndsThePollWithoutThrowing() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler collects exceptions from every thread, because a throw on the app's
        // polling thread would not otherwise fail this test. The previous handler is restored in
        // finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            enqueue(OTHER);
            awaitRequest(OTHER);
            // What a cancel's DownloadManager.remove does when it lands between the poll's check and its query.
            try (Cursor c = downloadManager().query(new DownloadManager.Query())) {
                while (c.moveToNext()) downloadManager().remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
            // There is no state to wait on, so a fixed pause gives the app's poll time to query
            // the now-empty DownloadManager; the check covers only this half second.
            Thread.sleep(500);
            // Comparing with an empty list puts any collected exceptions in the failure message.
            assertEquals(List.of(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aRefusedBookAndABrokenArchiveEndAsFailures() throws Exception {
        // The server refuses this archive with an HTTP error. Downloads.fetch reports that as
        // STATUS_FAILED with the status in COLUMN_REASON, which the app turns into the login
        // message.
        enqueue(NOT_OWNED);
        awaitRequest(NOT_OWNED);
        awaitFailure(NOT_OWNED);
        assertTrue(text(notification(NOT_OWNED)), text(notification(NOT_OWNED)).startsWith("The server could not verify your login."));

        // The broken archive still transfers successfully, so this failure comes from unpacking,
        // not from the transfer.
        server.breakArchive(FREE_2);
        enqueue(FREE_2);
        awaitRequest(FREE_2);
        awaitFailure(FREE_2);
        assertEquals("Corrupt book archive, please try again.", text(notification(FREE_2)));

        // The system gives up on a transfer after writing part of the archive.
        enqueue(FREE);
        ShadowDownloadManager.ShadowRequest broken = shadowOf(awaitRequest(FREE));
        // Leaves a 512-byte partial file at the destination before the status is set to failed.
        Files.write(Path.of(broken.getDestination().getPath()), new byte[512]);
        // Uses the same class lock as Downloads.fetch, which the app's poll also takes, so the
        // poll never sees the status change halfway.
        synchronized (ShadowDownloadManager.class) {
            broken.setStatus(DownloadManager.STATUS_FAILED);
        }
        // completeSystemDownloads inside awaitFailure skips this request, because its status is
        // already FAILED.
        awaitFailure(FREE);
        assertEquals("Download failed, please try again.", text(notification(FREE)));
    }

    @Test
    public void wifiOnlyHoldsADownloadOnAMeteredNetworkAndTheNetworkComingBackStartsIt() throws Exception {
        // commit writes the preference synchronously, so it is in place before enqueue starts the
        // service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_only_downloads", true).commit();
        // AppRun.network(false) gives the metered network the test name describes.
        AppRun.network(false);
        PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
        enqueue(FREE);
        // With no request to wait for, the end of the service's pass is detected as a new wake
        // lock that is no longer held. Comparing against the lock from before the enqueue rules
        // out an older one.
        AppRun.waitFor("the download service's pass to end", () -> ShadowPowerManager.getLatestWakeLock() != before && !ShadowPowerManager.getLatestWakeLock().isHeld());
        // No request, the row still queued and the state still -1 mean the book is held, not
        // failed.
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
        assertTrue(Downloads.queued(FREE));
        assertEquals(Integer.valueOf(-1), Downloads.isDownloaded(FREE));

        // Without this connectivity change the held row would stay queued forever.
        AppRun.networkBack(true);
        AppRun.waitFor("the held download to complete", () -> {
            Downloads.completeSystemDownloads();
            return !Downloads.queued(FREE) && Integer.valueOf(1).equals(Downloads.isDownloaded(FREE));
        });
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** Queues a book as the app's buttons do. */
    private void enqueue(String uuid) {
        // The title comes from the app's database and is null until the book's row exists, which
        // is why start syncs the catalog for NOT_OWNED.
        BookDownloadService.Companion.enqueueDownload(app, uuid, Downloads.title(uuid));
    }

    private void awaitFailure(String uuid) {
        // A failure is recognised by the queue row being gone and a ticker starting with "Failed
        // to download". The body text differs by cause and is checked by the callers.
        AppRun.waitFor("the download of " + uuid + " to fail", () -> {
            Downloads.completeSystemDownloads();
            Notification n = notification(uuid);
            return !Downloads.queued(uuid) && n != null && n.tickerText != null && n.tickerText.toString().startsWith("Failed to download");
        });
        assertEquals(Integer.valueOf(0), Downloads.isDownloaded(uuid));
    }

    private Integer column(String uuid, String name) {
        try (Cursor c = app.getContentResolver().query(BookContract.BookEntry.INSTANCE.getBookUri(uuid), new String[]{name}, null, null, null)) {
            // Returns null when the book has no row.
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The request the app handed to DownloadManager for this book, waiting for it. */
    private DownloadManager.Request awaitRequest(String uuid) {
        AppRun.waitFor("a download request for " + uuid, () -> request(uuid) != null);
        // Queries again after the wait, because the lambda cannot hand its result back.
        return request(uuid);
    }

    /** A request for this book that DownloadManager still holds, or null. */
    private DownloadManager.Request request(String uuid) {
        // Walks every id the DownloadManager query lists and matches on the URI's last path
        // segment, the uuid. A removed request is not listed, so null means cancelled or never
        // made.
        try (Cursor c = downloadManager().query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                DownloadManager.Request r = shadowOf(downloadManager()).getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
                if (r != null && shadowOf(r).getUri().getLastPathSegment().equals(uuid)) return r;
            }
        }
        return null;
    }

    /** The notification the app shows for this book (tagged with its uuid), or null. */
    private Notification notification(String uuid) {
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            // The first notification whose tag equals the uuid wins.
            if (uuid.equals(n.getTag())) return n.getNotification();
        }
        return null;
    }

    private static String text(Notification n) {
        // Returns null both for a missing notification and for missing text, so assertion messages
        // show null instead of throwing.
        CharSequence t = n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return t == null ? null : t.toString();
    }
}
