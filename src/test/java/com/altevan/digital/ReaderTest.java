/*
 * Drives ReaderActivity under Robolectric against a StubServer started fresh for each test,
 * opening it with intents the app itself produces: the detail screen's Read button, the
 * download-complete notification and the end-of-book dialog. The helpers turn taps and seek-bar
 * touches into MotionEvents, then idle the main looper and redraw the decor view so page turns and
 * panel moves finish before anything is asserted. Saved progress is read straight from the
 * provider's user_data row, and the server's copy is read with an HTTP request using reader one's
 * credentials. The single reader controller is shared by the helpers: open tears down any earlier
 * reader, and stop tears down the last one before the server stops.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import app.settings.SettingsUtils;
import app.util.FileManager;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.ReaderActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.provider.BookContract.BookEntry;
import com.altevan.digital.ui.ReaderViewPager;
import com.altevan.digital.ui.ToggleVisibleView;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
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

/**
 * Reading a book downloaded from the stand-in, in ReaderActivity started by the app's own intents (the book
 * button's Read on the detail screen, the "download complete" notification, the end-of-book dialog). Touches go to
 * the pager as MotionEvents; the test plays the system's part of drawing frames so the pager's scrolls settle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Downloads.SystemDownloadManager.class)
public class ReaderTest {
    /** Night Harbor #1: free, 8 pages, next in series #2 (paid, owned by reader one); reader one's server progress 3.2. */
    static final String FREE = "0c000000-0000-4000-8000-000000000001";
    static final String NEXT = "0c000000-0000-4000-8000-000000000002";
    /** Tin Pilots #1: free, 6 pages; reader one has no progress on the server for it. */
    static final String TIN = "0c000000-0000-4000-8000-000000000005";
    /** Paper Crane Chapter 1: right to left, 9 pages, owned by reader one. */
    static final String RTL = "0c000000-0000-4000-8000-000000000007";
    /**
     * The same credentials serve signIn and the Basic header in serverProgress, so the server
     * answers as the user the app signed in.
     */
    static final String ONE = "reader.one@example.com", ONE_PASSWORD = "harbor-light-1";

    /**
     * A new server each test, from start, stopped in stop.
     */
    private StubServer server;
    /**
     * The reader now open, or null before a test opens one; open keeps at most one alive.
     */
    private ActivityController<ReaderActivity> reader;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void stop() throws Exception {
        // Pause, stop and destroy in that order end the reader's lifecycle before the server is
        // stopped.
        if (reader != null) reader.pause().stop().destroy();
        AppRun.stop(server);
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** The book's detail screen and its button's Read, which starts the reader: the intent it sends. */
    private static Intent readButton(String uuid) {
        // ACTION_VIEW on the book's content URI, aimed explicitly at BookDetailActivity.
        Intent detail = new Intent(Intent.ACTION_VIEW, BookEntry.INSTANCE.getBookUri(uuid)).setClass(AppRun.app(), BookDetailActivity.class);
        BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class, detail).setup().get();
        TextView button = d.findViewById(R.id.action_button);
        // Waits until the action button's label is the read_book string, so the click below is the
        // Read action and not another state of the button.
        AppRun.waitFor("the Read button", () -> d.getString(R.string.read_book).contentEquals(button.getText()));
        // Empties the queue of started activities so that the intent nextStarted returns
        // afterwards is the one the click started.
        while (shadowOf(AppRun.app()).getNextStartedActivity() != null) { }
        button.performClick();
        return AppRun.nextStarted();
    }

    /** The book downloaded, and the intent of its "download complete" notification ("Tap here to read"). */
    private static Intent downloaded(String uuid) {
        Downloads.downloadBook(uuid);
        NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] read = new Intent[1];
        // Among notifications that carry a content intent, finds the one whose saved intent names
        // this book's UUID; peek stores it in the one-slot array, because the lambda cannot assign
        // a local variable.
        AppRun.waitFor("the download-complete notification", () -> shadowOf(nm).getAllNotifications().stream()
                .filter(n -> n.contentIntent != null)
                .map(n -> shadowOf(n.contentIntent).getSavedIntent())
                .filter(i -> uuid.equals(i.getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID")))
                .peek(i -> read[0] = i).findFirst().isPresent());
        // Set, because the wait ends only once a matching intent has been stored.
        return read[0];
    }

    /** The reader started with the intent, once its pager shows a page. */
    private ReaderActivity open(Intent intent) {
        // Fails here if the intent does not target the reader, instead of opening some other
        // screen.
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        // Tearing down the earlier reader lets a test reopen the same book and see what the first
        // session saved.
        if (reader != null) reader.pause().stop().destroy();
        // A copy of the intent is given, so the caller can pass the same intent again to a later
        // open.
        reader = Robolectric.buildActivity(ReaderActivity.class, new Intent(intent)).setup();
        ReaderActivity a = reader.get();
        // The pager is added to the container later, so this waits for both the pager and a page
        // in it.
        AppRun.waitFor("the first page", () -> pager(a) != null && pager(a).getCurrentPage() != null);
        frames(a);
        return a;
    }

    /**
     * The pager is the first child of the reader_pager container; null while the container is
     * empty, as when a book's files are missing.
     */
    static ReaderViewPager pager(ReaderActivity a) {
        ViewGroup c = a.findViewById(R.id.reader_pager);
        return c.getChildCount() > 0 ? (ReaderViewPager) c.getChildAt(0) : null;
    }

    /**
     * The seek bar's page label, one-based over the page count, such as "6 / 8" for pager item 5.
     */
    static String label(ReaderActivity a) {
        return ((TextView) a.findViewById(R.id.seekbar_page)).getText().toString();
    }

    /** A finger down and up at x on the pager, then the double-tap wait after which a single tap is confirmed. */
    static void tap(ReaderActivity a, float x) {
        ReaderViewPager p = pager(a);
        long t = SystemClock.uptimeMillis();
        // Half the pager's height, so only x decides which zone is tapped.
        float y = p.getHeight() / 2f;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 40 ms apart at the same point, well inside a tap.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Idling past the double-tap timeout lets the gesture detector confirm a single tap
        // instead of waiting for a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        frames(a);
    }

    /**
     * Five pixels from the right edge, inside the zone that turns forward.
     */
    static void tapRight(ReaderActivity a) { tap(a, pager(a).getWidth() - 5); }

    static void tapLeft(ReaderActivity a) { tap(a, 5); }

    static void tapCentre(ReaderActivity a) { tap(a, pager(a).getWidth() / 2f); }

    /** The system drawing the window frame by frame for a second, so a scroll or zoom the reader started settles. */
    static void frames(ReaderActivity a) {
        View decor = a.getWindow().getDecorView();
        // An offscreen bitmap the size of the window, only as a target for drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty steps of 16 ms, 960 ms in all; each step runs due looper work and then draws, so
        // animations that advance on draw keep moving.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** A touch on the seek bar where the given progress lies. */
    static void seek(ReaderActivity a, int progress) {
        SeekBar bar = a.findViewById(R.id.seek_pages);
        // Maps progress onto the track between the paddings: with max 7, width 1000 and paddings
        // of 20, progress 5 gives 20 + 960 × 5 / 7 ≈ 705.7. The float divisor keeps the fraction
        // from being truncated.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        frames(a);
    }

    /** The book's user_data row: page_index, viewport_index, is_dirty, modified_at. */
    static String[] userData(String uuid) {
        try (Cursor c = AppRun.app().getContentResolver().query(BookEntry.INSTANCE.getUserDataUri(uuid),
                new String[]{"page_index", "viewport_index", "is_dirty", "modified_at"}, null, null, null)) {
            // The row must exist; a missing row fails here, not on a later read.
            assertTrue(c.moveToFirst());
            // Values come back as strings, so tests compare "2", "1" and the timestamp text.
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }

    static int bookInt(String uuid, String column) {
        try (Cursor c = AppRun.app().getContentResolver().query(BookEntry.INSTANCE.getBookUri(uuid), new String[]{column}, null, null, null)) {
            // -2 when the book has no row, a value that cannot match the 0 or 1 the tests wait
            // for.
            return c.moveToFirst() ? c.getInt(0) : -2;
        }
    }

    static void signIn() {
        AuthManager.Companion.getInstance().logIn(ONE, ONE_PASSWORD);
    }

    /** The stand-in's progress for the book as it answers reader one: "current_page/current_viewport". */
    private String serverProgress(String uuid) {
        try {
            // Fetches the book's details from the server as reader one.
            HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "api/v5/books/details/" + uuid).openConnection();
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((ONE + ":" + ONE_PASSWORD).getBytes(StandardCharsets.UTF_8)));
            String body = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Captures the digits after current_page and after current_viewport, in that order,
            // and joins them as "page/viewport"; (?s) lets .* cross line breaks. A body with
            // "current_page": 3 and then "current_viewport": 1 gives "3/1"; a body without both
            // does not match and comes back whole.
            return body.replaceAll("(?s).*\"current_page\"\\s*:\\s*(\\d+).*\"current_viewport\"\\s*:\\s*(\\d+).*", "$1/$2");
        } catch (Exception e) {
            // Unchecked, so the method can be called inside a waitFor lambda.
            throw new AssertionError(e);
        }
    }

    static AlertDialog dialog() {
        // The most recent dialog Robolectric recorded, which may have been replaced by a newer
        // one.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        assertTrue("the dialog shows", d.isShowing());
        return (AlertDialog) d;
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper, such as the next dialog or a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads to the last page: page by page (so the book counts as read) or by the seek bar, then taps past it. */
    static void readToTheEnd(ReaderActivity a, boolean pageByPage) {
        // Index of the last pager item.
        int last = pager(a).getAdapter().getCount() - 1;
        if (pageByPage) {
            while (pager(a).getCurrentItem() < last) tapRight(a);
        } else {
            // The centre tap shows the controls so the seek bar can be touched.
            tapCentre(a);
            seek(a, last);
        }
        assertEquals(last, pager(a).getCurrentItem());
        // A forward tap on the last page is what ends the book.
        tapRight(a);
    }

    // ------------------------------------------------------------------------------------------ jobs

    @Test
    public void opensOnTheFirstPageThenOnTheSavedPageAndViewport() {
        // Downloaded first, so the detail screen's button offers Read.
        Downloads.downloadBook(FREE);
        Intent read = readButton(FREE);
        assertEquals(FREE, read.getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID"));
        ReaderActivity a = open(read);
        // A book with no saved progress opens on pager item 0, labelled one-based.
        assertEquals(0, pager(a).getCurrentItem());
        assertEquals("1 / 8", label(a));
        assertEquals("Night Harbor #1", a.getSupportActionBar().getTitle().toString());

        // An earlier session left the book on page 6, second panel (guided mode is the phone's default).
        ContentValues saved = new ContentValues();
        // Writes progress straight into the provider, as an earlier session would; the reopened
        // reader must read it back.
        saved.put("page_index", 5);
        saved.put("viewport_index", 1);
        AppRun.app().getContentResolver().update(BookEntry.INSTANCE.getUserDataUri(FREE), saved, null, null);
        a = open(read);
        assertEquals(5, pager(a).getCurrentItem());
        assertEquals("6 / 8", label(a));
        // The restored panel is the second, index 1, on that page.
        assertEquals(1, pager(a).getCurrentPage().getCurrentViewportIndex());
    }

    @Test
    public void aBookWhoseFilesAreMissingShowsItsMessageAndCloses() {
        Intent read = downloaded(FREE);
        // Empties the book's directory but leaves the directory itself.
        for (File f : FileManager.getInstance().getBookDir(FREE).listFiles()) deleteTree(f);

        // Built directly and not through open, which would wait for a page that never appears.
        reader = Robolectric.buildActivity(ReaderActivity.class, read).setup();
        ReaderActivity a = reader.get();
        AppRun.waitFor("the reader to close", a::isFinishing);
        assertEquals(a.getString(R.string.book_data_missing), ShadowToast.getTextOfLatestToast());
        // The reader closes without ever adding a pager.
        assertEquals("no pager after the message", 0, ((ViewGroup) a.findViewById(R.id.reader_pager)).getChildCount());
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // listFiles gives null for a plain file, which ends the recursion; children are deleted
        // before their parent.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    @Test
    public void edgeTapsTurnPagesACentreTapShowsTheControlsAndTheSeekBarJumps() {
        // Panel zoom off, so edge taps turn whole pages instead of panels.
        SettingsUtils.INSTANCE.setPanelZoom(AppRun.app(), false);
        ReaderActivity a = open(downloaded(FREE));
        tapRight(a);
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals("2 / 8", label(a));
        tapRight(a);
        // Forward to item 2 and back again leaves item 1.
        tapLeft(a);
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals("2 / 8", label(a));

        ToggleVisibleView controls = a.findViewById(R.id.seekbar_container);
        // The controls start hidden and appear only on a centre tap.
        assertFalse(controls.isVisible());
        tapCentre(a);
        assertTrue(controls.isVisible());
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(1, pager(a).getCurrentItem());

        // Progress 5 is pager item 5, the sixth page.
        seek(a, 5);
        assertEquals(5, pager(a).getCurrentItem());
        assertEquals("6 / 8", label(a));
        assertFalse("a page change hides the controls", controls.isVisible());
        assertFalse(a.getSupportActionBar().isShowing());
    }

    @Test
    public void aRightToLeftBookOpensOnItsFirstPageTurnsLeftwardsAndShowsItsDirection() {
        SettingsUtils.INSTANCE.setPanelZoom(AppRun.app(), false);
        // Signed in, since the book is owned by reader one.
        signIn();
        ReaderActivity a = open(downloaded(RTL));
        // Pager items run backwards for this book: its first page is the last item, 8 of 0–8,
        // while the label still reads from the reader's side.
        assertEquals(8, pager(a).getCurrentItem());
        assertEquals("1 / 9", label(a));
        assertEquals("pages/001.png", pager(a).getCurrentPage().getTag());

        // A right tap on the first page of a right-to-left book does not move; the toast names the
        // reading direction.
        tapRight(a);
        assertEquals(8, pager(a).getCurrentItem());
        assertEquals(a.getString(R.string.book_rtl), ShadowToast.getTextOfLatestToast());

        tapLeft(a);
        // Left is forward here: item 7 holds the second page.
        assertEquals(7, pager(a).getCurrentItem());
        assertEquals("2 / 9", label(a));
        assertEquals("pages/002.png", pager(a).getCurrentPage().getTag());
        // The saved page_index is the pager item, 7, and not the page number 2.
        assertEquals("7", userData(RTL)[0]);

        // Seek progress 0 is pager item 0, which is the book's last page.
        seek(a, 0);
        assertEquals("9 / 9", label(a));
        assertEquals("pages/009.png", pager(a).getCurrentPage().getTag());
    }

    @Test
    public void panelZoomShowsOnePanelAtATimeTapsMovePanelByPanelAndTheChoiceIsKept() {
        SettingsUtils.INSTANCE.setPanelZoom(AppRun.app(), false);
        ReaderActivity a = open(downloaded(FREE));
        // Starts in page mode and switches panel zoom on from the menu; the choice is also stored
        // in settings.
        shadowOf(a).clickMenuItem(R.id.panel_zoom);
        frames(a);
        assertTrue(pager(a).getGuidedMode());
        assertTrue(SettingsUtils.INSTANCE.isPanelZoomEnabled(AppRun.app()));
        assertEquals(a.getString(R.string.toast_panel_zoom_mode), ShadowToast.getTextOfLatestToast());
        // Vertical offset of the image while it shows the first panel.
        float topPanelY = translateY(a);

        // In guided mode a right tap moves to the next panel of the same page, so the image moves
        // up and its y offset falls.
        tapRight(a);
        assertEquals("the second panel of the same page", 0, pager(a).getCurrentItem());
        assertEquals(1, pager(a).getCurrentPage().getCurrentViewportIndex());
        assertTrue("the view moved down the page", translateY(a) < topPanelY);
        assertEquals("1", userData(FREE)[1]);

        // Past the page's last panel, a forward tap goes to the next page's first panel; a back
        // tap returns to the last panel of the page before.
        tapRight(a);
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals(0, pager(a).getCurrentPage().getCurrentViewportIndex());
        tapLeft(a);
        assertEquals(0, pager(a).getCurrentItem());
        assertEquals("back on the last panel", 1, pager(a).getCurrentPage().getCurrentViewportIndex());

        // A new reader starts in guided mode because the stored setting is still on; the menu then
        // switches it off again.
        a = open(downloaded(FREE));
        assertTrue("a new reader starts in guided mode", pager(a).getGuidedMode());
        shadowOf(a).clickMenuItem(R.id.panel_zoom);
        assertFalse(SettingsUtils.INSTANCE.isPanelZoomEnabled(AppRun.app()));
    }

    private static float translateY(ReaderActivity a) {
        float[] v = new float[9];
        // Reads the vertical translation out of a copy of the page image's matrix.
        new Matrix(pager(a).getCurrentPage().getImageMatrix()).getValues(v);
        return v[Matrix.MTRANS_Y];
    }

    @Test
    public void everyPageChangeIsSavedAndTheSavedPageIsPostedOneBased() {
        SettingsUtils.INSTANCE.setPanelZoom(AppRun.app(), false);
        signIn();
        // A book with no progress on the server, so the only progress sent is this session's.
        Intent read = downloaded(TIN);
        ReaderActivity a = open(read);
        tapRight(a);
        tapRight(a);
        String[] row = userData(TIN);
        assertEquals("2", row[0]);
        assertEquals("0", row[1]);
        // is_dirty 1 marks the two page turns as saved locally.
        assertEquals("1", row[2]);
        // GMT with minute precision gives a 16-character text; its first 15 characters drop the
        // last digit of the minutes, so the check still passes if the minute changes between save
        // and check, within the same ten minutes.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertTrue(row[3], row[3].startsWith(gmt.format(new Date()).substring(0, 15)));

        // Opened again, the reader sends the saved page to the server, 1-based: page index 2, viewport 0 is 3.1.
        open(read);
        // Pager item 2 and viewport 0 are sent as 3/1, one added to each.
        AppRun.waitFor("the progress on the server", () -> serverProgress(TIN).equals("3/1"));
    }

    @Test
    public void aDifferentProgressOnTheServerAsksToJumpThere() {
        // Signing in brings the server's progress 3.2, which differs from the local start, so the
        // jump dialog appears.
        signIn();
        ReaderActivity a = open(downloaded(FREE));
        AlertDialog jump = dialog();
        assertEquals("It looks like you have read to page 3.2 on another device.", shadowOf(jump).getMessage().toString());
        assertEquals("Jump to page 3.2", jump.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(jump, DialogInterface.BUTTON_POSITIVE);
        frames(a);
        // Page 3.2 lands on pager item 2, viewport 1, each one less than the server's value, and
        // is saved the same way.
        assertEquals(2, pager(a).getCurrentItem());
        assertEquals(1, pager(a).getCurrentPage().getCurrentViewportIndex());
        assertEquals("2", userData(FREE)[0]);
        assertEquals("1", userData(FREE)[1]);
    }

    @Test
    public void theLastPageResetsProgressAndTheEndDialogOffersToBuyTheNextBookAfterTheReviewPrompt() {
        // Page mode, so readToTheEnd's forward taps turn whole pages.
        SettingsUtils.INSTANCE.setPanelZoom(AppRun.app(), false);
        // Four books finished before this one.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putInt("n_books_read", 4).commit();
        ReaderActivity a = open(downloaded(FREE));
        readToTheEnd(a, true);
        // Finishing the book resets its saved progress to the first page and panel.
        assertEquals("0", userData(FREE)[0]);
        assertEquals("0", userData(FREE)[1]);
        AlertDialog end = dialog();
        assertEquals("You have reached the end of Night Harbor #1. Would you like to buy the next book, Night Harbor #2?",
                shadowOf(end).getMessage().toString());

        // Empties the started-activity queue so the next started intent comes from the dialogs
        // below.
        while (shadowOf(AppRun.app()).getNextStartedActivity() != null) { }
        press(end, DialogInterface.BUTTON_POSITIVE);
        // The review prompt comes between the end dialog and the detail screen.
        AlertDialog review = dialog();
        assertEquals(a.getString(R.string.request_review), shadowOf(review).getMessage().toString());
        press(review, DialogInterface.BUTTON_NEGATIVE);
        // Declining the review still continues to the next book's detail screen, where it can be
        // bought.
        Intent buy = AppRun.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(BookEntry.INSTANCE.getBookUri(NEXT), buy.getData());
    }

    @Test
    public void anOwnedNextBookIsOfferedForDownloadThenForReading() {
        SettingsUtils.INSTANCE.setPanelZoom(AppRun.app(), false);
        signIn();
        Intent read = downloaded(FREE);
        // After sign-in, waits until the catalog marks the next book as owned, so the end dialog
        // offers a download rather than a purchase.
        AppRun.waitFor("the next book owned", () -> bookInt(NEXT, "is_owned") == 1);
        ReaderActivity a = open(read);
        // Declines the jump to the server's page 3.2 so reading starts from the first page.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // not now: the server's page 3.2

        readToTheEnd(a, false);
        AlertDialog end = dialog();
        // The message is the end text followed by the download line for the next book.
        assertEquals(a.getString(R.string.end_dialog_message, "Night Harbor #1") + a.getString(R.string.end_dialog_download, "Night Harbor #2"),
                shadowOf(end).getMessage().toString());
        while (shadowOf(AppRun.app()).getNextStartedActivity() != null) { }
        press(end, DialogInterface.BUTTON_POSITIVE);
        // Accepting the download goes to the bookshelf.
        assertEquals(BookshelfActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        AppRun.waitFor("the next book downloaded", () -> {
            // Each check completes the pending system downloads, then tests whether the next book
            // has arrived.
            Downloads.completeSystemDownloads();
            return bookInt(NEXT, "is_downloaded") == 1;
        });

        a = open(read);
        readToTheEnd(a, false);
        end = dialog();
        // With the next book downloaded, the second line offers to read it instead.
        assertEquals(a.getString(R.string.end_dialog_message, "Night Harbor #1") + a.getString(R.string.end_dialog_read, "Night Harbor #2"),
                shadowOf(end).getMessage().toString());
        press(end, DialogInterface.BUTTON_POSITIVE);
        Intent next = AppRun.nextStarted();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NEXT, next.getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID"));
        // The next book opens at its first page, index 0.
        assertEquals(0, next.getIntExtra("com.altevan.digital.EXTRA_INITIAL_PAGE", -1));
    }

    @Test
    public void shareOpensTheChooserWithTheSeriesAndTheBooksLink() {
        ReaderActivity a = open(downloaded(FREE));
        // Empties the queue so the chooser is the next started intent.
        while (shadowOf(AppRun.app()).getNextStartedActivity() != null) { }
        shadowOf(a).clickMenuItem(R.id.share);
        Intent chooser = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text ACTION_SEND carrying the text to share.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("I'm reading Night Harbor digital #comics"));
        assertTrue(text, text.contains("https://comics.example/books/night-harbor-1/?"));
    }
}
