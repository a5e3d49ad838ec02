/*
 * Runs the app's account sync. The framework calls onPerformSync on a worker thread, and that call
 * pulls the catalog, the collection and the progress in that order through SyncHelper, then stamps
 * the shared static sLastUpdated. Each sync step is a static method synchronized on the class, so
 * two steps never run at once, and other code can call them directly. Each step skips a null
 * context and passes the application context to SyncHelper.
 */
package com.altevan.digital.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.altevan.digital.util.SyncHelper;

import java.util.Date;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Set only after a full sync pass completes. It stays null until the first pass, and it is
     * left unchanged when a pass is skipped.
     */
    public static Date sLastUpdated;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Syncs the catalog, collection and progress unless the book list service is already syncing.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.v("AlteVan", String.format("Starting a sync for %s.", account.name));

        // While BookListService reports a sync, this whole pass is skipped, timestamp included.
        if (!BookListService.isSyncing()) {
            syncCatalog(getContext());
            syncCollection(getContext());
            syncProgress(getContext());
            sLastUpdated = new Date();
        }
    }

    /**
     * Sync the catalog.
     */
    public synchronized static void syncCatalog(Context context) {
        if (context != null) {
            Log.v("AlteVan", "Starting a catalog sync...");
            SyncHelper.updateCatalog(context.getApplicationContext());
        }
    }

    /**
     * Sync the collection.
     */
    public synchronized static void syncCollection(Context context) {
        if (context != null) {
            Log.v("AlteVan", "Starting a collection sync...");
            SyncHelper.updateCollection(context.getApplicationContext());
        }
    }


    public synchronized static void syncProgress(Context context) {
        if (context != null) {
            Log.v("AlteVan", "Starting a progress sync...");
            SyncHelper.updateProgress(context.getApplicationContext());
        }
    }

    /**
     * Banners are not part of onPerformSync and refresh only when a caller invokes this directly.
     */
    public synchronized static void syncBanners(Context context) {
        if (context != null) {
            Log.v("AlteVan", "Starting a banners sync...");
            SyncHelper.updateBanners(context.getApplicationContext());
        }
    }
}
