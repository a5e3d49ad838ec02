package com.altevan.digital.service

import android.app.IntentService
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.WifiLock
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import app.net.BookDownload
import app.net.NetworkMonitor
import app.net.ResultListener
import app.settings.SettingsUtils
import com.altevan.digital.util.AnalyticsWrapper
import app.util.AppLogger
import com.altevan.digital.provider.BookContract
import com.altevan.digital.provider.DownloadContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
class BookDownloadService : IntentService(TAG), ResultListener {

    /**
     * Kept in the companion. cancelDownload notifies it before the download record is deleted.
     */
    interface DownloadListener {
        fun onDownloadCancelled(uuid: String?)
    }

    private var wakeLock: WakeLock? = null
    private var wifiLock: WifiLock? = null

    private lateinit var config: AnalyticsWrapper

    override fun onCreate() {
        super.onCreate()
        this.config = AnalyticsWrapper.getInstance()
    }

    override fun onDestroy() {
        releaseWakeLocks()
        super.onDestroy()
    }

    /**
     * keepDownloaded is passed as the delete flag: true leaves is_downloaded as it is, and false
     * resets it to 0.
     */
    override fun onResult(uuid: String, keepDownloaded: Boolean) {
        listeners.remove(uuid)
        // Clear the download record of the book once a result comes in
        clearDownloadRecord(uuid, keepDownloaded, this.contentResolver)
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent throws here instead of being ignored.
        val action = intent!!.action
        if (ACTION_START_DOWNLOADS == action) {
            startPendingDownloads()
        } else {
            val msg = String.format("Unknown action %s received!", action)
            AppLogger.warn(TAG, msg)
        }
    }

    private fun acquireWakeLocks() {
        val wakeLockMinutes = 10
        // 10 minutes gives 10 * 60 * 1000 = 600,000 ms. The wake lock times out by itself, but the
        // wifi lock has no timeout and is only released by releaseWakeLocks.
        val wakeLockTimeoutMs = (wakeLockMinutes * 60 * 1000).toLong()

        val mPowerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        wakeLock!!.acquire(wakeLockTimeoutMs)

        val wifiManager = getSystemService(WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG)
        wifiLock!!.acquire()
    }

    /**
     * This is called from the IO coroutine and from onDestroy. The isHeld checks make repeated
     * calls harmless.
     */
    @Synchronized
    private fun releaseWakeLocks() {
        if (wakeLock != null && wakeLock!!.isHeld) {
            try {
                wakeLock!!.release()
            } catch (th: Throwable) {
                // ignoring failure to release
                AppLogger.info(TAG, "failed to release wake lock")
            }
        }
        if (wifiLock != null && wifiLock!!.isHeld) {
            try {
                wifiLock!!.release()
            } catch (th: Throwable) {
                // ignoring failure to release
                AppLogger.info(TAG, "failed to release wifi lock")
            }

        }
    }

    @Synchronized
    private fun startPendingDownloads() {
        // The flag lives in the companion, so a start intent that arrives while a pass is active
        // returns without querying.
        if (isRunning) {
            return
        }

        isRunning = true
        val job = SupervisorJob()
        val scope = CoroutineScope(job + Dispatchers.IO)
        // This method returns as soon as the coroutine is launched, so onHandleIntent finishes
        // before any row is read.
        scope.launch {
            acquireWakeLocks()

            val wifiOnly = SettingsUtils.isWifiOnlyDownloadsEnabled(this@BookDownloadService)
            // If the network can't be used, or only Wi-Fi is allowed and there is none, the
            // downloads table is left untouched for a later start.
            if (!NetworkMonitor.canUseNetwork(wifiOnly)) {
                releaseWakeLocks()
                isRunning = false
                return@launch
            }

            val contentResolver = this@BookDownloadService.contentResolver

            // get list of downloads to execute
            val cursor = contentResolver.query(
                DownloadContract.Downloads.downloadsUri,
                null, null,
                null, null
            )

            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val colBookId = cursor.getColumnIndex("book_uuid")
                    val colBookTitle = cursor.getColumnIndex("book_title")
                    val uuid = cursor.getString(colBookId)
                    val title = cursor.getString(colBookTitle)
                    // A book whose task is still running is not started a second time.
                    if (listeners.containsKey(uuid)) continue

                    AppLogger.debug(TAG, "Starting download: $title")
                    // Every task shares this scope, so a failing task does not cancel its siblings
                    // under the SupervisorJob.
                    val downloadTask = BookDownload(this@BookDownloadService, uuid, title, scope)

                    // Each task is kept under its book uuid, so a cancel reaches the task for
                    // that book.
                    setListener(uuid, downloadTask)
                    downloadTask.setListener(this@BookDownloadService)

                    // The loop does not wait for execute. After the last row, the cursor is closed
                    // and the locks are released.
                    downloadTask.execute()
                }
                cursor.close()
                releaseWakeLocks()
                isRunning = false
                return@launch
            }

