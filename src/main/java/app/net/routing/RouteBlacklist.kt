package app.net.routing

import l6.f0_2

/**
 * A blacklist of failed routes.
 */
class RouteBlacklist {
    /**
     * Duplicate failures collapse to one entry, and forget removes the route however many failures
     * were recorded.
     */
    private val failedRoutes = LinkedHashSet<f0_2>()

    /** Remove a route from the blacklist.  */
    @Synchronized
    fun forget(route: f0_2) {
        failedRoutes.remove(route)
    }

    /** Record a failed route.  */
    @Synchronized
    fun recordFailure(failedRoute: f0_2) {
        failedRoutes.add(failedRoute)
    }

    /** Returns true if `route` has been recorded as failed and not forgotten since.  */
    @Synchronized
    fun isFailed(route: f0_2): Boolean {
        return failedRoutes.contains(route)
    }
}
