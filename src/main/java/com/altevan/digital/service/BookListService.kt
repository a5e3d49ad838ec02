/*
 * Runs background syncs of a book catalog, a user collection, reading progress and per-item
 * details, started by intent actions that arrive through either a start command or a bind.
 * handleCommand builds a key from the action plus an optional bundle "uuid", ignores the request
 * if that key is already in the shared activeSyncs set, and otherwise launches the matching work
 * on an IO coroutine scope. Start and finish are announced by broadcasts, and the finish step is
 * posted to a main-thread Handler that releases the key and shows any error as a toast. Catalog
 * requests send a stored ETag from default shared preferences and save the returned one after a
 * successful insert.
 */
package com.altevan.digital.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.browse.BrowseLevel
import com.altevan.digital.R
import com.altevan.digital.auth.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.net.DigitalClient
import app.net.NetworkMonitor
import app.books.BooksResult
import app.books.Brand
import app.books.Outcome
import app.books.Resource
import app.util.AppLogger
import app.util.BookListUtils
import java.io.IOException

class BookListService : Service() {
    private var currentAction: String? = null
    /**
     * True while any key remains in activeSyncs: it is set at the start of each job and recomputed
     * in finishSync.
     */
    private var syncing = false

    @Volatile
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val binder = LocalBinder()
    /**
     * A Handler built with no looper argument binds to the constructing thread's looper, which for
     * a service is the main thread, so posted finishSync calls run there.
     */
    private val handler = Handler()

    fun isSyncing() = syncing

    /**
     * Example: ACTION_SYNC_CATALOG_SLICE with uuid "abc" gives the key
     * "com.altevan.digital.ACTION_SYNC_CATALOG_SLICE.abc", so slices for different uuids can run
     * side by side while a repeat of the same slice is ignored.
     */
    private fun handleCommand(intent: Intent) {
        val action = intent.action
        currentAction = action
        val bundle = intent.getBundleExtra("bundle")
        if (bundle?.containsKey("uuid") == true) {
            currentAction += "." + bundle.getString("uuid")!!
        }
        // isSyncRunning reads currentAction, so the uuid suffix must be appended before this
        // check.
        if (isSyncRunning()) {
            AppLogger.debug(TAG, "A sync of type '$currentAction!!' is already running, ignoring request")
            return
        }
        val syncKey = currentAction!!
        // The key is added before launching, so a duplicate request that arrives before the
        // coroutine starts is still rejected.
        activeSyncs.add(syncKey)
        scope.launch(Dispatchers.IO) {
            var error: String? = null
            try {
                syncing = true
                sendBroadcastAction("com.altevan.digital.ACTION_SYNC_STARTING")
                // An action matching no branch does no work but still sends both the starting and
                // the complete broadcasts.
                when (action) {
                    "com.altevan.digital.ACTION_SYNC_FULL" -> {
                        // A full sync runs catalog, collection and progress one after another in
                        // this coroutine.
                        error = runCatalogSync(this@BookListService)
                        // Only the catalog sync's error is reported for a full sync
                        runCollectionSync(this@BookListService)
                        // If not logged in, skip the progress sync
                        if (AuthManager.getInstance().isLoggedIn) {
                            runProgressSync(this@BookListService)
                        }
                    }
                    "com.altevan.digital.ACTION_SYNC_CATALOG" -> error = runCatalogSync(this@BookListService)
                    "com.altevan.digital.ACTION_SYNC_CATALOG_SLICE" -> fetchCatalogSlice(this@BookListService, bundle!!)
                    "com.altevan.digital.ACTION_SYNC_COLLECTION" -> error = runCollectionSync(this@BookListService)
                    "com.altevan.digital.ACTION_SYNC_BOOK_DETAILS" -> fetchBookDetails(this@BookListService, bundle!!)
                }
            } finally {
                val finalError = error
                // Because this is in finally, the key is released and the complete broadcast can
                // fire even when the sync throws.
                handler.post { finishSync(scope, finalError, syncKey) }
            }
        }
    }

