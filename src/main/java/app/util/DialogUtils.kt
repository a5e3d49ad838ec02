package app.util

import android.app.Activity
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

/** The one progress dialog: a spinner with a message, shown at once; the caller dismisses it. */
object DialogUtils {
    @JvmStatic
    fun showProgressDialog(activity: Activity, message: String): AlertDialog =
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(ProgressBar(activity))
            .setCancelable(false)
            .show()
}
