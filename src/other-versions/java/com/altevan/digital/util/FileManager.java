/*
 * Manages the app's on-device storage for downloaded books and their covers. A lazily created
 * singleton picks a base directory on each call. It prefers removable storage when the user
 * setting asks for it and a .nomedia file can be written there. From that base it derives cache,
 * books and covers subdirectories, creating them on demand. Downloads stream into an archive file,
 * which unpackArchive expands into a per-book directory and then deletes. Archiving resets a
 * book's user data through the content resolver and removes its files on a background thread.
 */
package com.altevan.digital.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.altevan.digital.R;
import com.altevan.digital.net.BookDownload;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.settings.SettingsUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class FileManager {

    /**
     * Constant that defines the root name of your app in it's external (SD card) file directory.
     */
    public final static String PACKAGE_NAME;
    /**
     * Single shared instance, set on the first getInstance call; later calls ignore their Context
     * argument.
     */
    private static FileManager sInstance;
    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * Activity alive.
     */
    private Context mContext = null;

    static {
        PACKAGE_NAME = "com.altevan.digital";
    }

    private FileManager(Context context) {
        try {
            mContext = context.getApplicationContext();

            // If we can write a .nomedia file, the card is mounted; otherwise, not
            File sdDir = getSDFilesDir();
            // getSDFilesDir returns null when no removable storage is found, so the SD card step
            // is skipped in that case. The emulated directory below is always attempted.
            if (sdDir != null && !createNoMediaFile(sdDir)) {
                DHLog.e("AlteVan", "Unable to create .noMediaFile for path: " + sdDir.toString(), context);
            }

            File extDir = getEmulatedExternalFilesDir();
            if (!createNoMediaFile(extDir)) {
                DHLog.e("AlteVan","Unable to create .noMediaFile for path: " + extDir.toString(), context);
            }
        } catch (NullPointerException e) {
            // Reached when context is null, because getApplicationContext is called on it first;
            // mContext then stays null.
            DHLog.e("AlteVan", "The FileManager was passed a null context!", e, context);
        }
    }

    /**
     * Not synchronized: two threads calling this at once before the first assignment could each
     * construct an instance.
     */
    public static FileManager getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new FileManager(c);
        }

        return sInstance;
    }

    /**
     * Creates a .nomedia file to prevent Android from indexing random media files
     *
     * @param savePath
     *            The directory in which to create the .nomedia file
     *
     * @return true if the .nomedia file exists or was created
     */
    public boolean createNoMediaFile(File savePath) {
        File fname = new File(savePath, ".nomedia");
        boolean success;


        // Returns early so an existing marker counts as success; createNewFile would otherwise
        // report false for it.
        if (fname.exists()) {
            return true;
        }

        try {
            // The mkdirs result is ignored; if the directory cannot be made, createNewFile throws
            // IOException and the method returns false.
            savePath.mkdirs();
            success = fname.createNewFile();
        } catch (IOException e) {
            DHLog.w("AlteVan", "Could not create .nomedia file at " + fname.toString());
            success = false;
        }

        return success;
    }

    /**
     * Treats removable storage as mounted only if a .nomedia file exists there or can be created,
     * so a read-only or absent card returns false.
     */
    public boolean isSDCardMounted() {
        File sdDir = getSDFilesDir();

        if (sdDir != null) {
            return createNoMediaFile(sdDir);
        }

        return false;
    }

    /**
     * Recomputed on every call, so toggling the storage preference or removing a card changes
     * where later cache, books and covers paths point.
     */
    private File getFilesDir() {
        boolean preferSDCard = SettingsUtils.getExternalStoragePreference(mContext);

        File filesDir = null;

        // The SD card branch may still yield null when getSDFilesDir finds nothing, which sends
        // control to the fallback below.
        if (preferSDCard && isSDCardMounted()) {
            // File located in externally mounted storage
            filesDir = getSDFilesDir();
        } else {
            // File located in internal emulated storage
            filesDir = getEmulatedExternalFilesDir();
        }

        // fall back to an external files dir other than internal storage, else internal storage
        if (filesDir == null) {
            File sdDir = null;
            File secondaryDir = null;
            File internalDir = null;
            // Entries of this array can be null for unavailable volumes; dir.getCanonicalPath then
            // throws NullPointerException, which is caught per entry so the loop continues.
            File[] fileLocationCandidates = ContextCompat.getExternalFilesDirs(mContext, null);
            
            String secondaryStoragePath = System.getenv("SECONDARY_STORAGE");
            
            if (secondaryStoragePath != null){
            	secondaryDir = new File(secondaryStoragePath + "/Android/data/" + PACKAGE_NAME + "/files");
            }
            
            internalDir = mContext.getFilesDir();
            
            if (fileLocationCandidates != null && fileLocationCandidates.length > 0) {
                // Keeps the last candidate whose canonical path differs from the internal files
                // dir. For example, with [primary, card], card wins.
                for (File dir : fileLocationCandidates) {
                    try {
                        if (!dir.getCanonicalPath().equals(internalDir.getCanonicalPath())) {
                            sdDir = dir;
                        }
                    } catch (IOException | NullPointerException e) {
                        DHLog.e("AlteVan", "Failed to rescue file path.", e, mContext);
                    }
                }
            }
            if (sdDir == null && secondaryDir != null && secondaryDir != internalDir){
            	sdDir = secondaryDir;
            }

            // Preference order in the fallback: an external candidate, then the
            // SECONDARY_STORAGE-derived path, then internal storage.
            if (sdDir != null) {
                filesDir = sdDir;
            } else {
                filesDir = internalDir;
            }
        }

        return filesDir;
    }


    /**
     * Gets a {@link File} that represents a path on the device's external storage that is not on
     * an SD card; i.e., not <em>removable</em> storage.
     * @return The File object that points to a non-removable external storage location.
     */
    public File getEmulatedExternalFilesDir() {
        File f = null;

        // Both branches resolve to the primary external files directory; the emulated case reads
        // index 0 of the multi-volume list.
        if (Environment.isExternalStorageEmulated()) {
            f = ContextCompat.getExternalFilesDirs(mContext, null)[0];
        } else {
            f = mContext.getExternalFilesDir(null);
        }

        return f;
    }

    /**
     * Finds the app's files directory on removable storage, if any.
     *
     * @return The removable files directory, or null if none was found
     */
    private File getSDFilesDir() {
        File sdDir = null;

        // Chooses a strategy by API level: Lollipop can ask per path whether storage is removable,
        // KitKat only about the primary volume, and older releases rely on the SECONDARY_STORAGE
        // environment variable.
        if (CompatibilityManager.hasLollipop()) {
            sdDir = getSDForLollipop();
        } else if (CompatibilityManager.hasKitKat()) {
            sdDir = getSDForKitKat();
        } else {
            File[] externalCandidates = ContextCompat.getExternalFilesDirs(mContext, null);

            if (Environment.isExternalStorageRemovable()) {
                // When the primary volume itself is removable, it is the SD card.
                sdDir = externalCandidates[0];
            } else {

                String secondaryStoragePath = System.getenv("SECONDARY_STORAGE");

                if (secondaryStoragePath == null) {
                    return sdDir;
                } else {
                    // SECONDARY_STORAGE may list several mount points joined by the path
                    // separator. For example, "/a:/b" tries /a first, then /b, returning the first
                    // writable app directory.
                    String paths[] = secondaryStoragePath.split(File.pathSeparator);

                    for(String path : paths) {
                        File tryPath = new File(path + "/Android/data/" + PACKAGE_NAME + "/files");
                        // mkdirs is attempted first because canWrite is false for a directory that
                        // does not exist yet.
                        tryPath.mkdirs();
                        if (tryPath.canWrite()) {
                            return tryPath;
                        }
                    }
                }
            }
        }

        return sdDir;
    }

    /**
     * Returns the last removable external files directory, or null if there is none.
     */
    private File getSDForLollipop() {
        File sdDir = null;

        File[] externalCandidates = mContext.getExternalFilesDirs(null);

        // Null entries, which mark unavailable volumes, are skipped. If several volumes are
        // removable, the last one in the array wins.
        for(File f : externalCandidates) {
            if (f != null) {
                if (Environment.isExternalStorageRemovable(f)) {
                    sdDir = f;
                }
            }
        }

        return sdDir;
    }

    /**
     * Returns the primary external files directory if it is removable, otherwise one of the
     * last secondary external files directories.
     */
    private File getSDForKitKat() {
        File sdDir = null;

        File[] externalCandidates = mContext.getExternalFilesDirs(null);

        if(Environment.isExternalStorageRemovable()) {
            sdDir = externalCandidates[0];
        } else if (externalCandidates.length >= 2) {
            // Prefers the last secondary entry; if that slot is null and there are at least three
            // entries, it falls back one slot. For example, [primary, card, null] yields card.
            sdDir = externalCandidates[externalCandidates.length-1];

            if (sdDir == null && externalCandidates.length > 2) {
                sdDir = externalCandidates[externalCandidates.length-2];
            }
        }

        return sdDir;
    }

    public File getCacheDir() {
        // Lives under the current base directory and is created on first use; a failed mkdirs is
        // not reported.
        File f = new File(getFilesDir(), "cache");

        if (!f.exists()) {
            f.mkdirs();
        }

        return f;
    }

    public File getBooksDir() {
        File f = new File(getFilesDir(), "books");

        if (!f.exists()) {
            f.mkdirs();
        }

        return f;
    }

    /**
     * Creates the per-book directory as a side effect, so callers such as unpackArchive and
     * archiveBooks always receive a path that usually exists.
     */
    public File getBookDir(String uuid) {
        File f = new File(getBooksDir(), uuid);

        if (!f.exists()) {
            f.mkdirs();
        }

        return f;
    }

    public File getCoversDir() {
        File f = new File(getFilesDir(), "covers");

        if (!f.exists()) {
            f.mkdirs();
        }

        return f;
    }

    /**
     * Unlike the directory getters, this does not create the file; callers must check exists().
     */
    public File getCoverFile(String uuid) {
        File f = new File(getCoversDir(), uuid);

        return f;
    }

    /**
     * Failures are caught and recorded rather than thrown, so callers cannot tell whether the
     * cover was removed.
     */
    public void deleteCoverFile(String uuid) {
        try {
            File f = getCoverFile(uuid);

            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            DHLog.e("AlteVan", "error deleting cover: " + uuid, e, mContext);
        }
    }

    /**
     * Calculates the size of the entire file tree at the given location.
     */
    public static long sizeOfDirectory(File inDirectory) {
        long size = 0;
        // Returns 0 for null, a plain file, or a path that does not exist, so the result is only
        // meaningful for directories.
        if (inDirectory == null || !inDirectory.isDirectory()) {
            return size;
        }
        String[] fileList = inDirectory.list();
        for (String fpath: fileList) {
            File f = new File(inDirectory, fpath);
            if (f.isDirectory()) {
                // Recurses depth-first. The total is the sum of file lengths only, without
                // directory entries or filesystem block overhead.
                size += sizeOfDirectory(f);
            } else {
                size += f.length();
            }
        }
        return size;
    }

    /**
     * Formats the given file size into MB/GB etc.
     *
     * @param bytes
     *            File size in bytes
     * @return Formatted filesize
     */
    public static String formatFileSize(long bytes) {
        String fileString;
        // Thresholds are strict greater-than comparisons, so exactly 1048576 bytes falls to the KB
        // branch and prints 1,024.00KB in an English locale.
        int GIGABYTE = 1024 * 1024 * 1024;
        int MEGABYTE = 1024 * 1024;
        int KILOBYTE = 1024;

        // Uses the default locale, so separators vary by device. Two fixed decimals mean 1572864
        // bytes becomes 1572864/1048576 = 1.5, printed as 1.50MB.
        final NumberFormat nf = DecimalFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);

        if (bytes > GIGABYTE) {
            float sizeInGB = (float) bytes / (float) GIGABYTE;
            fileString = nf.format(sizeInGB) + "GB";
        } else if (bytes > MEGABYTE) {
            float sizeInMB = (float) bytes / (float) MEGABYTE;
            fileString = nf.format(sizeInMB) + "MB";
        } else {
            float sizeInKB = (float) bytes / (float) KILOBYTE;
            fileString = nf.format(sizeInKB) + "KB";
        }

        return fileString;
    }

    public static String formattedSizeOfDirectory(File dir) {
        long bytes = sizeOfDirectory(dir);

        return formatFileSize(bytes);
    }

    public String getStorageSize() {
        return formatFileSize(sizeOfDirectory(getFilesDir()));
    }

    /**
     * Deletes all files in the directory tree rooted at the given file object
     *
     * @param file
     *            A File object representing a directory.
     */
    public static boolean emptyDirectory(File file) {
        // Deletes the contents but keeps the directory itself. It returns true for any directory
        // even if some deletes fail, and false for non-directories.
        if (file.isDirectory()) {
            String children[] = file.list();
            for (String tmpFile : children) {
                File fileToDelete = new File(file, tmpFile);

                // File.delete() will only delete files and empty directories
                if (fileToDelete.isDirectory()) {
                    // Subdirectories go through deleteDirectory, which empties them recursively
                    // before removing them.
                    deleteDirectory(fileToDelete);
                } else {
                    fileToDelete.delete();
                }
            }

            return true;
        } else {
            return false;
        }
    }
    
    public static boolean deleteDirectory(File file){
        // Empties the tree first, because File.delete only removes empty directories. The result
        // reflects only the final delete of the top directory.
        if (file.isDirectory() && emptyDirectory(file)) {
            return file.delete();
        } else {
            return false;
        }
    }

    public void clearCacheDir() {
        File cacheDir = getCacheDir();

        emptyDirectory(cacheDir);
    }

    /**
     * Works on plain files too; children are removed depth-first before their parent, and
     * individual delete failures are ignored.
     */
    public static void deleteFileTree(File file) {
        if (file.isDirectory()) {
            File children[] = file.listFiles();

            for (File child : children) {
                deleteFileTree(child);
            }
        }

        // File.delete() will delete files and only empty directories
        file.delete();
    }

    /**
     * Checks that the given file resolves to a location inside the given directory.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // Appending the separator stops sibling prefixes from matching: books/abc must not accept
        // books/abcd/x. Canonical paths resolve "..", so an entry like ../other is rejected.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    public File unpackArchive(File bArch, String uuid) throws FileNotFoundException, IOException {
        File bookDest = null;
        BufferedOutputStream dest = null;
        TarArchiveInputStream tar = null;

        try {
            DHLog.d("AlteVan", "Unpacking archive...");

            // getBookDir already creates the directory; the repeated mkdirs is harmless when it
            // exists.
            bookDest = FileManager.getInstance(mContext).getBookDir(uuid);
            bookDest.mkdirs();

            TarArchiveEntry entry;
            tar = new TarArchiveInputStream(new FileInputStream(bArch));

            // Entries are processed in archive order. Each file entry's bytes are read from the
            // same stream until it reports -1 at the end of that entry.
            while ((entry = tar.getNextTarEntry()) != null) {
                if (entry.isDirectory()) {
                    File subdir = new File(bookDest, entry.getName());

                    // skip entries that would escape the book directory
                    if (!isInsideDirectory(bookDest, subdir)) {
                        DHLog.w("AlteVan", "Skipping archive entry outside book directory: " + entry.getName());
                        continue;
                    }

                    // An existing file or tree at a directory entry's path is removed, so the
                    // entry always becomes a fresh empty directory. Files already extracted into
                    // it by an earlier entry are lost.
                    if (subdir.exists()) {
                        DHLog.w("AlteVan", "Deleting conflicting file: " + subdir.getName());
                        FileManager.deleteFileTree(subdir);
                    }

                    // mkdir creates only the last level, so this relies on parent directory
                    // entries appearing earlier in the archive.
                    subdir.mkdir();
                    continue;
                }

                File outFile = new File(bookDest, entry.getName());

                // skip entries that would escape the book directory
                if (!isInsideDirectory(bookDest, outFile)) {
                    DHLog.w("AlteVan", "Skipping archive entry outside book directory: " + entry.getName());
                    continue;
                }

                // File entries whose parent directory had no entry of its own still get their
                // parent chain created here.
                if (outFile.getParent() != null && !outFile.exists()) {
                    File outFileParent = new File(outFile.getParent());
                    outFileParent.mkdirs();
                }

                // Reset per entry so the finally block below closes only the stream opened for
                // this entry.
                dest = null;
                try {
                    dest = new BufferedOutputStream(new FileOutputStream(outFile));

                    byte[] data = new byte[BUFFER_SIZE];
                    int sz = 0;

                    while ((sz = tar.read(data)) != -1) {
                        dest.write(data, 0, sz);
                    }
                } catch (FileNotFoundException e) {
                    DHLog.e("AlteVan", "Unable to create file:" + outFile.getName(), e, mContext);
                    // Rethrown after logging; the outer IOException handler records it again and
                    // propagates it to the caller.
                    throw e;
                } finally {
                    if (dest != null) {
                        dest.flush();
                        dest.close();
                    }
                }
            }

            tar.close();
        } catch (IOException e) {
            DHLog.e("AlteVan", "Archive unpacking failed!", e, mContext);
            throw e;
        } catch (IllegalArgumentException e) {
            DHLog.e("AlteVan", "Archive unpacking failed! Most likely a corrupt download.", e, mContext);
            FileManager.deleteFileTree(bookDest);
            throw new IOException("Corrupt archive failed to unpack.");
        } finally {
            if (tar != null) {
                try {
                    tar.close();
                } catch (IOException e) {
                    DHLog.w("AlteVan", "Unable to close archive stream.");
                }
            }
            // The archive is deleted whether unpacking succeeded or failed, so a failed unpack
            // requires a fresh download.
            if (!bArch.delete()) {
                DHLog.w("AlteVan", String.format("Unable to delete archive file '%s' from cache!",
                        bArch.getAbsolutePath()));
            }
        }

        DHLog.d("AlteVan", "Finished unpacking archive");

        return bookDest;
    }

    public static String readTextFile(File file, Context context) {
        String text = null;

        try {
            FileReader fr = new FileReader(file);
            BufferedReader reader = new BufferedReader(fr, BUFFER_SIZE);
            StringBuilder builder = new StringBuilder();

            String line = null;
            // readLine strips line terminators and they are not re-added, so a file with lines "a"
            // and "b" yields "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            text = builder.toString();

            reader.close();
        } catch (FileNotFoundException e) {
            DHLog.e("AlteVan", "File '" + file.getAbsolutePath() + "' not found!", context);
        } catch (IOException e) {
            DHLog.e("AlteVan", "Error reading file '" + file.getAbsolutePath() + "' from disk.", context);
        }

        // Returns null when the file is missing or unreadable; an existing empty file yields an
        // empty string.
        return text;
    }
    
    /**
     * Wraps a single id in a list so single and bulk archiving share one code path.
     */
    public void archiveBook(final String uuid) {
        ArrayList<String> uuids = new ArrayList<String>();
        uuids.add(uuid);
        archiveBooks(uuids);
    }
    
    public void archiveBooks(final ArrayList<String> uuids) {
        //resolve the book directories up front
        final HashMap<String, File> bookDirs = new HashMap<>();
        // Resolved on the calling thread before the worker starts. getBookDir creates each
        // directory, so the later exists check normally passes.
        for (String uuid : uuids) {
            bookDirs.put(uuid, getBookDir(uuid));
        }
        
        //reset the book's user data and delete the book files
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each book has its own try block, so one failure does not stop the remaining
                // books from being archived.
                for (final String uuid : uuids) {
                    try {
                        ContentValues updateValues = new ContentValues();
                        // Marks the book as not downloaded and rewinds its version and reading
                        // position to zero, so reopening it starts from the first page.
                        updateValues.put("is_downloaded",
                                Boolean.valueOf(false));
                        updateValues.put("downloaded_version", Integer.valueOf(0));
                        updateValues.put("page_index", Integer.valueOf(0));
                        updateValues.put("viewport_index", Integer.valueOf(0));
                        mContext.getContentResolver().update(
                                BookContract.Books.getBookUserDataUri(uuid), updateValues, null,
                                null);
                        File bookDir = bookDirs.get(uuid);
                        // The record is updated before files are deleted; a failed delete is
                        // recorded but leaves the database already showing the book as not
                        // downloaded.
                        if (bookDir.exists() && !deleteDirectory(bookDir)) {
                            DHLog.e("AlteVan", String.format("Error removing %s from disk.",
                                    bookDir.getAbsolutePath()), mContext);
                        }
                    } catch (NullPointerException e) {
                        DHLog.e("AlteVan",
                                String.format(
                                        "Got a NullPointerException when attempting to archive book %s",
                                        uuid), e, FileManager.this.mContext);
                    } catch (IllegalStateException e) {
                        DHLog.e(
                                "AlteVan",
                                String.format(
                                        "Encountered an IllegalStateException when attempting to archive book %s",
                                        uuid), e, FileManager.this.mContext);
                        // Toast must be shown from a Looper thread, so the error notice is posted
                        // to the main thread instead of this worker.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.archive_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
        t.start();
    }
    
    public void archiveAll() {
        ArrayList<String> uuids = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Collects the ids of all books the on-device URI returns, then passes them to
            // archiveBooks.
            cursor = mContext.getContentResolver().query(BookContract.Books.ON_DEVICE_URI,
                    new String[] {"book_uuid"}, null, null, null);
            int col = cursor.getColumnIndex("book_uuid");
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(col);
                uuids.add(uuid);
            }
            archiveBooks(uuids);
        } finally {
            // The cursor is closed even if reading rows throws; archiveBooks does its work on its
            // own thread, so closing here does not affect it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
    
    /**
     * Copies the stream to outFile in BUFFER_SIZE (32 KB) chunks, overwriting any existing file.
     */
    public File writeFileToDisk(File outFile, InputStream in) throws FileNotFoundException,
            IOException {
        BufferedInputStream bis = new BufferedInputStream(in, BUFFER_SIZE);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile),
                BUFFER_SIZE);

        try {
            int sz = 0;
            byte[] data = new byte[BUFFER_SIZE];

            while ((sz = bis.read(data)) != -1) {
                // should probably monitor filesize and guard against being
                // given a html page somehow
                bos.write(data, 0, sz);
            }
        } catch (SocketTimeoutException e) {
            DHLog.e("AlteVan", "SocketTimeoutException when trying to write cover file to disk!",
                    e, mContext);
            throw e;
        } finally {
            try {
                // Closing the buffered wrapper also closes the caller's input stream, so the
                // caller must not reuse it afterwards.
                bis.close();
            } catch (IOException e) {
                DHLog.e("AlteVan",
                        "IOException when trying to close cover file output stream:", e, mContext);
            }
            try {
                bos.close();
            } catch (IOException e) {
                DHLog.e("AlteVan",
                        "IOException when trying to close cover file output stream:", e, mContext);
            }
        }
        return outFile;
    }

    /**
     * Errors are recorded, not thrown, and the File is returned anyway, so it may be missing or
     * hold a partial image.
     */
    public File writeCoverBitmapToDisk(String uuid, InputStream in) {
        File outFile = FileManager.getInstance(mContext).getCoverFile(uuid);
        try {
            writeFileToDisk(outFile, in);
        } catch (FileNotFoundException e) {
            DHLog.e("AlteVan", String.format(
                    "Got FileNotFoundException while writing cover %s to disk!", uuid), e, mContext);
        } catch (IOException e) {
            DHLog.e("AlteVan",
                    String.format("Got IOException while writing cover %s to disk!", uuid), e,
                    mContext);
        }
        return outFile;
    }

    /**
     * Load a cover from the file system
     * 
     * @param uuid
     *            The book's UUID
     * @param options
     *            BitmapFactory.Options that you wish BitmapFactory.decodeFile() to use
     * @return A Bitmap of the image file specified by the UUID
     */
    public Bitmap getCoverBitmapFromDisk(String uuid, BitmapFactory.Options options) {
        File file = FileManager.getInstance(mContext).getCoverFile(uuid);

        if (file.exists()) {
            DHLog.d("AlteVan", String.format("Loading cover from disk for book %s", uuid));
            // At most two decode attempts, with a garbage collection between them after an
            // OutOfMemoryError.
            for (int i = 0; i < 2; i++) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
                            options);
                    // decodeFile returns null for data it cannot decode, so a null result here
                    // means a bad image rather than a missing file.
                    return bitmap;
                } catch (OutOfMemoryError e) {
                    DHLog.e("AlteVan", String.format("Bitmap decode outOfMemory try=%d", i), e,
                            mContext);
                    System.gc();
                }
            }

        }
        // Also reached when the cover file does not exist or both attempts ran out of memory.
        return null;
    }

    /**
     * Supports resumed downloads: appendToFile continues an existing partial archive, and
     * totalDownloaded is the byte count already on disk. The result is true only once the received
     * total reaches contentLength.
     */
    public boolean writeBookArchiveToDisk(BookDownload download, InputStream in, File bArch,
            boolean appendToFile, long totalDownloaded, long contentLength) throws IOException {
        int size;
        long downloaded = totalDownloaded;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(in, BUFFER_SIZE);
            bos = new BufferedOutputStream(new FileOutputStream(bArch, appendToFile), BUFFER_SIZE);

            byte[] data = new byte[BUFFER_SIZE];

            while ((size = bis.read(data)) != -1) {
                // Checked before each chunk is written. On cancellation the request is aborted,
                // the partial archive is removed, and the loop ends with a total below
                // contentLength, so the result is false.
                if (!download.continueDownload()) {
                    download.abortRequest();
                    if (!bArch.delete()) {
                        DHLog.w("AlteVan", "File deletion failed after download canceled.");
                    }

                    break;
                }


                bos.write(data, 0, size);

                downloaded += size;

                // Percentage of the whole file, including bytes from earlier sessions. For
                // example, 524288 of 2097152 bytes gives 100*524288/2097152 = 25.
                download.onProgressUpdate((int) ((100 * downloaded) / contentLength));
            }
        } catch (IOException e) {
            // The request is aborted before rethrowing, so the caller sees the IOException while
            // the connection is already released.
            download.abortRequest();
            throw e;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                // absorb here -- do not want to interrupt download flow over
                // the input stream not
                // closing properly.
            }
            if (bos != null) {
                // Unlike the input side, a close failure here propagates, since unflushed archive
                // bytes may be lost.
                bos.close();
            }
        }

        if (downloaded >= contentLength) {
            return true;
        } else {
            return false;
        }
    }



    /** Byte size of 1 KB */
    public static final int ONE_KB = 1024;
    /** Byte size of 1 MB */
    public static final int ONE_MB = ONE_KB * ONE_KB;
    /** Byte size of 1 GB */
    public static final int ONE_GB = ONE_KB * ONE_MB;
    /** The default byte size to use in around marshalling operations */
    public static final int BUFFER_SIZE = ONE_KB * 32;
}
