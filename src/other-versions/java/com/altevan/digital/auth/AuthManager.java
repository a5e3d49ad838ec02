package com.altevan.digital.auth;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import com.altevan.digital.R;
import com.altevan.digital.net.DungeonHTTPClient;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookListService;
import com.altevan.digital.settings.SettingsUtils;
import com.altevan.digital.util.Constants;
import com.altevan.digital.util.DHLog;

import org.apache.commons.lang3.StringUtils;

public class AuthManager implements Constants {
    private static AuthManager sInstance;

    public static final String USER_NAME_KEY = "AlteVanAccount";
    public static final String TOKEN_KEY = "AlteVanAuthToken";
    public static final String TRUE_DJANGO_USER_NAME = "AlteVanTrueDjangoUserName";

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    private AuthManager(Context context) {
        try {
            mContext = context.getApplicationContext();
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        } catch (NullPointerException e) {
            throw new NullPointerException("AuthManager received a null context!");
        }
    }

    public static synchronized AuthManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthManager(context);
        }

        return sInstance;
    }

    /**
     * Description: a clean method for doing the simplest parts of logging in the user
     * Pre: username and password passed to the manager
     *
     * @param username The username of the user
     * @param password The password of the user
     */
    public synchronized void logIn(String username, String password) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TOKEN_KEY, generateAuthToken(username, password));
        editor.putString(USER_NAME_KEY, username);
        editor.commit();

        Intent serviceIntent = new Intent(mContext, BookListService.class);
        serviceIntent.setAction("com.altevan.digital.ACTION_SYNC_COLLECTION");
        mContext.startService(serviceIntent);
    }

    /**
     * Description: a clean method for doing the simplest parts of logging out the user
     */
    public synchronized void logOut() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(USER_NAME_KEY);
        editor.remove(TOKEN_KEY);
        editor.remove(TRUE_DJANGO_USER_NAME);
        editor.putInt("collection_total_book_count", 0);
        editor.commit();

        ContentValues userData = new ContentValues();
        userData.put("is_owned", false);
        userData.put("is_dirty", false);
        userData.put("is_purchasing", false);
        userData.put("user_is_new", false);
        userData.put("page_index", 0);
        userData.put("viewport_index", 0);
        userData.put("modified_at", "1979-01-01 00:00:00");
        mContext.getContentResolver().update(BookContract.UserData.CONTENT_URI, userData, null,
                null);

        // Reset the owned book counts
        ContentValues brands = new ContentValues();
        brands.put("brand_owned_books_count", 0);
        mContext.getContentResolver().update(BookContract.Brands.CONTENT_URI, brands, null, null);

        ContentValues series = new ContentValues();
        series.put("series_owned_books_count", 0);
        mContext.getContentResolver().update(BookContract.Series.CONTENT_URI, series, null, null);

        ContentValues volumes = new ContentValues();
        volumes.put("volume_owned_books_count", 0);
        mContext.getContentResolver().update(BookContract.Volumes.CONTENT_URI, volumes, null, null);

        // Delete all out-of-band books
        mContext.getContentResolver().delete(BookContract.Books.CONTENT_URI, "is_out_of_band"
                + "= ?", new String[]{"1"});

        Intent serviceIntent = new Intent(mContext, BookListService.class);
        serviceIntent.setAction("com.altevan.digital.ACTION_SYNC_COLLECTION");
        mContext.startService(serviceIntent);
    }

    /**
     * Description: returns whether or not the user is signed in
     */
    public boolean isSignedIn() {
        boolean isLoggedIn = false;

        if (this.getAuthToken() != null) {
            isLoggedIn = true;
        }

        return isLoggedIn;
    }

    /**
     * Description: check against the server to see if the user is still logged in
     */
    public void verifyServerLogin() {
        verifyServerLogin(false);
    }

    /**
     * Description: check against the server to see if the user is still logged in
     *
     * @param delay If true, wait for the response to complete before continuing
     */
    public void verifyServerLogin(boolean delay) {
        final Runnable logOutToast = new Runnable() {
            public void run() {
                Toast.makeText(mContext, mContext.getString(R.string.loggedout),
                        Toast.LENGTH_LONG).show();
            }
        };

        final Handler handler = new Handler();

        Object lock = new Object();

        DHLog.d("AlteVan", "Verifying credentials on the server");
        Thread verifyThread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    String token = getAuthToken();

                    if (!StringUtils.isEmpty(token)
                            && DungeonHTTPClient.isConnected(mContext)) {
                        DungeonHTTPClient httpClient = new DungeonHTTPClient(
                                SettingsUtils.getUserAgent(mContext),
                                AuthManager.getInstance(mContext),
                                mContext
                        );

                        int status = httpClient.getBasicAuthVerification(
                                getAuthToken(), mContext);

                        if (status == 403) {
                            if (isSignedIn()) {
                                logOut();
                                handler.post(logOutToast);
                            }
                        }
                    }
                }
            }

        });
        verifyThread.start();

        if (delay) {
            try {
                // Blocks until the verification thread has finished
                verifyThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Description: grab the authentication token if it exists
     */
    public String getAuthToken() {
        return mSharedPreferences.getString(TOKEN_KEY, null);
    }

    /**
     * Description: generate authentication token from base64 encoded data
     */
    public static String generateAuthToken(String username, String password) {
        String basicCredentials = username + ":" + password;
        try {
            return new String(Base64.encode(basicCredentials.getBytes(), Base64.NO_WRAP));
        } catch (NoClassDefFoundError e) {
            DHLog.d("AlteVan", "Could not load Base64 lib, falling back to legacy class!");
            return new String(com.altevan.digital.util.Base64.encode(
                    basicCredentials.getBytes(), 2));
        }
    }

    /**
     * Description: grab the username if it exists
     */
    public String getUserName() {
        return mSharedPreferences.getString(USER_NAME_KEY, null);
    }

    /**
     * Description: grab the true Django username if it exists
     */
    public String getTrueDjangoUsername() {
        return mSharedPreferences.getString(TRUE_DJANGO_USER_NAME, null);
    }

    /**
     * Description: set the true Django username
     *
     * @param username The true username for the user
     */
    public void setTrueDjangoUsername(String username) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TRUE_DJANGO_USER_NAME, username);
        editor.commit();
    }
}
