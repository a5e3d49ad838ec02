/*
 * Tests search through the app's own menu path under Robolectric. The SystemSearch shadow records
 * what the app hands to SearchManager.startSearch, and typed rebuilds from that the ACTION_SEARCH
 * intent the system's search dialog would send, choosing the target from the manifest's meta-data.
 * Local search runs against a catalog synced into the content provider; remote search runs against
 * a StubServer, whose received request lines are captured through a handler on the JDK HTTP
 * server's logger. Each test clears the recorded launcher and attaches the log handler before the
 * server starts, and removes it afterwards.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.LocalSearchActivity;
import com.altevan.digital.activity.RemoteSearchActivity;
import com.altevan.digital.activity.StoreActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookListService;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubs.StubServer;

/** Local search from the bookshelf, remote search from the store, through the search key as the app handles it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SearchTest.SystemSearch.class)
public class SearchTest {
    /**
     * A new server for each test.
     */
    private StubServer server;

    /** The request lines the stand-in server's HTTP host logged (the JDK server logs each reply at FINE). */
    private static final Logger HTTP_LOG = Logger.getLogger("com.sun.net.httpserver");
    /**
     * Synchronized because the server's threads publish while the test thread reads; iterating
     * still needs the explicit lock taken below.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Handler recorder = new Handler() {
        // Stores only the record's message, which for this logger holds the request line.
        @Override public void publish(LogRecord r) { requests.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @Before
    public void start() throws Exception {
        // The field is static, so a launcher recorded by an earlier test is cleared.
        SystemSearch.asked = null;
        HTTP_LOG.setLevel(Level.FINE);
        // Both the logger and the handler must allow FINE, or either one would drop the request
        // records.
        recorder.setLevel(Level.FINE);
        HTTP_LOG.addHandler(recorder);
        server = AppRun.startServer();
    }

    @After
    public void stop() throws Exception {
        // The logger is shared across the JVM, so the handler is removed to keep handlers from
        // piling up across tests.
        HTTP_LOG.removeHandler(recorder);
        AppRun.stop(server);
    }

    @Test
    public void localSearchListsTheMatchingBooksUnderTheBaseUriAndASecondSearchReplacesThem() throws Exception {
        // reader.one owns Night Harbor #2 and #3 and Paper Crane Chapter 1; the catalog also holds Night Harbor #1 and #4.
        AuthManager.Companion.getInstance().logIn("reader.one@example.com", "harbor-light-1");
        // Starts a catalog sync; the collection is counted as well.
        AppRun.app().startService(new Intent(AppRun.app(), BookListService.class).setAction("com.altevan.digital.ACTION_SYNC_CATALOG"));
        // Eight catalog books, three owned, and the service no longer syncing before the shelf is
        // opened.
        AppRun.waitFor("the catalog and the collection", () -> count(BookContract.BookEntry.INSTANCE.getContentUri()) == 8
                && count(BookContract.BookEntry.INSTANCE.getCollectionUri()) == 3
                && !((BookListService) AppRun.service(BookListService.class)).isSyncing());
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class, new Intent(AppRun.app(), BookshelfActivity.class)).setup().get();

        // The search starts from the bookshelf, and typed picks the activity the shelf's meta-data
        // names.
        ActivityController<LocalSearchActivity> search = Robolectric.buildActivity(LocalSearchActivity.class, typed(shelf, "harbor")).setup();
        LocalSearchActivity a = search.get();
        // The catalog holds four Night Harbor books, but only the two owned ones are listed.
        AppRun.waitFor("the results", () -> rows(a) == 2);
        String text = AppRun.shoot(a, "search-local");
        assertEquals("Search: harbor", ((TextView) a.findViewById(R.id.action_bar_title)).getText().toString());
        assertTrue(text, text.contains("Night Harbor #2") && text.contains("Night Harbor #3"));

        // The search activity is singleTop and on top, so the system hands it the next search (onNewIntent).
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, AppRun.app().getPackageManager()
                .getActivityInfo(new ComponentName(AppRun.app(), LocalSearchActivity.class), 0).launchMode);
        // newIntent delivers the second search to the same activity, as a singleTop activity on
        // top receives it.
        search.newIntent(typed(a, "crane"));
        AppRun.waitFor("the new results", () -> rows(a) == 1);
        text = AppRun.shoot(a, "search-local-second");
        assertEquals("Search: crane", ((TextView) a.findViewById(R.id.action_bar_title)).getText().toString());
        assertTrue(text, text.contains("Paper Crane Chapter 1") && !text.contains("Night Harbor"));
        // One fragment after the second search shows that the new results replaced the old ones
        // rather than stacking on them.
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());

        search.newIntent(typed(a, "zebra"));
        // No rows and the empty view visible, which together mean the search finished with no
        // match.
        AppRun.waitFor("no results", () -> rows(a) == 0 && a.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        // The empty text ends with the query in quotes.
        assertEquals(a.getString(R.string.no_search_results) + " \"zebra\"", ((TextView) a.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void remoteSearchListsBrandsAndSearchesInsideATappedOneDownToTheBookDetail() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, new Intent(AppRun.app(), StoreActivity.class)).setup().get();
        RemoteSearchActivity a = Robolectric.buildActivity(RemoteSearchActivity.class, typed(store, "harbor")).setup().get();
        // Of the two brands, the one whose name holds the query; each tap searches one level further down.
        AppRun.waitFor("the brands", () -> rows(a) == 1);
        String text = AppRun.shoot(a, "search-remote");
        assertTrue(text, text.contains("Search: harbor") && text.contains("Harbor Light Comics"));

        // Taps the first row; each level asks the server for the next level down.
        tap(a, 0);
        AppRun.waitFor("the series", () -> rows(a) == 1);
        text = AppRun.shoot(a, "search-remote-brand");
        assertTrue(text, text.contains("Night Harbor") && !text.contains("Harbor Light Comics"));
        tap(a, 0);
        AppRun.waitFor("the volumes", () -> rows(a) == 2);
        tap(a, 0);
        AppRun.waitFor("the books", () -> rows(a) == 3);
        text = AppRun.shoot(a, "search-remote-volume");
        assertTrue(text, text.contains("Night Harbor #1") && text.contains("Night Harbor #3"));

        tap(a, 0);
        // The last tap on a book starts its detail screen.
        Intent detail = AppRun.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(BookContract.BookEntry.INSTANCE.getBookUri("0c000000-0000-4000-8000-000000000001"), detail.getData());
    }

    @Test
    public void aQueryWithASpaceAndAnAccentReachesTheServerAsTypedAndNoMatchShowsTheEmptyText() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, new Intent(AppRun.app(), StoreActivity.class)).setup().get();
        // The query has a space and accented letters, which must reach the server unchanged.
        RemoteSearchActivity a = Robolectric.buildActivity(RemoteSearchActivity.class, typed(store, "Harbor Lïght é")).setup().get();
        AppRun.waitFor("the answer", () -> rows(a) == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        String text = AppRun.shoot(a, "search-remote-none");
        assertTrue(text, text.contains(a.getString(R.string.empty_booklist)));

        List<String> searched = new ArrayList<>();
        // Locks the synchronized list for the whole loop, as iterating it requires.
        synchronized (requests) {
            // The second space-separated field of the logged line is the request path; URI.getPath
            // decodes its percent escapes, so it can be compared with the text as typed.
            for (String line : requests) if (line.startsWith("GET /api/v5/search/")) searched.add(new URI(line.split(" ")[1]).getPath());
        }
        // Exactly one search request, for brands, carrying the whole query.
        assertEquals(List.of("/api/v5/search/brands/Harbor Lïght é"), searched);
    }

    // ------------------------------------------------------------------------------------------ helpers

    private static int count(android.net.Uri uri) {
        try (Cursor c = AppRun.app().getContentResolver().query(uri, null, null, null, null)) {
            // -1 when the provider returns no cursor.
            return c == null ? -1 : c.getCount();
        }
    }

    private static AbsListView list(Activity a) {
        View l = a.findViewById(R.id.list);
        // The results are in either a list or a grid; the list is taken when both ids are present.
        return (AbsListView) (l != null ? l : a.findViewById(R.id.grid));
    }

    /** Rows the shown result list holds, once its loading view is gone; -1 while it loads. */
    private static int rows(Activity a) {
        AbsListView l = list(a);
        View loading = a.findViewById(R.id.loading);
        // -1 while there is no list or adapter yet, or while the loading view is visible, so a
        // wait on 0 does not pass before the answer arrives.
        if (l == null || l.getAdapter() == null || (loading != null && loading.getVisibility() == View.VISIBLE)) return -1;
        return l.getAdapter().getCount();
    }

    private static void tap(Activity a, int position) {
        AbsListView l = list(a);
        // The row view comes from the adapter, so the click does not depend on the row being laid
        // out on screen.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
    }

    /**
     * The user presses the search key (menu_search, handled by the app's OptionsItemManager, which calls
     * onSearchRequested) and types the query: the app hands its app data to SearchManager.startSearch, and the system's
     * search dialog sends ACTION_SEARCH to the searchable activity named by the launching activity's own
     * android.app.searchable, else its android.app.default_searchable (as SearchDialog.createIntent builds it).
     */
    private static Intent typed(Activity from, String query) throws Exception {
        // Cleared so the wait below sees only this menu click.
        SystemSearch.asked = null;
        shadowOf(from).clickMenuItem(R.id.menu_search);
        AppRun.waitFor("the search dialog", () -> SystemSearch.asked != null);
        PackageManager pm = AppRun.app().getPackageManager();
        ActivityInfo launcher = pm.getActivityInfo(SystemSearch.asked, PackageManager.GET_META_DATA);
        // The launcher's own searchable wins; otherwise its default_searchable names the target.
        String target = launcher.metaData.containsKey("android.app.searchable") ? launcher.name
                : launcher.metaData.getString("android.app.default_searchable");
        // A relative name such as ".X" is prefixed with the package name.
        if (target.startsWith(".")) target = AppRun.app().getPackageName() + target;
        ComponentName searchable = new ComponentName(AppRun.app().getPackageName(), target);
        // The target must itself declare a searchable resource, or the system would not deliver
        // the search to it.
        assertTrue(target, pm.getActivityInfo(searchable, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable") != 0);
        // NEW_TASK, and the query under both USER_QUERY and QUERY, as the system dialog sends
        // them.
        Intent intent = new Intent(Intent.ACTION_SEARCH).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(SearchManager.USER_QUERY, query).putExtra(SearchManager.QUERY, query).setComponent(searchable);
        // App data goes in only when the app passed some to startSearch.
        if (SystemSearch.appData != null) intent.putExtra(SearchManager.APP_DATA, SystemSearch.appData);
        return intent;
    }

    /** The system's search dialog, as far as the app reaches it: it takes the launching activity and its app data. */
    @Implements(SearchManager.class)
    public static class SystemSearch {
        /**
         * Volatile, so the waiting test sees the value once startSearch writes it.
         */
        static volatile ComponentName asked;
        static Bundle appData;

        @Implementation
        protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
                                   Bundle appSearchData, boolean globalSearch) {
            // Records the launcher and app data and shows no dialog; typed builds the rest itself.
            appData = appSearchData;
            asked = launchActivity;
        }
    }
}
