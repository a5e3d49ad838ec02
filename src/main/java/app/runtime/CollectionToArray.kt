package app.runtime

private val EMPTY_ARRAY = arrayOfNulls<Any?>(0)

/**
 * Returns an array containing all of the elements in this collection.
 *
 * If the collection makes any guarantees as to what order its elements are returned by its iterator, this function
 * returns the elements in the same order.
 *
 * The returned array is _modifiable_.
 * It is allowed to modify the returned array even if this collection is unmodifiable, for example,
 * if it is an immutable view of a mutable collection.
 * Modifying the returned array does _not_ affect the original collection.
 *
 */
public fun Collection<*>.toArray(): Array<Any?> {
    val size = size
    // An empty collection shares one zero-length array, which holds nothing that could be
    // modified.
    if (size == 0) return EMPTY_ARRAY

    val iterator = iterator()
    // The reported size can be larger than what the iterator yields, so the iterator is checked as
    // well.
    if (!iterator.hasNext()) return EMPTY_ARRAY

    @Suppress("UNCHECKED_CAST")
    var array: Array<Any?> = arrayOfNulls(size)
    var index = 0

    while (true) {
        array[index++] = iterator.next()
        // The array is full. Stop if the iterator is done; otherwise grow, since more elements may
        // come than size reported.
        if (index >= array.size) {
            if (!iterator.hasNext()) break
            // grow by about half, capped just below Int.MAX_VALUE
            var newSize = (index * 3 + 1) ushr 1
            // Past that point newSize wraps to index or below, so it falls back to the cap.
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            array = array.copyOf(newSize)
        } else {
            // The iterator yielded fewer elements than size, so trim to the count actually read.
            if (!iterator.hasNext()) return array.copyOf(index)
        }
    }

    return array
}

/**
 * Returns an array containing all of the elements in this collection using the provided [array] or a new array
 * of the same type if the given [array] has not enough size.
 *
 * If the collection makes any guarantees as to what order its elements are returned by its iterator, this function
 * returns the elements in the same order.
 *
 * @return
 *    Returns a new array or [array] if it has enough size with all of the elements in this collection.
 *    If there is enough space in the given [array] and the collection elements do not reference any other objects,
 *    then an additional `null` array element immediately following the collection elements (null terminator)
 *    can be used by the caller to determine the exact number of elements.
 *    If there is enough space in the given [array], then the returned array reference is identical to the given [array].
 *
 */
@Suppress("UNCHECKED_CAST")
public fun <T> Collection<T>.toArray(array: Array<T>): Array<out T> {
    val size = size
    if (size == 0) {
        // A null in slot 0 tells the caller that no elements were written.
        if (array.isNotEmpty()) {
            (array as Array<T?>)[0] = null
        }
        return array
    }
    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) {
            (array as Array<T?>)[0] = null
        }
        return array
    }

    // Reuse the caller's array when it fits. Otherwise create one with the same runtime component
    // type, so the result keeps the caller's element type.
    var destination = when {
        size <= array.size -> array as Array<T?>
        else -> java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T?>
    }

    var index = 0

    while (true) {
        destination[index++] = iterator.next()
        if (index >= destination.size) {
            if (!iterator.hasNext()) break
            // grow by about half, capped just below Int.MAX_VALUE
            var newSize = (index * 3 + 1) ushr 1
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            destination = destination.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) {
                // The caller's array has room to spare. Mark the end with null and return that
                // same array.
                if (destination === array) {
                    destination[index] = null // null terminator
                    return destination as Array<out T>
                } else {
                    // Only an array allocated here is trimmed; the caller's array is never
                    // shortened.
                    destination = destination.copyOf(index)
                    break
                }
            }
        }
    }
    return destination as Array<out T>
}
