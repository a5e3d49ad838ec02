/*
 * Decides whether a Play Billing purchase counts as owned. verifyPurchase rejects purchases that
 * lack signed JSON or a signature, then looks up the product's is_owned flag in the local book
 * provider. Only when that lookup finds no ownership does it ask the server through DigitalClient.
 * The remote path first needs the server to report the signature as valid. It then combines the
 * purchaseState from the signed JSON with a per-product permission flag from the server reply, and
 * both must agree. No state is kept between calls.
 */
package app.billing

import android.app.Application
import android.content.Context
import android.text.TextUtils
import app.net.DigitalClient
import app.util.AppLogger
import app.util.BookListUtils
import com.android.billingclient.api.Purchase
import com.altevan.digital.provider.BookContract
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

object PurchaseVerifier {

    private const val TAG = "ExampleVendor.IABUtil/Security"

    enum class PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        companion object {
            /**
             * Maps by ordinal: 0 is PURCHASED, 1 is CANCELED and 2 is REFUNDED. Any other index,
             * such as 5 or -1, falls back to CANCELED, so an unknown state is never treated as
             * purchased.
             */
            fun fromIndex(index: Int): PurchaseState {
                return entries.getOrElse(index) { CANCELED }
            }
        }
    }

    /**
     * Verifies a purchase by first checking locally for an ownership confirmation,
     * and if that fails, resorting to a remote confirmation.
     *
     * @param application application context
     * @param purchase    The purchase to check.
     * @return true if the book is verified as owned, false otherwise.
     */
    suspend fun verifyPurchase(application: Application, purchase: Purchase): Boolean {
        val appContext = application.applicationContext
        val signatureBase64 = purchase.signature
        val signedData = purchase.originalJson

        // Both strings are needed later: the signed JSON supplies the product id for the local
        // lookup, and the signature goes to the server along with it.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signatureBase64)) {
            AppLogger.reportError(TAG, "Purchase verification failed: missing data.")
            return false
        }

        // First check locally
        val verifiedLocally = verifyOwnershipLocally(appContext, signedData)
        // A local ownership match returns true without any network call.
        if (verifiedLocally) {
            return true
        }

        // if that fails, send the request to the server.
        return verifyRemoteBook(signedData, signatureBase64)
    }

    private suspend fun verifyRemoteBook(
        signedData: String,
        signatureBase64: String
    ): Boolean {
        AppLogger.info(TAG, "Attempting to verify ownership remotely")
        var verified = false

        // Skip verification for data that isn't signed
        var responseAsJSON: JSONObject? = null
        if (!TextUtils.isEmpty(signatureBase64)) {
            val requestParams = listOf(
                Pair("signed_data", signedData),
                Pair("signature", signatureBase64)
            )

            val response =
                DigitalClient.getInstance().verifyPurchase(signedData, signatureBase64)

            AppLogger.debug(
                TAG,
                "Please, ches-its, please print the status code: ${response?.status}"
            )

            if (response != null) {
                // verified becomes true only on HTTP 200 with a body that parses to JSON whose
                // "valid" is true. A null body, malformed JSON or a missing key throws inside the
                // try, is logged, and leaves verified false.
                if (response.status == HttpURLConnection.HTTP_OK) {
                    try {
                        responseAsJSON = JSONObject(response.content!!)
                        verified = responseAsJSON.getBoolean("valid")
                    } catch (e: Exception) {
                        AppLogger.error(
                            TAG,
                            "Purchase verification failed: error parsing json response",
                            e
                        )
                    }
                } else {
                    AppLogger.reportError(
                        TAG,
                        "Purchase verification Error, server status code: ${response.status}"
                    )
                }
            } else {
                AppLogger.reportError(
                    TAG,
                    "Purchase verification failed: Dungeon response was null."
                )
            }
            // Every failure above ends here with false, so the purchase-state and permission
            // checks below run only after the server has accepted the signature.
            if (!verified) {
                AppLogger.reportError(
                    TAG,
                    "Purchase verification failed: signature does not match data. , server status code: ${response?.status ?: null}\""
                )
                return false
            }
        }

        // Verify purchase state from local purchase json
        val object1: JSONObject
        try {
            object1 = JSONObject(signedData)
        } catch (e: JSONException) {
            AppLogger.reportError(
                TAG,
                "Purchase verification failed: JSONException: ${e.message}"
            )
            return false
        }
        val purchaseState = object1.getInt("purchaseState")
        val state = PurchaseState.fromIndex(purchaseState)

        val productId = object1.getString("productId")
        // Server reply keys are prefixed with the product id: for productId "book_1" it reads
        // "book_1_permission_granted" and "book_1_message". An absent key means no permission and
        // an empty message.
        val hasPermission = if (responseAsJSON!!.has("${productId}_permission_granted")) {
            responseAsJSON.getBoolean("${productId}_permission_granted")
        } else {
            false
        }

        val serverMessage = if (responseAsJSON.has("${productId}_message")) {
            responseAsJSON.getString("${productId}_message")
        } else {
            ""
        }

        // Both conditions must hold. For example, a granted permission with purchaseState 1
        // (CANCELED) still yields false.
        verified = hasPermission && state == PurchaseState.PURCHASED

        if (!verified) {
            AppLogger.info(
                TAG,
                "Remote verification failed. maybe there's a message: \"$serverMessage\""
            )
        }

        if (verified) {
            AppLogger.info(
                TAG,
                "Remote verification successful for: $productId"
            )
        } else {
            AppLogger.info(
                TAG,
                "Remote verification failed for: $productId"
            )
        }

        return verified
    }

    private suspend fun verifyOwnershipLocally(context: Context, signedData: String): Boolean {
        try {
            AppLogger.debug(TAG, "Attempting to verify ownership locally")
            val json = JSONObject(signedData)
            val productId = json.getString("productId")

            // The product id is first mapped to a book uuid, and that book's provider URI is then
            // queried for the is_owned column alone.
            val uuid = BookListUtils.findBookUuid(context.contentResolver, productId)
            val bookUri = BookContract.BookEntry.getBookUri(uuid)
            val cursor = context.contentResolver.query(
                bookUri,
                arrayOf("is_owned"),
                null,
                null,
                null
            )
            val ownedColumn = cursor?.getColumnIndex("is_owned")
            // Ownership needs a first row, a found column and a stored value above zero; any other
            // outcome counts as not owned.
            val isOwned = if (cursor!!.moveToFirst()
                && ownedColumn != null && ownedColumn >= 0
            ) {
                cursor.getInt(ownedColumn) > 0
            } else {
                false
            }
            cursor.close()

            if (isOwned) {
                AppLogger.debug(TAG, "Local verification successful for: $uuid")
                return true
            }
            AppLogger.debug(
                TAG,
                "Couldn't verify locally. Sending request to server for: $uuid"
            )
        } catch (je: JSONException) {
            AppLogger.error(
                TAG,
                "Something went wrong trying to verify locally. But we'll still try the server.",
                je
            )
        } catch (ne: NullPointerException) {
            AppLogger.error(
                TAG,
                "Null Pointer Except while trying to verify ownership locally.",
                ne
            )
        }
        // JSON and null-pointer failures are only logged and fall through to false, so
        // verifyPurchase still goes on to the server. Other exception types are not caught here
        // and propagate to the caller.
        return false
    }
}
