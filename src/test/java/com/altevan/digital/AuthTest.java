/*
 * Drives the app's sign-in, registration, password-reset, sign-out and add-account paths in
 * Robolectric against a local StubServer. Each test then checks what the path left in the default
 * shared preferences, the book provider, and the toasts and dialogs shown. @Before takes a fresh
 * server and fresh process-wide app state from AppRun.startServer. @After lets the app's syncs end
 * before the server stops. Work that crosses the network is awaited with AppRun.waitFor, which
 * keeps running the main looper and started services until a condition holds. Server-side effects
 * are read directly over HTTP through test_authentication.
 */
package com.altevan.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.auth.AuthenticationService;
import com.altevan.digital.auth.AuthenticatorActivity;
import com.altevan.digital.provider.BookContract;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** Sign in, register, reset a password, sign out, the server check of the login, the add-account flow. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * A login the server already knows: with it, sign-in succeeds, the collection sync yields
     * three owned books, and registering the same email is refused.
     */
    private static final String ONE = "reader.one@example.com", ONE_PASSWORD = "harbor-light-1";
    private StubServer server;

    @Before
    public void start() throws Exception {
        // Must come before any activity is built, since it resets the app's static state, points
        // server_url at this server and reports Wi-Fi up.
        server = AppRun.startServer();
    }

    @After
    public void stop() throws Exception {
        // Waits on BookListService's scope first, so a sync a test started cannot post its end
        // into the next test.
        AppRun.stop(server);
    }

    @Test
    public void signInWithTheRightPasswordKeepsTheLoginSyncsTheCollectionAndOpensTheBookshelf() throws Exception {
        // In these tests the welcome dialog's positive button leads to sign-in and its neutral
        // button to registration.
        AuthenticatorActivity auth = fromWelcomeDialog(DialogInterface.BUTTON_POSITIVE);
        type(auth, R.id.email_field, ONE);
        type(auth, R.id.password_field, ONE_PASSWORD);
        auth.findViewById(R.id.submit_login).performClick();

        // The bookshelf is started only after the server answers, so nextStarted polls rather than
        // reading at once.
        Intent next = AppRun.nextStarted();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        AppRun.waitFor("the sign-in screen to finish", auth::isFinishing);
        assertEquals(ONE, prefs().getString("AlteVanAccount", null));
        // The app stores a hash made by createAuthHash, not the password; comparing with the same
        // function keeps the test free of the hash's format.
        assertEquals(AuthManager.Companion.createAuthHash(ONE, ONE_PASSWORD), prefs().getString("AlteVanAuthToken", null));
        assertTrue(ShadowToast.showedToast(auth.getString(R.string.loginsuccess)));
        // The collection sync starts after sign-in and fills the provider later, so its three
        // books are awaited.
        AppRun.waitFor("the owned books from the collection sync", () -> count(BookContract.BookEntry.INSTANCE.getCollectionUri()) == 3);

        // Built from the intent the app itself started, so the menu must show the signed-in title
        // (logout text).
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class, next).setup().get();
        assertEquals(shelf.getString(R.string.logout_button_text), authMenuTitle(shelf));
    }

    @Test
    public void aWrongPasswordIsRefusedAsWrongCredentials() {
        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        type(auth, R.id.email_field, ONE);
        type(auth, R.id.password_field, "not-my-password");
        auth.findViewById(R.id.submit_login).performClick();

        // The refusal comes back after a server round trip, so any toast at all is awaited before
        // its text is read.
        AppRun.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        // A wrong password gets the same loginfail_both message as an empty field.
        assertEquals(auth.getString(R.string.loginfail_both), ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("AlteVanAuthToken", null));
        assertFalse(auth.isFinishing());
    }

    @Test
    public void signInWithAnEmptyFieldAsksForBoth() {
        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        type(auth, R.id.email_field, ONE);
        auth.findViewById(R.id.submit_login).performClick();
        // The empty field is refused without waiting, after one looper pass, and no dialog of any
        // kind appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(auth.getString(R.string.loginfail_both), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void registerChecksEachFieldInTurn() throws Exception {
        AuthenticatorActivity reg = fromWelcomeDialog(DialogInterface.BUTTON_NEUTRAL);
        // Every field is typed anew on each submission, so each toast names the first failing
        // check, in the order name, email, password, match.
        submitRegistration(reg, "", "", "", "");
        assertEquals(reg.getString(R.string.registerfail_name), ShadowToast.getTextOfLatestToast());
        submitRegistration(reg, "Reader Three", "", "", "");
        assertEquals(reg.getString(R.string.registerfail_email), ShadowToast.getTextOfLatestToast());
        submitRegistration(reg, "Reader Three", "reader.three@example.com", "", "");
        assertEquals(reg.getString(R.string.registerfail_password), ShadowToast.getTextOfLatestToast());
        submitRegistration(reg, "Reader Three", "reader.three@example.com", "lantern-3", "lantern-4");
        assertEquals(reg.getString(R.string.registerfail_password_match), ShadowToast.getTextOfLatestToast());
        // A 403 for these credentials shows that none of the refused submissions created the
        // account.
        assertEquals(403, status("reader.three@example.com", "lantern-3"));
    }

    @Test
    public void aValidRegistrationCreatesTheUserAndSignsIn() throws Exception {
        AuthenticatorActivity reg = fromWelcomeDialog(DialogInterface.BUTTON_NEUTRAL);
        submitRegistration(reg, "Reader Three", "reader.three@example.com", "lantern-3", "lantern-3");

        assertEquals(BookshelfActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        AppRun.waitFor("the register screen to finish", reg::isFinishing);
        // 200 shows the server now accepts the new credentials.
        assertEquals(200, status("reader.three@example.com", "lantern-3"));
        assertEquals("reader.three@example.com", prefs().getString("AlteVanAccount", null));
        assertTrue(ShadowToast.showedToast(reg.getString(R.string.registersuccess)));
    }

    @Test
    public void aRegistrationTheServerRefusesShowsItsMessageAndDoesNotSignIn() throws Exception {
        AuthenticatorActivity reg = fromWelcomeDialog(DialogInterface.BUTTON_NEUTRAL);
        // ONE's email is already registered, so the server refuses, and its reason appears in a
        // dialog as field: message.
        submitRegistration(reg, "Reader One Again", ONE, "lantern-3", "lantern-3");

        // dialogText idles the main looper itself, so each poll also moves the UI forward.
        AppRun.waitFor("the server's answer", () -> dialogText() != null && dialogText().contains("already exists"));
        assertEquals("email: An account with this email already exists.", dialogText());
        assertNull(prefs().getString("AlteVanAuthToken", null));
        assertFalse(reg.isFinishing());
        assertFalse(ShadowToast.showedToast(reg.getString(R.string.registersuccess)));
    }

    @Test
    public void forgotPasswordReachesTheServerAndConfirms() {
        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        type(auth, R.id.email_field, ONE);
        auth.findViewById(R.id.forgot_password).performClick();

        // The confirmation must include the email that was typed.
        AppRun.waitFor("the confirmation", () -> dialogText() != null && dialogText().contains("has been received"));
        assertTrue(dialogText(), dialogText().contains(ONE));
    }

    @Test
    public void signOutFromTheMenuClearsTheLoginAndResetsEveryBook() throws Exception {
        // Signs in without any screen; the collection sync that logIn starts still runs, hence the
        // wait for its books.
        signedIn(ONE_PASSWORD);
        AppRun.waitFor("the owned books", () -> count(BookContract.BookEntry.INSTANCE.getCollectionUri()) == 3);
        ContentValues progress = new ContentValues();
        progress.put("page_index", 4);
        // With no selection, every user-data row gets page_index 4, so the later checks prove
        // sign-out resets each row, not just some.
        AppRun.app().getContentResolver().update(BookContract.UserDataEntry.INSTANCE.getContentUri(), progress, null, null);
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();

        shadowOf(shelf).clickMenuItem(R.id.toggle_auth_menu_item);

        AppRun.waitFor("the sign-out toast", () -> ShadowToast.showedToast(shelf.getString(R.string.logout_success)));
        assertNull(prefs().getString("AlteVanAuthToken", null));
        assertNull(prefs().getString("AlteVanAccount", null));
        // Sign-out also marks that the details must be registered again.
        assertTrue(prefs().getBoolean("need_to_register_details", false));
        assertEquals(0, count(BookContract.BookEntry.INSTANCE.getCollectionUri()));
        // A reset row has page_index 0 and modified_at 1979-01-01 00:00:00; any row differing in
        // either counts against zero.
        assertEquals(0, count(BookContract.UserDataEntry.INSTANCE.getContentUri(), "page_index != 0 OR modified_at != '1979-01-01 00:00:00'"));
        assertEquals(shelf.getString(R.string.login_button_text), authMenuTitle(shelf));
    }

    @Test
    public void onResumeALoginTheServerRefusesIsSignedOut() {
        // The server does not accept this password for ONE, so the stored login is one it refuses,
        // and the bookshelf's check on resume must sign out.
        signedIn("an-old-password");
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();

        AppRun.waitFor("the sign-out", () -> prefs().getString("AlteVanAuthToken", null) == null
                && ShadowToast.showedToast(shelf.getString(R.string.loggedout)));
        assertNull(prefs().getString("AlteVanAccount", null));
    }

    @Test
    public void theSystemsAddAccountOpensTheSignInScreen() throws Exception {
        // The system's part: find the authenticator the manifest declares, bind it and ask it to add an account.
        PackageManager pm = AppRun.app().getPackageManager();
        // The intent the system uses to find account authenticators, kept to this app's package.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(AppRun.app().getPackageName());
        ResolveInfo found = pm.queryIntentServices(bind, PackageManager.GET_META_DATA).get(0);
        assertEquals(AuthenticationService.class.getName(), found.serviceInfo.name);
        XmlResourceParser xml = found.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Skips to the first start tag, the root element of the authenticator metadata.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        // The account type is read from the manifest metadata rather than written into the test,
        // so it follows the manifest.
        String accountType = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");

        // Granted as the system would hold it when it calls an authenticator.
        shadowOf(AppRun.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                AppRun.service(AuthenticationService.class).onBind(bind.setClassName(AppRun.app(), found.serviceInfo.name)));
        // result[0] is read just after addAccount returns, so the test relies on the response
        // coming within that call.
        Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { result[0] = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { throw new AssertionError(message); }
        }, accountType, null, null, new Bundle());

        // The authenticator answers with the intent to launch under KEY_INTENT instead of adding
        // an account itself.
        Intent open = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), open.getComponent().getClassName());
        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, open).setup().get();
        assertTrue(auth.findViewById(R.id.submit_login).isShown());
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** The bookshelf's welcome dialog (the screen turned once while it shows), its button pressed, and the sign-in screen the app opened. */
    private static AuthenticatorActivity fromWelcomeDialog(int button) {
        // The bookshelf is recreated once while the dialog shows; the check that exactly one
        // dialog is showing catches a recreation that shows a second one.
        Robolectric.buildActivity(BookshelfActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Intent signIn = AppRun.nextStarted();
        // Built from the intent the app started, so any extras it put there reach the sign-in
        // screen.
        return Robolectric.buildActivity(AuthenticatorActivity.class, signIn).setup().get();
    }

    private static void submitRegistration(Activity reg, String name, String email, String password, String confirm) {
        type(reg, R.id.name_field, name);
        type(reg, R.id.email_field, email);
        type(reg, R.id.password_field, password);
        type(reg, R.id.confirm_password_field, confirm);
        reg.findViewById(R.id.submit_registration).performClick();
        // One looper pass lets the validation toast show before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Signed in as AuthManager.logIn leaves the app, with this password (the collection sync it starts runs too). */
    private static void signedIn(String password) {
        AuthManager.Companion.getInstance().logIn(ONE, password);
    }

    private static String authMenuTitle(Activity activity) {
        // onPrepareOptionsMenu runs after onCreateOptionsMenu, so the auth item's title reflects
        // the current login, as on a real menu.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.toggle_auth_menu_item).getTitle().toString();
    }

    private static String dialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Null both when no dialog exists and when the latest one was dismissed, so waits keep
        // polling.
        if (d == null || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        // android.R.id.message is the message view of an AlertDialog; dialogs without one give
        // null.
        return message == null ? null : message.getText().toString();
    }

    private static int count(android.net.Uri uri) {
        return count(uri, null);
    }

    private static int count(android.net.Uri uri, String where) {
        // A null selection counts every row at the URI; the cursor is closed by
        // try-with-resources.
        try (Cursor c = AppRun.app().getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** What the server answers test_authentication for these credentials. */
    private int status(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/v5/test_authentication").openConnection();
        // HTTP Basic authentication: the UTF-8 bytes of email:password, Base64-encoded.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try {
            // getResponseCode returns error statuses such as 403 as numbers, so a refusal reaches
            // the assertion.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private static SharedPreferences prefs() {
        // The same default preferences AppRun.pointAt writes server_url into, where the app keeps
        // its login.
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app());
    }
}
