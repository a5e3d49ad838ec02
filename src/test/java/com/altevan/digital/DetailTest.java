package com.altevan.digital;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;
import android.widget.TextView;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.provider.DownloadContract;
import com.altevan.digital.service.BookListService;
import com.altevan.digital.ui.BookButton;
import app.util.OptionsItemManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import kotlinx.coroutines.CoroutineScopeKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {
    static final String FREE = "0c000000-0000-4000-8000-000000000001";
    static final String OWNED = "0c000000-0000-4000-8000-000000000002";
    static final String PAID = "0c000000-0000-4000-8000-000000000004";
    static final String GEO = "0c000000-0000-4000-8000-000000000006";
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        online();
    }

    /** Plays the system's part for the app's default-network callback: the device is on Wi-Fi. */
    private static void online() {
        android.net.ConnectivityManager cm = AppRun.app().getSystemService(android.net.ConnectivityManager.class);
        app.net.NetworkMonitor.INSTANCE.isOnline();
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        for (android.net.ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private void syncCatalog() {
        Intent sync = new Intent(AppRun.app(), BookListService.class).setAction("com.altevan.digital.ACTION_SYNC_CATALOG");
        AppRun.app().startService(sync);
        AppRun.waitFor("the catalog", () -> count(BookContract.BookEntry.INSTANCE.getContentUri()) == 8 && !syncing());
    }

    private static boolean syncing() {
        return ((BookListService) AppRun.service(BookListService.class)).isSyncing();
    }

    private void signIn() {
        AuthManager.Companion.getInstance().logIn("reader.one@example.com", "harbor-light-1");
        AppRun.waitFor("the collection", () -> intColumn(OWNED, "is_owned") == 1 && !syncing());
    }

    private static int count(Uri uri) {
        try (Cursor c = AppRun.app().getContentResolver().query(uri, null, null, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    private static int intColumn(String uuid, String column) {
        try (Cursor c = AppRun.app().getContentResolver().query(BookContract.BookEntry.INSTANCE.getBookUri(uuid), new String[]{column}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -99;
        }
    }

    private static boolean queued(String uuid) {
        return count(DownloadContract.Downloads.downloadsUri.buildUpon().appendPath(uuid).build()) > 0;
    }

    private BookDetailActivity openDetail(String uuid) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OptionsItemManager.INSTANCE.startBookDetailActivity(from, uuid, CoroutineScopeKt.MainScope());
        Intent intent = AppRun.nextStarted();
        BookDetailActivity a = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        AppRun.waitFor("the button", () -> button(a).getBookState() != BookButton.BookState.LOADING && !syncing());
        return a;
    }

    private static BookButton button(Activity a) {
        return a.findViewById(R.id.action_button);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Plays DownloadManager's part: fetches the requested archive from the stand-in to the request's destination. */
    private static void hostDownloads(String uuid) throws Exception {
        DownloadManager dm = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        AppRun.waitFor("a download request", () -> sdm.getRequestCount() > 0);
        DownloadManager.Request r = sdm.getRequest(sdm.getRequestCount());
        ShadowDownloadManager.ShadowRequest sr = shadowOf(r);
        HttpURLConnection c = (HttpURLConnection) new URL(sr.getUri().toString()).openConnection();
        for (Pair<String, String> h : sr.getRequestHeaders()) c.setRequestProperty(h.first, h.second);
        File out = new File(sr.getDestination().getPath());
        try (InputStream in = c.getInputStream(); FileOutputStream o = new FileOutputStream(out)) {
            in.transferTo(o);
        }
        sr.setTotalSize(out.length());
        sr.setBytesSoFar(out.length());
        sr.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        AppRun.waitFor("the book unpacked", () -> intColumn(uuid, "is_downloaded") == 1 && !queued(uuid));
    }

    @Test
    public void a2() throws Exception {
        System.out.println("LOGGED IN? " + AuthManager.Companion.getInstance().isLoggedIn() + " online " + app.net.NetworkMonitor.INSTANCE.isOnline());
    }

    @Test
    public void explore() throws Exception {
        syncCatalog();
        BookDetailActivity a = openDetail(FREE);
        System.out.println(AppRun.shoot(a, "x-free"));
        System.out.println("WEB " + shadowOf((android.webkit.WebView) a.findViewById(R.id.book_description)).getLastLoadDataWithBaseURL().data);
        BookDetailActivity p = openDetail(PAID);
        System.out.println(AppRun.shoot(p, "x-paid"));
        BookDetailActivity g = openDetail(GEO);
        System.out.println(AppRun.shoot(g, "x-geo"));
        System.out.println("WEB " + shadowOf((android.webkit.WebView) g.findViewById(R.id.book_description)).getLastLoadDataWithBaseURL().data);
        signIn();
        BookDetailActivity o = openDetail(OWNED);
        System.out.println(AppRun.shoot(o, "x-owned"));
        button(o).performClick();
        AppRun.waitFor("queued", () -> queued(OWNED));
        System.out.println(AppRun.shoot(o, "x-queued"));
        long t = System.currentTimeMillis();
        hostDownloads(OWNED);
        System.out.println("download took " + (System.currentTimeMillis() - t));
        BookDetailActivity d = openDetail(OWNED);
        AppRun.waitFor("size", () -> text(d, R.id.book_size).contains("|"));
        System.out.println(AppRun.shoot(d, "x-downloaded"));
    }
}
