/*
 * Tracks whether the device has a Wi-Fi, cellular or no connection, so callers can check before
 * using the network. On first access the init block gets the ConnectivityManager and registers a
 * default-network callback. From then on, the callback thread writes the volatile connectionType,
 * and isOnline, canUseNetwork and downstreamBandwidthKbps read it from any thread. The type stays
 * OFFLINE until the first capabilities callback arrives.
 */
package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.altevan.digital.DHApplication

object NetworkMonitor {

    /**
     * Holds the last network and capabilities under the object's lock, so both fields change
     * together.
     */
    private class NetworkState {
        private var network: Network? = null
        private var capabilities: NetworkCapabilities? = null

        @Synchronized
        fun update(network: Network?, capabilities: android.net.NetworkCapabilities?) {
            this.network = network
            this.capabilities = capabilities
        }
    }

    /**
     * Volatile so a value written on the callback thread is seen by readers on other threads
     * without locking.
     */
    @Volatile
    private var connectionType: ConnectionType = ConnectionType.OFFLINE
    private val connectivityManager: ConnectivityManager
    private val networkState = NetworkState()
    private val callback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onCapabilitiesChanged(network: android.net.Network, networkCapabilities: NetworkCapabilities) {
            Log.d("ExampleCorp.DigitalClient", "\n\n***Network Status capabilities changed***\n\n")

            // Cellular is checked first, so a network that reports both transports counts as
            // CELLULAR. Capabilities with neither transport leave the previous type in place.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                connectionType = ConnectionType.CELLULAR
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectionType = ConnectionType.WIFI
            }
        }

        override fun onLost(network: android.net.Network) {
            Log.d("ExampleCorp.DigitalClient", "\n\n***Network Status Connection Lost***\n\n")
            networkState.update(null, null) //no access will be possible
            // Only onLost sets OFFLINE, which the getters below then report as no connectivity.
            connectionType = ConnectionType.OFFLINE
        }
    }

    /**
     * Returns 0 while OFFLINE; otherwise asks ConnectivityManager for the live estimate on the
     * active network instead of using a cached value.
     */
    val downstreamBandwidthKbps: Int
        get() = if (connectionType == ConnectionType.OFFLINE) {
            0
        } else
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)!!.linkDownstreamBandwidthKbps

    /**
     * This method is used to find out if the device has connectivity.
     *
     * @return True if the device is connected to the internet; false if not.
     */
    val isOnline: Boolean
        get() {

            return when (connectionType) {
                ConnectionType.WIFI, ConnectionType.CELLULAR -> true
                ConnectionType.OFFLINE -> false
            }

        } // end method isOnline


    /**
     * With wifiOnly true, only WIFI passes; with false, WIFI or CELLULAR passes. For example,
     * canUseNetwork(true) while on CELLULAR returns false.
     */
    fun canUseNetwork(wifiOnly: Boolean): Boolean {

        return when (connectionType) {
            ConnectionType.WIFI -> true
            ConnectionType.CELLULAR -> if (wifiOnly) {
                false
            } else {
                true
            }
            ConnectionType.OFFLINE -> false
        }

    } // end method canUseNetwork


    enum class ConnectionType {
        WIFI, CELLULAR, OFFLINE
    }

    /**
     * Runs after the property initializers above, so callback already exists when it is
     * registered.
     */
    init {
        val context = DHApplication.getInstance()!!
        connectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

} // end class NetworkMonitor
