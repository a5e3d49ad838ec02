/*
 * Shows an alert dialog with up to three buttons. Each button takes a pair of label and optional
 * callback. A click goes through a private handler, which passes callingTag to that button's
 * callback, or does nothing if the pair or its callback is null. The title, message and cancelable
 * flag are applied when the dialog is built. The no-argument constructor and onCreate handle the
 * framework recreating the fragment.
 */
package app.library

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ConfirmDialogFragment (
    private val positiveButtonConfig: Pair<String, ((String) -> Unit)?>?,
    private val negativeButtonConfig: Pair<String, ((String) -> Unit)?>?,
    private val neutralButtonConfig: Pair<String, ((String) -> Unit)?>?,
    private val title: String?,
    private val message: String?,
    private val cancelable: Boolean,
    private val callingTag: String
) : DialogFragment() {
    /**
     * Used by the framework when it recreates the dialog. The callbacks can't be restored, so the
     * recreated dialog closes; its host shows it again where it still needs it.
     */
    constructor() : this(null, null, null, null, null, true, "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Calls the positive callback with callingTag. This is skipped when the config or its callback
     * is null.
     */
    private fun onPositiveClick(dialog: DialogInterface, id: Int) {
        this.positiveButtonConfig?.let { pb ->
            pb.second?.let { cb ->
                cb.invoke(this.callingTag)
            }
        }
    }
    /**
     * Same as onPositiveClick, but uses the negative config.
     */
    private fun onNegativeClick(dialog: DialogInterface, id: Int) {
        this.negativeButtonConfig?.let { nb ->
            nb.second?.let { cb ->
                cb.invoke(this.callingTag)
            }
        }
    }
    /**
     * Same as onPositiveClick, but uses the neutral config.
     */
    private fun onNeutralClick(dialog: DialogInterface, id: Int) {
        this.neutralButtonConfig?.let { nb ->
            nb.second?.let { cb ->
                cb.invoke(this.callingTag)
            }
        }
    }

    /**
     * The fragment's isCancelable and the builder's cancelable flag both get the same value. A
     * null config gives that button a null label. With no attached activity this throws
     * IllegalArgumentException instead of returning a dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        isCancelable = cancelable
        return activity?.let { activity ->
            AlertDialog.Builder(activity).apply {
                setCancelable(cancelable)
                setTitle(title)
                setMessage(message)
                setCancelable(cancelable)
                // Each button's listener hands off to the matching private handler, which decides
                // whether a callback runs.
                setPositiveButton(positiveButtonConfig?.first) { dialog, id ->
                    this@ConfirmDialogFragment.onPositiveClick(dialog, id)
                }
                setNegativeButton(negativeButtonConfig?.first) { dialog, id ->
                    this@ConfirmDialogFragment.onNegativeClick(dialog, id)
                }
                setNeutralButton(neutralButtonConfig?.first) { dialog, id ->
                    this@ConfirmDialogFragment.onNeutralClick(dialog, id)
                }
            }.create()
        } ?: throw IllegalArgumentException("Activity Cannot Be Null")
    }
}
