/*
 * Downloads one book archive through the Android DownloadManager, follows its status by repeatedly
 * querying it in a coroutine, then unpacks the archive and stores its manifest, reporting progress
 * and outcome through notifications and an optional result listener. execute() shows a starting
 * notification, syncs the book's details, enqueues the request and loops over the download's row
 * until it succeeds, fails or is gone. On success it checks free cache space and hands the file to
 * unpack(), which ends in handleSuccess() or handleFailure(). onDownloadCancelled clears the
 * active and polling flags and removes the download, which stops the loop.
 */
package app.net

import android.app.DownloadManager
import android.app.Notification
import android.content.Context
import android.net.Uri
import android.os.StatFs
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.provider.BookContract
import com.altevan.digital.service.BookDownloadService
import com.altevan.digital.util.NotificationHelper
import app.util.AppLogger
import app.util.BookListUtils
import app.util.FileManager
import app.util.OptionsItemManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The uuid names the book everywhere: in the server path, the provider URI, the cache file and the
 * notification ids.
 */
class BookDownload(private val context: Context,
                    private val uuid: String,
                    title: String,
                    private val scope: CoroutineScope) :
        BookDownloadService.DownloadListener {

    companion object {
        const val TAG = "Reader.BookDownload"
    }

    /**
     * Stored trimmed by init and used both as the notification heading and as the DownloadManager
     * request title.
     */
    private var title: String = title
    /**
     * Stays null until setListener is called; while null, the outcome is shown only through
     * notifications.
     */
    private var listener : ResultListener? = null

    /**
     * Set by execute() from the starting notification and passed back into each progress update;
     * stays null when there is no notification helper.
     */
    private var notification: Notification? = null

    private var request : DownloadManager.Request? = null
    /**
     * Null until the request is enqueued, so cancelDownload before that point only clears the
     * flags.
     */
    private var downloadId : Long? = null

    /**
     * Highest percentage shown so far; updateProgress drops values not above it, and success sets
     * it to 100 so no later update can pass.
     */
    private var progress : Int = 0
    /**
     * Text for the most recently polled status, recomputed on every pass of the loop; lastStatus
     * keeps the previous distinct text.
     */
    private var statusText : String = ""
    private var lastStatus : String = ""
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Cleared only by cancelDownload, after which updateProgress stops touching the notification.
     */
    private var active : Boolean = true
    /**
     * Loop condition for execute(); success, failure and cancellation each clear it.
     */
    private var polling : Boolean = true
    private var uri : Uri? = null
    private var notificationHelper: NotificationHelper? = null

    init {
        try {
            // Trims leading and trailing characters up to and including space, control characters
            // too; "  Moby Dick\n" becomes "Moby Dick".
            this.title = title.trim { it <= ' ' }
            uri = BookContract.BookEntry.getBookUri(uuid)
            notificationHelper = NotificationHelper(context.applicationContext)
        } catch (e: NullPointerException) {
            // If this is reached, the fields assigned after the throwing call stay null, and the
            // ?. calls on notificationHelper below then do nothing.
            AppLogger.error(TAG, "BookDownload was passed a null context!", e)
        }
    }

    private val isActive
        get() = active

    private fun notifyListener(result: Boolean) {
        // The uuid is passed along so one listener can tell several downloads apart.
        listener?.onResult(uuid, result)
    }

    private fun handleFailure(failureMsg: String) {
        // The listener is told at once; the notification is posted from a new coroutine on the
        // scope, and tapping it opens the book's detail screen.
        notifyListener(false)
        val titleText = "Failed to download \"$title\"!"
        scope.launch {
            notificationHelper?.let {
                val pendingIntent = it.getBookDetailPendingIntent(uuid)
                it.showBookDownloadCompleteNotification(uuid, titleText, title, failureMsg, pendingIntent)
            }
        }
    }

    private fun updateProgress(current: Int) {
        // With progress at 35, a value of 40 updates the notification and is stored, while 40
        // again or 38 is ignored, so each poll of an unchanged download posts nothing.
        if(!isActive || current <= this.progress) return
        notificationHelper?.updateBookDownloadNotification(uuid, notification, title, current, null)
        this@BookDownload.progress = current
    }

    private fun handleSuccess() {
        // Unlike a failure, the completion notification opens the reader rather than the detail
        // screen.
        notifyListener(true)
        scope.launch {
            notificationHelper!!.let {
                val pendingIntent = it.getBookReaderPendingIntent(uuid)
                it.showBookDownloadCompleteNotification(uuid, "Download complete!", title, "Tap here to read.", pendingIntent)
            }
        }
    }

    private fun statusMessage(url: String, outputDir: File, status: Int): String {
        return when(status) {
            DownloadManager.STATUS_PAUSED -> { "Paused" }
            DownloadManager.STATUS_PENDING -> { "Pending" }
            DownloadManager.STATUS_RUNNING -> {"Downloading..."}
            // The file name is the text after the last slash of url; with no slash, lastIndexOf
            // gives -1, so the whole url is used.
            DownloadManager.STATUS_SUCCESSFUL -> {"Image downloaded successfully in $outputDir${File.separator}"+url.substring(url.lastIndexOf("/")+1)}
            DownloadManager.STATUS_FAILED -> {"Download has been failed, please try again"}
            else -> {"There's nothing to download"}
        }
    }

    /**
     * Unpacks the book and parses the manifest.
     * If a FileNotFoundException or an IOException is thrown during this process, the download
     * is marked as unsuccessful by notifying the listener that this download has failed.
     * The tar file is deleted, regardless of whether or not the download was successful.
     */
    private fun unpack(tarFile: File) {
        // Runs on the IO dispatcher so unpacking and parsing happen off the caller's thread.
        scope.launch(Dispatchers.IO) {
            notificationHelper?.updateBookDownloadNotification(uuid, notification, title, "Unpacking...", null)
            try {
                // The archive is unpacked into a directory keyed by uuid, and the manifest is
                // expected at that directory's top level as manifest.json.
                val bookDir = FileManager.getInstance().unpackArchive(tarFile, uuid)
                val manifest = File(bookDir, "manifest.json")
                // Parses the manifest and inserts the book's data under the provider URI built in
                // init.
                BookListUtils.parseAndInsertBookManifest(context, manifest, uri!!)
                handleSuccess()
            }
            catch (fnf: FileNotFoundException) {
                AppLogger.error(TAG, "Got a FileNotFoundException when attempting to parse the book manifest!", fnf)
                handleFailure("Corrupt book manifest, please try again.")
            } catch (e: IOException) {
                AppLogger.error(TAG, "Got an IOException when attempting to unpack the tar " +
                        "and parse the book manifest!", e)
                handleFailure("Corrupt book archive, please try again.")
                // Only the archive case is reported remotely; the manifest case is only logged.
                AppLogger.reportError(TAG, "error: corrupt_book_download for uuid: $uuid")
            } finally {
                // Deletes the downloaded archive after success and after either caught failure.
                tarFile.delete()
            }
        }
    }

    /**
     * Returns at once and runs the whole flow in an IO coroutine; request, downloadId and polling
     * belong to the instance, so one instance serves one run.
     */
    fun execute() {
        scope.launch(Dispatchers.IO) {
            val titleText = "Downloading \"$title\"..."
            notification = notificationHelper?.let {
                val pendingIntent = it.getBookDetailPendingIntent(uuid)
                it.showBookDownloadNotification(uuid, titleText, title, "Initializing...", pendingIntent)
            }

            // Syncs the book's details with the same scope before the request is built.
            OptionsItemManager.syncBookDetails(context, uuid, true, scope)

            val url = CatalogUrl.getServerUrl(context, "https://books.example/") + "api/v5/book/" + uuid
            // This local uri, the download URL, shadows the provider URI field.
            val uri = Uri.parse(url)
            val authToken = AuthManager.getInstance().authToken
            // DownloadManager writes the archive to this path, and the same File is later
            // measured, unpacked and deleted.
            val outputDir = File(FileManager.getInstance().cacheDir, uuid)
            request = DownloadManager.Request(uri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle(title).setDescription("Initializing...")
                    .setDestinationUri(Uri.fromFile(outputDir))

            // The token is sent as Basic authorization only when one exists; otherwise the request
            // goes without the header.
            if(authToken != null) request = request!!.addRequestHeader("Authorization", "Basic $authToken")
            downloadId = downloadManager.enqueue(request)

            // The query is limited to this one download id, so the cursor holds at most that
            // single row, and none once the download is removed (cancelled): that ends the loop.
            val query = DownloadManager.Query().setFilterById(downloadId!!)
            while(polling) {
                val cursor = downloadManager.query(query)
                // The cursor is closed here because the break skips the close at the end of the
                // pass.
                if (!cursor.moveToFirst()) { cursor.close(); break }

                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                when(status) {
                    DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING -> {
                        print("status is " + if(status == DownloadManager.STATUS_PAUSED) "status paused" else "status pending")
                    }

                    DownloadManager.STATUS_RUNNING -> {
                        // Removes the notification for this uuid on each running pass, before
                        // progress is applied.
                        notificationHelper?.cancel(uuid)
                        val totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                        // The total size is not known at first, and this check also keeps the
                        // division from dividing by zero; 3,500,000 of 10,000,000 bytes gives 35.
                        if(totalBytes > 0) {
                            val downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            val progress = ((downloadedBytes*100/totalBytes).toInt())
                            updateProgress(progress)
                        }
                    }

                    DownloadManager.STATUS_SUCCESSFUL -> {
                        progress = 100

                        // Requires free space of 2.1 times the download size
                        val availableSpace = StatFs(FileManager.getInstance().cacheDir.path)
                        val blockSize = availableSpace.blockSizeLong
                        val availableBytesOnDevice  = availableSpace.availableBlocksLong * blockSize
                        val minRequiredSpace =
                                cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) * 21 / 10
                        if(availableBytesOnDevice < minRequiredSpace) {
                            handleFailure("Insufficient storage for download")
                        } else {
                            unpack(outputDir)
                        }

                        // The loop ends after this pass whether the archive is unpacked or the
                        // space check failed.
                        polling = false
                    }

                    DownloadManager.STATUS_FAILED -> {
                        polling = false
                        // The reason column holds the HTTP status for HTTP errors, or one of the
                        // ERROR_ constants matched below.
                        val result = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                        print("Failure. Reason for failure is: $result")

                        // A reason of 403 is reported as a failure whose notification asks the
                        // user to log in again; this runs on a service thread, so no dialog.
                        if (result == 403) {
                            handleFailure("The server could not verify your login. Please log " +
                                    "out and back in and try again.\nIf this error persists, " +
                                    "please contact customer service.")
                        } else {
                            // The destination file's length tells the cases apart. Zero means
                            // nothing was written, which is shown as a network failure. Otherwise
                            // the reason is mapped to a constant name and reported, and the
                            // failure is shown.
                            if (outputDir.length() == 0L) {
                                handleFailure("Download failed, check your network connection.")
                            } else {
                                // Turns the reason constant into its name for the remote error
                                // report; unmatched values fall to ERROR_UNKNOWN.
                                val msg = when(result) {
                                    DownloadManager.ERROR_CANNOT_RESUME -> "ERROR_CANNOT_RESUME"
                                    DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR_DEVICE_NOT_FOUND"
                                    DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR_FILE_ALREADY_EXISTS"
                                    DownloadManager.ERROR_FILE_ERROR -> "ERROR_FILE_ERROR"
                                    DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR_HTTP_DATA_ERROR"
                                    DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR_INSUFFICIENT_SPACE"
                                    DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR_TOO_MANY_REDIRECTS"
                                    DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR_UNHANDLED_HTTP_CODE"
                                    else -> "ERROR_UNKNOWN"
                                }
                                AppLogger.reportError(TAG, "Error downloading book. Msg: $msg")
                                handleFailure("Download failed, please try again.")
                            }
                        }
                    }
                }
                // Computed for every status, including the final one that ends the loop.
                statusText = statusMessage(url, outputDir, status)
                if (statusText != lastStatus) {
                    lastStatus = statusText
                }
                cursor.close()
            }
        }
    }

    /**
     * A later call replaces the earlier listener; only a listener set before the outcome is
     * reached hears it.
     */
    fun setListener(l: ResultListener) {
        listener = l
    }

    override fun onDownloadCancelled(uuid: String?) {
        // Only a cancellation for this book stops it, though the notification for the given uuid
        // is cancelled in every case.
        if(this.uuid == uuid) cancelDownload()
        notificationHelper?.cancel(uuid)
    }

    private fun cancelDownload() {
        active = false
        polling = false
        // Removing the download drops its row, so the loop's next query finds none and breaks.
        downloadId?.let {downloadManager.remove(it)}
    }

}
