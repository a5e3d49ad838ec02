/*
 * Routes menu item selections and screen-launch requests to activities and to BookListService.
 * onOptionsItemSelected maps an item id to one action and returns at once whether it handled that
 * id. Most actions are posted as coroutines on the caller's scope with Dispatchers.Main, so the
 * screen or service starts only after the method has returned. Opening book details first starts a
 * book sync in an IO coroutine and then opens the screen in a separate coroutine, and the two are
 * not ordered against each other. No state is kept between calls, because the caller passes its
 * context and scope each time.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.altevan.digital.R
import com.altevan.digital.activity.BaseActivity
import com.altevan.digital.activity.BookDetailActivity
import com.altevan.digital.activity.BookshelfActivity
import com.altevan.digital.activity.ReaderActivity
import com.altevan.digital.activity.StoreActivity
import com.altevan.digital.provider.BookContract
import com.altevan.digital.service.BookListService
import com.altevan.digital.settings.SettingsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * For handling events triggered by selecting options item menus.
 * For example, if the Settings menu option is selected, then the application preferences will be displayed.
 */
object OptionsItemManager {
    /**
     * Log tag shared by the error messages in this object.
     */
    private const val TAG = "AlteVan"

    /**
     * Triggers the search dialog of the activity.
     */
    private fun triggerSearch(context: Context) {
        // A context that is not an AppCompatActivity only produces a log entry, so the menu action
        // silently does nothing.
        try {
            (context as AppCompatActivity).onSearchRequested()
        } catch (e: ClassCastException) {
            AppLogger.error(TAG, "Caught a ClassCastException when trying to launch search!", e)
        }
    }

    /**
     * Start the settings activity for the application.
     *
     * @param context Context.
     * @param coroutineScope CoroutineScope.
     */
    private fun startSettingsActivity(context: Context, coroutineScope: CoroutineScope) {
        // This posts a Main coroutine of its own, so when the caller has already posted to Main
        // the activity starts one dispatch later.
        coroutineScope.launch(Dispatchers.Main) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }

    /**
     * Unlike the other launchers, this starts the activity at once on the calling thread and does
     * not go through a coroutine.
     */
    private fun startStoreActivity(context: Context) {
        context.startActivity(Intent(context, StoreActivity::class.java))
    }

    /**
     * Shares a short piece of information using the share intent.
     *
     * @param context Context.
     * @param title title of information being shared.
     * @param text Information being shared.
     * @param coroutineScope CoroutineScope.
     */
    fun shareText(context: Context, title: String, text: String, coroutineScope: CoroutineScope) {
        // The subject and text extras are set before the chooser wraps the intent, so every target
        // app the user picks receives both.
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        coroutineScope.launch(Dispatchers.Main) {
            context.startActivity(
                Intent.createChooser(
                    shareIntent,
                    context.getString(R.string.share_title)
                )
            )
        }
    }

