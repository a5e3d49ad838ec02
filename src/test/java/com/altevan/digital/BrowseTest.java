package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.AbsListView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import app.browse.BrowseLevel;
import app.fragment.base.FlatFragment;
import app.fragment.base.TreeFragment2;
import app.net.NetworkMonitor;
import com.altevan.digital.activity.BaseActivity;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.LauncherActivity;
import com.altevan.digital.activity.StoreActivity;
import com.altevan.digital.service.BookListService;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubs.StubServer;

/** Browsing the store and the bookshelf (issue 6): tabs, the featured page, lists and trees, drilling, list/grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        network(true);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    // ------------------------------------------------------------------------------------------ jobs

    @Test
    public void storeOpensOnTheSavedTabAndSyncsTheCatalog() throws Exception {
        BookshelfActivity shelf = openShelf();
        ActivityController<StoreActivity> first = openStore(shelf);
        List<String> actions = runServices();
        assertTrue(actions.toString(), actions.contains("com.altevan.digital.ACTION_SYNC_CATALOG"));
        waitForCatalog();
        first.get().getSupportActionBar().setSelectedNavigationItem(2);
        first.pause().stop().destroy();

        StoreActivity store = openStore(shelf).get();
        assertEquals(2, store.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(store.getString(R.string.store_free_label), store.getSupportActionBar().getSelectedTab().getText());
        System.out.println(AppRun.shoot(store, "browse-store-free"));
    }

    @Test
    public void seriesDrillsBrandsSeriesVolumesBooksAndClimbsBack() throws Exception {
        StoreActivity store = openStore(openShelf()).get();
        runServices();
        waitForCatalog();
        store.getSupportActionBar().setSelectedNavigationItem(3);
        FlatFragment series = shows(store, BrowseLevel.Brands, "Harbor Light Comics", "Crane and Lotus");
        assertFalse(upShown(store));

        tap(series, "Harbor Light Comics");
        shows(store, BrowseLevel.Series, "Night Harbor", "Tin Pilots");
        assertTrue(upShown(store));
        tap(series, "Night Harbor");
        shows(store, BrowseLevel.Volumes, "Night Harbor Vol. 1", "Night Harbor Vol. 2");
        tap(series, "Night Harbor Vol. 1");
        shows(store, BrowseLevel.Books, "Night Harbor #1", "Night Harbor #2", "Night Harbor #3");
        System.out.println(AppRun.shoot(store, "browse-series-books"));

        store.onBackPressed();
        shows(store, BrowseLevel.Volumes, "Night Harbor Vol. 1", "Night Harbor Vol. 2");
        shadowOf(store).clickMenuItem(android.R.id.home);
        shows(store, BrowseLevel.Series, "Night Harbor", "Tin Pilots");
        shadowOf(store).clickMenuItem(android.R.id.home);
        shows(store, BrowseLevel.Brands, "Harbor Light Comics", "Crane and Lotus");
        assertFalse(upShown(store));

        // One series with one volume: both levels are passed through on the way down and on the way back.
        tap(series, "Crane and Lotus");
        shows(store, BrowseLevel.Books, "Paper Crane Chapter 1", "Paper Crane Chapter 2");
        store.onBackPressed();
        shows(store, BrowseLevel.Brands, "Harbor Light Comics", "Crane and Lotus");
    }

    // ------------------------------------------------------------------------------------------ helpers

    private static final String[] NAMES = {"brand_name", "series_name", "volume_name", "title"};

    /** The names the current tab's list shows, read from the rows its adapter binds. */
    private static List<String> rows(FlatFragment f) {
        List<String> out = new ArrayList<>();
        AbsListView list = f.getAbsListView();
        if (list == null || list.getAdapter() == null) return out;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            for (String n : NAMES) {
                if (c.getColumnIndex(n) >= 0) { out.add(c.getString(c.getColumnIndex(n))); break; }
            }
        }
        return out;
    }

    /** Waits until the current tab shows exactly these rows at this level (a tree tab) and returns the tab. */
    private static FlatFragment shows(BaseActivity a, BrowseLevel level, String... names) {
        List<String> want = java.util.Arrays.asList(names);
        FlatFragment[] f = new FlatFragment[1];
        AppRun.waitFor(level + " " + want, () -> {
            Fragment cur = a.getCurrentFragment();
            if (!(cur instanceof FlatFragment)) return false;
            f[0] = (FlatFragment) cur;
            if (level != null && cur instanceof TreeFragment2 && ((TreeFragment2) cur).getCurrentType() != level) return false;
            return rows(f[0]).equals(want);
        });
        return f[0];
    }

    /** Taps the row showing this name, as the user would. */
    private static void tap(FlatFragment f, String name) {
        int i = rows(f).indexOf(name);
        assertTrue(name + " in " + rows(f), i >= 0);
        AbsListView list = f.getAbsListView();
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, list.getAdapter().getItemId(i));
    }

    private static boolean upShown(BaseActivity a) {
        return (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** The launcher as the manifest registers it, then the bookshelf it starts. */
    private BookshelfActivity openShelf() {
        Intent launch = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        Intent next = AppRun.nextStarted();
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class, next).setup().get();
        AppRun.waitFor("the client settings", () -> prefs().getString("FEATURED_URL", "").startsWith(server.baseUrl()));
        return shelf;
    }

    /** The store, started by the bookshelf's own store menu item. */
    private ActivityController<StoreActivity> openStore(BaseActivity from) {
        shadowOf(from).clickMenuItem(R.id.store);
        Intent next = AppRun.nextStarted();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StoreActivity.class, next).setup();
    }

    /** Hands the started service intents to their services (as AppRun does) and returns their actions. */
    private static List<String> runServices() {
        List<String> actions = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(AppRun.app()).peekNextStartedService()) != null) {
            actions.add(started.getAction());
            AppRun.runStartedServices();
        }
        return actions;
    }

    private void waitForCatalog() {
        AppRun.waitFor("the catalog sync", () -> count(com.altevan.digital.provider.BookContract.BookEntry.INSTANCE.getContentUri()) == 8
                && !((BookListService) AppRun.service(BookListService.class)).isSyncing());
    }

    private static int count(android.net.Uri uri) {
        try (Cursor c = AppRun.app().getContentResolver().query(uri, null, null, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app());
    }

    /**
     * The system's part for the network: the default network's capabilities, handed to the callback the app registered
     * (NetworkMonitor registers it once per process, so it is reached through the monitor itself).
     */
    private static void network(boolean up) throws Exception {
        ConnectivityManager cm = AppRun.app().getSystemService(ConnectivityManager.class);
        java.lang.reflect.Field f = NetworkMonitor.class.getDeclaredField("callback");
        f.setAccessible(true);
        ConnectivityManager.NetworkCallback callback = (ConnectivityManager.NetworkCallback) f.get(NetworkMonitor.INSTANCE);
        if (up) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).setLinkDownstreamBandwidthKbps(2400);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        } else {
            callback.onLost(cm.getActiveNetwork());
        }
    }
}
