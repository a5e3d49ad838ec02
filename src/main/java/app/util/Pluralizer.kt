package app.util

/** Plural form of a count label, e.g. "1 Book" stays as it is and "3 Book" becomes "3 Books". */
object Pluralizer {
    fun pluralize(text: String, count: Int): String = if (count == 1) text else text + "s"
}