            if (cursor != null) {
                cursor.close()
            }

            releaseWakeLocks()
            isRunning = false
        }
    }

    companion object {
        private const val TAG = "Panelry::BookDownloadService"
        private const val ACTION_START_DOWNLOADS = "com.altevan.digital.ACTION_START_DOWNLOADS"

        /**
         * Shared by all instances. It is set to true before the coroutine is launched and back to
         * false on each of its exit paths.
         */
        private var isRunning = false
        private val listeners = ConcurrentHashMap<String, DownloadListener>()

        fun setListener(uuid: String, listener: DownloadListener) {
            listeners[uuid] = listener
        }

        /**
         * Quickly cancel all downloads
         *
         * @param cr The contentResolver instance to deal with the manipulation of the books database
         */
        fun cancelAllDownloads(cr: ContentResolver) {
            // The finally block closes the cursor even if cancelDownload throws. A null cursor
            // returns with nothing cancelled.
            var cursor: Cursor? = null
            try {
                cursor = cr.query(
                    DownloadContract.Downloads.downloadsUri,
                    null, null,
                    null, null
                )
                if (cursor == null) {
                    return
                }

                while (cursor!!.moveToNext()) {
                    val uuid = cursor.getString(cursor.getColumnIndex("book_uuid"))
                    cancelDownload(uuid, cr)
                }
            } finally {
                if (cursor != null) {
                    cursor!!.close()
                }
            }
        }

        /**
         * Cancel a running download
         *
         * @param uuid The book uuid
         * @param cr The contentResolver instance to deal with the manipulation of the books database
         */
        fun cancelDownload(uuid: String, cr: ContentResolver) {
            // The book's task is notified before the record is deleted. With no task for the
            // book, only the record is cleared.
            listeners.remove(uuid)?.onDownloadCancelled(uuid)

            // Clear the download record from the DB
            clearDownloadRecord(uuid, false, cr)
        }

        /**
         * Add a book (uuid/title) to the downloads table, and start the download
         * IntentService (if not already running)
         *
         * @param ctx The context
         * @param uuid The book uuid
         * @param title The book title
         */
        fun enqueueDownload(ctx: Context, uuid: String?, title: String) {
            // Make sure the uuid is valid!
            if (uuid == null) {
                // A null uuid adds no row and starts no service.
                return
            }

            val cr = ctx.contentResolver

            val baseUri = DownloadContract.Downloads.downloadsUri
            val uuidUri = baseUri
                .buildUpon()
                .appendPath(uuid)
                .build()

            // Prepare the download data entry
            val values = ContentValues()
            values.put("book_uuid", uuid)
            values.put("book_title", title)

            // If the book is not in the Downloads table, insert it
            val cursor = cr.query(uuidUri, null, null, null, null)!!
            // A uuid already in the table is not inserted again, and its is_downloaded value is
            // kept. A null cursor throws at the query above.
            if (!cursor.moveToFirst()) {
                cr.insert(baseUri, values)

                // Set the downloaded flag in the database to -1 to indicate
                // that we are currently downloading it
                val uri = BookContract.BookEntry.getUserDataUri(uuid)
                val userValues = ContentValues()
                // -1 marks the book as in progress. clearDownloadRecord with delete false resets
                // it to 0.
                userValues.put("is_downloaded", -1)
                cr.update(uri, userValues, null, null)
            }
            cursor.close()

            // This runs for every non-null uuid, even one already queued. A pass that is already
            // running returns early.
            startDownloadService(ctx)
        }

        /**
         * Removes the book from the download table.
         *
         * @param uuid The book id that must be removed
         * @param delete When false, the book is also marked as not downloaded
         * @param cr A reference to the ContentResolver
         */
        private fun clearDownloadRecord(uuid: String, delete: Boolean, cr: ContentResolver) {
            // Delete the book from the downloads table
            var uri = DownloadContract.Downloads.downloadsUri.buildUpon().appendPath(uuid).build()
            // The row is deleted whatever delete is. The flag only controls the user-data update.
            cr.delete(uri, null, null)

            // Mark the book as not downloaded, but only if the flag is not set
            if (!delete) {
                uri = BookContract.BookEntry.getUserDataUri(uuid)
                val values = ContentValues()
                values.put("is_downloaded", 0)
                cr.update(uri, values, null, null)
            }
        }

        /**
         * Starts the download service
         *
         * @param ctx The context to start the service from
         */
        fun startDownloadService(ctx: Context) {
            // Start IntentService to download the book!
            val intent = Intent(ctx, BookDownloadService::class.java)
            intent.action = ACTION_START_DOWNLOADS
            // IntentService queues start intents and handles them one at a time on its worker
            // thread.
            ctx.startService(intent)
        }
    }
}
