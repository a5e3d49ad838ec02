/*
 * Runs the app's launch under Robolectric against the test server. launcher builds
 * LauncherActivity from the package's launch intent and waits for the work in its lifecycle scope
 * to end; launch then follows the intent it started into BookshelfActivity. The tests check what
 * the launch left in the default shared preferences, what the server recorded, and how the
 * bookshelf's sync indicator text reacts to the sync-starting broadcast. Each test gets a fresh
 * server from start, which stop shuts down.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.preference.PreferenceManager;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.LauncherActivity;
import com.altevan.digital.auth.AuthManager;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** The launch's server work (loading strings, client settings, install details) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void stop() throws Exception {
        AppRun.stop(server);
    }

    @Test
    public void theLaunchKeepsWhatTheServerServedAndTheSyncIndicatorShowsALoadingString() throws Exception {
        BookshelfActivity shelf = launch();
        List<String> served = List.of("Inking the panels...", "Sorting the long boxes...", "Warming up the presses...");
        // The served strings are stored as one preference value joined by "--:LSS:--", so these
        // three become one string with two separators.
        assertEquals(String.join("--:LSS:--", served), prefs().getString("loading_strings", null));
        assertEquals(server.baseUrl() + "api/v5/brands/?depth=3", prefs().getString("CATALOG_URL", null));
        assertEquals(server.baseUrl() + "reader/store.html", prefs().getString("FEATURED_URL", null));

        // Delivery is retried until AppRun.deliver returns more than zero, which covers the shelf
        // not having its receiver in place yet.
        AppRun.waitFor("the bookshelf's sync to start", () -> AppRun.deliver(shelf, "com.altevan.digital.ACTION_SYNC_STARTING") > 0);
        TextView text = shelf.findViewById(R.id.sync_progress_text);
        AppRun.waitFor("a loading string in the sync indicator", () -> served.contains(text.getText().toString()));
        assertTrue(text.isShown());

        // Signed out, the details stay in the cookie preference and nothing is sent, so the
        // server's installDetails list is empty.
        String cookie = prefs().getString("installation_details_cookie_value", "");
        assertTrue("signed out, the details are kept for later: " + cookie, cookie.startsWith("%7B%22app_version%22:"));
        assertTrue(server.installDetails().isEmpty());
        AppRun.waitFor("the collection sync to end", () -> AppRun.sent("com.altevan.digital.ACTION_SYNC_COMPLETE") > 0);
        // Idling the main looper runs anything the sync's end posted before ShadowToast is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("signed out, the collection is empty, not refused", ShadowToast.showedToast(shelf.getString(R.string.request_forbidden)));
    }

    @Test
    public void aSignedInLaunchRegistersTheInstallDetailsOnce() throws Exception {
        AuthManager.Companion.getInstance().logIn("reader.one@example.com", "harbor-light-1");
        launcher();
        // The second launch must not register again: the single server entry and
        // need_to_register_details reading false both show this. The entry is the email and the
        // decoded cookie, separated by a space.
        launcher();
        String cookie = prefs().getString("installation_details_cookie_value", "");
        assertTrue(cookie, cookie.startsWith("%7B%22app_version%22:"));
        assertEquals(List.of("reader.one@example.com " + URLDecoder.decode(cookie, StandardCharsets.UTF_8)), server.installDetails());
        assertFalse(prefs().getBoolean("need_to_register_details", true));
    }

    @Test
    public void withTheServerDownTheLaunchStillReachesTheBookshelf() throws Exception {
        // With the server stopped before launch, the bookshelf still opens with its on-device
        // label and loading_strings is never written.
        server.stop();
        BookshelfActivity shelf = launch();
        String text = AppRun.shoot(shelf, "launch-server-down");
        assertTrue(text, text.contains(shelf.getString(R.string.on_device_label)));
        assertFalse(prefs().contains("loading_strings"));
    }

    /** A served list with no loading strings: the sync indicator shows its own text. */
    @Test
    public void withNoLoadingStringsTheSyncIndicatorShowsItsOwnText() throws Exception {
        // What setLoadingStrings stores for an empty list.
        prefs().edit().putString("loading_strings", "").commit();
        // Built directly without going through the launcher, so nothing overwrites the empty
        // loading_strings.
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        TextView text = shelf.findViewById(R.id.sync_progress_text);
        // Clearing the text means the wait can pass only once the indicator sets its own text.
        text.setText("");
        AppRun.waitFor("the bookshelf's sync to start", () -> AppRun.deliver(shelf, "com.altevan.digital.ACTION_SYNC_STARTING") > 0);
        AppRun.waitFor("the indicator's own text", () -> text.getText().toString().equals(shelf.getString(R.string.sync_text)));
    }

    /** LauncherActivity as the manifest registers it, and the bookshelf it opens. */
    private static BookshelfActivity launch() {
        launcher();
        Intent next = AppRun.nextStarted();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        // Checks the activity that the package's launch intent resolves to, which carries
        // FLAG_NO_HISTORY.
        assertTrue("the launcher stays out of the back stack", (AppRun.app().getPackageManager().resolveActivity(
                AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName()), 0).activityInfo.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
        return Robolectric.buildActivity(BookshelfActivity.class, next).setup().get();
    }

    /** LauncherActivity as the manifest registers it, once the work it launched in its lifecycle scope has ended. */
    private static void launcher() {
        Intent launch = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // Waiting for the scope to end makes the preferences and server records that the tests
        // read final.
        AppRun.waitForEnd("the launch's server work", LifecycleOwnerKt.getLifecycleScope(launcher));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app());
    }
}
