package app.runtime

private const val FUNCTIONS_PREFIX = "kotlin.jvm.functions."

/**
 * The lambda's function type, taken from its first generic interface, without the
 * kotlin.jvm.functions. prefix.
 */
fun renderLambdaToString(lambda: LambdaBase<*>): String {
    val type = lambda.javaClass.genericInterfaces[0].toString()
    return if (type.startsWith(FUNCTIONS_PREFIX)) type.substring(FUNCTIONS_PREFIX.length) else type
}
