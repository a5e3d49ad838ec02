/*
 * Manages where the app keeps book data on the device and what goes into it. Every directory
 * getter goes through getStorageRoot, which reads the storage-location setting again on each call
 * and picks a removable volume, the default external directory or a series of fallbacks.
 * unpackArchive extracts a downloaded tar archive into a per-book directory. The archive methods
 * reset a book's row in the provider and delete that directory. A synchronized singleton writes
 * .nomedia markers the first time it is reached, and companion helpers size, format and delete
 * directory trees.
 */
package app.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.settings.SettingsUtils
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import com.altevan.digital.DHApplication
import com.altevan.digital.R
import com.altevan.digital.provider.BookContract.BookEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.NumberFormat

/**
 * The constructor is private, so callers reach the single shared object through getInstance or
 * instance.
 */
class FileManager private constructor() {

    /**
     * Collects the uuid of every on-device book from the provider and archives them all in one
     * batch. The cursor is closed in finally even if archiving throws, and the null check there
     * keeps a null cursor from raising a second exception.
     */
    fun archiveAllBooks() {
        val bookUUIDColumn = "book_uuid"
        val booksQuery = context.contentResolver.query(BookEntry.onDeviceUri,
                arrayOf(bookUUIDColumn), null, null, null)
        val bookIds = ArrayList<String>()
        try {
            val uuidIndex = booksQuery!!.getColumnIndex(bookUUIDColumn)
            while (booksQuery.moveToNext()) {
                bookIds.add(booksQuery.getString(uuidIndex))
            }
            archiveBooks(bookIds)
        } finally {
            if (booksQuery != null && !booksQuery.isClosed) {
                booksQuery.close()
            }
        }
    }

    /**
     * Wraps one uuid in a list so single and bulk archiving share the same path.
     */
    fun archiveBook(uuid: String) {
        val bookIDs = ArrayList<String>()
        bookIDs.add(uuid)
        archiveBooks(bookIDs)
    }

