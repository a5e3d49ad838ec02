package com.altevan.digital;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Pair;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.provider.DownloadContract;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.service.BookListService;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The system's part in a book download, which Robolectric doesn't play (its DownloadManager records requests and
 * fetches nothing), and {@link #downloadBook},
 * one book downloaded the way the app does it.
 */
public final class Downloads {
    private Downloads() {}

    /** The reason the system reported for each failed download (the HTTP status for an HTTP error). */
    private static final Map<Long, Integer> reasons = new ConcurrentHashMap<>();

    /**
     * Robolectric's DownloadManager with the COLUMN_REASON the system reports for a failed download (Robolectric's
     * cursor always answers 0 there). Only needed where a test looks at failures: @Config(shadows = ...).
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    if (column != getColumnIndex(DownloadManager.COLUMN_REASON)) return super.getInt(column);
                    Integer reason = reasons.get(getLong(getColumnIndex(DownloadManager.COLUMN_ID)));
                    return reason == null ? 0 : reason;
                }
            };
        }
    }

    /**
     * Does what the system's download manager does for each request still waiting: fetches the request's URI with
     * its headers into its destination and reports the result (success with the size, or failure with the HTTP
     * status as the reason), on a device with room to spare.
     */
    public static void completeSystemDownloads() {
        // The device's storage as the system reports it: 1 GiB free (Robolectric's StatFs reports none by default).
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
        DownloadManager dm = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> waiting = new ArrayList<>();
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Robolectric leaves a new request at status 0; the system would call it pending.
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                    waiting.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            }
        }
        for (long id : waiting) fetch(dm, id);
    }

    private static void fetch(DownloadManager dm, long id) {
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        if (request == null) return;
        ShadowDownloadManager.ShadowRequest r = shadowOf(request);
        File destination = new File(r.getDestination().getPath());
        int status;
        int reason = 0;
        long size = 0;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            for (Pair<String, String> header : r.getRequestHeaders()) http.addRequestProperty(header.first, header.second);
            int code = http.getResponseCode();
            if (code / 100 == 2) {
                try (InputStream in = http.getInputStream()) {
                    size = Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                status = DownloadManager.STATUS_SUCCESSFUL;
            } else {
                status = DownloadManager.STATUS_FAILED;
                reason = code;
            }
            http.disconnect();
        } catch (IOException e) {
            status = DownloadManager.STATUS_FAILED;
            reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        }
        // The app polls from its own thread; its query takes this same lock.
        synchronized (ShadowDownloadManager.class) {
            if (shadowOf(dm).getRequest(id) == null) {
                // Removed (cancelled) while it was fetched: the system drops the file.
                destination.delete();
                return;
            }
            reasons.put(id, reason);
            r.setTotalSize(size);
            r.setBytesSoFar(size);
            r.setStatus(status);
        }
    }

    /**
     * Downloads one book the way the app does: on Wi-Fi, with the catalog synced (the app's own sync intent) if the
     * book isn't in the database yet, BookDownloadService.enqueueDownload, the service run, the system's download
     * done, until the book is marked downloaded and its queue row is gone. Needs AppRun.startServer() first (and a signed-in owner for a paid book).
     */
    public static void downloadBook(String uuid) {
        AppRun.network(true);
        syncCatalogFor(uuid);
        BookDownloadService.Companion.enqueueDownload(AppRun.app(), uuid, title(uuid));
        waitLong("book " + uuid + " downloaded", () -> {
            completeSystemDownloads();
            Integer state = isDownloaded(uuid);
            if (state != null && state == 0) throw new AssertionError("the download of " + uuid + " failed");
            return state != null && state == 1 && !queued(uuid);
        });
    }

    /** Whether the book has a row in the app's download queue. */
    public static boolean queued(String uuid) {
        try (Cursor c = AppRun.app().getContentResolver().query(DownloadContract.Downloads.downloadsUri.buildUpon().appendPath(uuid).build(), null, null, null, null)) {
            return c != null && c.moveToFirst();
        }
    }

    /**
     * If the book isn't in the app's database yet, syncs the catalog with the app's own intent (as the store does)
     * and waits for it and for the book list service's syncs to end.
     */
    public static void syncCatalogFor(String uuid) {
        if (title(uuid) != null) return;
        AppRun.app().startService(new Intent(AppRun.app(), BookListService.class).setAction("com.altevan.digital.ACTION_SYNC_CATALOG"));
        BookListService list = (BookListService) AppRun.service(BookListService.class);
        waitLong("book " + uuid + " in the catalog", () -> title(uuid) != null && !list.isSyncing());
    }

    /**
     * AppRun.waitFor with room for a cold start: the first sync of a run loads (and Robolectric instruments) the
     * network and JSON libraries, which can take longer than ten seconds on a busy machine.
     */
    public static void waitLong(String what, BooleanSupplier condition) {
        for (int tries = 1; ; tries++) {
            try {
                AppRun.waitFor(what, condition);
                return;
            } catch (AssertionError e) {
                if (tries == 4) throw e;
            }
        }
    }

    /** The book's title in the app's database, or null while it isn't there. */
    public static String title(String uuid) {
        try (Cursor c = AppRun.app().getContentResolver().query(BookContract.BookEntry.INSTANCE.getBookUri(uuid), new String[]{"title"}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The book's user_data.is_downloaded (-1 downloading, 0 not, 1 downloaded), or null without a row. */
    public static Integer isDownloaded(String uuid) {
        try (Cursor c = AppRun.app().getContentResolver().query(BookContract.BookEntry.INSTANCE.getBookUri(uuid), new String[]{"is_downloaded"}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : null;
        }
    }
}
