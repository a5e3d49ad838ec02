/*
 * Holds a Java class without Kotlin reflection. Two references are equal when their Java classes
 * match, and moduleName is ignored.
 */
package app.runtime

class ClassReference(override val jClass: Class<*>, private val moduleName: String) : ClassContainer {
    override fun equals(other: Any?): Boolean =
        other is ClassReference &&
            jClass == other.jClass

    override fun hashCode(): Int = jClass.hashCode()

    override fun toString(): String = jClass.toString() + " (Kotlin reflection is not available)"
}