    /**
     * Resolves every book directory before any provider row is changed. getBookDir creates a
     * directory that is missing, so each one exists by the time the delete step runs. Each id has
     * its own try, so an exception on one book does not stop the rest.
     */
    fun archiveBooks(uuids: ArrayList<String>) {
        val files = HashMap<String, File>()
        for (id in uuids) {
            files[id] = getBookDir(id)
        }

        for (id in uuids) {
            try {
                // Clears the download flags and sets the page and viewport positions to zero, so
                // the provider marks the book as not downloaded and it reopens at the start.
                val values = ContentValues()
                values.put("is_downloaded", false)
                values.put("downloaded_version", 0)
                values.put("page_index", 0)
                values.put("viewport_index", 0)
                val resolver = context.contentResolver
                resolver.update(BookEntry.getUserDataUri(id), values, null, null)
                val dir = files[id]
                // A failed delete is only reported, and the loop goes on to the next id.
                if (dir != null && dir.exists() && !deleteDirectory(dir)) {
                    val message = String.format("Error removing %s from disk.", dir.absolutePath)
                    AppLogger.reportError("ReaderApp", message)
                }
            } catch (e: NullPointerException) {
                val message = String.format("Got a NullPointerException when attempting to archive book %s", id)
                AppLogger.error("ReaderApp", message, e)
            } catch (e: IllegalStateException) {
                val message = String.format("Encountered an IllegalStateException when attempting to archive book %s", id)
                AppLogger.error("ReaderApp", message, e)
                // The toast is posted to the main dispatcher, so this method can be called from
                // any thread.
                MainScope().launch(Dispatchers.Main) {
                    Toast.makeText(context, R.string.archive_error, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Computed again on each access under the current storage root and created if missing; the
     * result of mkdirs is not checked.
     */
    val cacheDir: File get() {
        val file = File(getStorageRoot(), "cache")
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    fun getCoversDir(): File {
        val dir = File(getStorageRoot(), "covers")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Resolves books/<uuid> under the current root and creates it as a side effect, even when the
     * caller only wants the path.
     */
    fun getBookDir(uuid: String): File {
        val file = File(getBooksDir(), uuid)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    /**
     * Runs on the IO dispatcher and returns null when there is no cover file. Gives up to two
     * decode attempts and calls the garbage collector between them. A null returned by decodeFile
     * for unreadable data goes straight back to the caller without a retry.
     */
    suspend fun loadCoverBitmap(bookID: String, options: BitmapFactory.Options): Bitmap? {
        return withContext(Dispatchers.IO) {
            val cover = getCoverFile(bookID)

            if (cover.exists()) {
                var message = String.format("Loading cover from disk for book %s", bookID)
                AppLogger.debug("ReaderApp", message)

                // First try should usually work.
                // If failed, GC and try again before giving up.
                var retryCounter = 0
                // If both tries throw, the counter goes 0, then 1, then 2, the loop ends and the
                // method falls through to null.
                while (retryCounter < 2) {
                    try {
                        return@withContext BitmapFactory.decodeFile(cover.absolutePath, options)
                    } catch (e: Exception) {
                        message = String.format("Bitmap decode outOfMemory try=%d", retryCounter)
                        AppLogger.error("ReaderApp", message, e)
                        System.gc()
                    } catch (e: OutOfMemoryError) {
                        message = String.format("Bitmap decode outOfMemory try=%d", retryCounter)
                        AppLogger.warn("ReaderApp", message)
                        System.gc()
                    }

                    retryCounter++
                }
            }

            return@withContext null
        }
    }

    /**
     * Only builds the path; the covers directory is created but the file itself is not.
     */
    fun getCoverFile(uuid: String): File {
        return File(getCoversDir(), uuid)
    }

    /**
     * With emulated storage, the first entry of getExternalFilesDirs is the primary volume;
     * otherwise the single app external directory is used. Either result can be null when storage
     * is unavailable.
     */
    fun getDefaultExternalDir(): File? {
        return if (Environment.isExternalStorageEmulated()) {
            val storageDirs = ContextCompat.getExternalFilesDirs(context, null)
            return storageDirs[0]
        } else {
            context.getExternalFilesDir(null)
        }
    }

    /**
     * Reports true only if a removable directory exists and a .nomedia marker is present or can be
     * created in it. A check therefore also writes the marker file.
     */
    fun isSecondaryStorageAvailable(): Boolean {
        val externalFilesDir = findRemovableStorageDir()

        if (externalFilesDir != null && createNoMediaFile(externalFilesDir)) {
            return true
        }
        return false
    }

    /**
     * Walks the whole current storage root on the IO dispatcher and returns its size as a
     * formatted string.
     */
    suspend fun getStorageSize(): String {
        return FileManager.formatSize(FileManager.sizeOfDirectory(getStorageRoot()))
    }

    // Returns root of archive if success, throws on exception
    suspend fun unpackArchive(archive: File, bookID: String): File {
        AppLogger.debug("ReaderApp", "Unpacking archive...")
        return withContext(Dispatchers.IO) {
            val bookDir = getBookDir(bookID)
            bookDir.mkdirs()
            // A canonical base path lets the containment check below compare fully resolved paths.
            val bookDirPath = bookDir.canonicalPath

            // Unpack it
            val archiveStream = TarArchiveInputStream(FileInputStream(archive))

            try {
                try {
                    var entry = archiveStream.getNextEntry()
                    while (entry != null) {
                        // Create a file for the entry
                        val file = File(bookDir, entry.getName())
                        val filePath = file.canonicalPath
                        // With base /s/books/abc, an entry "../other" resolves to /s/books/other
                        // and is skipped. Adding the separator keeps a sibling such as
                        // /s/books/abcd from passing the prefix test.
                        if (filePath != bookDirPath && !filePath.startsWith(bookDirPath + File.separator)) {
                            AppLogger.warn("ReaderApp", "Skipping archive entry outside book directory: " + entry.getName())
                            entry = archiveStream.getNextEntry()
                            continue
                        }

                        // An existing file or tree with the same name as a directory entry is
                        // removed first, so the directory is recreated empty.
                        if (entry.isDirectory()) {
                            if (file.exists()) {
                                AppLogger.warn("ReaderApp", "Deleting conflicting file: " + file.name)
                                FileManager.deleteFileTree(file)
                            }
                            file.mkdir()
                        } else {
                            // Make sure the parent path exists.
                            val mkDirPath = file.parent
                            // Parent directories are created only when the target file does not
                            // exist yet, because an existing file implies its parents exist.
                            if (mkDirPath != null && !file.exists()){
                                // make the directory
                                File(mkDirPath).mkdirs()
                            }

                            var os: BufferedOutputStream? = null
                            try {
                                os = BufferedOutputStream(FileOutputStream(file))
                                val data = ByteArray(32 * 1024) // 32 Kb buffer size.

                                var n = 0

                                // Carry on writing file until read returns an end of file
                                while ({ n = archiveStream.read(data); n }() != -1) {
                                    os.write(data, 0, n)
                                }
                            } catch (ex: FileNotFoundException) {
                                AppLogger.error("ReaderApp", "Unable to create file:" + file.name, ex)
                                throw ex
                            } finally {
                                if (os != null) {
                                    os.flush()
                                    os.close()
                                }
                            }

                        }

                        entry = archiveStream.getNextEntry()
                    }
                } catch (e: IOException) {
                    AppLogger.error("ReaderApp", "Archive unpacking failed!", e)
                    throw e
                } catch (e: IllegalArgumentException) {
                    AppLogger.error("ReaderApp", "Archive unpacking failed! Most likely a corrupt download.", e)
                    // Delete the book dir.
                    deleteDirectory(bookDir)
                    // Report it as an IOException.
                    throw IOException("Corrupt archive failed to unpack.")
                }
            } finally {
                // The stream is closed before the archive is deleted. A failed delete is only
                // logged and does not change the result.
                archiveStream.close()
                // Delete the archive file.
                val deleted = archive.delete()
                if (!deleted) {
                    val message = String.format("Unable to delete archive file '%s' from cache!", archive.absolutePath)
                    AppLogger.warn("ReaderApp", message)
                }
            }

            AppLogger.debug("ReaderApp", "Finished unpacking archive")

            return@withContext bookDir
        }
    }

    /**
     * Resolves books under the current root and creates it if missing; getBookDir relies on this.
     */
    private fun getBooksDir(): File {
        val file = File(getStorageRoot(), "books")
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    /**
     * Returns true if the marker already exists or createNewFile creates it. Returns false if
     * creation returns false or throws an IOException. The .nomedia marker tells the media scanner
     * to skip the directory.
     */
    private fun createNoMediaFile(dir: File?): Boolean {
        val noMediaFile = File(dir, ".nomedia")
        if (noMediaFile.exists()) {
            return true
        }

        try {
            dir?.mkdirs()
            return noMediaFile.createNewFile()
        } catch (ex: IOException) {
            AppLogger.warn("ReaderApp", "Could not create .nomedia file at "+noMediaFile)
        }
        return false
    }

    /**
     * The first branch applies when the setting asks for external storage and a removable
     * directory is available. The fallback branch runs only when getDefaultExternalDir is null. In
     * that case it tries, in order, a getExternalFilesDirs entry that differs from internal
     * storage, the SECONDARY_STORAGE app path, a readable /storage subdirectory and finally
     * internal filesDir. All other cases return the default external directory.
     */
    private fun getStorageRoot(): File? {
        val useExternal = SettingsUtils.isStorageLocationExternal(context)
        // Evaluating this when the setting is external also creates a .nomedia marker on the
        // removable volume.
        val secondaryStorageExists = useExternal && isSecondaryStorageAvailable()
        if (secondaryStorageExists && findRemovableStorageDir() != null) {
            return findRemovableStorageDir()
        } else if (secondaryStorageExists && findRemovableStorageDir() != null || getDefaultExternalDir() == null) {
            // No default external directory, so try a couple of other ways to find storage.
            var possibleStorageDir: File? = null
            val dirsSupportedCheck = ContextCompat.getExternalFilesDirs(context, null)
            val builtinSystemStorage = context.filesDir

            if (dirsSupportedCheck.isNotEmpty()) {
                // The loop keeps the last entry that differs from internal storage, so with a
                // primary and an SD entry the SD entry wins. A null element ends up in the
                // NullPointerException handler.
                for (f in dirsSupportedCheck) {
                    // Resolving the paths can fail with an IOException or a NullPointerException.
                    try {
                        if (f.canonicalPath != builtinSystemStorage.canonicalPath) {
                            possibleStorageDir = f
                        }
                    } catch (ex: IOException) {
                        AppLogger.error("ReaderApp", "Failed to rescue file path.", ex)
                    } catch (ex: NullPointerException) {
                        AppLogger.error("ReaderApp", "Failed to rescue file path.", ex)
                    }

                }

                // If there was actually some possible secondary storage, return it.
                if (possibleStorageDir != null) {
                    return possibleStorageDir
                }
            }

            // Check for another secondary storage.
            val secondaryStorage = System.getenv("SECONDARY_STORAGE")
            if (secondaryStorage != null) {
                // Builds the app-specific files path on the volume named by the environment
                // variable.
                val secondaryStorageFile = File("$secondaryStorage/Android/data/com.altevan.digital/files")
                if (secondaryStorageFile != builtinSystemStorage) {
                    return secondaryStorageFile
                }
            }

            // As a last resort, take the last readable directory under /storage/
            // that isn't the primary external storage.
            for (f in File("/storage/").listFiles()!!) {
                var displayName = f.absolutePath
                if (!displayName.equals(Environment.getExternalStorageDirectory().absolutePath, ignoreCase = true)
                        && f.isDirectory && f.canRead()) {
                    possibleStorageDir = f
                }
            }

            // Internal storage is the last fallback, so this branch always returns a non-null
            // directory.
            return possibleStorageDir ?: builtinSystemStorage
        } else {
            return getDefaultExternalDir()
        }
    }

    /**
     * Fetched from the application singleton on every access, so the object holds no context
     * reference of its own.
     */
    private val context: Context
        get() = DHApplication.getInstance()!!.applicationContext!!

    /**
     * On Lollipop and above, each volume is checked on its own. Before that, a removable primary
     * volume gives the first files dir. Otherwise each SECONDARY_STORAGE path is tried, and the
     * first one that is writable after mkdirs is returned.
     */
    private fun findRemovableStorageDir(): File? {
        if (DeviceUtils.isLollipopOrAbove()) {
            return findRemovableExternalDir()
        }

        if (Environment.isExternalStorageRemovable()) {
            val context = context
            return ContextCompat.getExternalFilesDirs(context, null)[0]
        }

        if (System.getenv("SECONDARY_STORAGE") != null) {
            // Possible multiple paths to SECONDARY_STORAGE.
            val values = System.getenv("SECONDARY_STORAGE")!!
            // "/mnt/sd1:/mnt/sd2" splits into two paths, and trailing empty pieces are dropped.
            val paths = values.split(File.pathSeparator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (path in paths) {
                val dirPath = "$path/Android/data/com.altevan.digital/files"
                val secondaryDir = File(dirPath)
                secondaryDir.mkdirs()
                if (secondaryDir.canWrite()) {
                    return secondaryDir
                }
            }
        }

        return null
    }

    /**
     * Null entries, which appear for volumes that are currently unavailable, are passed over; null
     * is returned if no volume is removable.
     */
    private fun findRemovableExternalDir(): File? {
        // Return the first removable external storage directory.
        val availableDirs = context.getExternalFilesDirs(null)
        // getExternalFilesDirs can contain null elements.
        for (potentialExternal in availableDirs) {
            if (potentialExternal != null && Environment.isExternalStorageRemovable(potentialExternal)) {
                return potentialExternal
            }

        }
        return null
    }

    companion object {
        private var sharedInstance: FileManager? = null

        @JvmStatic fun getInstance(): FileManager = instance

        @get:JvmName("sharedInstance") val instance: FileManager
            /**
             * Synchronized, so only one instance is ever built, even across threads. The first
             * access also writes .nomedia markers to the removable and default external
             * directories. Any exception from that step is logged and the instance is still
             * returned.
             */
            @Synchronized get() {
                if (sharedInstance == null) {
                    sharedInstance = FileManager()
                    try {
                        // Create the .nomedia files so the Media scanner doesn't try to add our files.
                        if (sharedInstance!!.findRemovableStorageDir() != null) {
                            if (!sharedInstance!!.createNoMediaFile(sharedInstance!!.findRemovableStorageDir())) {
                                AppLogger.reportError("ReaderApp", "Unable to create .noMediaFile for path: " + sharedInstance!!.findRemovableStorageDir())
                            }
                        }
                        if (!sharedInstance!!.createNoMediaFile(sharedInstance!!.getDefaultExternalDir())) {
                            AppLogger.reportError("ReaderApp", "Unable to create .noMediaFile for path: " + sharedInstance!!.getDefaultExternalDir())
                        }
                    } catch (ex: Exception) {
                        AppLogger.error("ReaderApp", "The FileManager threw an exception", ex)
                    }

                }
                return sharedInstance!!
            }

        /**
         * Uses binary units and a locale-aware format with exactly two fraction digits. For
         * example, 1,572,864 bytes is above 1,048,576, divides to 1.5 and gives "1.50MB". Because
         * the tests are strict, exactly 1,048,576 bytes falls to the KB branch.
         */
        private fun formatSize(size: Long): String {
            val formatter = NumberFormat.getInstance()
            formatter.maximumFractionDigits = 2
            formatter.minimumFractionDigits = 2

            var formatted: String

            if (size > 1024 * 1024 * 1024) {
                // Larger than a gigabyte gets displayed in GB
                formatted = formatter.format((size.toFloat() / (1024 * 1024 * 1024)).toDouble())
                formatted += "GB"
            } else if (size > 1024 * 1024) {
                // larger than a megabyte gets formatted in MB
                formatted = formatter.format((size.toFloat() / (1024 * 1024)).toDouble())
                formatted += "MB"
            } else {
                // smaller gets KB as good enough.
                formatted = formatter.format((size.toFloat() / 1024).toDouble())
                formatted += "KB"
            }

            return formatted
        }

        /**
         * Returns false for a non-directory. Otherwise it empties the directory and returns the
         * result of deleting the directory itself, so any child left behind makes the result
         * false.
         */
        private fun deleteDirectory(path: File): Boolean {
            return if (path.isDirectory && deleteContents(path)) {
                // Remove the now emptied directory.
                path.delete()
            } else false
        }

        /**
         * Deletes children depth-first on the IO dispatcher so each directory is empty before its
         * own delete.
         */
        private suspend fun deleteFileTree(fileOrDirectory: File) {
            withContext(Dispatchers.IO) {
                if (fileOrDirectory.isDirectory()) {
                    for (child in fileOrDirectory.listFiles()!!) {
                        deleteFileTree(child)
                    }
                }

                fileOrDirectory.delete()
            }
        }

        /**
         * Returns true for any directory, even if some children fail to delete; only a
         * non-directory gives false.
         */
        fun deleteContents(dir: File): Boolean {
            if (dir.isDirectory) {
                val files = dir.list()!!
                for (file in files) {
                    val f = File(dir, file)
                    if (f.isDirectory) {
                        deleteDirectory(f)
                    } else {
                        f.delete()
                    }
                }
                return true
            }

            return false
        }

        /**
         * Public entry point that sizes any directory and formats the total with the same units as
         * the storage size.
         */
        suspend fun formattedSizeOfDirectory(path: File?): String {
            return formatSize(sizeOfDirectory(path))
        }

        /**
         * Sums file lengths recursively on the IO dispatcher. A null path or non-directory counts
         * as 0, and directories add only the sizes of their contents.
         */
        private suspend fun sizeOfDirectory(path: File?): Long {
            return withContext(Dispatchers.IO) {
                if (path == null || !path.isDirectory) {
                    return@withContext 0L
                }

                var size = 0L
                val filenames = path.list()!!
                for (filename in filenames) {
                    val f = File(path, filename)
                    size += if (f.isDirectory) sizeOfDirectory(f) else f.length()
                }
                return@withContext size
            }

        }

    }

}
