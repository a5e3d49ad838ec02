/*
 * Decides whether a Google in-app purchase should unlock a book. verifyPurchase rejects empty
 * input, then tries verifyLocalBook, which reads the productId from the purchase JSON, maps it
 * through an override UUID when one exists and checks the is_owned column of the local book row.
 * Only when that check fails does verifyRemoteBook POST the signed data and signature to the
 * verification URL. A remote pass needs the server's valid flag, a per-product permission flag in
 * the server reply, a PURCHASED state and a developer payload equal to the stored user name that
 * getDeveloperPayload returns, which may first trigger a server login.
 */
package com.altevan.IABUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.altevan.digital.R;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.net.DungeonHTTPClient;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.settings.SettingsUtils;
import com.altevan.digital.util.BookListUtils;
import com.altevan.digital.util.DHLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase verification: ownership is checked locally first, then the
 * purchase is posted to the verification server.
 */
public class Security {

    private static final String TAG = "AlteVan.IABUtil/Security";
    public static final String DUNGEON_SERVER_DOMAIN = "books.vendor.example";

    public static final String PURCHASE_VERIFICATION_URL = "https://" + DUNGEON_SERVER_DOMAIN +
            "/purchase_verification/verify_google_iabv3/";

    /**
     * Keys read from the server's JSON reply; the two suffixes are appended to the productId, so
     * for productId "abc" the reply is read at "abc_permission_granted" and "abc_message".
     */
    public static final String PURCHASE_VALIDATION_FIELD_VALID = "valid";
    public static final String PURCHASE_VALIDATION_PRODUCT_SUFFIX_PERMISSION = "_permission_granted";
    public static final String PURCHASE_VALIDATION_PRODUCT_SUFFIX_MESSAGE = "_message";

    /**
     * Verifies that the data was signed with the given signature
     *
     * @param signedData the signed JSON string (signed, not encrypted)
     * @return whether the data was successfully verified.
     */
    public static boolean verifyPurchase(Context context, String signedData, String signature) {

        // Empty data or signature fails at once, before any database or network work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            DHLog.e(TAG, "Purchase verification failed: missing data.", context);
            return false;
        }

