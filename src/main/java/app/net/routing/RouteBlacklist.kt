package app.net.routing

import okhttp3.Route

/**
 * A blacklist of failed routes.
 */
class RouteBlacklist {
    /**
     * Duplicate failures collapse to one entry, and forget removes the route however many failures
     * were recorded.
     */
    private val failedRoutes = LinkedHashSet<Route>()

    /** Remove a route from the blacklist.  */
    @Synchronized
    fun forget(route: Route) {
        failedRoutes.remove(route)
    }

    /** Record a failed route.  */
    @Synchronized
    fun recordFailure(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    /** Returns true if `route` has been recorded as failed and not forgotten since.  */
    @Synchronized
    fun isFailed(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
