package app.books

/**
 * Holds a publisher's name and uuid, both private and non-null.
 */
data class Publisher(private val name: String, private val uuid: String)
