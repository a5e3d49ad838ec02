/*
 * Builds the dialog shown when a book ends and picks one of four handlers based on whether a next
 * book exists, is owned and is downloaded. The chosen handler's init blocks write the buttons and
 * message into the shared builder. Each button listener only records the choice and calls
 * ReviewNag.check. The recorded choice takes effect only when handleChoice runs dispatch: negative
 * returns to the bookshelf and positive calls the handler's onConfirm. show must follow
 * construction, because the builder is complete only once the handler has been created.
 */
package com.altevan.digital.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import com.altevan.digital.util.AnalyticsWrapper
import app.util.AppLogger
import app.util.OptionsItemManager
import com.altevan.digital.R
import com.altevan.digital.service.BookDownloadService
import com.altevan.digital.util.ReviewNag
import kotlinx.coroutines.MainScope

class EndOfBookDialog(
    activity: Activity,
    currentBookTitle: String,
    nextBookUuid: String? = null,
    nextBookTitle: String? = null,
    isNextBookOwned: Boolean = false,
    isNextBookDownloaded: Boolean = false
) {
    /**
     * Declared before the init block so that it already exists when the inner handlers configure
     * it during construction. Outside callers can read it but not replace it.
     */
    var builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        private set
    private val context: Context = activity
    private val store: AnalyticsWrapper = AnalyticsWrapper.getInstance()

    private val bookTitle: String = currentBookTitle

    private var nextBookOwned: Boolean = false

    private var nextBookDownloaded: Boolean = false

    private var handler: ChoiceHandler? = null

    init {
        nextBookOwned = isNextBookOwned
        nextBookDownloaded = isNextBookDownloaded
        builder.setCancelable(true)
        builder.setTitle(null)

        // Ownership is checked before download state, so a downloaded but unowned book still gets
        // BuyHandler. For example, a next uuid that is owned but not downloaded gets
        // DownloadHandler, and a null uuid gets StayHandler whatever the flags say.
        if (nextBookUuid == null) {
            handler = StayHandler()
        } else if (nextBookOwned) {
            if (nextBookDownloaded) {
                handler = ReadHandler(nextBookUuid, nextBookTitle)
            } else {
                handler = DownloadHandler(nextBookUuid, nextBookTitle)
            }
        } else {
            handler = BuyHandler(nextBookUuid, nextBookTitle)
        }
    }

    /**
     * Does nothing before a button has been clicked, because the handler's choice is still null
     * and dispatch ignores it.
     */
    fun handleChoice() {
        handler?.dispatch()
    }

    fun show(): AlertDialog {
        return builder.show()
    }

    private enum class Choice {
        NEGATIVE, NEUTRAL, POSITIVE
    }

    /**
     * Handles the choices in this dialog.
     */
    open inner class ChoiceHandler {
        private var choice: Choice? = null
        /**
         * This runs before any subclass init, so the buttons are set first and the subclass then
         * sets the message.
         */
        init {
            val negativeListener = DialogInterface.OnClickListener { di, i ->
                choice = Choice.NEGATIVE
                // The choice is stored before ReviewNag.check is called, so a dispatch reached
                // from there sees the new value.
                ReviewNag.check(context, this@EndOfBookDialog)
            }
            builder.setNegativeButton(R.string.home_label, negativeListener)

            val positiveListener = DialogInterface.OnClickListener { di, i ->
                choice = Choice.POSITIVE
                ReviewNag.check(context, this@EndOfBookDialog)
            }
            builder.setPositiveButton(R.string.dialog_positive_button_text, positiveListener)
        }

        /**
         * The user has chosen to leave the reader. Return to the bookshelf.
         */
        private fun leaveReader() {
            OptionsItemManager.startBookshelfActivity(context)
        }

        /**
         * Handle the result of the user's choice.
         */
        fun dispatch() {
            // NEUTRAL and null both fall through without action; no neutral button is ever set in
            // the code shown.
            when (choice) {
                Choice.POSITIVE -> onConfirm()
                Choice.NEGATIVE -> leaveReader()
                Choice.NEUTRAL -> {}
                else -> {}
            }
        }

        /**
         * The user has confirmed the dialog.
         */
        open fun onConfirm() {
            AppLogger.debug("reader", "positive selected")
        }
    }

    /**
     * Handles all choices for the following options:
     *  + Buy next book;
     *  + Download next book;
     *  + Read next book.
     */
    abstract inner class NextBookHandler(val nextUuid: String, val nextTitle: String?, msg: Int) : ChoiceHandler() {
        init {
            // The full message is end_dialog_message filled with the current title, followed
            // directly by the msg string formatted with nextTitle, with no separator added.
            val m = context.getString(R.string.end_dialog_message, this@EndOfBookDialog.bookTitle)
            val mm = context.getString(msg)
            val mms = String.format(mm, nextTitle)
            builder.setMessage(m + mms)
        }
    }

    /**
     * This option downloads the next book and returns to the bookshelf.
     * @see ReadHandler
     */
    inner class DownloadHandler(nextBookUuid: String, nextBookTitle: String?)
        : NextBookHandler(nextBookUuid, nextBookTitle, R.string.end_dialog_download) {
        override fun onConfirm() {
            // nextTitle must be non-null here or the !! throws. After enqueueing, the user is sent
            // to the bookshelf rather than kept in the reader.
            BookDownloadService.enqueueDownload(context, nextUuid, nextTitle!!)
            OptionsItemManager.startBookshelfActivity(context)
        }
    }

    inner class BuyHandler(nextBookUuid: String, nextBookTitle: String?)
        : NextBookHandler(nextBookUuid, nextBookTitle, R.string.end_dialog_buy) {
        override fun onConfirm() {
            // A new MainScope is created on every confirm and handed to the detail screen
            // launcher.
            OptionsItemManager.startBookDetailActivity(context, nextUuid, MainScope())
        }
    }

    /**
     * There is no onConfirm override, so the positive button only logs through the base
     * implementation.
     */
    inner class StayHandler : ChoiceHandler() {
        init {
            builder.setMessage(context.getString(R.string.end_dialog_message, this@EndOfBookDialog.bookTitle) +
                    context.getString(R.string.end_dialog_stay))
        }
    }

    /**
     * This option allows the user to continue reading a book that is already on their phone.
     * @see DownloadHandler
     */
    inner class ReadHandler(nextBookUuid: String, nextBookTitle: String?) : NextBookHandler(nextBookUuid, nextBookTitle, R.string.end_dialog_read) {
        override fun onConfirm() {
            val uuid = nextUuid
            val extras = Bundle()
            // Page 0 and viewport 0 open the next book at its start.
            extras.putInt("com.altevan.digital.EXTRA_INITIAL_PAGE", 0)
            extras.putInt("com.altevan.digital.EXTRA_INITIAL_VIEWPORT", 0)
            OptionsItemManager.startReaderActivity(context, uuid, extras, MainScope())
        }
    }
}
