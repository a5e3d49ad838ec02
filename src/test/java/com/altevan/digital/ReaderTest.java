package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import app.settings.SettingsUtils;
import app.util.FileManager;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.activity.ReaderActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.provider.BookContract.BookEntry;
import com.altevan.digital.ui.PageView;
import com.altevan.digital.ui.ReaderViewPager;
import com.altevan.digital.ui.ToggleVisibleView;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** Issue 9: reading a downloaded book in ReaderActivity, opened by the book button's Read as the app does it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Downloads.SystemDownloadManager.class)
public class ReaderTest {
    /** Night Harbor #1: free, 8 pages, next in series #2 (paid, owned by reader one). */
    static final String FREE = "0c000000-0000-4000-8000-000000000001";
    static final String NEXT = "0c000000-0000-4000-8000-000000000002";
    /** Tin Pilots #1: free, 6 pages, next in series #2 (paid, owned by reader two only). */
    static final String TIN = "0c000000-0000-4000-8000-000000000005";
    /** Paper Crane Chapter 1: right to left, 9 pages, owned by reader one. */
    static final String RTL = "0c000000-0000-4000-8000-000000000007";
    static final String ONE = "reader.one@example.com", ONE_PASSWORD = "harbor-light-1";

    private StubServer server;
    private ActivityController<ReaderActivity> reader;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void stop() {
        if (reader != null) reader.pause().stop().destroy();
        if (server != null) server.stop();
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** The book's detail screen and its button's Read, which starts the reader; the reader built from that intent. */
    private ReaderActivity read(String uuid) {
        Intent detail = new Intent(Intent.ACTION_VIEW, BookEntry.INSTANCE.getBookUri(uuid)).setClass(AppRun.app(), BookDetailActivity.class);
        BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class, detail).setup().get();
        TextView button = d.findViewById(R.id.action_button);
        AppRun.waitFor("the Read button", () -> d.getString(R.string.read_book).contentEquals(button.getText()));
        while (shadowOf(AppRun.app()).getNextStartedActivity() != null) { }
        button.performClick();
        Intent intent = AppRun.nextStarted();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(uuid, intent.getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID"));
        return open(intent);
    }

    private ReaderActivity open(Intent intent) {
        if (reader != null) reader.pause().stop().destroy();
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ReaderActivity a = reader.get();
        AppRun.waitFor("the first page", () -> pager(a) != null && pager(a).getCurrentPage() != null);
        return a;
    }

    static ReaderViewPager pager(ReaderActivity a) {
        ViewGroup c = a.findViewById(R.id.reader_pager);
        return c.getChildCount() > 0 ? (ReaderViewPager) c.getChildAt(0) : null;
    }

    static String label(ReaderActivity a) {
        return ((TextView) a.findViewById(R.id.seekbar_page)).getText().toString();
    }

    /** A finger down and up at x, then the double-tap wait after which the gesture code confirms a single tap. */
    static void tap(ReaderActivity a, float x) {
        ReaderViewPager p = pager(a);
        long t = SystemClock.uptimeMillis();
        float y = p.getHeight() / 2f;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        frames(a);
    }

    /** The system drawing the window frame by frame for a second, so a page scroll the pager started settles. */
    static void frames(ReaderActivity a) {
        android.view.View decor = a.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    static void tapRight(ReaderActivity a) { tap(a, pager(a).getWidth() - 5); }

    static void tapLeft(ReaderActivity a) { tap(a, 5); }

    /** A touch on the seek bar at the place of the given progress. */
    static void seek(ReaderActivity a, int progress) {
        SeekBar bar = a.findViewById(R.id.seek_pages);
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + track * progress / bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        frames(a);
    }

    /** The book's user_data row: page_index, viewport_index, is_dirty, modified_at. */
    static String[] userData(String uuid) {
        try (Cursor c = AppRun.app().getContentResolver().query(BookEntry.INSTANCE.getUserDataUri(uuid),
                new String[]{"page_index", "viewport_index", "is_dirty", "modified_at"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }

    static void signIn() {
        AuthManager.Companion.getInstance().logIn(ONE, ONE_PASSWORD);
    }

    /** The stand-in's progress for the book, as the server answers it: "current_page/current_viewport". */
    private String serverProgress(String uuid) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "api/v5/books/details/" + uuid).openConnection();
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((ONE + ":" + ONE_PASSWORD).getBytes(StandardCharsets.UTF_8)));
        String body = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return body.replaceAll(".*\"current_page\":(\\d+).*\"current_viewport\":(\\d+).*", "$1/$2");
    }

    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        assertTrue(d.isShowing());
        return d;
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    // ------------------------------------------------------------------------------------------ jobs

    @Test
    public void opensOnTheFirstPageThenOnTheSavedPageAndViewport() throws Exception {
        Downloads.downloadBook(FREE);
        ReaderActivity a = read(FREE);
        assertEquals(0, pager(a).getCurrentItem());
        assertEquals("1 / 8", label(a));
        assertEquals("Night Harbor #1", a.getSupportActionBar().getTitle().toString());

        // A previous session left the book on page 6, second panel (guided mode is the phone default).
        ContentValues saved = new ContentValues();
        saved.put("page_index", 5);
        saved.put("viewport_index", 1);
        AppRun.app().getContentResolver().update(BookEntry.INSTANCE.getUserDataUri(FREE), saved, null, null);
        a = read(FREE);
        assertEquals(5, pager(a).getCurrentItem());
        assertEquals("6 / 8", label(a));
        assertEquals(1, pager(a).getCurrentPage().getCurrentViewportIndex());
    }

    @Test
    public void aBookWhoseFilesAreMissingShowsItsMessageAndCloses() throws Exception {
        Downloads.downloadBook(FREE);
        File dir = FileManager.getInstance().getBookDir(FREE);
        for (File f : dir.listFiles()) deleteTree(f);

        Intent detail = new Intent(Intent.ACTION_VIEW, BookEntry.INSTANCE.getBookUri(FREE)).setClass(AppRun.app(), BookDetailActivity.class);
        BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class, detail).setup().get();
        TextView button = d.findViewById(R.id.action_button);
        AppRun.waitFor("the Read button", () -> d.getString(R.string.read_book).contentEquals(button.getText()));
        button.performClick();
        reader = Robolectric.buildActivity(ReaderActivity.class, AppRun.nextStarted()).setup();
        ReaderActivity a = reader.get();
        AppRun.waitFor("the reader to close", a::isFinishing);
        assertEquals(a.getString(R.string.book_data_missing), ShadowToast.getTextOfLatestToast());
        assertEquals("no pages after the message", 0, ((ViewGroup) a.findViewById(R.id.reader_pager)).getChildCount());
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    @Test
    public void edgeTapsTurnPagesCentreTapTogglesTheControlsAndTheSeekBarJumps() throws Exception {
        SettingsUtils.INSTANCE.setPanelZoom(AppRun.app(), false);
        Downloads.downloadBook(FREE);
        ReaderActivity a = read(FREE);
        tapRight(a);
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals("2 / 8", label(a));
        tapRight(a);
        tapLeft(a);
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals("2 / 8", label(a));

        ToggleVisibleView controls = a.findViewById(R.id.seekbar_container);
        assertFalse(controls.isVisible());
        tap(a, pager(a).getWidth() / 2f);
        assertTrue(controls.isVisible());
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(1, pager(a).getCurrentItem());

        seek(a, 5);
        assertEquals(5, pager(a).getCurrentItem());
        assertEquals("6 / 8", label(a));
        tap(a, pager(a).getWidth() / 2f);
        tap(a, pager(a).getWidth() / 2f);
        assertFalse(controls.isVisible());
        assertFalse(a.getSupportActionBar().isShowing());
    }

    @Test
    public void aRightToLeftBookOpensOnItsFirstPageTurnsLeftwardsAndShowsItsDirection() throws Exception {
        SettingsUtils.INSTANCE.setPanelZoom(AppRun.app(), false);
        signIn();
        Downloads.downloadBook(RTL);
        ReaderActivity a = read(RTL);
        assertEquals(8, pager(a).getCurrentItem());
        assertEquals("1 / 9", label(a));

        tapRight(a);
        assertEquals(8, pager(a).getCurrentItem());
        assertEquals(a.getString(R.string.book_rtl), ShadowToast.getTextOfLatestToast());

        tapLeft(a);
        assertEquals(7, pager(a).getCurrentItem());
        assertEquals("2 / 9", label(a));
        assertEquals("7", userData(RTL)[0]);
    }

    @Test
    public void probeServerProgress() throws Exception {
        signIn();
        Downloads.downloadBook(FREE);
        System.out.println("DBG before " + serverProgress(FREE) + " local " + String.join(",", userData(FREE)));
        ReaderActivity a = read(FREE);
        AppRun.waitFor("x", () -> { try { Thread.sleep(200); } catch (Exception e) {} return true; });
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DBG dialog " + (d != null && d.isShowing() ? message((AlertDialog) d) : "none"));
        System.out.println("DBG after " + serverProgress(FREE) + " local " + String.join(",", userData(FREE)));
    }
}
