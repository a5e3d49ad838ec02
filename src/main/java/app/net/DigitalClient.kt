package app.net

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import app.books.BooksResult
import app.books.Book
import app.books.Brand
import app.books.CatalogItem
import app.books.Outcome
import app.books.Resource
import app.books.Result
import app.settings.SettingsUtils
import app.util.AppLogger
import app.util.DeviceUtils
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.provider.BookContract
import com.altevan.digital.util.AnalyticsWrapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException

/**
 * A client for accessing Digital network resources
 * Provides a common interface and simplified access to the Retrofit network resource
 * Delegates most network operations to the DigitalNetworkService, and adds to the
 * types of data needed, as well as constructing request headers for Activities.
 */
class DigitalClient private constructor(private val dispatcher: CoroutineDispatcher) {

    /**
     * Created on first use and shared by every cover download made through this instance.
     */
    private val service by lazy { OkHttpClient() }
    /**
     * Asks the server to verify the given Basic authentication token and returns its result.
     */
    suspend fun verifyToken(token: String): Int {
        // The token is placed after the "Basic " scheme exactly as given; no encoding happens
        // here.
        val headers = hashMapOf<String, String>("Authorization" to "Basic $token")

        return NetworkService.getAuthVerification(headers)
    }

    /**
     * Fetches details about a specific book from the server, and inserts the result
     * into the database. The database inserts are blocking, so don't call this on the UI thread.
     *
     * @param uuid The book uuid the app is looking for.
     * @param context The context of the activity making the request
     * @param lastETag The eTag for the file, if there is one.
     * @param updateETag Receives the book's new eTag, if there is one.
     */
    suspend fun getBookDetails(
        uuid: String,
        context: Context,
        lastETag: String?,
        updateETag: (String) -> Unit
    ) {
        // If-None-Match is sent only when an earlier eTag is known, so the first fetch of a book
        // is unconditional.
        val headers: Map<String, String> =
            if (lastETag != null) hashMapOf("If-None-Match" to lastETag) else emptyMap()

        val service = DigitalNetworkService(context)

        when (val result = service.retrieveBookDetails(uuid, headers)) {
            is Outcome.Failure -> {
                // Failures are only logged. Nothing is inserted, updateETag is not called, and the
                // caller gets no error.
                AppLogger.reportError("Acme.BookListService", result.error)
            }

            is Outcome.Loaded -> {
                // The resource is cast to a single Book; any other resource shape throws
                // ClassCastException here.
                result.result.resource.let { resource ->
                    val book = (resource as Resource.SingleItem<Book>).data

                    // Add book.uuid to book and each creator for content values
                    book.bookUuid = uuid
                    val creators = book.creators
                    // Creators keep their server order: the first gets sortOrder "0", the third
                    // gets "2".
                    creators.forEachIndexed { index, creator ->
                        creator.setSortOrder(index.toString())
                        creator.setCreatorBookUuid(uuid)
                    }

                    val resolver = context.contentResolver
                    val bookValues = ArrayList<ContentValues>()
                    bookValues.add(book.toContentValues(true))
                    val creatorValues = book.creatorValues
                    // The book row is inserted before its creator rows. Both inserts block the
                    // calling thread.
                    resolver.bulkInsert(BookContract.BookEntry.contentUri, bookValues.toTypedArray())
                    resolver.bulkInsert(BookContract.CreatorEntry.contentUri, creatorValues.toTypedArray())

                    // Save the new eTag if there is one
                    book.etag?.let {
                        // This runs only after both inserts have returned, so an eTag is never
                        // handed back before its data is written.
                        updateETag(it)
                    }
                }
            }
        }
    }

    /**
     * Retrieves the client settings from the server and stores the catalog and featured URLs
     * in the preferences.
     */
    suspend fun getClientSettings(context: Context) {
        val service = DigitalNetworkService(context)
        // A null settings result ends the call and leaves the preferences unchanged.
        val settings = service.getClientSettings() ?: return
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()

        try {
            // CATALOG_URL is the key CatalogUrl.getCatalogUrl reads, so renaming it here breaks
            // catalog fetches.
            editor.putString("CATALOG_URL", settings.catalogUrl)
            editor.putString("FEATURED_URL", settings.featuredUrl)
        } catch (e: JSONException) {
        } finally {
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply()
        }
    }

