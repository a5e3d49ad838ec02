package app.net.routing

import java.io.IOException

/**
 * A [RuntimeException] that wraps the first connect failure and tracks the last one.
 */
class RouteException(
    private val firstConnectException: IOException
) : RuntimeException(firstConnectException) {
    private var lastConnectException: IOException = firstConnectException

    /**
     * Later failures are attached as suppressed exceptions on the first, so the cause chain keeps
     * every attempt.
     */
    fun addConnectException(e: IOException) {
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }

    fun getFirstConnectException(): IOException = firstConnectException

    fun getLastConnectException(): IOException = lastConnectException
}
