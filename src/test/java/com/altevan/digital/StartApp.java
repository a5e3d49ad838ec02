/*
 * Checks the app's cold start under Robolectric with native graphics. The launch intent the
 * package manager resolves must name LauncherActivity, and LauncherActivity must start
 * BookshelfActivity. The bookshelf is then built from that intent, drawn, and checked for its two
 * action bar tabs and the welcome dialog's title in its visible text.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.appcompat.app.ActionBar;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.LauncherActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.StubServer;

/**
 * The start: the stand-in server, the app pointed at it, LauncherActivity launched as the manifest registers it,
 * and each screen it reaches drawn to target/screens/ with its visible text printed. Also the start's test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private StubServer server;

    @After
    public void stop() throws Exception {
        AppRun.stop(server);
    }

    @Test
    public void launcherOpensTheBookshelfWithItsTabsAndTheWelcomeDialog() throws Exception {
        server = AppRun.startServer();
        // Resolved from the manifest, so the test fails if another activity is registered as the
        // launcher.
        Intent launch = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();

        // LauncherActivity only requests the next screen; the test builds BookshelfActivity itself
        // from the captured intent.
        Intent next = AppRun.nextStarted();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class, next).setup().get();
        // shoot returns the screen's visible text, which is checked below for the welcome dialog's
        // title.
        String text = AppRun.shoot(shelf, "01-bookshelf");

        ActionBar bar = shelf.getSupportActionBar();
        // Tab 0 is the on-device shelf and tab 1 is the collection, in that order.
        assertEquals(2, bar.getTabCount());
        assertEquals(shelf.getString(R.string.on_device_label), bar.getTabAt(0).getText());
        assertEquals(shelf.getString(R.string.collection_label), bar.getTabAt(1).getText());
        assertTrue(text, text.contains(shelf.getString(R.string.welcome_dialog_title)));
    }
}
