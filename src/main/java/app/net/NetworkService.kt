/*
 * Wraps a Retrofit DigitalApi so each server call returns either a status or a ResponseData, and
 * exceptions from the api call are caught. The init block builds an OkHttp client and a Retrofit
 * instance whose base URL comes from CatalogUrl.getServerUrl. It uses the scalars converter, so
 * reply bodies arrive as plain strings. Each suspend method calls one api endpoint inside try and
 * logs failures through AppLogger. When the call throws, it returns null, or -1 for
 * getAuthVerification. Otherwise the status, body and headers are copied into ResponseData, with
 * the body dropped for calls that only need a status.
 */
package app.net

import app.util.AppLogger
import com.altevan.digital.DHApplication
import com.altevan.digital.auth.AuthManager
import okhttp3.OkHttpClient
import org.apache.commons.lang3.StringUtils
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.net.HttpURLConnection

object NetworkService {
    private const val LOG_TAG = "examplecorp.networkscalarservice"

    private val api: DigitalApi

    init {
        val okHttpClient = OkHttpClient.Builder().build()

        val retrofit = Retrofit.Builder()
            .baseUrl(CatalogUrl.getServerUrl(DHApplication.getInstance()!!, "https://digital.examplecorp.example/"))
            .client(okHttpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()

        api = retrofit.create(DigitalApi::class.java)
    }

    /**
     * For calls whose body is not used: content is always null and only the status and headers,
     * each name's first value, are kept.
     */
    private fun <T> Response<T>.toResponseData(): ResponseData {
        // toMultimap maps each header name to a list of values, and only the first is kept.
        // Repeated headers, such as several Set-Cookie lines, therefore lose all but one value.
        val headers = this.headers().toMultimap().mapValues { it.value.first() }
        return ResponseData(this.code(), null, headers)
    }

    /**
     * Returns the HTTP status of the reply, and -1 on an exception. Any code other than 200 is
     * logged as a failure but still returned.
     */
    suspend fun getAuthVerification(headers: Map<String, String>): Int {
        // A thrown exception returns -1 straight away, so callers can tell it apart from any HTTP
        // status.
        val response = try {
            api.testAuthentication(headers)
        } catch (ex: Exception) {
            AppLogger.reportError(LOG_TAG, "Auth verification failed -1!")
            return -1
        }
        // isSuccessful covers the whole 2xx range. A reply such as 204 is therefore logged as a
        // failure, yet its body is still processed and its code returned.
        if (response.isSuccessful) {
            if (response.code() != HttpURLConnection.HTTP_OK) {
                AppLogger.reportError(LOG_TAG, "Auth verification failed ${response.code()}!")
            }
            // process target username
            val targetUser = response.body() as String? ?: return response.code()
            // Only a non-empty body other than the literal "No" is stored in AuthManager as the
            // user name.
            if (!StringUtils.isEmpty(targetUser) && targetUser != "No") {
                AuthManager.getInstance().setTrueDjangoUsername(targetUser)
            }
            return response.code()
        } else {
            AppLogger.reportError(LOG_TAG, "Auth verification failed ${response.code()}!")
        }
        return response.code()
    }

    suspend fun postRegisterNewUser(fields: Map<String, String>): ResponseData? {
        val response = try {
            api.register(fields)
        } catch (ex: Exception) {
            AppLogger.reportError(LOG_TAG, "No response returned from register new user")
            return null
        } // end catch

        // If the call returned no Response object, the same message as on the exception path is
        // logged and null is returned.
        return if (response != null) {
            val headers = response.headers().toMultimap().mapValues { it.value.first() }
            // Any status is passed through together with its body, so callers must check status
            // themselves.
            ResponseData(response.code(), response.body() as String?, headers)
        } else {
            AppLogger.reportError(LOG_TAG, "No response returned from register new user")
            null
        } // end else
    }

    suspend fun postUserBookProgress(
        uuid: String,
        page: Int,
        viewPort: Int,
        headers: Map<String, String>
    ): ResponseData? {
        val response = try {
            api.updatePageProgress(uuid, page, viewPort, headers)
        } catch (ex: Exception) {
            AppLogger.reportError(LOG_TAG, "No response returned from postUserBookProgress")
            return null
        } // end catch

        // Any status other than 200, including other 2xx codes, is logged and turned into null. A
        // non-null result therefore always carries status 200.
        if (response.code() != HttpURLConnection.HTTP_OK) {
            AppLogger.reportError(LOG_TAG, "post user book progress failed with http code: ${response.code()}")
            return null
        }

        return response.toResponseData()
    }

    /**
     * Passes the signed data and signature to verifyPurchase unchanged and returns the reply for
     * any status.
     */
    suspend fun postVerifyBook(
        signedData: String,
        signature: String,
        headers: Map<String, String>
    ): ResponseData? {
        val response = try {
            api.verifyPurchase(signedData, signature, headers)
        } catch (ex: Exception) {
            AppLogger.reportError(LOG_TAG, "Purchase verification failed: Dungeon response was null.")
            return null
        } // end catch

        // Pass back the response.
        return ResponseData(response.code(), response.body() as String?, response.headers().toMultimap().mapValues { it.value.first() })
    }

    /**
     * Sends only the email, with no extra headers, unlike the other calls.
     */
    suspend fun resetPassword(email: String): ResponseData? {
        val response = try {
            api.resetPassword(email)
        } catch (ex: Exception) {
            AppLogger.reportError(LOG_TAG, "No response returned from resetPassword")
            return null
        } // end catch
        // Any status yields a ResponseData. For error replies Retrofit leaves body null, so
        // content is null there.
        return ResponseData(response.code(), response.body(), response.headers().toMultimap().mapValues { it.value.first() })
    }

    suspend fun sendInstallDetails(headers: Map<String, String>): ResponseData? {
        val response = try {
            api.sendInstallDetails(headers)
        } catch (ex: Exception) {
            AppLogger.reportError(LOG_TAG, "No response returned from postUserBookProgress")
            return null
        } // end catch
        // Only status and headers are returned; toResponseData discards the reply body.
        return response.toResponseData()
    }
} // end class NetworkService