    private fun finishSync(
        scope: CoroutineScope,
        error: String?,
        syncKey: String,
    ) {
        activeSyncs.remove(syncKey)
        // Example: if a full sync finishes while a slice is still running, the slice key keeps
        // syncing true and no complete broadcast is sent yet.
        syncing = activeSyncs.isNotEmpty()
        if (!syncing) sendBroadcastAction("com.altevan.digital.ACTION_SYNC_COMPLETE")
        // The toast goes through the service scope on Main, so it is not shown once onDestroy has
        // cancelled that scope.
        scope.launch(Dispatchers.Main) {
            // Show error message
            if (error != null) {
                Toast.makeText(this@BookListService, error, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun isSyncRunning() = activeSyncs.contains(currentAction)

    override fun onBind(intent: Intent): IBinder {
        AppLogger.debug(TAG, "Binding to service...")
        // Binding with an action also starts a sync; binding without one only hands out the
        // binder.
        if (intent.action != null) handleCommand(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.debug(TAG, "Service started!")
    }

    override fun onDestroy() {
        AppLogger.debug(TAG, "Stopping service...")
        job?.cancel()
        super.onDestroy()
        scope.cancel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        AppLogger.debug(TAG, "Service received start command!")
        if (intent?.action != null) handleCommand(intent)
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Returning false means onRebind is not called for later binds.
        return false
    }

    private fun sendBroadcastAction(action: String) {
        val intent = Intent()
        intent.action = action
        sendBroadcast(intent)
    }

    /**
     * Gives clients in the same process a direct reference to the service, for example to poll
     * isSyncing.
     */
    inner class LocalBinder : Binder() {
        val service: BookListService
            get() = this@BookListService
    }

    companion object {
        private const val TAG = "AlteVan.BookListService"
        private const val CATALOG_ETAG_KEY = "last_catalog_etag"
        /**
         * Typed keys append type and uuid, e.g. type "series" and uuid "u1" give
         * "last_catalog_etag_series_u1"; a missing type is rendered as "null" by the string
         * template.
         */
        private const val CATALOG_ETAG_PREFIX = "last_catalog_etag"
        /**
         * Kept in the companion object, so the set outlives any single service instance and is
         * shared by all of them in the process.
         */
        private val activeSyncs = HashSet<String>()

        private fun getCatalogEtag(context: Context) = PreferenceManager.getDefaultSharedPreferences(context).getString(CATALOG_ETAG_KEY, "")

        private fun saveCatalogEtag(
            context: Context,
            etag: String,
        ): Boolean {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putString(CATALOG_ETAG_KEY, etag)
            // commit writes synchronously and reports success; these helpers are called from
            // IO-dispatched coroutines.
            return editor.commit()
        }

        /**
         * Reuses the same single catalog ETag as the full catalog sync; failures are only logged
         * and never reach the toast.
         */
        private suspend fun fetchCatalogSlice(
            context: Context,
            bundle: Bundle,
        ) {
            val uuid = bundle.getString("uuid")!!
            val etag = getCatalogEtag(context)
            val result = DigitalClient.getInstance().getBrandCatalog(uuid, context, eTag = etag)
            when (result) {
                is Outcome.Loaded -> {
                    val brands = (result.result.resource as Resource.ItemList<Brand>).data
                    try {
                        withContext(Dispatchers.IO) {
                            BookListUtils.insertCatalog(context, BrowseLevel.Brands, brands, false)
                        }
                    } catch (ex: IOException) {
                        AppLogger.error(TAG, "Failed to update the partial catalog slice!", ex)
                        return
                    }
                    // The ETag is saved only after the insert succeeds, so a failed insert leaves
                    // the old ETag and the next request fetches again.
                    result.result.etag?.let { saveCatalogEtag(context, it) }
                }
                is Outcome.Failure -> AppLogger.debug(TAG, result.error)
            }
        }

        private fun getTypedCatalogEtag(
            context: Context,
            type: String?,
            uuid: String?,
        ) = PreferenceManager.getDefaultSharedPreferences(context).getString("${CATALOG_ETAG_PREFIX}_${type}_$uuid", "")

        private fun saveTypedCatalogEtag(
            context: Context,
            type: String?,
            uuid: String,
            etag: String,
        ): Boolean {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putString("${CATALOG_ETAG_PREFIX}_${type}_$uuid", etag)
            return editor.commit()
        }

        /**
         * Launches in its own scope and joins, so the caller suspends until the request finishes;
         * when offline it returns without any request.
         */
        private suspend fun fetchBookDetails(
            context: Context,
            bundle: Bundle,
        ) {
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            scope.launch {
                if (!NetworkMonitor.isOnline) return@launch
                val type = bundle.getString("type")
                val uuid = bundle.getString("uuid")!!
                val owned = bundle.getBoolean("owned")
                val client = DigitalClient.getInstance()
                // Owned items send no ETag and never store the returned one; other items use the
                // type-and-uuid key.
                val etag = if (!owned) getTypedCatalogEtag(context, type, uuid) else null
                client.getBookDetails(bundle.getString("uuid")!!, context, etag) { etagResponse ->
                    if (!owned) {
                        saveTypedCatalogEtag(context, type, uuid, etagResponse)
                    }
                }
            }.join()
        }

        /**
         * Returns an error message for the toast, or null on success.
         */
        private suspend fun runCatalogSync(context: Context): String? {
            AppLogger.verbose(TAG, "Starting a catalog sync...")
            val etag = getCatalogEtag(context)
            val result = DigitalClient.getInstance().getCatalog(context, eTag = etag)
            return when (result) {
                is Outcome.Failure -> if (result.error == "Catalog has not been modified, skipping.") null else result.error
                is Outcome.Loaded -> {
                    val brands = (result.result.resource as Resource.ItemList<Brand>).data
                    withContext(Dispatchers.IO) {
                        try {
                            BookListUtils.insertCatalog(context, BrowseLevel.Brands, brands, false)
                            // Saving inside the try means the ETag is stored only when the insert
                            // did not throw; an insert failure is logged but still returns null.
                            result.result.etag?.let { saveCatalogEtag(context, it) }
                        } catch (ex: IOException) {
                            AppLogger.error(TAG, "Failed to update the book catalog!", ex)
                        }
                    }
                    AppLogger.debug(TAG, "Catalog update complete.")
                    null
                }
            }
        }

        /**
         * Returns a localized message when the insert fails, the client's error on a failed fetch,
         * and null otherwise; unlike the catalog, no ETag is used.
         */
        private suspend fun runCollectionSync(context: Context): String? {
            val appContext = context.applicationContext
            AppLogger.debug(TAG, "Starting a collection update...")
            return when (val collectionResult = DigitalClient.getInstance().getCollection(appContext)) {
                is Outcome.Failure -> collectionResult.error
                is Outcome.Loaded -> {
                    val brands = (collectionResult.result.resource as Resource.ItemList<Brand>).data
                    try {
                        withContext(Dispatchers.IO) {
                            // The true flag distinguishes this owned collection insert from the
                            // catalog inserts, which pass false.
                            BookListUtils.insertCatalog(appContext, BrowseLevel.Brands, brands, true)
                        }
                    } catch (ex: IOException) {
                        AppLogger.error(TAG, "Failed to update the book collection!", ex)
                        return appContext.getString(R.string.collection_sync_error)
                    }
                    null
                }
            }
        }

        /**
         * Passes the result of checkAuthentication to updateUserBookDetails; errors are reported
         * through the logger and nothing is returned, so a full sync shows no toast for them.
         */
        private suspend fun runProgressSync(context: Context) {
            AppLogger.debug(TAG, "Starting a progress sync...")
            when (val result = DigitalClient.getInstance().checkAuthentication(context)) {
                is BooksResult.ErrorResult ->
                    AppLogger.reportError(
                        TAG,
                        "Unable to sync user book progress. Reason: ${result.error}",
                    )
                is BooksResult.SuccessResult -> BookListUtils.updateUserBookDetails(context, result.result)
            }
        }
    }
}
