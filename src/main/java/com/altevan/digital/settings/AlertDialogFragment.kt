/*
 * Builds an alert dialog from a Bundle of optional strings and a cancelable flag, and reports each
 * button press to a listener along with the fragment's tag, so one listener can serve several
 * dialogs. Callers build the Bundle with createArguments and pass it to the constructor, which
 * stores it as the fragment arguments. onCreateDialog reads the arguments back and adds only the
 * title, message and buttons whose text is non-empty. When no listener was passed in, onAttach
 * falls back to the attaching context if it implements DialogListener.
 */
package com.altevan.digital.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class AlertDialogFragment(private var listener: DialogListener?, dialogOptions: Bundle?) :
    DialogFragment() {
    /**
     * Used by the framework when it recreates the dialog; it restores the arguments, and the
     * listener is the host activity.
     */
    constructor() : this(null, null)

    init {
        // Keeping the options as fragment arguments lets them survive recreation; requireArguments
        // in onCreateDialog throws if no arguments are set by then.
        arguments = dialogOptions
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener given to the constructor wins; otherwise the context is used only if it
        // implements DialogListener, and with neither, listener stays null and button presses do
        // nothing.
        if (listener == null) listener = context as? DialogListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = requireArguments().getString(TITLE_ARG_NAME)
        val positiveBtnText = requireArguments().getString(POSITIVE_BUTTON_TEXT_ARG_NAME)
        val negativeBtnText = requireArguments().getString(NEGATIVE_BUTTON_TEXT_ARG_NAME)
        val neutralBtnText = requireArguments().getString(NEUTRAL_BUTTON_TEXT_ARG_NAME)
        val message = requireArguments().getString(MESSAGE_ARG_NAME)
        val cancelable = requireArguments().getBoolean(CANCELABLE_ARG_NAME)
        // getBoolean yields false when the key is absent. The flag is set on the fragment as well
        // as the builder because DialogFragment applies its own cancelable setting to the dialog
        // it shows.
        isCancelable = cancelable

        // Use the Builder class for convenient dialog construction
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity).also {
            it.setCancelable(cancelable)

            if (!title.isNullOrEmpty()) {
                it.setTitle(title)
            }

            if (!message.isNullOrEmpty()) {
                it.setMessage(message)
            }

            if (!positiveBtnText.isNullOrEmpty()) {
                // The handler passes the fragment's tag, which is the one given to show(), so the
                // listener can tell which dialog's button was pressed.
                it.setPositiveButton(positiveBtnText) { _, _ ->
                    listener?.doPositiveClick(tag)
                }
            }

            if (!negativeBtnText.isNullOrEmpty()) {
                it.setNegativeButton(negativeBtnText) { _, _ ->
                    listener?.onNegativeClick(tag)
                }
            }

            if (!neutralBtnText.isNullOrEmpty()) {
                it.setNeutralButton(neutralBtnText) { _, _ ->
                    listener?.onNeutralClick(tag)
                }
            }
        }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    interface DialogListener {
        fun doPositiveClick(dialogTag: String?)

        fun onNegativeClick(dialogTag: String?)

        fun onNeutralClick(dialogTag: String?)
    }

    companion object {
        private const val POSITIVE_BUTTON_TEXT_ARG_NAME = "positive_button_text"
        private const val NEGATIVE_BUTTON_TEXT_ARG_NAME = "negative_button_text"
        private const val NEUTRAL_BUTTON_TEXT_ARG_NAME = "neutral_button_text"
        private const val TITLE_ARG_NAME = "title"
        private const val MESSAGE_ARG_NAME = "message"
        private const val CANCELABLE_ARG_NAME = "cancelable"

        /**
         * Keys match those read in onCreateDialog. A null or empty text yields no button, so
         * passing null for neutralButtonText gives a two-button dialog.
         */
        fun createArguments(
            positiveButtonText: String?,
            negativeButtonText: String?,
            neutralButtonText: String?,
            title: String?,
            message: String?,
            cancelable: Boolean
        ): Bundle {
            val buttonOptions = Bundle()
            buttonOptions.putString(POSITIVE_BUTTON_TEXT_ARG_NAME, positiveButtonText)
            buttonOptions.putString(NEGATIVE_BUTTON_TEXT_ARG_NAME, negativeButtonText)
            buttonOptions.putString(NEUTRAL_BUTTON_TEXT_ARG_NAME, neutralButtonText)
            buttonOptions.putString(TITLE_ARG_NAME, title)
            buttonOptions.putString(MESSAGE_ARG_NAME, message)
            buttonOptions.putBoolean(CANCELABLE_ARG_NAME, cancelable)

            return buttonOptions
        }
    }
}
