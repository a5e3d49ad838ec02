/*
 * Robolectric tests that drive the book detail screen, its action button and options menu,
 * purchases through BillingManager, and the long-press menus of store, search and bookshelf lists,
 * all against a StubServer started for each test. A test first fills the provider with syncCatalog
 * or signIn, then opens a screen (usually through openDetail), acts on it, and polls with
 * AppRun.waitFor or stepUntil until provider columns read through intColumn and queued match.
 * Static state lives outside the test instance: BillingClient.paidForTests, and BillingManager
 * fields reset by reflection in freshBilling. Each test runs between start, which needs the server
 * up before billing is reset, and stop, which settles the app before shutting the server.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import app.billing.BillingManager;
import app.fragment.base.FlatFragment;
import app.util.FileManager;
import app.util.OptionsItemManager;
import com.android.billingclient.api.BillingClient;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.LocalSearchActivity;
import com.altevan.digital.activity.ReaderActivity;
import com.altevan.digital.activity.StoreActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.auth.AuthenticatorActivity;
import com.altevan.digital.provider.BookContentProvider;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.provider.DownloadContract;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.service.BookListService;
import com.altevan.digital.ui.BookButton;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/**
 * The book detail screen (opened with the VIEW intent OptionsItemManager.startBookDetailActivity sends),
 * its book button and menu, the purchase through BillingManager and PurchaseVerifier, and the same actions from a
 * list's long-press menu. Data comes from the stand-in server through BookListService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {
    /** Night Harbor #1: free. */
    static final String FREE = "0c000000-0000-4000-8000-000000000001";
    /** Night Harbor #2: $1.99, owned by reader.one. */
    static final String OWNED = "0c000000-0000-4000-8000-000000000002";
    /** Night Harbor #4: $2.99, owned by reader.two only. */
    static final String PAID = "0c000000-0000-4000-8000-000000000004";
    /** Tin Pilots #1: free, without a more info link. */
    static final String NO_LINK = "0c000000-0000-4000-8000-000000000005";
    /** Paper Crane Chapter 2: $3.99, new. */
    static final String PAPER = "0c000000-0000-4000-8000-000000000008";
    /** Tin Pilots #2: geo-restricted. */
    static final String GEO = "0c000000-0000-4000-8000-000000000006";
    /**
     * Created in start and shut in stop, so each test talks to its own server.
     */
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        // Runs after the server starts because it points BillingManager at AppRun.app(), which the
        // server start prepares.
        freshBilling();
    }

    @After
    public void stop() throws Exception {
        // Two purchase tests set this static flag to true, and it would otherwise still be set in
        // the next test's billing calls.
        BillingClient.paidForTests = false;
        // The app's work ends with the test as it would with its process: queued downloads stop, and the syncs,
        // billing work and main-thread tasks still running finish here rather than in the next test.
        BookDownloadService.Companion.cancelAllDownloads(AppRun.app().getContentResolver());
        // A one-element array because the lambda below cannot assign a local variable.
        int[] calm = {0};
        // The app counts as settled only after three polls in a row see no active syncs, no
        // syncing service and idle billing; any failing poll resets the count to 0. For example,
        // results true, true, false, true give counts 1, 2, 0, 1, so waiting goes on. This
        // tolerates a brief gap between one sync ending and the next starting.
        AppRun.waitFor("the app at rest", () -> (calm[0] = activeSyncs().isEmpty() && !syncing() && billingIdle() ? calm[0] + 1 : 0) >= 3);
        // Stopped only after the app is settled, so no late request reaches a server that is
        // already gone.
        AppRun.stop(server);
    }

    // ------------------------------------------------------------------------------------------ the detail screen

    @Test
    public void detailShowsTitleDatePagesSizeDescriptionWithCreatorsAndCover() throws Exception {
        signIn();
        // The book must be on disk for the size line to get its size part after the page count.
        Downloads.downloadBook(OWNED);
        BookDetailActivity detail = openDetail(OWNED);
        // The cover is the stand-in's image of the book: its colour, where the placeholder was. Time passes while
        // waiting (the image loader hands its results over in batches a moment after they arrive).
        AppRun.waitFor("the size and the cover", () -> {
            // Each poll advances the main looper's clock by 50 ms, so batched image results get
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The "|" appears only once the size part has been appended to the page count.
            return text(detail, R.id.book_size).contains("|") && colour(((ImageButton) detail.findViewById(R.id.book_cover)).getDrawable()) == 0xff5d6d7e;
        });

        assertEquals("Night Harbor #2", text(detail, R.id.book_title));
        assertEquals("October 04, 2023", text(detail, R.id.book_date));
        long bytes = sizeOf(FileManager.getInstance().getBookDir(OWNED));
        // The size is the recursive byte total of the book's directory in KB with two decimals;
        // for example, 20480 bytes gives "10 Pages | 20.00KB".
        assertEquals(String.format("10 Pages | %.2fKB", bytes / 1024.0), text(detail, R.id.book_size));
        // The row delivered twice before the main thread runs (a details sync writing it as the screen opens): one size.
        CursorLoader row = (CursorLoader) LoaderManager.getInstance(detail).<Cursor>getLoader(2);
        detail.onLoadFinished(row, row.loadInBackground());
        // Two deliveries in a row, before the main looper runs, exercise the case of a sync
        // rewriting the row as the screen opens.
        detail.onLoadFinished(row, row.loadInBackground());
        Field scope = BookDetailActivity.class.getDeclaredField("scope");
        scope.setAccessible(true);
        // The work launched by onLoadFinished runs in the activity's private scope; waiting for it
        // to end makes the next assertion see its final text, which must still hold a single size.
        AppRun.waitForEnd("the row's work", (CoroutineScope) scope.get(detail));
        assertEquals(String.format("10 Pages | %.2fKB", bytes / 1024.0), text(detail, R.id.book_size));
        String html = html(detail);
        assertTrue(html, html.contains("The ship's log names the keeper's grandmother."));
        assertTrue(html, html.contains("<li><b>Writer</b>: Mara Quill</li><li><b>Artist</b>: Tobin Vale</li>"));
        // The restriction heading appears only for restricted books, so its absence here is part
        // of the check.
        assertFalse(html, html.contains(detail.getString(R.string.geo_restriction_heading)));
        AppRun.shoot(detail, "detail-downloaded");
    }

    @Test
    public void geoRestrictedBookShowsTheRestrictionAndItsButtonOpensTheMoreInfoPage() throws Exception {
        syncCatalog();
        BookDetailActivity detail = openDetail(GEO);
        String html = html(detail);
        assertTrue(html, html.contains("<h2>" + detail.getString(R.string.geo_restriction_heading) + "</h2>"));
        assertEquals(detail.getString(R.string.book_geo_restricted), button(detail).getText().toString());

        // For a restricted book the button opens a VIEW intent on the book's more-info page rather
        // than any purchase or download.
        button(detail).performClick();
        Intent page = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://comics.example/books/tin-pilots-2/", page.getDataString());

        // In a list row the button offers the book's details instead, and opens them.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Selects a navigation tab by index; each list call below waits until a visible list shows
        // that name before tapping.
        store.getSupportActionBar().setSelectedNavigationItem(3);
        FlatFragment series = list(store, "Harbor Light Comics");
        // Each tap drills one level down, from brand to series to the series' books, matching the
        // name columns that position checks.
        tap(series, "Harbor Light Comics");
        tap(list(store, "Tin Pilots"), "Tin Pilots");
        BookButton row = rowButton(list(store, "Tin Pilots #2"), "Tin Pilots #2");
        // The row's button shows the details label, not the restriction label the detail screen
        // uses.
        assertEquals(store.getString(R.string.book_details), row.getText().toString());
        row.performClick();
        Intent details = AppRun.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the book's provider URI as its data.
        assertEquals(BookContract.BookEntry.INSTANCE.getBookUri(GEO), details.getData());
    }

    @Test
    public void tappingTheCoverShowsTheLargeCoverFetchedAtTheDialogWidth() throws Exception {
        syncCatalog();
        BookDetailActivity detail = openDetail(FREE);
        detail.findViewById(R.id.book_cover).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ImageButton large = dialog.findViewById(R.id.cover_entry);
        AppRun.waitFor("the large cover", () -> colour(large.getDrawable()) == 0xff34495e);
        // The large cover's bitmap width is the popup dimension capped at 1024 px; for example, a
        // 600 px dimension expects 600, and a 1200 px one expects 1024.
        int width = Math.min(1024, detail.getResources().getDimensionPixelSize(R.dimen.small_details_popup_cover_width_dp));
        assertEquals(width, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
        AppRun.shoot(detail, "detail-large-cover");

        // Tapping the large image dismisses its dialog.
        large.performClick();
        assertFalse(dialog.isShowing());
    }

    // ------------------------------------------------------------------------------------------ the button

    @Test
    public void buttonShowsTheBooksState() throws Exception {
        syncCatalog();
        // Each openDetail builds a new activity, so every label reflects the book's state at that
        // moment: free, priced, owned but not downloaded, queued, then downloaded.
        assertEquals(AppRun.app().getString(R.string.book_free), label(openDetail(FREE)));
        assertEquals("$2.99", label(openDetail(PAID)));
        signIn();
        BookDetailActivity owned = openDetail(OWNED);
        assertEquals(owned.getString(R.string.download_book), label(owned));
        BookDownloadService.Companion.enqueueDownload(AppRun.app(), OWNED, "Night Harbor #2");
        assertEquals(owned.getString(R.string.download_enqueued), label(openDetail(OWNED)));
        Downloads.downloadBook(OWNED);
        assertEquals(owned.getString(R.string.read_book), label(openDetail(OWNED)));
    }

    @Test
    public void readOpensTheReader() throws Exception {
        signIn();
        Downloads.downloadBook(OWNED);
        BookDetailActivity detail = openDetail(OWNED);
        button(detail).performClick();
        Intent reader = AppRun.nextStarted();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(OWNED, reader.getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID"));
    }

    @Test
    public void downloadQueuesTheBook() throws Exception {
        signIn();
        BookDetailActivity detail = openDetail(OWNED);
        button(detail).performClick();
        AppRun.waitFor("the download queued", () -> queued(OWNED));
        // While a download is queued, the row's is_downloaded column reads -1.
        assertEquals(-1, intColumn(OWNED, "is_downloaded"));
        assertEquals(detail.getString(R.string.download_enqueued), label(detail));
    }

    @Test
    public void tappingWhileQueuedCancelsTheDownload() throws Exception {
        signIn();
        BookDetailActivity detail = openDetail(OWNED);
        button(detail).performClick();
        AppRun.waitFor("the download queued", () -> queued(OWNED));
        button(detail).performClick();
        AppRun.waitFor("the download cancelled", () -> !queued(OWNED));
        // After cancelling, is_downloaded returns to 0 rather than staying at -1.
        assertEquals(0, intColumn(OWNED, "is_downloaded"));
        // The button is also checked for being enabled, so a label restored while the button is
        // still disabled does not pass.
        AppRun.waitFor("the button back to Download", () -> detail.getString(R.string.download_book).equals(label(detail)) && button(detail).isEnabled());
    }

    @Test
    public void freeBookSignedInIsMarkedOwnedAndQueued() throws Exception {
        signIn();
        BookDetailActivity detail = openDetail(FREE);
        button(detail).performClick();
        AppRun.waitFor("the free book queued", () -> queued(FREE));
        // Getting a free book while signed in writes is_owned before queuing it.
        assertEquals(1, intColumn(FREE, "is_owned"));
        assertEquals(detail.getString(R.string.download_enqueued), label(detail));
    }

    @Test
    public void freeOrPricedBookSignedOutOpensSignIn() throws Exception {
        syncCatalog();
        // Signed out, free and priced books behave the same: the sign-in screen opens with a
        // toast, and the book is neither queued nor owned.
        for (String uuid : new String[]{FREE, PAID}) {
            BookDetailActivity detail = openDetail(uuid);
            button(detail).performClick();
            Intent signIn = AppRun.nextStarted();
            assertEquals(AuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
            assertEquals(detail.getString(R.string.billing_login), ShadowToast.getTextOfLatestToast());
            assertFalse(queued(uuid));
            assertEquals(0, intColumn(uuid, "is_owned"));
        }
    }

    // ------------------------------------------------------------------------------------------ buying

    @Test
    public void buyingUnpaidReturnsTheButtonToItsPriceEachTime() throws Exception {
        signIn();
        // Each pair holds a book and the price label its button must return to.
        String[][] books = {{PAID, "$2.99"}, {PAPER, "$3.99"}};
        for (String[] book : books) {
            BookDetailActivity detail = openDetail(book[0]);
            button(detail).performClick();
            boolean[] seen = new boolean[2];
            // The purchasing state is transient, so stepUntil runs one task at a time to catch it.
            // The |= keeps each flag once seen, so the two states need not be observed at the same
            // step. The non-short-circuit & makes both sides update on every poll; with &&, the
            // second flag would not be evaluated while the first was still false.
            stepUntil("the book purchasing", () -> (seen[0] |= intColumn(book[0], "is_purchasing") == 1)
                    & (seen[1] |= detail.getString(R.string.purchasing).equals(button(detail).getText().toString())));
            AppRun.waitFor("the button back to its price", () -> book[1].equals(label(detail)) && button(detail).isEnabled()
                    && intColumn(book[0], "is_purchasing") == 0);
            // A purchase that did not go through leaves is_owned at 0.
            assertEquals(0, intColumn(book[0], "is_owned"));
        }
    }

    @Test
    public void paidPurchaseRefusedByTheServerLeavesTheBookUnowned() throws Exception {
        signIn();
        BookDetailActivity detail = openDetail(PAID);
        // Makes the billing client report the purchase as paid, so it goes on to verification.
        BillingClient.paidForTests = true;
        button(detail).performClick();
        AppRun.waitFor("the purchase sent for verification", () -> intColumn(PAID, "is_purchasing") == 1);
        // Waits until no BillingManager coroutine is active, meaning verification has run to its
        // end.
        AppRun.waitFor("the verification to end", DetailTest::billingIdle);
        assertEquals(0, intColumn(PAID, "is_owned"));
        assertFalse(queued(PAID));
        // After a refused verification the label still shows the purchasing text; the book is
        // neither owned nor queued.
        assertEquals(detail.getString(R.string.purchasing), label(detail));
    }

    @Test
    public void paidPurchaseOfABookTheProviderHoldsAsOwnedIsQueuedForDownload() throws Exception {
        signIn();
        BookDetailActivity detail = openDetail(PAID);
        BillingClient.paidForTests = true;
        button(detail).performClick();
        // The collection sync lands as the purchase starts: the provider already holds the book as owned.
        BookContentProvider.Companion.markBookOwned(AppRun.app().getContentResolver(), PAID);
        AppRun.waitFor("the bought book queued", () -> queued(PAID));
        assertEquals(1, intColumn(PAID, "is_owned"));
        // Once the bought book is queued, is_purchasing is cleared back to 0.
        assertEquals(0, intColumn(PAID, "is_purchasing"));
    }

    // ------------------------------------------------------------------------------------------ the menu

    @Test
    public void archiveAsksThenDeletesTheFilesAndMarksTheBookNotDownloaded() throws Exception {
        signIn();
        Downloads.downloadBook(OWNED);
        File dir = FileManager.getInstance().getBookDir(OWNED);
        // The manifest's presence before archiving is what makes its absence afterwards
        // meaningful.
        assertTrue(new File(dir, "manifest.json").exists());
        BookDetailActivity detail = openDetail(OWNED);
        Menu menu = optionsMenu(detail);
        assertTrue(menu.findItem(R.id.archive).isVisible());
        // onOptionsItemSelected returns true when the screen handles the item; the files are
        // deleted only after the confirmation dialog.
        assertTrue(detail.onOptionsItemSelected(menu.findItem(R.id.archive)));
        AppRun.waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("the book archived", () -> intColumn(OWNED, "is_downloaded") == 0);
        assertFalse(new File(dir, "manifest.json").exists());
        AppRun.waitFor("the button back to Download", () -> detail.getString(R.string.download_book).equals(label(detail)));
    }

    @Test
    public void shareOpensTheChooserWithTheBooksTextAndLink() throws Exception {
        syncCatalog();
        BookDetailActivity detail = openDetail(FREE);
        assertTrue(shadowOf(detail).clickMenuItem(R.id.share));
        Intent chooser = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Night Harbor #1", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("I'm reading Night Harbor Vol. 1 digital #comics @InkwellPress https://comics.example/books/night-harbor-1/"));

        // A book without a more info link offers no share, until its row gets one.
        BookDetailActivity noLink = openDetail(NO_LINK);
        // The menu the activity holds in its private field is read, because that instance is the
        // one that must change later when the row changes.
        Field menuField = BookDetailActivity.class.getDeclaredField("optionsMenu");
        menuField.setAccessible(true);
        Menu shown = (Menu) menuField.get(noLink);
        assertFalse(shown.findItem(R.id.share).isVisible());
        // A freshly built and prepared menu hides share as well, so both the held menu and a new
        // one agree.
        assertFalse(optionsMenu(noLink).findItem(R.id.share).isVisible());
        ContentValues link = new ContentValues();
        link.put("more_info_url", "https://comics.example/books/no-link/");
        // Writing more_info_url to the book's row makes the screen's loader deliver it again, and
        // the held menu then shows the share item.
        AppRun.app().getContentResolver().update(BookContract.BookEntry.INSTANCE.getBookUri(NO_LINK), link, null, null);
        AppRun.waitFor("the share item", () -> shown.findItem(R.id.share).isVisible());
    }

    @Test
    public void refreshSyncsTheBooksDetails() throws Exception {
        syncCatalog();
        BookDetailActivity detail = openDetail(FREE);
        assertTrue(shadowOf(detail).clickMenuItem(R.id.request_refresh));
        // Starting the service is recorded by the shadow application; peekNextStartedService reads
        // it without removing it, so the next line sees the same intent.
        stepUntil("the refresh sent", () -> shadowOf(AppRun.app()).peekNextStartedService() != null);
        Intent sync = shadowOf(AppRun.app()).peekNextStartedService();
        assertEquals("com.altevan.digital.ACTION_SYNC_BOOK_DETAILS", sync.getAction());
        // The book's uuid travels inside a Bundle stored under the "bundle" extra.
        assertEquals(FREE, sync.getBundleExtra("bundle").getString("uuid"));
        // The description and creators must render again once the sync has ended.
        AppRun.waitFor("the details shown again", () -> !syncing() && html(detail).contains("A lighthouse keeper finds a ship that is not on any chart.")
                && html(detail).contains("<b>Writer</b>: Mara Quill"));
    }

    // ------------------------------------------------------------------------------------------ a list's long-press menu

    @Test
    public void listMenuOpensTheDetailsAndBuysOrAsksToSignIn() throws Exception {
        syncCatalog();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        store.getSupportActionBar().setSelectedNavigationItem(1);
        FlatFragment list = list(store, "Night Harbor #4");

        // The long-press menu's details item opens the detail screen on the book's URI, just as a
        // row's details button does.
        choose(list, "Night Harbor #4", R.id.details);
        Intent detail = AppRun.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(BookContract.BookEntry.INSTANCE.getBookUri(PAID), detail.getData());

        choose(list, "Night Harbor #4", R.id.purchase);
        assertEquals(AuthenticatorActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // Signed out, purchase opens sign-in with this toast and does not start billing.
        assertEquals("Please log in to make a purchase!", ShadowToast.getTextOfLatestToast());

        AuthManager.Companion.getInstance().logIn("reader.one@example.com", "harbor-light-1");
        AppRun.waitFor("the collection", () -> intColumn(OWNED, "is_owned") == 1 && !syncing());
        // The button view is taken once before the purchase, so the same view is watched through
        // the purchasing state and back.
        BookButton button = rowButton(list, "Paper Crane Chapter 2");
        choose(list, "Paper Crane Chapter 2", R.id.purchase);
        boolean[] seen = new boolean[2];
        // As in the detail test, |= and the non-short-circuit & let each state be seen at any
        // step.
        stepUntil("the book purchasing", () -> (seen[0] |= intColumn(PAPER, "is_purchasing") == 1)
                & (seen[1] |= store.getString(R.string.purchasing).equals(button.getText().toString())));
        AppRun.waitFor("the button back to its price", () -> "$3.99".equals(button.getText().toString()) && intColumn(PAPER, "is_purchasing") == 0);
    }

    @Test
    public void listMenuDownloadsAndCancelsAnOwnedBook() throws Exception {
        signIn();
        // The bookshelf's search, as the system delivers it: the query with the bookshelf's app data.
        Bundle appData = new Bundle();
        // The bookshelf's app data: results are searched in the user's collection, locally,
        // instead of in the store catalog.
        appData.putString("base_uri", BookContract.BookEntry.INSTANCE.getCollectionUri().toString());
        appData.putString("search_type", "local");
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "night")
                .putExtra(SearchManager.APP_DATA, appData);
        LocalSearchActivity results = Robolectric.buildActivity(LocalSearchActivity.class, search).setup().get();
        FlatFragment list = list(results, "Night Harbor #2");

        choose(list, "Night Harbor #2", R.id.download);
        AppRun.waitFor("the download queued", () -> queued(OWNED));
        // The long-press download marks the row just as the detail button does: -1 while queued,
        // then 0 after cancelling.
        assertEquals(-1, intColumn(OWNED, "is_downloaded"));
        choose(list, "Night Harbor #2", R.id.cancel_download);
        AppRun.waitFor("the download cancelled", () -> !queued(OWNED));
        assertEquals(0, intColumn(OWNED, "is_downloaded"));
    }

    @Test
    public void listMenuGetsAFreeBook() throws Exception {
        syncCatalog();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        store.getSupportActionBar().setSelectedNavigationItem(2);
        FlatFragment list = list(store, "Night Harbor #1");

        choose(list, "Night Harbor #1", R.id.free);
        assertEquals(AuthenticatorActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // The free item asks for sign-in with its own toast text, separate from the purchase one.
        assertEquals(store.getString(R.string.free_login), ShadowToast.getTextOfLatestToast());
        assertFalse(queued(FREE));

        AuthManager.Companion.getInstance().logIn("reader.one@example.com", "harbor-light-1");
        AppRun.waitFor("the collection", () -> intColumn(OWNED, "is_owned") == 1 && !syncing());
        choose(list, "Night Harbor #1", R.id.free);
        AppRun.waitFor("the free book queued", () -> queued(FREE));
        // Once signed in, the same menu item marks the book owned and queues it.
        assertEquals(1, intColumn(FREE, "is_owned"));
    }

    @Test
    public void listMenuReadsAndArchivesADownloadedBook() throws Exception {
        signIn();
        Downloads.downloadBook(OWNED);
        File dir = FileManager.getInstance().getBookDir(OWNED);
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        shelf.getSupportActionBar().setSelectedNavigationItem(0);
        FlatFragment list = list(shelf, "Night Harbor #2");

        // Read is offered for a downloaded book and starts the reader with the book's uuid extra.
        choose(list, "Night Harbor #2", R.id.read);
        Intent reader = AppRun.nextStarted();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(OWNED, reader.getStringExtra("com.altevan.digital.EXTRA_BOOK_UUID"));

        // Archive from the list menu deletes the files without any confirmation step that the test
        // passes through.
        choose(list, "Night Harbor #2", R.id.archive);
        AppRun.waitFor("the book archived", () -> intColumn(OWNED, "is_downloaded") == 0);
        assertFalse(new File(dir, "manifest.json").exists());
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** The current list of the screen once it shows this title. */
    private static FlatFragment list(FragmentActivity a, String title) {
        // A one-element holder lets the polling lambda hand back the fragment it found.
        FlatFragment[] f = new FlatFragment[1];
        AppRun.waitFor("a list showing " + title, () -> {
            for (Fragment x : a.getSupportFragmentManager().getFragments()) {
                // Only visible FlatFragments count, and the first in the manager's order that
                // shows the name wins.
                if (x instanceof FlatFragment && x.isVisible() && position((FlatFragment) x, title) >= 0) { f[0] = (FlatFragment) x; return true; }
            }
            return false;
        });
        return f[0];
    }

    /** The row showing this name (a book's title, or a brand's, series' or volume's name), or -1. */
    private static int position(FlatFragment f, String title) {
        AbsListView list = f.getAbsListView();
        // Returns -1 while the list or its adapter does not exist yet, so callers keep polling.
        if (list == null || list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            for (String column : new String[]{"title", "brand_name", "series_name", "volume_name"}) {
                // Columns the cursor lacks are skipped, so the same search works for book, brand,
                // series and volume rows; the first matching row's index is returned.
                if (c.getColumnIndex(column) >= 0 && title.equals(c.getString(c.getColumnIndex(column)))) return i;
            }
        }
        return -1;
    }

    /** Taps the row showing this name, as the user would. */
    private static void tap(FlatFragment f, String title) {
        View row = row(f, title);
        int at = position(f, title);
        // The item click carries the adapter's id for that position, just as a real tap would hand
        // it to the list's listener.
        f.getAbsListView().performItemClick(row, at, f.getAbsListView().getItemIdAtPosition(at));
    }

    private static View row(FlatFragment f, String title) {
        AppRun.waitFor("the row " + title, () -> position(f, title) >= 0);
        AbsListView list = f.getAbsListView();
        // Child views are indexed from the first visible row, so adapter position 5 with first
        // visible 3 gives child 2; a row that is not laid out gives null and fails the assertion.
        View row = list.getChildAt(position(f, title) - list.getFirstVisiblePosition());
        assertNotNull(title + " laid out", row);
        return row;
    }

    private static BookButton rowButton(FlatFragment f, String title) {
        // The book button inside a list row uses the same view id as the detail screen's button.
        return row(f, title).findViewById(R.id.action_button);
    }

    /** Long-presses the book's row, as the user would, and picks the item from the menu that opens. */
    private static void choose(FlatFragment f, String title, int itemId) {
        assertTrue(row(f, title).performLongClick());
        // Running the main looper lets the long click's menu dialog be created and shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The menu dialog's adapter yields MenuItems; the item whose id matches is clicked
            // through the dialog's shadow.
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Fails when the book's menu does not offer the item at all.
        throw new AssertionError("no such item in the menu of " + title);
    }

    private static void syncCatalog() {
        AppRun.app().startService(new Intent(AppRun.app(), BookListService.class).setAction("com.altevan.digital.ACTION_SYNC_CATALOG"));
        // Done when the provider holds all 8 catalog books and the service has finished syncing;
        // count gives -1 if the query returns no cursor.
        AppRun.waitFor("the catalog", () -> count(BookContract.BookEntry.INSTANCE.getContentUri()) == 8 && !syncing());
    }

    /** Signs in as reader.one (owns Night Harbor #2 and #3), which syncs the collection, after the catalog. */
    private static void signIn() {
        syncCatalog();
        AuthManager.Companion.getInstance().logIn("reader.one@example.com", "harbor-light-1");
        // Logging in starts the collection sync; its end shows as the owned book's is_owned
        // reaching 1 with no sync running.
        AppRun.waitFor("the collection", () -> intColumn(OWNED, "is_owned") == 1 && !syncing());
    }

    private static Set<?> activeSyncs() {
        try {
            // Reflection on a private static field; failures become AssertionError so polling
            // lambdas, which cannot throw checked exceptions, can call this.
            return (Set<?>) getStatic(BookListService.class, "activeSyncs");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean syncing() {
        // Reads the running service instance from AppRun.
        return ((BookListService) AppRun.service(BookListService.class)).isSyncing();
    }

    /** The detail screen as the app opens it: the intent OptionsItemManager.startBookDetailActivity sends from a screen. */
    private static BookDetailActivity openDetail(String uuid) {
        // A plain activity serves only as the context the app's own launch call starts from, so
        // the intent is the one the app really sends.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OptionsItemManager.INSTANCE.startBookDetailActivity(from, uuid, CoroutineScopeKt.MainScope());
        Intent intent = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        // Returns only after three things: the button has left LOADING, no sync is running, and
        // the description holds at least one list item for the creators.
        AppRun.waitFor("the button", () -> button(detail).getBookState() != BookButton.BookState.LOADING);
        AppRun.waitFor("the sync", () -> !syncing());
        AppRun.waitFor("the creators", () -> html(detail).contains("<li>"));
        return detail;
    }

    /** Runs the app one main-thread task at a time until the condition holds: for states the app passes through. */
    private static void stepUntil(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Wall-clock deadline of 10 s; the looper's own clock is not advanced here.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("never saw " + what);
            // Runs one main-thread task per check so short-lived states can be observed; when the
            // queue is empty it sleeps 5 ms to let background threads post work.
            if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
        }
    }

    /** BillingManager has no work running (purchase tracking, verification, acknowledgement). */
    private static boolean billingIdle() {
        try {
            CoroutineScope scope = (CoroutineScope) getStatic(BillingManager.class, "scope");
            // Any active child job of BillingManager's scope means work is running; a scope with
            // no children counts as idle.
            for (Job child : SequencesKt.toList(JobKt.getJob(scope.getCoroutineContext()).getChildren())) {
                if (child.isActive()) return false;
            }
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The options menu as the framework builds and prepares it before showing it. */
    private static Menu optionsMenu(Activity a) {
        Menu menu = new RoboMenu(a);
        // Create then prepare, in the framework's order, since item visibility can be set in the
        // prepare step.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static BookButton button(Activity a) {
        return a.findViewById(R.id.action_button);
    }

    private static String label(Activity a) {
        // Goes through AppRun.waitFor with a condition that holds at once before the text is read.
        AppRun.waitFor("the label", () -> true);
        return button(a).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String html(Activity a) {
        WebView web = a.findViewById(R.id.book_description);
        // Returns "" before any data is loaded, so contains checks fail and waiting continues.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The colour at the middle of the image, or 0 for none. */
    private static int colour(Drawable d) {
        // A drawable that is not a bitmap, or a bitmap drawable without a bitmap, gives 0, which
        // never equals the opaque colours the tests expect.
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // The centre pixel is sampled, as an ARGB int.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int count(Uri uri) {
        try (Cursor c = AppRun.app().getContentResolver().query(uri, null, null, null, null)) {
            // Try-with-resources closes the cursor; a null cursor gives -1.
            return c == null ? -1 : c.getCount();
        }
    }

    private static int intColumn(String uuid, String column) {
        try (Cursor c = AppRun.app().getContentResolver().query(BookContract.BookEntry.INSTANCE.getBookUri(uuid), new String[]{column}, null, null, null)) {
            // -99 means no cursor or no row for the book, and differs from the 1, 0 and -1 values
            // the tests compare against.
            return c != null && c.moveToFirst() ? c.getInt(0) : -99;
        }
    }

    private static boolean queued(String uuid) {
        // The uuid is appended as a path segment to the downloads URI; any row there counts as
        // queued.
        return count(DownloadContract.Downloads.downloadsUri.buildUpon().appendPath(uuid).build()) > 0;
    }

    private static long sizeOf(File f) {
        // Files contribute their length and directories only their contents; listFiles gives null
        // for a plain file, which ends the recursion.
        long n = f.isFile() ? f.length() : 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) n += sizeOf(k);
        return n;
    }

    /**
     * BillingManager as a new process has it (AppRun.startServer makes the app's other process-wide objects anew):
     * Robolectric keeps its application and waiting buttons from one test to the next.
     */
    private static void freshBilling() throws Exception {
        // Points the static field at this test's application instance.
        setStatic(BillingManager.class, "application", AppRun.app());
        ((Map<?, ?>) getStatic(BillingManager.class, "pendingButtons")).clear();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver reads a static field.
        return f.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver writes a static field.
        f.set(null, value);
    }
}
