/*
 * Walks an array front to back with a cursor. Reading past the end throws NoSuchElementException.
 */
package app.runtime

internal class ArrayIterator<T>(private val array: Array<T>) : Iterator<T> {
    private var index = 0
    override fun hasNext(): Boolean {
        return index < array.size
    }

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undo the increment so index stays at size and hasNext remains false.
            index--
            NoSuchElementException(e.message).let { throw it }
        }
    }
}
