package app.net

import android.content.Context
import app.books.Book
import app.books.Brand
import app.books.BooksResult
import app.books.CatalogItem
import app.books.Outcome
import app.books.Resource
import app.books.Result
import app.books.SyncedData
import app.books.UserBookDetails
import app.books.UserSettings
import app.books.Series
import app.books.Volume
import app.util.AppLogger
import com.altevan.digital.R
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import retrofit2.converter.gson.GsonConverterFactory
import java.net.HttpURLConnection
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Service for the remote digital content API.
 *
 */
class DigitalNetworkService(private val context: Context) {

    /**
     * Implementation of the remote interface by this service
     */
    private val api: DigitalApi
    /**
     * Create the service
     *
     */
    init {
        // Built with builder defaults only; calls use the timeouts and settings OkHttp applies
        // when none are set.
        val okHttpClient = OkHttpClient.Builder().build()

        val retrofit = Retrofit.Builder()
            .baseUrl(CatalogUrl.getServerUrl(context, "https://digital.publisher.example/"))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // All endpoint methods go through this single Retrofit proxy, which is created once for
        // each service instance.
        api = retrofit.create(DigitalApi::class.java)
    }

    /**
     * Null covers an HTTP error, a successful response with no body, and any exception alike, so
     * callers cannot tell them apart.
     */
    suspend fun getClientSettings(): UserSettings? {
        return try {
            val response = api.fetchClientSettings()
            if (response.isSuccessful) {
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            AppLogger.reportError(CLIENT_TAG, "Failed to retrieve client settings")
            null
        }
    }

    /**
     * Same contract as getClientSettings: null on any failure or an empty body.
     */
    suspend fun getLoadingStrings(): List<String>? {
        return try {
            val response = api.fetchLoadingStrings()
            if (response.isSuccessful) {
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            AppLogger.reportError(CLIENT_TAG, "Failed to retrieve Loading Strings")
            null
        }
    }

    /**
     * Search the remote catalog.
     *
     * @param type Catalog type
     * @param query Search string
     * @param uuid Brand UUID on which to search, or null
     *
     * @return Outcome of the search as one of:
     * * Loaded - The items found
     * * Failure - Error occurred while searching
     */
    suspend fun remoteSearch(type: String, query: String, uuid: String?): Outcome<out CatalogItem> {
        // With a brand UUID the search is limited to that brand; with null it covers the whole
        // catalog of the given type.
        val result: Response<List<CatalogItem>> = try {
            if (uuid != null) {
                api.searchBooksInBrand(type, uuid, query)
            } else {
                api.searchBooks(type, query)
            }
        } catch (e: Exception) {
            // This path returns without logging, unlike the non-200 path below.
            return Outcome.Failure("could not search for $query")
        }

        // Only exactly 200 counts as success; any other code, including other 2xx codes, becomes a
        // Failure.
        if (result.code() != 200) {
            val message = "could not search for $query"
            AppLogger.reportError(SERVICE_TAG, message)
            return Outcome.Failure(message)
        }
        val books: List<CatalogItem> = result.body()!!
        return Outcome.Loaded(SyncedData(Resource.ItemList(books)))
    }

    /**
     * DigitalApi: Retrieve all of the details pertaining to a single book in JSON form.
     *
     * @param uuid Book UUID
     *
     * @return Outcome with details for the book
     */
    suspend fun retrieveBookDetails(uuid: String, headers: Map<String, String>): Outcome<Book> {
        // Any exception, including a body that fails to parse, becomes a Failure carrying the
        // exception's localized message instead of being thrown.
        return try {
            val bookDetailsResult: Response<Book>  = api.fetchBookManifest(uuid, headers)

            // A successful request with a response
            if(bookDetailsResult.code() == HttpURLConnection.HTTP_OK) {
                val book = bookDetailsResult.body()
                if(book != null) {
                    // OkHttp matches header names case-insensitively, so "ETag" is found too. A
                    // response without the header leaves etag null.
                    book.etag = bookDetailsResult.headers()["etag"]


                    Outcome.Loaded(SyncedData(Resource.SingleItem(book)))
                } else {
                    Outcome.Failure("Unable to parse Book")
                }
            }
            // The server returned an unexpected status
            else {
                Outcome.Failure("The server returned an ${bookDetailsResult.code()} book details response!")
            }
        } catch(e: Exception) {
            Outcome.Failure("Failed to retrieve a book details response!\n" +
                e.localizedMessage)
        }
    }

    /**
     * DigitalApi: Sync one slice of the catalog with the remote DigitalApi.
     *
     * @param uuid UUID of the catalog slice
     *
     * @return Outcome of the sync as one of:
     * * Loaded - Presence of result and etag indicates successful sync
     * * Failure - The slice was not modified or an error occurred synchronizing the partial catalog
     */
    suspend fun syncCatalogSlice(uuid: String, headers: Map<String, String>): Outcome<Brand> {
        return try {
            val result: Response<List<Brand>> = api.fetchCatalogSlices(uuid, headers)

            // A successful request with a response
            when (result.code()) {
                HttpURLConnection.HTTP_OK -> {
                    // A missing header gives an empty etag rather than null, so a Loaded result
                    // always carries a non-null etag.
                    val etag = result.headers()["etag"] ?: ""
                    // A null body throws here and is caught below, so it ends as a Failure rather
                    // than a Loaded result.
                    val brands = result.body()!!

                    Outcome.Loaded(SyncedData(Resource.ItemList(brands), etag))
                }
                // Not Modified is reported as a Failure; only the message tells it apart from a
                // real error.
                HttpURLConnection.HTTP_NOT_MODIFIED ->
                    Outcome.Failure("Partial Catalog slice has not been modified, skipping.")
                else ->
                    Outcome.Failure("The server returned an ${result.code()} on a partial catalog slice response!")


            }
        } catch (e: Exception) {
            AppLogger.reportError(SERVICE_TAG, "Failed to sync Catalog Slice")
            Outcome.Failure("Failed to sync Catalog Slice")
        }
    }

    /**
     * DigitalApi: Retrieve the user's book collection in the same format as a catalog page.
     *
     * @return Outcome containing the received page
     */
    suspend fun syncCollection(headers: Map<String, String>): Outcome<Brand> {
        return try {
            val response: Response<List<Brand>> = api.fetchBrands(headers)
            AppLogger.info(SERVICE_TAG, "Sync Collection attempted. status code:: \n " + response.code())

            when (response.code()) {
                HttpURLConnection.HTTP_OK -> {
                    // A 200 with a null body is logged and reported as a Failure, so a Loaded
                    // result always holds a list.
                    response.body()?.let {
                        // No etag is passed here, unlike the catalog syncs.
                        Outcome.Loaded(SyncedData(Resource.ItemList(it)))
                    } ?: run {
                        AppLogger.reportError(BOOK_LIST_TAG, "The server returned a null collection response!")
                        Outcome.Failure("Failed to update the book collection!")
                    }
                }
                // Server errors and forbidden responses get localized messages for display; other
                // codes are logged with the raw code but shown only as a generic sync error.
                HttpURLConnection.HTTP_INTERNAL_ERROR -> Outcome.Failure(
                    context.getString(R.string.network_unavailable)
                )
                HttpURLConnection.HTTP_FORBIDDEN -> Outcome.Failure(
                    context.getString(R.string.request_forbidden)
                )
                else -> {
                    val message = "The server returned an ${response.code()} catalog response!"

                    AppLogger.reportError(BOOK_LIST_TAG, message)
                    Outcome.Failure(context.getString(R.string.collection_sync_error))
                }
            }
        } catch (e: Exception) {
            AppLogger.error(BOOK_LIST_TAG, "Failed to update the book collection!", e)

            Outcome.Failure("Failed to update the book collection!")
        }
    }

    /**
     * DigitalApi: Call to get a list of all books on the servers with important progress details
     * for syncing.
     *
     * @return BooksResult indicating success or failure
     */
    suspend fun syncCollectionProgress(headers: Map<String, String>): BooksResult {
        return try {
            val response: Response<List<UserBookDetails>> = api.fetchBookList(headers)
            when (response.code()) {
                HttpURLConnection.HTTP_OK -> {
                    val result: List<UserBookDetails>? = response.body()
                    // A 200 with no body is an error, while an empty list is still a success.
                    if (result == null) {
                        BooksResult.ErrorResult("The response for syncing collection progress contained an empty body!")
                    } else {
                        BooksResult.SuccessResult(result)
                    }
                }
                else -> BooksResult.ErrorResult("The server returned code ${response.code()} for collection progress response!")
            }
        } catch (e: Exception) {
            BooksResult.ErrorResult("Failed to sync collection progress")
        }
    }

    /**
     * DigitalApi: Sync the catalog with the remote DigitalApi.
     *
     * @param url URL path to the catalog
     *
     * @return Outcome of the sync as one of:
     * * Loaded - Presence of result and etag indicates successful sync
     * * Failure - The catalog was not modified or an error occurred synchronizing the catalog
     */
    suspend fun syncFullCatalog(url: String, headers: Map<String, String>): Outcome<Brand> {
        return try {
            val result: Response<List<Brand>> = api.fetchCatalogSlice(url, headers)
            AppLogger.info(SERVICE_TAG, "Sync Catalog attempted. status code:: \n " + result.code())
            when (result.code()) {
                HttpURLConnection.HTTP_OK -> {
                    val etag = result.headers()["etag"] ?: ""
                    // A null body throws and is caught below, giving the generic "Failed to sync
                    // catalog" Failure.
                    val brands = result.body()!!
                    Outcome.Loaded(SyncedData(Resource.ItemList(brands), etag))
                }
                HttpURLConnection.HTTP_INTERNAL_ERROR -> Outcome.Failure(
                    context.getString(R.string.network_unavailable)
                )
                HttpURLConnection.HTTP_FORBIDDEN -> Outcome.Failure(
                    context.getString(R.string.request_forbidden)
                )
                // Unchanged catalogs come back as a Failure, so callers must not treat every
                // Failure here as an error.
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    // Sync, but treat as no result
                    Outcome.Failure("Catalog has not been modified, skipping.")
                }
                else -> {
                    val message = "The server returned an ${result.code()} catalog response!"

                    AppLogger.reportError(BOOK_LIST_TAG, message)
                    Outcome.Failure(context.getString(R.string.catalog_sync_error))
                }
            }
        } catch (e: Exception) {
            AppLogger.reportError(SERVICE_TAG,"Failed to sync catalog")
            Outcome.Failure("Failed to sync catalog")
        }
    }

    /**
     * DigitalApi: Call to get the progress details of a single book for syncing.
     *
     * @return Result of the synchronization
     */
    suspend fun syncSingleBookProgress(uuid: String, headers: Map<String, String>): Result {
        return try {
            val userBookDetails: Response<UserBookDetails> = api.fetchBookDetails(uuid, headers)
            when (userBookDetails.code()) {

                HttpURLConnection.HTTP_OK -> {
                    // The elvis return leaves the whole function with an Error; it does not just
                    // skip this branch.
                    val result: UserBookDetails = userBookDetails.body()
                        ?: return Result.Error("The response for syncing user progress contained an empty body!")
                    Result.Success(result)
                }
                else -> {
                    Result.Error("The server returned an ${userBookDetails.code()} user book details response!")
                }
            }
        } catch (e: Exception) {
            Result.Error("Failed to sync book progress")
        }
    }

    /**
     * The log tags are kept apart so that entries from the client, service and book list paths
     * stay separate in the logs.
     */
    companion object {
        /**
         * Search results and children arrays are typed as CatalogItem; each item's typePath
         * ("brands", "series", "volumes", otherwise a book) picks the class it is read into.
         */
        private val gson = GsonBuilder().registerTypeAdapter(CatalogItem::class.java, JsonDeserializer { json, _, context ->
            context.deserialize<CatalogItem>(json, when (json.asJsonObject.get("typePath")?.asString) {
                "brands" -> Brand::class.java
                "series" -> Series::class.java
                "volumes" -> Volume::class.java
                else -> Book::class.java
            })
        }).create()

        private const val CLIENT_TAG = "Publisher.DigitalClient"
        private const val SERVICE_TAG = "publisher.networkjsonservice"
        private const val BOOK_LIST_TAG = "Publisher.BookListService"
    }
}
