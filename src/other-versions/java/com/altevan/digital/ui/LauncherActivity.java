/*
 * Shows a splash screen, then either opens the home screen or asks a signed-out user to sign in,
 * sign up or continue. In onCreate a background thread handles installation details and then posts
 * the splash runnable on mHandler, which runs on the main thread after DEFAULT_SPLASH_TIMEOUT.
 * That runnable reads OPT_SHOW_WELCOME_DIALOG and AuthManager to choose between the welcome dialog
 * built in onCreateDialog and the home screen. onDestroy sets mDestroyed and clears the handler so
 * a late runnable does nothing.
 */
package com.altevan.digital.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.altevan.digital.R;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.auth.Authenticator;
import com.altevan.digital.auth.AuthenticatorActivity;
import com.altevan.digital.util.Constants;
import com.altevan.digital.util.InstallationDetails;
import com.altevan.digital.util.OptionsItemManager;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Launcher activity shows the splash screen and then starts the home
 * activity. It is also used to decide whether to show the
 * sign-in dialog in onCreateDialog() method.
 * 
 */
public class LauncherActivity extends Activity implements Constants {
    /**
     * Preference key for showing the welcome dialog; a missing value counts as true, and the
     * dialog's buttons commit false.
     */
    public static final String OPT_SHOW_WELCOME_DIALOG = "show_welcome_dialog";

    /*
     * Default Splash Screen Timeout
     */
    public static final int DEFAULT_SPLASH_TIMEOUT = 2500;

    /*
     * Dialog ids
     */
    public static final int DIALOG_PROMPT_SIGN_IN_ID = 0;

    /*
     * Handler for leaving the splash screen after the timeout
     */
    private final Handler mHandler = new Handler();

    /*
     * Set in onDestroy so that a late splash runnable does nothing
     */
    private boolean mDestroyed = false;

    /*
     * Analytics tracker and shared preferences
     */
    private GoogleAnalyticsTracker mTracker;
    /**
     * Default shared preferences, written by the background thread and by the dialog buttons.
     */
    private SharedPreferences mSharedPreferences;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // Start tracking user page views.
        mTracker = GoogleAnalyticsTracker.getInstance();
        // Opens an analytics session with a dispatch period of 30 seconds.
        mTracker.startNewSession("UA-00000000-0", 30, this);
        // The tracker returned here replaces the instance, so all later events and page views go
        // through it.
        mTracker = SettingsActivity.initTrackerWithUserData(getApplicationContext(), mTracker);

        // Get default instance of AuthManager
        final AuthManager am = AuthManager.getInstance(getApplicationContext());

