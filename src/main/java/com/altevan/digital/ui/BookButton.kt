/*
 * BookButton works out one of six states from the fields that updateButtonInfo sets and from two
 * book-list lookups. It shows that state as a label and an enabled flag, and on click it runs the
 * action for the state as worked out at that moment. Every update, click and render is launched on
 * MainScope, so field writes and view changes run on the main dispatcher. The host activity must
 * implement the purchase interface, which setPurchaseActivity checks before any field is written.
 * Paid books are handed to that activity, and free books are marked owned and queued for download
 * here.
 */
package com.altevan.digital.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.Toast
import app.net.DigitalClient
import app.net.NetworkMonitor
import app.util.AppLogger
import app.util.BookListUtils
import app.util.OptionsItemManager
import app.billing.BookButtonListener as Purchaser
import com.altevan.digital.R
import com.altevan.digital.activity.BookDetailActivity
import com.altevan.digital.auth.AuthManager
import com.altevan.digital.auth.AuthenticatorActivity
import com.altevan.digital.provider.BookContentProvider
import com.altevan.digital.receiver.BookDownloadCancelReceiver
import com.altevan.digital.service.BookDownloadService
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Button that shows the state of a book (loading, not owned, owned, downloading,
 * downloaded or purchasing) and performs the matching action when clicked:
 * reading, downloading, cancelling a download or purchasing.
 */
class BookButton(context: Context, set: AttributeSet) : androidx.appcompat.widget.AppCompatButton(context, set), View.OnClickListener {
    /**
     * This is set only through setPurchaseActivity, so any non-null value implements Purchaser.
     * The cast in the paid-book branch of onClick relies on that.
     */
    var parentActivity: Activity? = null
        private set
    var uuid: String? = null
        private set
    var title: String? = null
        private set
    private var moreInfoUrl: String? = null
    private var isDownloaded = false
    private var isOwned = false
    private var isGeoRestricted = false
    /**
     * Any value of zero or below counts as free through isFree. So 0f and negative prices both
     * show the free label and skip the purchase flow.
     */
    var price = 0f

    init {
        setOnClickListener(this)
        // At construction uuid is still null, so this renders LOADING with the button disabled
        // until updateButtonInfo supplies data.
        MainScope().launch { setBookState(bookState) }
    }

    private val isFree: Boolean
        get() = price <= 0

    /**
     * The checks run in a fixed order. Downloaded wins, and a book present in the book list counts
     * as downloading before ownership is checked. Example: isDownloaded false, present in the
     * list, isOwned true gives IS_DOWNLOADING. The purchasing flag is only checked for books that
     * are not owned.
     */
    val bookState: BookState
        get() {
            // The local copy lets the compiler treat the uuid as non-null after the isNullOrEmpty
            // check.
            val bookUuid = uuid
            if (bookUuid.isNullOrEmpty()) {
                return BookState.LOADING
            }
            return if (isDownloaded) {
                BookState.IS_DOWNLOADED
            } else if (BookListUtils.isBookPresent(parentActivity, bookUuid)) {
                BookState.IS_DOWNLOADING
            } else if (isOwned) {
                BookState.IS_OWNED
            } else if (BookListUtils.isBookPurchasing(parentActivity, bookUuid)) {
                BookState.IS_PURCHASING
            } else {
                BookState.IS_NOT_OWNED
            }
        }

    fun updateButtonInfo(
        parent: Activity,
        uuid: String,
        title: String,
        url: String?,
        isDownloaded: Boolean,
        isOwned: Boolean,
        isGeoRestricted: Boolean,
        price: Float
    ) {
        // setPurchaseActivity runs first, so a host without the interface throws before any field
        // changes. The state is recomputed only after all fields are written.
        MainScope().launch {
            setPurchaseActivity(parent)
            this@BookButton.uuid = uuid
            this@BookButton.title = title
            this@BookButton.moreInfoUrl = url
            this@BookButton.isDownloaded = isDownloaded
            this@BookButton.isOwned = isOwned
            this@BookButton.isGeoRestricted = isGeoRestricted
            this@BookButton.price = price
            setBookState(bookState)
        }
    }

