/*
 * Base for lambdas with a fixed arity. It is Serializable, and its string form comes from
 * renderLambdaToString.
 */
package app.runtime

import java.io.Serializable

abstract class LambdaBase<R>(override val arity: Int) : ArityFunction<R>, Serializable {
    override fun toString(): String = renderLambdaToString(this)
}