    /**
     * Called when an option item is selected from the menu.
     *
     * @param itemId The ID of the menu item that was selected.
     * @param context Context.
     * @param coroutineScope CoroutineScope.
     * @return true if item is handled and false otherwise.
     */
    fun onOptionsItemSelected(itemId: Int, context: Context, coroutineScope: CoroutineScope): Boolean {
        // Each branch returns directly, so a true result means the action was accepted or queued,
        // not that it has finished.
        when (itemId) {
            android.R.id.home -> try {
                val activityContext: AppCompatActivity = (context as AppCompatActivity)
                // This needs a support action bar; the !! throws a NullPointerException here,
                // which the ClassCastException handler below does not catch.
                val actionBar: ActionBar = activityContext.supportActionBar!!
                // Without the "home as up" display option, go straight to the bookshelf
                if (actionBar.displayOptions and 4 == 0) {
                    coroutineScope.launch(Dispatchers.Main) {
                        startBookshelfActivity(context)
                    }
                    return true
                } else if (activityContext is BaseActivity) {
                    // Only this branch returns the activity's own navigation result instead of
                    // always returning true.
                    return activityContext.onNavigateUp()
                } else if (activityContext is BookDetailActivity) {
                    context.onBackPressed()
                    return true
                } else if (activityContext is ReaderActivity) {
                    coroutineScope.launch(Dispatchers.Main) {
                        startBookshelfActivity(context)
                    }
                    return true
                } else {
                    coroutineScope.launch(Dispatchers.Main) {
                        startBookshelfActivity(context)
                    }
                    return true
                }
            } catch (e: ClassCastException) {
                // A context that is not an AppCompatActivity reports the home item as unhandled,
                // so the caller's default handling can run.
                AppLogger.error(TAG, "ClassCastException", e)
                return false
            }
            // Both the app's own home id and the bookshelf id open the bookshelf;
            // android.R.id.home is handled separately above.
            R.id.bookshelf, R.id.home -> {
                coroutineScope.launch(Dispatchers.Main) {
                    startBookshelfActivity(context)
                }
                return true
            }
            R.id.menu_search -> {
                coroutineScope.launch(Dispatchers.Main) {
                    triggerSearch(context)
                }
                return true
            }
            R.id.request_sync -> {
                coroutineScope.launch(Dispatchers.Main) {
                    val syncIntent = Intent(context, BookListService::class.java)
                    // A full sync request with no extras, unlike the book-level requests built in
                    // syncBookDetails.
                    syncIntent.action = "com.altevan.digital.ACTION_SYNC_FULL"
                    context.startService(syncIntent)
                }
                return true
            }
            R.id.settings -> {
                coroutineScope.launch(Dispatchers.Main) {
                    // This helper posts yet another Main coroutine, so the settings screen opens
                    // two dispatches after this item is selected.
                    startSettingsActivity(context, coroutineScope)
                }
                return true
            }
            R.id.store -> {
                startStoreActivity(context)
                return true
            }
            else -> return false
        }
    }

    fun startBookDetailActivity(context: Context, uuid: String, coroutineScope: CoroutineScope) {
        // First launch a coroutine for syncing the book details...
        coroutineScope.launch(Dispatchers.IO) {
            // The sync always runs with owned set to false; its choice of service action depends
            // only on whether user data exists for the uuid.
            syncBookDetails(context, uuid, false, coroutineScope)
        }

        // The detail screen receives the book as the intent's data URI, not as an extra.
        val uri: Uri = BookContract.BookEntry.getBookUri(uuid)
        val bookDetailsIntent = Intent(context, BookDetailActivity::class.java)
        bookDetailsIntent.action = Intent.ACTION_VIEW
        bookDetailsIntent.data = uri

        coroutineScope.launch(Dispatchers.Main) {
            context.startActivity(bookDetailsIntent)
        }

    }

    fun startBookshelfActivity(context: Context) {
        context.startActivity(Intent(context, BookshelfActivity::class.java))
    }

    fun startReaderActivity(
        context: Context,
        uuid: String,
        lastPosition: Bundle?,
        coroutineScope: CoroutineScope
    ) {
        val intent = Intent(context, ReaderActivity::class.java)
        // The uuid goes under this extra key, and any saved position bundle is merged in beside
        // it.
        intent.putExtra("com.altevan.digital.EXTRA_BOOK_UUID", uuid)

        // With a null position only the uuid is sent, so the reader gets no saved position.
        if (lastPosition != null) {
            intent.putExtras(lastPosition)
        }
        coroutineScope.launch(Dispatchers.Main) {
            context.startActivity(intent)
        }
    }

    suspend fun syncBookDetails(
        context: Context,
        uuid: String,
        owned: Boolean,
        coroutineScope: CoroutineScope
    ) {
        // The user-data check runs off the main thread because it may read stored data.
        withContext(Dispatchers.IO) {
            val intent = Intent(context, BookListService::class.java)
            // A book without user data gets a catalog-slice sync; a book with user data, for
            // example one already read, gets a book-details sync.
            if (!BookListUtils.hasUserData(context, uuid)) {
                intent.action = "com.altevan.digital.ACTION_SYNC_CATALOG_SLICE"
            } else {
                intent.action = "com.altevan.digital.ACTION_SYNC_BOOK_DETAILS"
            }

            // Both actions carry the same nested bundle, so the service reads type, owned and uuid
            // from the bundle extra and not from top-level extras.
            val bundle = Bundle()
            bundle.putString("type", "book_details")
            bundle.putBoolean("owned", owned)
            bundle.putString("uuid", uuid)
            intent.putExtra("bundle", bundle)

            // The service is started from a Main coroutine on the caller's scope, so it may start
            // after this suspend function has returned.
            coroutineScope.launch(Dispatchers.Main) {
                context.startService(intent)
            }
        }
    }
}