    /**
     * Asynchronously downloads a bitmap for a ImageView
     *
     * @param url The url of the thumbnail to be fetched
     * @param width The desired width of the image
     */
    suspend fun getCoverImage(url: String, width: Int): Bitmap? = withContext(dispatcher) {
        // The width is appended as a suffix, so "cover" with width 300 is requested as
        // "cover_w_300".
        val m = url + "_w_" + width

        val request = Request.Builder().url(m).build()
        // execute() blocks, which is why this runs on the injected dispatcher (IO for the
        // singleton). use closes the response on every path, and I/O errors still reach the
        // caller.
        service.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                AppLogger.debug("Acme.BookDetailActivity", "Error downloading cover image. code: ${response.code()}")
                return@withContext null
            }

            // decodeStream returns null when the data cannot be decoded, so null covers both HTTP
            // errors and bad image data.
            return@withContext BitmapFactory.decodeStream(response.body()?.byteStream())
        }
    }

    /**
     * Asynchronously fetches the currently configured loading strings from the server
     */
    suspend fun getLoadingStrings(context: Context): List<String>? {
        val service = DigitalNetworkService(context)

        return service.getLoadingStrings()
    }

    /**
     * Asynchronously sends the page number back to the server, marking the user's progress through
     * a particular book.
     *
     * @param uuid The book's unique identifier.
     * @param currentPage The user's page (zero indexed)
     * @param currentViewport The page's viewport (zero indexed)
     */
    suspend fun updatePageProgress(uuid: String, currentPage: Int, currentViewport: Int): ResponseData? {
        // Callers pass zero-indexed values and the server receives them one-based: page 0 and
        // viewport 2 are sent as 1 and 3. Null when the server did not take them.
        return NetworkService.postUserBookProgress(
                uuid, currentPage + 1, currentViewport + 1, authHeaders()
        )
    }

    /**
     * Asynchronous fetch for raw registration data.
     *
     * @param name Name of the person signing up.
     * @param email Email address of the person signing up.
     * @param password Password of the person signing up.
     * @param canOptInNewsletters will be true if the user has opted in to news and information
     */
    suspend fun register(name: String, email: String,
                                 password: String, canOptInNewsletters: Boolean): ResponseData? {
        // The password is sent twice, as password and confirm_password, and the terms field is
        // always included.
        val messageBody = mutableMapOf(
                "name" to name,
                "email" to email,
                "password" to password,
                "confirm_password" to password,
                "tos" to "checked",
                "source" to "android"
        )

        if (canOptInNewsletters) {
            // When the user declines, the opt-in field is left out entirely rather than sent as
            // unchecked.
            messageBody["newsletter_opt_in"] = "checked"
        }

        return NetworkService.postRegisterNewUser(messageBody)
    }

    /**
     * Starts off a background fetch of remote book list data.
     * What is done with the result of the search will be handled by the implementing method.
     *
     * @param searchType The type of search
     * @param context The context for the network service
     * @param brandUuid The uuid of the brand to search within.
     * @param query The book's isbn number or search string passed in by the user.
     */
    suspend fun remoteSearch(searchType: String, context: Context,
                             brandUuid: String?, query: String): Outcome<CatalogItem> {
        // The raw, unencoded query is what gets recorded.
        AnalyticsWrapper.getInstance().lastQuery = query

        val service = DigitalNetworkService(context)

        // The query is part of the URL path; Retrofit's @Path percent-encodes it once, so
        // "batman robin" is sent as "batman%20robin" and "é" as "%C3%A9".
        return service.remoteSearch(searchType, query, brandUuid)
    }

    suspend fun resetPassword(email: String): ResponseData? {
        return NetworkService.resetPassword(email)
    }

    /**
     * Sends the installation details to the server as a cookie.
     *
     * @param content The installation details
     * @return Whether the operation succeeded or not
     */
    suspend fun sendInstallDetails(content: String): Boolean {
        val headers = mutableMapOf<String, String>()

        // authHeaders holds at most the single Authorization entry. With no stored token the
        // request carries only the cookie.
        if (authHeaders().isNotEmpty()) {
            val entry = authHeaders().entries.first()
            headers[entry.key] = entry.value
        }

        // content goes into the cookie value exactly as given, without encoding.
        headers["Cookie"] = "installation_details=$content"

        val response = NetworkService.sendInstallDetails(headers)

        // Only an exact 200 counts as success. A null response or any other status, including 204,
        // returns false.
        return response?.status == 200
    }

    /**
     * Syncs the status of a particular book, given its book_uuid.
     *
     * @param uuid The UUID of the book (as opposed to the record in the database)
     * @param context Activity context used for the network service
     * @return The status of the operation as a Result, or an error if the user is not signed in.
     */
    suspend fun getBookManifest(uuid: String, context: Context): Result {
        val headers = authHeaders()

        // With no stored token, no request is made and an error Result is returned.
        return when (headers.isEmpty()) {
            true -> Result.Error("User not signed in.")
            false -> {
                val service = DigitalNetworkService(context)

                return service.syncSingleBookProgress(uuid, headers)
            }
        }
    }

    /**
     * Asynchronously fetches the main brand list of the user's catalog, as specified in the preferences.
     *
     * @param eTag assists in intelligent caching, via the HTTP header.
     * @return The outcome of fetching the catalog.
     */
    suspend fun getCatalog(context: Context, eTag: String?): Outcome<Brand> {

        // A null eTag yields a null map rather than an empty one.
        val eTagHeader = eTag?.let {
            hashMapOf("If-None-Match" to it)
        }

        // !! throws if the preference read returns null. When nothing is stored, CatalogUrl
        // supplies its default path.
        val catalogUrl = CatalogUrl.getCatalogUrl(context)!!
        val service = DigitalNetworkService(context)

        return service.syncFullCatalog(catalogUrl, eTagHeader ?: emptyMap())
    }

    suspend fun getBrandCatalog(
                brandUuid: String,
                context: Context,
                eTag: String?
            ): Outcome<Brand> {

        val eTagHeader = eTag?.let {
            hashMapOf("If-None-Match" to it)
        }

        val service = DigitalNetworkService(context)

        return service.syncCatalogSlice(brandUuid, eTagHeader ?: emptyMap())
    }

    /**
     * Gets a list of the current user's books, minimal information only.
     */
    suspend fun getCollection(context: Context): Outcome<Brand> {
        // Unlike getBookManifest, this passes an empty header map on when no token is stored.
        val headers = authHeaders()
        val service = DigitalNetworkService(context)
        return service.syncCollection(headers)
    }

    /**
     * Asynchronously fetches authentication results, using the stored Basic authentication token.
     *
     * @param context The context for the network service
     * @return The result of the sync, or an error if the user is not signed in.
     */
    suspend fun checkAuthentication(context: Context): BooksResult {
        val headers = authHeaders()

        return when (headers.isEmpty()) {
            true -> BooksResult.ErrorResult("User not signed in.")
            false -> {
                val service = DigitalNetworkService(context)
                val result = service.syncCollectionProgress(headers)

                return result
            }
        }
    }

    /**
     * Sends the signed data and signature of a purchase to the server for verification.
     *
     * @param signedData the package information for the purchased PurchaseBook
     * @param signature the signature of the signed data
     */
    suspend fun verifyPurchase(signedData: String, signature: String): ResponseData? {
        return NetworkService.postVerifyBook(signedData, signature, authHeaders())
    }

    private fun authHeaders(): Map<String, String> {
        // An empty map means no stored token; callers test isEmpty() to detect a signed-out user.
        val authToken = AuthManager.getInstance().authToken ?: return mapOf()
        return hashMapOf("Authorization" to "Basic ${authToken}")
    }

    companion object {
        /**
         * Creation happens under the lock, so every caller gets the same instance, which uses
         * Dispatchers.IO.
         */
        @Volatile
        private lateinit var instance: DigitalClient

        fun getInstance(): DigitalClient {
            synchronized(this) {
                if (!::instance.isInitialized) {
                    instance = DigitalClient(Dispatchers.IO)
                }
                return instance
            }
        }

        fun buildCoverUrl(context: Context): String {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // !! throws NullPointerException if SettingsUtils returns no featured URL.
            val baseUrl = SettingsUtils.getFeaturedUrl(context)!!

            val device = if (DeviceUtils.isLargeScreen(context)) "?device=tablet" else "?device=phone"

            // The device parameter starts with "?", so the base URL must not already carry a query
            // string. A 1080x1920 phone gives base + "?device=phone&width=1080&height=1920".
            return  baseUrl +
                    device +
                    "&width=" + metrics.widthPixels +
                    "&height=" + metrics.heightPixels
        }

        fun isDownloadAllowed(context: Context): Boolean {
            val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val isWifiOnly = SettingsUtils.isWifiOnlyDownloadsEnabled(context)

            // Downloads are blocked only when the Wi-Fi-only setting is on and the active network
            // is metered. An unmetered network other than Wi-Fi also passes.
            return !isWifiOnly || !connManager.isActiveNetworkMetered
        }
    }

}
