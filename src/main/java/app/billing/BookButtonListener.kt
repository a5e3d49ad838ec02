package app.billing

import com.altevan.digital.ui.BookButton

/**
 * Interface for handling book button events.
 */
interface BookButtonListener {
    /**
     * Called with a value and the book button it belongs to.
     */
    fun onBookButtonClick(uuid: String, bookButton: BookButton)
}
