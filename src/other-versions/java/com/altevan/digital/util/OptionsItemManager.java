/*
 * Maps options menu item ids to actions, mostly by starting activities with explicit intents, and
 * offers static helpers for opening the bookshelf, store, settings, book details, reader, search
 * and a share chooser. selected returns true when it acted on the id and false otherwise, so the
 * caller can fall back to its default menu handling. Up navigation depends on the action bar's
 * display options and on the activity's type. Opening book details first asks BookListService to
 * sync that book.
 */
package com.altevan.digital.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.altevan.digital.R;
import com.altevan.digital.activity.BaseActivity;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.ReaderActivity;
import com.altevan.digital.activity.StoreActivity;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookListService;
import com.altevan.digital.settings.SettingsActivity;

/**
 * Handles options menu item clicks
 * 
 */
public class OptionsItemManager {
    /**
     * Handles logic responsible of various options menu item clicks.
     * 
     * @param itemId menu item id
     * @param context context for which to be acted upon
     * @return true if action was handled, false if not
     */
    public static boolean selected(final int itemId, Context context) {
        // R.id.home is the app's own id, checked separately from the platform's android.R.id.home
        // below.
        if ((itemId == R.id.home) || (itemId == R.id.bookshelf)) {
            OptionsItemManager.startBookshelfActivity(context);
            return true;
        } else if (itemId == android.R.id.home) {
            boolean isShowHomeOptionEnabled;
            try {
                // Up navigation depends on whether the action bar shows the home as up
                // and on the kind of activity we are in
                AppCompatActivity activity = (AppCompatActivity) context;
                ActionBar actionBar = activity.getSupportActionBar();
                int displayOption = actionBar.getDisplayOptions();
                // Tests the home-as-up flag, bit value 4, in the support action bar's display
                // options.
                isShowHomeOptionEnabled = (displayOption & 4) > 0;
                // Without the up arrow, the home icon leads to the bookshelf.
                if (!isShowHomeOptionEnabled) {
                    OptionsItemManager.startBookshelfActivity(context);
                    return true;
                } else if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    // The result of onNavigateUp is returned as is, so false leaves the item
                    // unhandled.
                    return baseActivity.onNavigateUp();
                } else if (activity instanceof BookDetailActivity) {
                    activity.onBackPressed();
                    return true;
                } else if (activity instanceof ReaderActivity) {
                    OptionsItemManager.startBookshelfActivity(context);
                    return true;
                }
            }
            catch (ClassCastException e2) {
                // A context that is not an AppCompatActivity leaves the item unhandled.
                DHLog.e("AlteVan", "ClassCastException", e2);
                return false;
            }
            // Reached when home shows as up but the activity is none of the three types checked
            // above.
            OptionsItemManager.startStoreActivity(context);
            return true;
        } else if (itemId == R.id.store) {
            OptionsItemManager.startStoreActivity(context);
            return true;
        } else if (itemId == R.id.settings) {
            OptionsItemManager.startSettingsActivity(context);
            return true;
        } else if (itemId == R.id.request_sync) {
            // Asks the book list service for a full sync; startService returns at once, without
            // waiting for the sync.
            Intent actionIntent = new Intent(context, BookListService.class);
            actionIntent.setAction("com.altevan.digital.ACTION_SYNC_FULL");
            context.startService(actionIntent);
            return true;
        } else if (itemId == R.id.menu_search) {
            OptionsItemManager.requestSearch(context);
            return true;
        }
        return false;
    }

    public static void startBookshelfActivity(Context context) {
        Intent intent = new Intent(context, BookshelfActivity.class);
        context.startActivity(intent);
    }

    public static void startStoreActivity(Context context) {
        Intent storeIntent = new Intent(context, StoreActivity.class);
        context.startActivity(storeIntent);
    }
    
    /**
     * Picks the action by whether the book is already in the local catalog: a catalog slice sync
     * when it is not, a book details sync when it is. Both actions carry the same bundle.
     */
    public static void syncBookDetails(final Context context, final String bookUuid, 
            final boolean owned) {
        final Intent serviceIntent = new Intent(context, BookListService.class);
        // Check if the book already exists in the catalog (likely because it's
        // a book the user owns)
        if (!BookListUtils.isBookInCatalog(context, bookUuid)) {
            serviceIntent.setAction("com.altevan.digital.ACTION_SYNC_CATALOG_SLICE");
        } else {
            serviceIntent.setAction("com.altevan.digital.ACTION_SYNC_BOOK_DETAILS");
        }
        
        // Pass the book and whether it is owned to the service in an extra bundle
        final Bundle extras = new Bundle();
        // These values go inside a single extra named bundle rather than as top-level intent
        // extras.
        extras.putString("type", "book_details");
        extras.putBoolean("owned", owned);
        extras.putString("uuid", bookUuid);
        serviceIntent.putExtra("bundle", extras);
        context.startService(serviceIntent);
    }
    
    public static void startBookDetailActivity(final Context context, final String bookUuid) {
        // The sync request is sent before the activity starts and always marks the book as not
        // owned.
        syncBookDetails(context, bookUuid, false);

        final Uri bookUri = BookContract.Books.getBookUri(bookUuid);
        final Intent detailIntent = new Intent(context, BookDetailActivity.class);
        detailIntent.setAction(Intent.ACTION_VIEW);
        detailIntent.setData(bookUri);
        context.startActivity(detailIntent);
    }
    
    public static void startReaderActivity(final Context context, final String bookUuid, 
            final Bundle bundle) {
        final Intent readerIntent = new Intent(context, ReaderActivity.class);
        readerIntent.putExtra("com.altevan.digital.EXTRA_BOOK_UUID", bookUuid);
        // Extras from the bundle are added after the uuid, so a bundle entry under the same key
        // replaces it.
        if (bundle != null) {
            readerIntent.putExtras(bundle);
        }
        context.startActivity(readerIntent);
    }
    
    public static void startSettingsActivity(Context context) {
        Intent settingsActivityIntent = new Intent(context, SettingsActivity.class);
        context.startActivity(settingsActivityIntent);
    }
    
    /**
     * Starts search only when the context is an AppCompatActivity; otherwise it logs and does
     * nothing.
     */
    public static void requestSearch(Context context) {
        try {
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.onSearchRequested();
        }
        catch (ClassCastException e) {
            DHLog.e("AlteVan", "Caught a ClassCastException when trying to launch search!", e);
        }
    }

    public static void requestShare(final Context context, final String subject,
                                    final String bookUrl) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, bookUrl);
        // Wraps the text share in a chooser titled with share_title, so the user picks the target
        // app each time.
        context.startActivity(Intent.createChooser(
                sendIntent, context.getString(R.string.share_title)));
    }

}
