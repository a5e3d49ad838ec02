/*
 * Wraps an array in an iterator that yields its elements in index order.
 */
package app.runtime

fun <T> arrayIterator(array: Array<T>): Iterator<T> {
    return ArrayIterator(array)
}
