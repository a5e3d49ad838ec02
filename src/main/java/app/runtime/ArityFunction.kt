/*
 * A function type that also reports how many parameters it takes.
 */
package app.runtime

interface ArityFunction<R> : Function<R> {
    val arity: Int
}