    override fun onClick(view: View) {
        MainScope().launch {
            // The state is recomputed at click time, not cached, so it reflects the current book
            // list and purchasing flag.
            when (bookState) {
                BookState.IS_DOWNLOADED -> OptionsItemManager.startReaderActivity(context, uuid!!, null, MainScope())
                BookState.IS_OWNED -> {
                    // The offline check comes before the allowed-network check, so each failure
                    // shows its own message.
                    if (!NetworkMonitor.isOnline) {
                        Toast.makeText(context, context.getString(R.string.network_unavailable), Toast.LENGTH_LONG)
                            .show()
                        return@launch
                    }
                    if (!DigitalClient.isDownloadAllowed(context)) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.preferred_network_unavailable),
                            Toast.LENGTH_LONG
                        ).show()
                        return@launch
                    }
                    // The enqueued label is shown before the service is asked, without waiting for
                    // the book list to report the download.
                    setBookState(BookState.IS_DOWNLOADING)
                    BookDownloadService.enqueueDownload(context, uuid, title!!)
                }
                BookState.IS_NOT_OWNED -> {
                    if (!NetworkMonitor.isOnline) {
                        Toast.makeText(context, context.getString(R.string.network_unavailable), Toast.LENGTH_LONG)
                            .show()
                        return@launch
                    }
                    // A geo-restricted book is never purchased. On the detail screen its more-info
                    // URL opens in a browser only if the URL is non-empty; on other screens the
                    // click opens the detail screen instead.
                    if (isGeoRestricted) {
                        if (context is BookDetailActivity) {
                            if (!org.apache.commons.lang3.StringUtils.isEmpty(moreInfoUrl)) {
                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(moreInfoUrl))
                                context.startActivity(browserIntent)
                            }
                        } else {
                            OptionsItemManager.startBookDetailActivity(context, uuid!!, MainScope())
                        }
                        return@launch
                    }
                    // The login check comes after the geo check, so restricted books reach the
                    // detail screen without a login. After logging in, the user must click again.
                    if (!AuthManager.getInstance().isLoggedIn) {
                        val loginIntent = Intent(context, AuthenticatorActivity::class.java)
                        context.startActivity(loginIntent)
                        Toast.makeText(context, R.string.billing_login, Toast.LENGTH_LONG).show()
                        return@launch
                    }
                    if (isFree) {
                        // Free books need no purchase: mark the book as owned and enqueue its download.
                        setBookState(BookState.IS_DOWNLOADING)
                        BookContentProvider.markBookOwned(context.contentResolver, uuid!!)
                        BookDownloadService.enqueueDownload(context, uuid, title!!)
                    } else {
                        // For a paid book, the uuid and this button are passed to the host
                        // activity, which runs the purchase.
                        AppLogger.info(TAG, "The calling activity is: " + parentActivity!!.javaClass.name)
                        (parentActivity as Purchaser).onBookButtonClick(uuid!!, this@BookButton)
                    }
                }
                // This sends a cancel broadcast carrying the uuid and disables the button. The
                // button stays disabled until a later setBookState call enables it again.
                BookState.IS_DOWNLOADING -> {
                    val cancelIntent = Intent(context, BookDownloadCancelReceiver::class.java)
                    cancelIntent.action = "com.altevan.digital.ACTION_CANCEL_BOOK_DOWNLOAD"
                    cancelIntent.putExtra("cancel_book_uuid", uuid)
                    context.sendBroadcast(cancelIntent)
                    isEnabled = false
                }
                else -> {}
            }
        }
    }

    /**
     * Only LOADING and IS_PURCHASING end with the button disabled. The label is reset to one line
     * first so a two-line label from an earlier state does not carry over.
     */
    fun setBookState(state: BookState) {
        MainScope().launch {
            setSingleLine(true)
            setLines(1)
            var enabled = true
            when (state) {
                BookState.IS_DOWNLOADED -> setText(R.string.read_book)
                BookState.IS_OWNED -> setText(R.string.download_book)
                BookState.IS_NOT_OWNED -> {
                    if (isGeoRestricted) {
                        if (parentActivity is BookDetailActivity) {
                            setSingleLine(false)
                            setLines(2)
                            setText(R.string.book_geo_restricted)
                        } else {
                            setText(R.string.book_details)
                        }
                    } else {
                        if (isFree) {
                            setText(R.string.book_free)
                        } else {
                            // The price is formatted with the US locale and two decimals. For
                            // example, 4.5f gives "$4.50" and 3.999f gives "$4.00".
                            val formattedPrice = String.format(Locale.US, "$%.2f", price)
                            setText(formattedPrice)
                        }
                    }
                }
                BookState.IS_PURCHASING -> {
                    setText(R.string.purchasing)
                    enabled = false
                    // If the book is still marked as purchasing after two minutes, clear the
                    // purchasing flag so the button does not stay disabled.
                    val timer = Timer()
                    // The delay is 120000 ms, or two minutes. The task cancels its own Timer so
                    // the timer thread ends, then rechecks on the main scope. Each render of
                    // IS_PURCHASING starts a separate timer.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            //ensure that purchasing hasn't actually completed
                            MainScope().launch {
                                if (this@BookButton.bookState == BookState.IS_PURCHASING) {
                                    // This needs parentActivity to be set, which updateButtonInfo
                                    // guarantees before any render of IS_PURCHASING from there.
                                    val resolver = this@BookButton.parentActivity!!.contentResolver
                                    BookContentProvider.setPurchasing(resolver, uuid!!, false)
                                }
                            }
                        }
                    }, 120000)
                }
                BookState.IS_DOWNLOADING -> {
                    setSingleLine(false)
                    setLines(2)
                    setText(R.string.download_enqueued)
                }
                BookState.LOADING -> {
                    setText(R.string.loading)
                    enabled = false
                }
            }
            setEnabled(enabled)
        }
    }

    /**
     * Tells the button which Activity handles purchases for the book.
     *
     * @param parent The Activity hosting this button; must implement [Purchaser]
     */
    fun setPurchaseActivity(parent: Activity) {
        // On failure a RuntimeException is thrown and parentActivity keeps its previous value.
        if (parent !is Purchaser) {
            throw RuntimeException("Button Parent Activity must implement interface IabHelper.Purchaser.")
        }
        this.parentActivity = parent
    }

    /**
     * Single enumeration values describing the possible states of the `BookButton`.
     */
    enum class BookState {
        /**
         * This state is used while uuid is null or empty, and the button shows the loading label
         * disabled.
         */
        LOADING,
        IS_NOT_OWNED,
        IS_OWNED,
        IS_DOWNLOADING,
        IS_DOWNLOADED,
        IS_PURCHASING
    }

    companion object {
        /**
         * This tag is used for the log line written when a paid book is handed to the host
         * activity.
         */
        private const val TAG = "AlteVan.BookButton"
    }
}