        // Short-circuit: the server is contacted only when the local check returns false.
        return verifyLocalBook(context, signedData) || verifyRemoteBook(context, signedData, signature);
    }

    private static boolean verifyLocalBook(Context context, String signedData) {

        DHLog.d(TAG, "Attempting to verify ownership locally");
        try {
            JSONObject jsonData = new JSONObject(signedData);
            String productIdFromGooglePurchase = jsonData.getString("productId");;
            String bookUuidFromOverride = BookListUtils.getBookUuidFromOverrideUuid(context.getContentResolver(), productIdFromGooglePurchase);
            // With no override row, the productId itself is used as the book UUID.
            String bookUuid = (bookUuidFromOverride != null) ? bookUuidFromOverride : productIdFromGooglePurchase;
            Uri bookUri = BookContract.Books.getBookUri(bookUuid);
            Cursor cursor = context.getContentResolver().query(bookUri, new String[]{"is_owned"}, null, null, null);
            boolean isOwned = false;
            // No matching row leaves isOwned false; any positive is_owned value counts as owned.
            if (cursor.moveToFirst()){
                int is_owned = cursor.getInt(cursor.getColumnIndex("is_owned"));
                isOwned = is_owned > 0;
            }
            cursor.close();
            if (isOwned){
                DHLog.d(TAG, "Local verification successful for: " + bookUuid);
                return isOwned;
            }
            DHLog.d(TAG, "Couldn't verify locally. Sending request to server for: " + bookUuid);
        } catch (JSONException e) {
            DHLog.e(TAG, "Something went wrong trying to verify locally. But we'll still try the server.", e, context);
        } catch (NullPointerException e){
            DHLog.e(TAG, "Null Pointer Except while trying to verify ownership locally.", e, context);
        }
        return false;
    }

    // Post the purchase to the verification server and verify it there
    private static boolean verifyRemoteBook(Context context, String signedData, String signature) {

        DHLog.i(TAG, "Attempting to verify ownership remotely");
        // Starting false means a null response, a non-200 status or an unparsable body all end in
        // the false return after the client is destroyed.
        boolean signatureMatches = false;
        JSONObject jsonData = null;

        if (!TextUtils.isEmpty(signature)) {
            DungeonHTTPClient client = new DungeonHTTPClient(SettingsUtils.getUserAgent(context), AuthManager.getInstance(context), context);
            HttpResponse response = postPurchaseVerification(signedData, signature, client);
            if (response != null) {

                StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == 200) {

                    final String responseString = client.getResponseAsString(response);

                    try {
                        jsonData = new JSONObject(responseString);
                        // getBoolean throws when "valid" is missing or not a boolean, which the
                        // catch below treats as a failed verification.
                        signatureMatches = jsonData.getBoolean(PURCHASE_VALIDATION_FIELD_VALID);

                    } catch (Exception e) {
                        // The status and raw body are logged to Crashlytics so a parse failure can
                        // be diagnosed.
                        Crashlytics.log("status code is: " + statusLine.toString());
                        Crashlytics.log("response string is: " + responseString);
                        Crashlytics.log(Log.ERROR, TAG, "Purchase verification failed: error parsing json response. " + e.getMessage());
                        DHLog.e(TAG, "Purchase verification failed: error parsing json response", e, context);
                    }

                } else {

                    DHLog.e(TAG, "Purchase verification Error, server status code: " + Integer.toString(statusLine.getStatusCode()), context);
                }
            } else {

                DHLog.e(TAG, "Purchase verification failed: Dungeon response was null.", context);
            }
            // release the client's connections
            client.destroy();

            if (!signatureMatches) {
                DHLog.e(TAG, "Purchase verification failed: signature does not match data.", context);
                return false;
            }
        }

        String productId = "";
        try {
            JSONObject jObject = new JSONObject(signedData);

            // Integer states are mapped through PurchaseState.valueOf, so an out-of-range value
            // becomes CANCELED and fails below.
            PurchaseState purchaseState = PurchaseState.valueOf(jObject.getInt("purchaseState"));
            productId = jObject.getString("productId");

            // A missing permission key counts as not granted, and a missing message becomes empty.
            boolean permissionGranted = jsonData.has(productId + PURCHASE_VALIDATION_PRODUCT_SUFFIX_PERMISSION) ? jsonData.getBoolean(productId + PURCHASE_VALIDATION_PRODUCT_SUFFIX_PERMISSION) : false;
            String message = jsonData.has(productId + PURCHASE_VALIDATION_PRODUCT_SUFFIX_MESSAGE) ? jsonData.getString(productId + PURCHASE_VALIDATION_PRODUCT_SUFFIX_MESSAGE) : "";
            // getString throws JSONException when the purchase has no developerPayload, which ends
            // in a false return.
            String developerPayload = jObject.getString("developerPayload");

            boolean isValidPayload = verifyDeveloperPayload(developerPayload, context);

            // All four conditions must hold; with valid true, permission granted and state 0
            // (PURCHASED), a payload that differs from the stored user name still gives false.
            boolean isValid = signatureMatches && permissionGranted && purchaseState == PurchaseState.PURCHASED && isValidPayload;
            if(!isValid){
                DHLog.i(TAG, "Remote verification failed. maybe there's a message: \"" + message + "\"");
                DHLog.i(TAG, "Remote verification failed for: " + productId);
            }
            else {
                DHLog.i(TAG, "Remote verification successful for: " + productId);
            }
            return isValid;

        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, TAG, "Purchase verification failed: JSONException: " + e.getMessage());
            DHLog.e(TAG, "Purchase verification failed: JSONException: " + e.getMessage(), context);
            return false;
        }
    }

    /**
     * Sends the two values as the form fields signed_data and signature and returns the response
     * unchanged; verifyRemoteBook handles a null result.
     */
    public static HttpResponse postPurchaseVerification(String signedData, String signature, DungeonHTTPClient dungeonHTTPClient) {
        // Construct the POST request
        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("signed_data", signedData));
        nameValuePairs.add(new BasicNameValuePair("signature", signature));

        HttpResponse response = dungeonHTTPClient.restApiPost(PURCHASE_VERIFICATION_URL, nameValuePairs, true);
        return response;
    }

    /**
     * Constant order matters because valueOf(int) indexes values(): 0 is PURCHASED, 1 CANCELED, 2
     * REFUNDED.
     */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        // Turn purchaseState value into a PurchaseState object
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            // For example, -1 or 5 maps to CANCELED, so an unknown state never counts as
            // purchased.
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    public static String getDeveloperPayload(final Context context) {

        SharedPreferences prefs = null;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        } catch (NullPointerException e) {
            DHLog.e(TAG, "Couldn't verify developer payload, probably due to null context", e, context);
            return "";
        }

        // The payload is the stored user name; when present, it is returned without contacting
        // AuthManager.
        String developerPayload = prefs.getString("AlteVanTrueDjangoUserName", null);
        if (developerPayload != null) {
            return developerPayload;
        } else {

            AuthManager authMan = AuthManager.getInstance(context);
            // After the login check the preference is read again, so a value written during that
            // call is picked up.
            authMan.verifyServerLogin(true);

            developerPayload = prefs.getString("AlteVanTrueDjangoUserName", null);

            // Signed in but still without a name: a toast is posted through a Handler on the
            // calling thread's Looper and an empty string is returned; when not signed in, null is
            // returned instead.
            if (developerPayload == null && authMan.isSignedIn()) {
                Runnable authErrorToast = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.purchase_auth_error), Toast.LENGTH_LONG).show();
                    }
                };
                new Handler().post(authErrorToast);
                return "";
            } else {
                return developerPayload;
            }
        }
    }

    public static boolean verifyDeveloperPayload(String payloadToVerify, Context context) {
        // A null or empty result from getDeveloperPayload never equals a non-empty payload, so the
        // remote check fails in those cases.
        return payloadToVerify.equals(getDeveloperPayload(context));
    }
}
