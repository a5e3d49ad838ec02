package app.adapter

import android.database.Cursor
import android.view.View
import androidx.cursoradapter.widget.SimpleCursorAdapter
import com.altevan.digital.R

/**
 * Used by adapters whose rows include a downloading indicator, which is always hidden.
 */
class DownloadingViewBinder : SimpleCursorAdapter.ViewBinder {

    /**
     * Hides the downloading indicator; all other views are bound by the adapter
     * @return whether the view has been modified
     */
    override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
        // Returning true tells SimpleCursorAdapter this view is already bound. False lets the
        // adapter bind it through setViewText or setViewImage.
        when (view.id) {
            R.id.downloading -> {
                view.visibility = View.GONE
                return true
            }
        }
        return false
    }
}
