/*
 * Drives the settings screen end to end under Robolectric. Each test starts the local test server
 * and reaches SettingsActivity through the bookshelf's settings menu item. It then acts on one
 * preference row and checks what that row wrote to the default shared preferences, to files on
 * disk, to the sign-in state, or to the intents and services the app started. Rows that ask first
 * are handled in two steps: a click shows a dialog once the main looper idles, then the test
 * presses a button and waits for the work behind it. Every test also records what threads without
 * their own handler throw, and fails in teardown if anything was recorded.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.auth.AuthenticatorActivity;
import com.altevan.digital.provider.DownloadContract;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.service.BookListService;
import app.settings.SettingsUtils;
import app.util.FileManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.altevan.digital.settings.SettingsActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import stubs.StubServer;

/** The settings screen, opened from the settings menu item through OptionsItemManager. */
// Legacy graphics: in native mode BitmapFactory.decodeFile (the download notification's icon) needs
// --add-opens java.base/java.io on Java 17, which the surefire argLine doesn't give.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String ONE = "reader.one@example.com";
    /**
     * The uuid of the book the storage and download tests use; syncCatalog waits until
     * Downloads.title returns a title for it, so the server's catalog must contain it.
     */
    private static final String FREE = "0c000000-0000-4000-8000-000000000001";
    private StubServer server;
    private ActivityController<BookshelfActivity> shelf;
    /**
     * Kept so a test can recreate the settings activity, as a rotation would, and then read the
     * new instance from it.
     */
    private ActivityController<SettingsActivity> settingsRun;
    /**
     * Set by open() and again after a recreate; pref() and summary() read the fragment of
     * whichever activity this holds.
     */
    private SettingsActivity settings;

    /** What the app's background threads threw: on a device each of these ends the app. */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
    /**
     * The default handler in force before start(); stop() puts it back so later test classes keep
     * it.
     */
    private Thread.UncaughtExceptionHandler hostHandler;

    @Before
    public void start() throws Exception {
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Any thread without its own handler now reports here, and the lambda only records the
        // throwable for stop() to check.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // A fresh server for each test; stop() shuts it down.
        server = AppRun.startServer();
    }

    @After
    public void stop() throws Exception {
        // The handler is put back even when stopping the server throws, so the recording handler
        // never outlives the test.
        try {
            AppRun.stop(server);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        }
        // Compared as a string so a failure lists each recorded throwable. Throwables recorded
        // while the server was stopping are counted too, because the handler was still recording
        // then.
        assertEquals("background threads threw", "[]", crashes.toString());
    }

    @Test
    public void rowsShowVersionBuildStorageAndTheSignedInAccount() throws Exception {
        // Signed in before the screen opens, so the account row is built in its signed-in form.
        AuthManager.Companion.getInstance().logIn(ONE, "harbor-light-1");
        // 3 * 1024 = 3072 bytes in the covers folder; the storage row is expected to show exactly
        // this amount as 3.00KB.
        Files.write(new File(FileManager.getInstance().getCoversDir(), "cover").toPath(), new byte[3 * 1024]);
        open();
        // The size arrives after the screen opens; summary() reads a missing summary as "", so
        // this waits until any text appears.
        AppRun.waitFor("the storage size", () -> !summary("storage").isEmpty());
        // Taken before the assertions, so the screenshot is written even when one of them fails.
        AppRun.shoot(settings, "settings");
        assertEquals("1", summary("app_version"));
        assertEquals("dev", summary("app_build"));
        assertEquals(settings.getString(R.string.storage_used) + ": 3.00KB", summary("storage"));
        // When signed in, the account row takes the sign-out dialog's title as its title and the
        // account's address as its summary.
        assertEquals(settings.getString(R.string.logout_dialog_title), pref("account_status").getTitle().toString());
        assertEquals(ONE, summary("account_status"));
    }

    @Test
    public void accountRowSignedInAsksAndSignsOut() throws Exception {
        AuthManager.Companion.getInstance().logIn(ONE, "harbor-light-1");
        open();
        pref("account_status").performClick();
        // dialog() idles the main looper first, so the confirmation the click posted is already
        // showing.
        AlertDialog asked = dialog();
        assertEquals(settings.getString(R.string.logout_dialog_prompt), message(asked));
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the success toast before checking the sign-in state and the row.
        AppRun.waitFor("the sign-out", () -> ShadowToast.showedToast(settings.getString(R.string.logout_success)));
        assertFalse(AuthManager.Companion.getInstance().isLoggedIn());
        // Signed out, the row switches back to the sign-in title and the generic summary.
        assertEquals(settings.getString(R.string.login_button_text), pref("account_status").getTitle().toString());
        assertEquals(settings.getString(R.string.account_status_summary), summary("account_status"));
    }

    @Test
    public void accountRowSignedOutOpensSignInThatReturnsToTheBookshelf() throws Exception {
        open();
        assertEquals(settings.getString(R.string.login_button_text), pref("account_status").getTitle().toString());
        pref("account_status").performClick();
        // The click does not sign out or show a dialog; it starts the sign-in screen, captured
        // here as the next started intent.
        Intent signIn = AppRun.nextStarted();
        assertEquals(AuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        // The extra defaults to false here, so the assertion passes only if the app set it to
        // true, which sends sign-in back to the bookshelf.
        assertTrue(signIn.getBooleanExtra("redirect_to_main", false));
    }

    @Test
    public void storageLocationAsksThenArchivesTheBooksEmptiesCoversAndCacheAndMoves() throws Exception {
        // Without a removable card the storage location row would not be offered.
        sdCard();
        Downloads.downloadBook(FREE);
        File book = FileManager.getInstance().getBookDir(FREE);
        // Precondition: the book folder has content, so the later check that it is gone shows a
        // real move and not an empty folder.
        assertTrue(book.list().length > 0);
        // One file in the covers folder and one in the cache folder, both expected to be deleted
        // by the move.
        File cover = cached(FileManager.getInstance().getCoversDir()), cache = cached(FileManager.getInstance().getCacheDir());
        open();
        assertEquals(settings.getString(R.string.storage_location_internal_summary), summary("storage_location"));

        pref("storage_location").performClick();
        AlertDialog asked = dialog();
        // The message itself is the failure text, so a wrong prompt is shown in the report.
        assertTrue(message(asked), message(asked).startsWith(settings.getString(R.string.storage_location_internal_summary)));
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions must hold: the flag is stored as true and the row already shows the
        // external summary.
        AppRun.waitFor("the move", () -> prefs().getBoolean("storage_location", false)
                && settings.getString(R.string.storage_location_external_summary).equals(summary("storage_location")));
        // isDownloaded returns 0 here, against 1 for a finished download in the switches test, so
        // the book is no longer counted as on the device.
        assertEquals(Integer.valueOf(0), Downloads.isDownloaded(FREE));
        assertFalse(book.exists());
        assertFalse(cover.exists());
        assertFalse(cache.exists());
        assertFalse(asked.isShowing());
    }

    @Test
    public void storageLocationCancelKeepsBooksCoversAndPlace() throws Exception {
        sdCard();
        File cover = cached(FileManager.getInstance().getCoversDir());
        open();
        pref("storage_location").performClick();
        AlertDialog asked = dialog();
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal run before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(asked.isShowing());
        assertTrue(cover.exists());
        // The default of true means this passes only if the key is stored as false; a missing key
        // would fail it.
        assertFalse(prefs().getBoolean("storage_location", true));
        assertEquals(settings.getString(R.string.storage_location_internal_summary), summary("storage_location"));
    }

    @Test
    public void clearCachesAsksThenEmptiesCoversAndForgetsTheCatalogEtagSoTheNextSyncFetchesItWhole() throws Exception {
        // syncCatalog returns the etag stored by a finished catalog sync, kept to compare with
        // after the caches are cleared.
        String etag = syncCatalog();
        File cover = cached(FileManager.getInstance().getCoversDir());
        open();
        pref("clear_caches").performClick();
        // The first dialog is only checked as showing; the answer is given on the recreated
        // screen.
        dialog();
        // Turned while asking: the dialog comes back on the new screen and still answers.
        settings = settingsRun.recreate().get();
        AlertDialog asked = dialog();
        assertEquals(settings.getString(R.string.clear_caches_dialog_prompt), message(asked));
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The default "?" means the key must be present and empty; removing it would not satisfy
        // the wait.
        AppRun.waitFor("the caches cleared", () -> !cover.exists() && prefs().getString("last_catalog_etag", "?").isEmpty());

        // A catalog sync with the etag kept would get 304 and store nothing; with it forgotten, the whole catalog comes with its etag.
        assertEquals(etag, syncCatalog());
    }

    @Test
    public void clearCachesCancelKeepsCoversAndEtag() throws Exception {
        String etag = syncCatalog();
        File cover = cached(FileManager.getInstance().getCoversDir());
        open();
        pref("clear_caches").performClick();
        AlertDialog asked = dialog();
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(asked.isShowing());
        assertTrue(cover.exists());
        // The default "" cannot equal the non-empty etag, so a removed key fails this as well.
        assertEquals(etag, prefs().getString("last_catalog_etag", ""));
    }

    @Test
    public void layoutSwitchToGridRebuildsTheBookshelfAsAGrid() throws Exception {
        open();
        // The bookshelf starts in list form: the list view exists and the grid does not.
        assertTrue(shelf.get().findViewById(R.id.list) != null && shelf.get().findViewById(R.id.grid) == null);

        ListPreference layout = (ListPreference) pref("layout_pref");
        layout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list preference's chooser is an androidx AlertDialog, unlike the confirmations that
        // dialog() casts to android.app.AlertDialog.
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The index comes from the preference's entry values, so the click hits the grid entry in
        // whatever order the entries are listed.
        int grid = layout.findIndexOfValue("grid");
        choice.getListView().performItemClick(choice.getListView().getChildAt(grid), grid, grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("grid", prefs().getString("layout_pref", null));
        // The layout-change action is handed to the bookshelf, which is stopped behind the
        // settings screen, through AppRun.deliver.
        AppRun.deliver(shelf.get(), "com.altevan.digital.ACTION_FRAGMENT_LAYOUT_CHANGE");

        settings.finish();
        // The bookshelf comes back through restart, start and resume, the order Android uses when
        // the screen above it finishes.
        shelf.restart().start().resume();
        // Both conditions are required, so a bookshelf holding the grid and the old list together
        // would not pass.
        AppRun.waitFor("the grid", () -> shelf.get().findViewById(R.id.grid) != null && shelf.get().findViewById(R.id.list) == null);
        AppRun.shoot(shelf.get(), "settings-grid-bookshelf");
    }

    @Test
    public void switchesAreStoredWhereTheReaderAndDownloadsReadThemAndADownloadChangeRestartsTheQueue() throws Exception {
        // The synced catalog gives Downloads.title a title for the queued row below.
        syncCatalog();
        ContentValues queued = new ContentValues();
        queued.put("book_uuid", FREE);
        queued.put("book_title", Downloads.title(FREE));
        // A row queued directly in the download provider before the screen opens, so changing the
        // mobile downloads switch has a queue to restart.
        AppRun.app().getContentResolver().insert(DownloadContract.Downloads.downloadsUri, queued);
        open();
        Context c = AppRun.app();

        // Current values are read first, so each check below expects a flip rather than a fixed
        // default.
        boolean zoom = SettingsUtils.INSTANCE.isPanelZoomEnabled(c), wake = SettingsUtils.INSTANCE.isWakeLockEnabled(c);
        boolean wifiOnly = SettingsUtils.INSTANCE.isWifiOnlyDownloadsEnabled(c), mobile = SettingsUtils.INSTANCE.isMobileDownloadsEnabled(c);
        pref("panel_zoom").performClick();
        pref("wake_lock").performClick();
        pref("wifi_only_downloads").performClick();
        // Read back through SettingsUtils, the same getters the reader and download code use, so a
        // click stored under another key would fail here.
        assertEquals(!zoom, SettingsUtils.INSTANCE.isPanelZoomEnabled(c));
        assertEquals(!wake, SettingsUtils.INSTANCE.isWakeLockEnabled(c));
        assertEquals(!wifiOnly, SettingsUtils.INSTANCE.isWifiOnlyDownloadsEnabled(c));

        pref("mobile_downloads").performClick();
        assertEquals(!mobile, SettingsUtils.INSTANCE.isMobileDownloadsEnabled(c));
        // Only the mobile switch is expected to start the download service, with the start action.
        Intent restart = shadowOf(AppRun.app()).peekNextStartedService();
        assertEquals(BookDownloadService.class.getName(), restart.getComponent().getClassName());
        assertEquals("com.altevan.digital.ACTION_START_DOWNLOADS", restart.getAction());
        AppRun.waitFor("the queued book downloaded", () -> {
            // Called on every poll, so the system download requests made after the restart are
            // completed and the book can be marked as on the device.
            Downloads.completeSystemDownloads();
            return Integer.valueOf(1).equals(Downloads.isDownloaded(FREE));
        });
    }

    @Test
    public void feedbackMailsTheDeviceDescriptionAndFaqAndTermsOpenTheirPages() throws Exception {
        open();
        pref("send_feedback").performClick();
        Intent mail = AppRun.nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("service@reader.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Example Reader for Android 1 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is compared after trimming, so whitespace around the device description is
        // allowed.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).trim()
                .equals(SettingsUtils.getDeviceDescription(settings)));
        // The description begins with the build name and the device's Android version.
        assertTrue(SettingsUtils.getDeviceDescription(settings).startsWith("App build: dev; Device: Android "));

        pref("read_faq").performClick();
        // Each row starts one intent, taken in turn from the queue of started activities.
        Intent faq = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://reader.example/faq/android/", faq.getDataString());

        pref("terms_of_service").performClick();
        Intent terms = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://reader.example/terms-of-service/", terms.getDataString());
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** The host has a removable storage card (the app's external storage), so the storage location row is offered. */
    private static void sdCard() {
        // Marks the app's external files folder as removable on the shadowed environment.
        ShadowEnvironment.setExternalStorageRemovable(AppRun.app().getExternalFilesDir(null), true);
    }

    /** A file the app cached in the folder. */
    private static File cached(File dir) throws Exception {
        // The name is taken from the folder's name, so a folder named x yields cached-x, and the
        // covers and cache files never clash.
        File f = new File(dir, "cached-" + dir.getName());
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    /** The app's own catalog sync intent, run to its end; the catalog etag it stored. */
    private static String syncCatalog() {
        // Started as the app starts it: BookListService with the sync action, not through a
        // screen.
        AppRun.app().startService(new Intent(AppRun.app(), BookListService.class).setAction("com.altevan.digital.ACTION_SYNC_CATALOG"));
        // All three conditions must hold: the book has a title, an etag is stored, and the service
        // is no longer syncing. The returned etag therefore comes from a finished sync.
        AppRun.waitFor("the catalog", () -> Downloads.title(FREE) != null && !prefs().getString("last_catalog_etag", "").isEmpty()
                && !((BookListService) AppRun.service(BookListService.class)).isSyncing());
        return prefs().getString("last_catalog_etag", "");
    }

    /** The bookshelf's settings menu item, as the user picks it; the app starts SettingsActivity through OptionsItemManager. */
    private void open() {
        // setup() runs the bookshelf through create, start and resume before its menu item is
        // clicked.
        shelf = Robolectric.buildActivity(BookshelfActivity.class, new Intent(AppRun.app(), BookshelfActivity.class)).setup();
        shadowOf(shelf.get()).clickMenuItem(R.id.settings);
        // The menu item only starts an intent; Robolectric does not launch it, so the test builds
        // SettingsActivity from the captured intent.
        Intent intent = AppRun.nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The shelf is paused, the settings screen is set up, then the shelf is stopped, following
        // the lifecycle order of one screen opening over another.
        shelf.pause();
        settingsRun = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings = settingsRun.get();
        shelf.stop();
    }

    private Preference pref(String key) {
        // Found by the tag "settings_fragment"; findPreference returns null for an unknown key,
        // and the caller's next call would then throw.
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("settings_fragment");
        return f.findPreference(key);
    }

    private String summary(String key) {
        CharSequence s = pref(key).getSummary();
        // A null summary becomes "", so callers can test isEmpty and compare with plain strings.
        return s == null ? "" : s.toString();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app());
    }

    private static AlertDialog dialog() {
        // Showing a dialog is posted to the main thread; idling runs it before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        // The cast fails for an androidx dialog, so this helper serves only the framework
        // confirmation dialogs.
        return (AlertDialog) d;
    }

    private static String message(AlertDialog d) {
        // The framework AlertDialog keeps its message in the view with id android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
