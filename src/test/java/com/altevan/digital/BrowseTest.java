/*
 * Robolectric tests that drive the app from its launcher intent through menu items, action-bar
 * tabs, row taps, long presses and the featured web view's JavaScript bridge. They check which
 * rows each browsing tab shows, which activity each action starts, and how the action bar and
 * dialogs change. A stub server is started before each test and stopped after it, and some tests
 * restart it on the same port with altered JSON data. Helpers open the shelf, open the store from
 * it, run the queued services and poll until the catalog sync settles. They then poll the current
 * fragment's adapter cursor for row names, fetch the featured page over HTTP, fire the web view's
 * client callbacks by hand, and call bridge methods by reflection.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import app.browse.BrowseLevel;
import app.fragment.base.FlatFragment;
import app.fragment.base.TreeFragment2;
import app.library.BookListFragment;
import app.library.CollectionListFragment;
import app.library.FreeListFragment;
import com.altevan.digital.activity.BaseActivity;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.LauncherActivity;
import com.altevan.digital.activity.ReaderActivity;
import com.altevan.digital.activity.StoreActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookListService;
import com.altevan.digital.settings.SettingsActivity;
import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import stubs.StubServer;

/**
 * Browsing the store (Featured, New, Free, Series) and the bookshelf (On device, Collection): the featured
 * page and its bridge, lists, trees and their drilling, the tree/flat switch, tapping and long-pressing books, and the
 * list/grid setting. Everything starts from the launcher and the app's own menu items, on data the app syncs from the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    /**
     * The account that the collection test logs in with before opening the shelf; the owned books
     * it then expects come from that account's data on the server.
     */
    private static final String READER = "reader.one@example.com", READER_PASSWORD = "harbor-light-1";
    /**
     * The uuid of the book titled Night Harbor #1. The on-device test downloads it, expects it as
     * the reader's extra and bumps its version through book().
     */
    private static final String NIGHT_HARBOR_1 = "0c000000-0000-4000-8000-000000000001";
    /**
     * Not final because restartServer replaces it; stop() always shuts down whichever instance is
     * current.
     */
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void stop() throws Exception {
        AppRun.stop(server);
    }

    // ------------------------------------------------------------------------------------------ the store

    @Test
    public void storeOpensOnTheSavedTabAndSyncsTheCatalog() {
        // Kept as a controller because the store is opened twice from this same shelf.
        ActivityController<BookshelfActivity> shelf = openShelf();
        ActivityController<StoreActivity> first = openStore(shelf.get());
        // Runs the services whose start the activities queued, so the catalog sync action shows up
        // in startedActions.
        AppRun.runStartedServices();
        assertTrue(AppRun.startedActions().toString(), AppRun.startedActions().contains("com.altevan.digital.ACTION_SYNC_CATALOG"));
        // Eight books is the size of the default server catalog.
        waitForCatalog(8);
        // The Free tab is selected so that the second store can show the saved choice.
        first.get().getSupportActionBar().setSelectedNavigationItem(2);
        // Destroys the first store so the second one is built fresh and can only get index 2 from
        // saved state.
        first.pause().stop().destroy();

        StoreActivity store = openStore(shelf.get()).get();
        assertEquals(2, store.getSupportActionBar().getSelectedNavigationIndex());
        // Two free books are few: the Free tab lists them flat.
        Fragment free = shows(store, BrowseLevel.Books, "Night Harbor #1", "Tin Pilots #1");
        assertTrue(free instanceof FreeListFragment);
    }

    @Test
    public void newListsTheNewBooksAndTappingOneOpensItsDetail() {
        // Index 1 is the New tab.
        StoreActivity store = syncedStore(8);
        store.getSupportActionBar().setSelectedNavigationItem(1);
        // A null level, because New is a flat list and waitForList only casts to TreeFragment2
        // when a level is given.
        FlatFragment fresh = shows(store, null, "Night Harbor #4", "Paper Crane Chapter 2");
        assertTrue(fresh instanceof BookListFragment);

        tap(fresh, "Paper Crane Chapter 2");
        Intent detail = AppRun.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the tapped book's content URI built from its uuid, not just
        // its class.
        assertEquals(BookContract.BookEntry.INSTANCE.getBookUri("0c000000-0000-4000-8000-000000000008"), detail.getData());
    }

    @Test
    public void longPressingABookOpensItsContextMenuAlsoAfterATabSwitch() throws Exception {
        // The tab switches below make the New tab's view again before the long press, so the menu
        // must still work on a rebuilt list.
        StoreActivity store = syncedStore(8);
        // Away from New and back: the tab's view is made again.
        store.getSupportActionBar().setSelectedNavigationItem(1);
        shows(store, null, "Night Harbor #4", "Paper Crane Chapter 2");
        store.getSupportActionBar().setSelectedNavigationItem(2);
        shows(store, BrowseLevel.Books, "Night Harbor #1", "Tin Pilots #1");
        store.getSupportActionBar().setSelectedNavigationItem(1);
        FlatFragment fresh = shows(store, null, "Night Harbor #4", "Paper Crane Chapter 2");

        longPress(fresh, "Night Harbor #4");
        // The returned screen text serves both as the assertion message and as the text searched
        // for the title and the menu entries.
        String text = AppRun.shoot(store, "browse-context-menu");
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text, menu.isShowing());
        assertTrue(text, text.contains("Night Harbor #4"));
        // The purchase entry carries the price with two decimals, e.g. the purchase label followed
        // by " ($2.99)"; a priced book must not offer the free entry.
        assertTrue(text, text.contains(String.format("%s ($%.2f)", store.getString(R.string.menu_purchase), 2.99f)));
        assertFalse(text, text.contains(store.getString(R.string.menu_free)));

        // The dialog's items are MenuItems, so the entry is found by title and clicked through the
        // list view as a touch would.
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (store.getString(R.string.book_details).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
            }
        }
        Intent detail = AppRun.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(BookContract.BookEntry.INSTANCE.getBookUri("0c000000-0000-4000-8000-000000000004"), detail.getData());
    }

    @Test
    public void freeShowsManyFreeBooksAsATreeAndTheMenuItemSwitchesToFlatAndBack() throws Exception {
        // The big catalog adds 17 free books to the default 8, hence 25 in the catalog below.
        restartServer(bigCatalog());
        StoreActivity store = syncedStore(25);
        store.getSupportActionBar().setSelectedNavigationItem(2);
        // With many free books the Free tab becomes a tree that opens at the brand level.
        shows(store, BrowseLevel.Brands, "Harbor Light Comics", "Lantern Shorts");

        // The options menu is built by hand because the shadow activity does not create one; the
        // toggle's title is set while the menu is prepared.
        MenuItem toggle = optionsMenu(store).findItem(R.id.toggle_tree_view);
        assertTrue(toggle.isVisible());
        assertEquals(store.getString(R.string.expand_series), toggle.getTitle().toString());
        shadowOf(store).clickMenuItem(R.id.toggle_tree_view);
        // 19 rows: the 17 added books plus the two free books of the default data.
        List<String> flat = showsCount(store, BrowseLevel.Books, 19);
        // Both ends are spot-checked: a default free book and the last added book.
        assertTrue(flat.toString(), flat.contains("Night Harbor #1") && flat.contains("Lantern Tales #17"));
        assertEquals(store.getString(R.string.collapse_series), optionsMenu(store).findItem(R.id.toggle_tree_view).getTitle().toString());

        shadowOf(store).clickMenuItem(R.id.toggle_tree_view);
        shows(store, BrowseLevel.Brands, "Harbor Light Comics", "Lantern Shorts");
    }

    @Test
    public void seriesDrillsBrandsSeriesVolumesBooksAndBackAndUpClimbALevel() throws Exception {
        StoreActivity store = syncedStore(8);
        // Index 3 is the Series tab, a tree that opens on brands.
        store.getSupportActionBar().setSelectedNavigationItem(3);
        FlatFragment series = shows(store, BrowseLevel.Brands, "Crane and Lotus", "Harbor Light Comics");
        // At the top level of the tree the action bar shows no up arrow.
        assertFalse(upShown(store));
        // A brand row has no buy/read button; a book row has one.
        assertEquals(View.GONE, row(series.getAbsListView(), 0).findViewById(R.id.action_button).getVisibility());

        tap(series, "Harbor Light Comics");
        shows(store, BrowseLevel.Series, "Night Harbor", "Tin Pilots");
        assertTrue(upShown(store));
        tap(series, "Night Harbor");
        shows(store, BrowseLevel.Volumes, "Night Harbor Vol. 1", "Night Harbor Vol. 2");
        tap(series, "Night Harbor Vol. 1");
        shows(store, BrowseLevel.Books, "Night Harbor #1", "Night Harbor #2", "Night Harbor #3");
        assertEquals(View.VISIBLE, row(series.getAbsListView(), 0).findViewById(R.id.action_button).getVisibility());
        AppRun.shoot(store, "browse-series-books");

        // Back climbs one level, from books to volumes; the home item then climbs the rest, and
        // the up arrow goes away again at brands.
        store.onBackPressed();
        shows(store, BrowseLevel.Volumes, "Night Harbor Vol. 1", "Night Harbor Vol. 2");
        shadowOf(store).clickMenuItem(android.R.id.home);
        shows(store, BrowseLevel.Series, "Night Harbor", "Tin Pilots");
        shadowOf(store).clickMenuItem(android.R.id.home);
        shows(store, BrowseLevel.Brands, "Crane and Lotus", "Harbor Light Comics");
        assertFalse(upShown(store));
    }

    @Test
    public void seriesPassesThroughLevelsWithOneRowBothWays() {
        StoreActivity store = syncedStore(8);
        store.getSupportActionBar().setSelectedNavigationItem(3);
        FlatFragment series = shows(store, BrowseLevel.Brands, "Crane and Lotus", "Harbor Light Comics");
        // Crane and Lotus has one series with one volume.
        tap(series, "Crane and Lotus");
        shows(store, BrowseLevel.Books, "Paper Crane Chapter 1", "Paper Crane Chapter 2");
        store.onBackPressed();
        shows(store, BrowseLevel.Brands, "Crane and Lotus", "Harbor Light Comics");
    }

    // ------------------------------------------------------------------------------------------ the featured page

    @Test
    public void featuredPageLoadsAndItsBridgeOpensDetailTheNewTabAndTheBrowser() throws Exception {
        // The catalog is not synced first: the featured page only needs the client settings that
        // openShelf waits for.
        StoreActivity store = openStore(openShelf().get()).get();
        WebView web = store.getCurrentFragment().requireView().findViewById(R.id.webview);
        DisplayMetrics m = store.getResources().getDisplayMetrics();
        // The URL has the device kind and the display's pixel size taken from the resources'
        // metrics.
        assertEquals(server.baseUrl() + "reader/store.html?device=phone&width=" + m.widthPixels + "&height=" + m.heightPixels,
                shadowOf(web).getLastLoadedUrl());
        // The extra headers are also what loadPage sends on, so the server sees the same request
        // the web view would make.
        assertEquals("2400", shadowOf(web).getLastAdditionalHttpHeaders().get("conn_speed"));
        String page = loadPage(web);

        // The uuid is read from the page's own script, so the test follows whatever book the page
        // features.
        String book = argument(page, "handleFeaturedBookClick\\('([^']+)'\\)");
        bridge(web, "handleFeaturedBookClick", book);
        Intent detail = AppRun.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(BookContract.BookEntry.INSTANCE.getBookUri(book), detail.getData());

        bridge(web, "handleNewMoreClick");
        // The bridge call switches tabs asynchronously, so the test polls for index 1.
        AppRun.waitFor("the New tab", () -> store.getSupportActionBar().getSelectedNavigationIndex() == 1);

        String target = argument(page, "handleTargetClick\\('([^']+)'\\)");
        // An outside target goes to an ACTION_VIEW intent with the page's URL as its data.
        bridge(web, "handleTargetClick", target);
        Intent browser = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(target, browser.getDataString());
    }

    @Test
    public void bannerWithSeveralBooksListsJustThoseBooks() throws Exception {
        StoreActivity store = syncedStore(8);
        WebView web = store.getCurrentFragment().requireView().findViewById(R.id.webview);
        String page = loadPage(web);
        // The first banner is the Night Harbor series: its four books.
        bridge(web, "handleBannerClick", banner(page, 0));
        shows(store, BrowseLevel.Books, "Night Harbor #1", "Night Harbor #2", "Night Harbor #3", "Night Harbor #4");
        // While the banner's list is shown the web view is hidden.
        assertEquals(View.GONE, web.getVisibility());
        AppRun.shoot(store, "browse-banner-books");
    }

    @Test
    public void bannerWithManyBooksShowsATreeFilteredAtEveryLevel() throws Exception {
        restartServer(bigCatalog());
        StoreActivity store = syncedStore(25);
        WebView web = store.getCurrentFragment().requireView().findViewById(R.id.webview);
        String page = loadPage(web);
        // The Lantern Tales banner: 17 books in two volumes, one series, one brand (both passed through).
        String lantern = null;
        // No bound is needed: the loop stops at the first banner whose uuids have the prefix
        // shared by every uuid bigCatalog makes, and banner() fails the test if it runs out of
        // banners.
        for (int i = 0; lantern == null; i++) if (banner(page, i).contains("0c000000-0000-4000-8000-0000000001")) lantern = banner(page, i);
        bridge(web, "handleBannerClick", lantern);
        // The single brand and single series are passed through, so the tree opens at the volumes.
        FlatFragment tree = shows(store, BrowseLevel.Volumes, "Lantern Tales Vol. 1", "Lantern Tales Vol. 2");
        tap(tree, "Lantern Tales Vol. 2");
        // Vol. 2 holds books 10 to 17 because bigCatalog keeps counting across volumes, so #9
        // belongs to Vol. 1.
        List<String> books = showsCount(store, BrowseLevel.Books, 8);
        assertTrue(books.toString(), books.contains("Lantern Tales #10") && !books.contains("Lantern Tales #9"));
        // Back from the banner's books returns to the featured page.
        store.onBackPressed();
        AppRun.waitFor("the featured page again", () -> web.getVisibility() == View.VISIBLE);
    }

    @Test
    public void offlineTheFeaturedTabShowsTheFailureViewAndItsButtonGoesToSeries() throws Exception {
        ActivityController<BookshelfActivity> shelf = openShelf();
        // Going offline before the store opens makes the featured page fail to load.
        AppRun.offline();
        StoreActivity store = openStore(shelf.get()).get();
        View failure = store.getCurrentFragment().requireView().findViewById(R.id.connection_failure);
        assertEquals(View.VISIBLE, failure.getVisibility());
        AppRun.shoot(store, "browse-featured-offline");
        store.getCurrentFragment().requireView().findViewById(R.id.connection_failure_button).performClick();
        // The failure button switches to the Series tab, index 3, and the test polls for it.
        AppRun.waitFor("the Series tab", () -> store.getSupportActionBar().getSelectedNavigationIndex() == 3);
    }

    // ------------------------------------------------------------------------------------------ the bookshelf

    @Test
    public void emptyCollectionStartsACollectionSync() {
        BookshelfActivity shelf = openShelf().get();
        AppRun.runStartedServices();
        // The shelf itself queues the collection sync.
        assertTrue(AppRun.startedActions().toString(), AppRun.startedActions().contains("com.altevan.digital.ACTION_SYNC_COLLECTION"));
        // Nothing on the device: the shelf opens on the Collection tab, empty for a signed-out reader.
        assertEquals(1, shelf.getSupportActionBar().getSelectedNavigationIndex());
        // A null level, because the empty collection is a flat CollectionListFragment.
        assertTrue(shows(shelf, null) instanceof CollectionListFragment);
    }

    @Test
    public void collectionShowsManyOwnedBooksAsATree() throws Exception {
        restartServer(bigCatalog());
        // The login happens before the shelf opens, and the queued services are run so the
        // collection sync has an account to use.
        AuthManager.Companion.getInstance().logIn(READER, READER_PASSWORD);
        AppRun.runStartedServices();
        BookshelfActivity shelf = openShelf().get();
        // Polls the collection URI until it returns 20 rows.
        AppRun.waitFor("the collection sync", () -> count(BookContract.BookEntry.INSTANCE.getCollectionUri()) == 20);
        shelf.getSupportActionBar().setSelectedNavigationItem(1);
        FlatFragment collection = shows(shelf, BrowseLevel.Brands, "Crane and Lotus", "Harbor Light Comics", "Lantern Shorts");
        // Owned here: two books of Night Harbor Vol. 1, nothing else under the brand.
        tap(collection, "Harbor Light Comics");
        shows(shelf, BrowseLevel.Books, "Night Harbor #2", "Night Harbor #3");
    }

    @Test
    public void onDeviceListsDownloadedBooksAndTappingOneOpensTheReaderOrAsksToUpdate() throws Exception {
        // The book is put on the device first, so the shelf opens on On device instead of
        // Collection.
        Downloads.downloadBook(NIGHT_HARBOR_1);
        BookshelfActivity shelf = openShelf().get();
        FlatFragment onDevice = shows(shelf, null, "Night Harbor #1");
        // With one downloaded book the tab is a flat BookListFragment.
        assertTrue(onDevice instanceof BookListFragment);
        tap(onDevice, "Night Harbor #1");
        Intent reader = AppRun.nextStarted();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(NIGHT_HARBOR_1, reader.getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID"));

        // The server now has a newer version of the book; the store's catalog sync brings it in.
        restartServer(data(d -> book(d, NIGHT_HARBOR_1).put("version", 4)));
        StoreActivity store = openStore(shelf).get();
        AppRun.runStartedServices();
        // Waits for both conditions so that the sync has stored the new version and finished.
        AppRun.waitFor("the new version", () -> bookVersion(NIGHT_HARBOR_1) == 4 && !syncing());
        shadowOf(store).clickMenuItem(R.id.bookshelf);
        // A fresh shelf is built from the intent the store's bookshelf item started.
        BookshelfActivity again = Robolectric.buildActivity(BookshelfActivity.class, AppRun.nextStarted()).setup().get();
        tap(shows(again, null, "Night Harbor #1"), "Night Harbor #1");
        // After the version bump the same tap shows the update dialog instead of starting the
        // reader.
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(again.getString(R.string.update_dialog_title), shadowOf(update).getTitle().toString());
        // The negative button still starts the reader with the same book uuid.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(NIGHT_HARBOR_1, AppRun.nextStarted().getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID"));
    }

    // ------------------------------------------------------------------------------------------ list or grid

    @Test
    public void layoutSettingPicksTheLayoutsAndChangingItRebuildsTheTabs() throws Exception {
        ActivityController<StoreActivity> store = openStore(openShelf().get());
        AppRun.runStartedServices();
        waitForCatalog(8);
        store.get().getSupportActionBar().setSelectedNavigationItem(3);
        FlatFragment before = shows(store.get(), BrowseLevel.Brands, "Crane and Lotus", "Harbor Light Comics");
        // By default the Series tab is a ListView whose rows are horizontal.
        assertTrue(before.getAbsListView() instanceof ListView);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row(before.getAbsListView(), 0)).getOrientation());

        shadowOf(store.get()).clickMenuItem(R.id.settings);
        Intent settingsIntent = AppRun.nextStarted();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // The store is paused and stopped as it would be behind the settings screen.
        store.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        ListPreference layout = screen.findPreference("layout_pref");
        // What the preference's dialog does when the grid entry is picked.
        if (layout.callChangeListener("grid")) layout.setValue("grid");
        AppRun.deliver(store.get());
        settings.finish();
        // Back to the store; the tabs are rebuilt as a result of the setting change.
        store.restart().start().resume();

        // The tabs are made again, back on Series, now as a grid.
        assertEquals(4, store.get().getSupportActionBar().getTabCount());
        assertEquals(3, store.get().getSupportActionBar().getSelectedNavigationIndex());
        FlatFragment after = shows(store.get(), BrowseLevel.Brands, "Crane and Lotus", "Harbor Light Comics");
        assertTrue(after.getAbsListView() instanceof GridView);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row(after.getAbsListView(), 0)).getOrientation());
        AppRun.shoot(store.get(), "browse-series-grid");
    }

    // ------------------------------------------------------------------------------------------ starting

    /** The launcher as the manifest registers it, then the bookshelf it starts. */
    private ActivityController<BookshelfActivity> openShelf() {
        // The launch intent comes from the package manager, as the manifest declares it.
        Intent launch = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        Intent next = AppRun.nextStarted();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<BookshelfActivity> shelf = Robolectric.buildActivity(BookshelfActivity.class, next).setup();
        // Polls until the client settings name this run's server; startsWith fails on the empty
        // default, so an unset value keeps the wait going.
        AppRun.waitFor("the client settings", () -> prefs().getString("FEATURED_URL", "").startsWith(server.baseUrl()));
        return shelf;
    }

    /** The store, started by the store menu item of another screen. */
    private static ActivityController<StoreActivity> openStore(BaseActivity from) {
        // The store menu item starts an intent, which is checked and then turned into a real
        // activity.
        shadowOf(from).clickMenuItem(R.id.store);
        Intent next = AppRun.nextStarted();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StoreActivity.class, next).setup();
    }

    /** The store opened from the bookshelf, with the catalog sync it starts done (this many books in the catalog). */
    private StoreActivity syncedStore(int books) {
        // A new shelf and a new store are made on every call.
        StoreActivity store = openStore(openShelf().get()).get();
        AppRun.runStartedServices();
        waitForCatalog(books);
        return store;
    }

    private static void waitForCatalog(int books) {
        // All three must hold at once: the free count is stored, the service is idle and the
        // provider has exactly this many books.
        AppRun.waitFor("the catalog sync", () -> prefs().contains("free_total_book_count") && !syncing()
                && count(BookContract.BookEntry.INSTANCE.getContentUri()) == books);
    }

    private static boolean syncing() {
        // AppRun.service returns the instance whose isSyncing flag tells whether a sync is
        // running.
        return ((BookListService) AppRun.service(BookListService.class)).isSyncing();
    }

    // ------------------------------------------------------------------------------------------ looking and touching

    private static final String[] NAMES = {"brand_name", "series_name", "volume_name", "title"};

    /** The names the current tab's list shows, read from the rows its adapter binds. */
    private static List<String> rows(FlatFragment f) {
        List<String> out = new ArrayList<>();
        AbsListView list = f.getAbsListView();
        // No list or adapter yet gives an empty result, which just makes the polls in waitForList
        // go on.
        if (list == null || list.getAdapter() == null) return out;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            for (String n : NAMES) {
                // break keeps one name per row.
                if (c.getColumnIndex(n) >= 0) { out.add(c.getString(c.getColumnIndex(n))); break; }
            }
        }
        return out;
    }

    /**
     * Waits until the current tab shows these rows (in any order; at this level for a tree tab, any level if null),
     * with its empty text shown only when there are none, and returns the tab.
     */
    private static FlatFragment shows(BaseActivity a, BrowseLevel level, String... names) {
        List<String> want = new ArrayList<>(Arrays.asList(names));
        // Sorted because waitForList sorts the names it reads, e.g. names ("B", "A") are compared
        // as [A, B].
        Collections.sort(want);
        return waitForList(a, level, want.toString(), got -> got.equals(want));
    }

    /** Waits until the current tab shows this many rows at this level and returns them. */
    private static List<String> showsCount(BaseActivity a, BrowseLevel level, int n) {
        return rows(waitForList(a, level, n + " rows", got -> got.size() == n));
    }

    private static FlatFragment waitForList(BaseActivity a, BrowseLevel level, String what, java.util.function.Predicate<List<String>> ok) {
        // A one-slot array, because the lambda cannot assign a local variable; it keeps the last
        // fragment seen.
        FlatFragment[] f = new FlatFragment[1];
        try {
            AppRun.waitFor(level + " " + what, () -> {
                Fragment cur = a.getCurrentFragment();
                // A view that is not yet created, or a fragment that is not a list, counts as not
                // ready yet.
                if (!(cur instanceof FlatFragment) || cur.getView() == null) return false;
                f[0] = (FlatFragment) cur;
                // Precondition: a non-null level needs the current fragment to be a TreeFragment2,
                // or the cast throws.
                if (level != null && ((TreeFragment2) cur).getCurrentType() != level) return false;
                List<String> got = rows(f[0]);
                Collections.sort(got);
                return ok.test(got);
            });
        } catch (AssertionError e) {
            Fragment cur = a.getCurrentFragment();
            throw new AssertionError(e.getMessage() + "; shown: " + cur
                    + (cur instanceof TreeFragment2 ? " " + ((TreeFragment2) cur).getCurrentType() : "")
                    + (cur instanceof FlatFragment ? " " + rows((FlatFragment) cur) + " " + ((FlatFragment) cur).getUri() : ""));
        }
        // The empty text is checked after the wait: it must be visible exactly when there are no
        // rows.
        assertEquals("the empty text", rows(f[0]).isEmpty() ? View.VISIBLE : View.GONE,
                f[0].requireView().findViewById(R.id.empty).getVisibility());
        return f[0];
    }

    /** Taps the row showing this name, as the user would. */
    private static void tap(FlatFragment f, String name) {
        AbsListView list = f.getAbsListView();
        int i = position(f, name);
        // The laid-out row view and the adapter's id are passed, as a real touch would pass them.
        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
        // Runs the work that the click posted, such as starting an activity or changing the level.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row showing this name, as the user would. */
    private static void longPress(FlatFragment f, String name) {
        AbsListView list = f.getAbsListView();
        // performLongClick returns false if no listener took the press, which fails the test.
        assertTrue(row(list, position(f, name)).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(FlatFragment f, String name) {
        // The first row with that name is used; a missing name fails with the rows that are shown.
        int i = rows(f).indexOf(name);
        assertTrue(name + " in " + rows(f), i >= 0);
        return i;
    }

    /** The row's view in the laid-out list. */
    private static View row(AbsListView list, int i) {
        // Idles first so the list has laid out its children.
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible position, e.g. first visible 3 and position
        // 5 give child 2; a row scrolled out of view gives null and fails.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        assertNotNull("row " + i + " laid out", row);
        return row;
    }

    private static boolean upShown(BaseActivity a) {
        // True when the home-as-up bit is set in the display options.
        return (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** The options menu as the framework builds and prepares it before showing it. */
    private static Menu optionsMenu(BaseActivity a) {
        Menu menu = new RoboMenu(a);
        // Create and then prepare, in that order, so visibility and titles set during preparation
        // apply.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    // ------------------------------------------------------------------------------------------ the host's part

    /**
     * The web view's part: fetches the URL the app asked for, with its headers, from the stand-in, and tells the
     * app's clients the page has loaded. Returns the page, whose script calls the app's bridge.
     */
    private static String loadPage(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        // A real HTTP request to the server, carrying the headers the app gave the web view.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> h : shadowOf(web).getLastAdditionalHttpHeaders().entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        assertEquals(200, c.getResponseCode());
        String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The callbacks are fired in the order a real load would fire them: started, progress at
        // 100, finished.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Returns only once the app has shown the web view.
        AppRun.waitFor("the featured page to show", () -> web.getVisibility() == View.VISIBLE);
        return page;
    }

    /** The first argument the page passes in a call matching the pattern. */
    private static String argument(String page, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(page);
        assertTrue(pattern + " in the page", m.find());
        // Group 1 is the quoted argument that the pattern captures.
        return m.group(1);
    }

    /** What the page's n-th banner passes to handleBannerClick: JSON.stringify of its list of book uuids. */
    private static String banner(String page, int n) {
        Matcher m = Pattern.compile("handleBannerClick\\(JSON.stringify\\(\\[([^\\]]*)\\]\\)\\)").matcher(page);
        // Calls find n + 1 times so the match ends on the n-th banner, counting from 0.
        for (int i = 0; i <= n; i++) assertTrue("banner " + n, m.find());
        // Single quotes become double quotes, so ['a','b'] becomes ["a","b"], the JSON text that
        // JSON.stringify would give.
        return "[" + m.group(1).replace('\'', '"') + "]";
    }

    /** The page's part: calls a method of the JavaScript interface the app added as "AlteVan". */
    private static void bridge(WebView web, String method, String... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("AlteVan");
        // Every parameter is a String, so the number of arguments picks the overload.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Only methods annotated @JavascriptInterface can be reached from a page, so the test
        // insists on it.
        assertTrue(method + " is exposed to the page", m.isAnnotationPresent(JavascriptInterface.class));
        // Lets the reflective call go through even when the class or method is not accessible from
        // this package.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // Idles so that what the bridge posted to the main thread runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------------------------------ stand-in data

    /** The stand-in server started again on its port with other data, as if its data had changed. */
    private void restartServer(File data) throws Exception {
        // The port is kept so that base URLs the app has already stored still reach the new
        // server.
        int port = server.port();
        server.stop();
        server = StubServer.start(port, data.toPath());
    }

    /** The stand-in's data with a change, in a file of its own. */
    private static File data(ThrowingConsumer<JSONObject> change) throws Exception {
        // The path is relative to the working directory the tests run in.
        JSONObject d = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
        change.accept(d);
        File f = File.createTempFile("browse-data", ".json");
        // Each call writes a new temporary file, removed when the JVM exits.
        f.deleteOnExit();
        Files.write(f.toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * A catalog with many free books: a brand with one series, Lantern Tales, of 17 free books in two volumes (9 and
     * 8), all of them owned by the first reader too.
     */
    private static File bigCatalog() throws Exception {
        return data(d -> {
            JSONArray volumes = new JSONArray();
            // Every added book is also put in the owned list of the first user in the data.
            JSONArray owned = d.getJSONArray("users").getJSONObject(0).getJSONArray("owned");
            int n = 0;
            for (int v = 1; v <= 2; v++) {
                JSONArray books = new JSONArray();
                // 9 books in volume 1 and 8 in volume 2, with n running from 1 to 17 across both.
                for (int i = 0; i < (v == 1 ? 9 : 8); i++) {
                    n++;
                    // n is printed with two digits, e.g. n = 5 ends the uuid in 0105 and n = 17 in
                    // 0117.
                    String uuid = String.format("0c000000-0000-4000-8000-0000000001%02d", n);
                    books.put(new JSONObject().put("uuid", uuid).put("title", "Lantern Tales #" + n).put("issue_number", n)
                            .put("price", 0.0).put("page_count", 4).put("width", 600).put("height", 900).put("colour", "#b9770e")
                            .put("version", 1).put("release_date", String.format("2024-01-%02d", n)).put("modified_at", "2024-02-01 10:00:00")
                            .put("description", "A short by lantern light.").put("creators", new JSONArray()));
                    owned.put(uuid);
                }
                // The volumes get uuids ending in 101 and 102.
                volumes.put(new JSONObject().put("uuid", "0a000000-0000-4000-8000-00000000010" + v).put("name", "Lantern Tales Vol. " + v)
                        .put("number", v).put("colour", "#d68910").put("books", books));
            }
            JSONObject series = new JSONObject().put("uuid", "05000000-0000-4000-8000-000000000101").put("name", "Lantern Tales")
                    .put("colour", "#ca6f1e").put("volumes", volumes);
            d.getJSONArray("brands").put(new JSONObject().put("uuid", "0b000000-0000-4000-8000-000000000101").put("name", "Lantern Shorts")
                    .put("colour", "#af601a").put("publisher", new JSONObject().put("name", "Lantern Press").put("uuid", "0d000000-0000-4000-8000-000000000101"))
                    .put("series", new JSONArray().put(series)));
        });
    }

    /**
     * Walks brands, series, volumes and books, and returns the first book with that uuid as the
     * live object.
     */
    private static JSONObject book(JSONObject d, String uuid) throws Exception {
        JSONArray brands = d.getJSONArray("brands");
        for (int b = 0; b < brands.length(); b++) {
            JSONArray series = brands.getJSONObject(b).getJSONArray("series");
            for (int s = 0; s < series.length(); s++) {
                JSONArray volumes = series.getJSONObject(s).getJSONArray("volumes");
                for (int v = 0; v < volumes.length(); v++) {
                    JSONArray books = volumes.getJSONObject(v).getJSONArray("books");
                    for (int k = 0; k < books.length(); k++) if (books.getJSONObject(k).getString("uuid").equals(uuid)) return books.getJSONObject(k);
                }
            }
        }
        // A uuid that is not in the data fails the test.
        throw new AssertionError("no book " + uuid);
    }

    /**
     * Lets the data lambdas throw the checked JSONException that org.json's put and get declare.
     */
    private interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    // ------------------------------------------------------------------------------------------ the app's data

    private static int count(Uri uri) {
        try (Cursor c = AppRun.app().getContentResolver().query(uri, null, null, null, null)) {
            // -1 for a null cursor, so a count wait never matches a missing provider.
            return c == null ? -1 : c.getCount();
        }
    }

    private static int bookVersion(String uuid) {
        try (Cursor c = AppRun.app().getContentResolver().query(BookContract.BookEntry.INSTANCE.getBookUri(uuid), new String[]{"book_version"}, null, null, null)) {
            // -1 when there is no such book, so a version wait keeps polling.
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static SharedPreferences prefs() {
        // The app's default shared preferences, where the tests read the client settings and the
        // free book count.
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app());
    }
}