        // Check mSharedPreferences and whether the user has signed in or not before showing the
        // welcome dialog.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Captured so the anonymous runnables and listeners can pass this activity as a Context.
        final Activity activity = this;
        final Runnable runnable = new Runnable() {
            public void run() {
                // Drops any other pending copy of this runnable so the choice below is made at
                // most once per post.
                mHandler.removeCallbacks(this);
                // onDestroy only clears callbacks already queued; the background thread can still
                // post afterwards, and this flag stops such a late run from showing a dialog or
                // starting an activity.
                if (mDestroyed) {
                    return;
                }

                // The dialog needs both conditions: the flag unset or still true, and nobody
                // signed in. A signed-in user, or one who already pressed a dialog button, goes
                // straight to the home screen.
                if (mSharedPreferences.getBoolean(OPT_SHOW_WELCOME_DIALOG, true)
                        && !am.isSignedIn()) {
                    showDialog(DIALOG_PROMPT_SIGN_IN_ID);
                    mTracker.trackEvent("welcome", "show dialog", null, 1);
                }
                // if user is signed in or user chose not to sign in, start main activity
                else {
                    OptionsItemManager.startHomeActivity((Context) activity);
                }
            }
        };
        // Installation details are built off the main thread; the splash timeout only starts once
        // this work has finished, so the splash lasts this work plus 2500 ms.
        new Thread(new Runnable() {
            public void run() {
                // READ STATUS
                boolean needToRegisteredInstallDetails = mSharedPreferences.getBoolean(
                        "need_to_register_details", true);

                // The flag defaults to true, so a fresh install always runs this branch.
                if (needToRegisteredInstallDetails) {
                    InstallationDetails installDetails = InstallationDetails
                            .initialize((Context) activity);
                    String installDetailsCookieString = installDetails
                            .toCookieEncodedJsonString();
                    // USER HAS SIGNED IN
                    if (am.isSignedIn()) {
                        // READ USER CREDENTIAL
                        String username = am.getActiveAccount().name;
                        // With an account present, the stored name and password are turned into a
                        // basic auth token so the details can be sent at once.
                        String password = am.getActiveAccountPassword();
                        String authToken = Authenticator.getBasicAuthToken(username,
                                password);
                        InstallationDetails.sendInstallDetailsIfNeeded((Context) activity, authToken);
                    } else {
                        // SAVE INSTALL DATA IN PREF
                        SharedPreferences.Editor editor = mSharedPreferences.edit();

                        // Without an account, the cookie-encoded JSON is kept in preferences under
                        // this key instead of being sent.
                        editor.putString("installation_details_cookie_value",
                                installDetailsCookieString);
                        editor.commit();
                    }
                }
                // mHandler was created on the main thread, so although this call runs on the
                // worker thread, the runnable runs on the main thread where dialogs and activity
                // starts are allowed.
                mHandler.postDelayed(runnable, DEFAULT_SPLASH_TIMEOUT);
            }

        }).start();

    }

    public void onResume() {
        super.onResume();
        // Counts a page view each time the screen returns to the foreground, not only on creation.
        mTracker.trackPageView("/launch");
    }

    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // A null token removes every pending callback and message, including a splash runnable
        // already posted.
        mHandler.removeCallbacksAndMessages(null);

        // Stop the tracker when it is no longer needed.
        mTracker.stopSession();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROMPT_SIGN_IN_ID:
                // The flag is staged here but written only when a button is pressed; dismissing
                // the dialog any other way leaves it unchanged.
                final SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean(OPT_SHOW_WELCOME_DIALOG, false);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.welcome_dialog_title);
                builder.setMessage(R.string.welcome_dialog_text);
                // With cancel disabled, the back key cannot close the dialog, so the user must
                // pick one of the three buttons.
                builder.setCancelable(false);

                final Activity activity = this;
                builder.setPositiveButton(R.string.welcome_dialog_positive_button_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mTracker.trackEvent("welcome", "log in", null, 1);

                                editor.commit();

                                Intent loginIntent = new Intent((Context) activity,
                                        AuthenticatorActivity.class);
                                // Asks the sign-in screen to continue to the main screen after
                                // signing in.
                                loginIntent.putExtra("redirect_to_main",
                                        true);
                                startActivity(loginIntent);
                            }
                        });

                builder.setNeutralButton(R.string.welcome_dialog_neutral_button_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mTracker.trackEvent("welcome", "sign up", null, 1);

                                editor.commit();

                                Intent registerIntent = new Intent((Context) activity,
                                        AuthenticatorActivity.class);
                                // Same sign-in activity as the positive button, but the extra
                                // switches it to registering a new account.
                                registerIntent.putExtra(
                                        "registerNewUser", true);
                                registerIntent.putExtra(
                                        "redirect_to_main", true);
                                startActivity(registerIntent);
                            }
                        });

                builder.setNegativeButton(R.string.welcome_dialog_negative_button_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mTracker.trackEvent("welcome", "later", null, 1);

                                editor.commit(); // the welcome dialog is not shown again
                                dialog.dismiss();
                                // Continuing without an account goes straight to the home screen,
                                // as the splash runnable does for signed-in users.
                                OptionsItemManager.startHomeActivity((Context) activity);
                            }
                        });

                dialog = builder.create();
                break;
            default:
                // Ids other than DIALOG_PROMPT_SIGN_IN_ID produce no dialog.
                dialog = null;
                break;
        }

        return dialog;
    }
}
