/*
 * Binds the whole app process to a newly available network, but only when the device's current
 * SSID equals the target.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import me.jalnerel.jalnerel.Helpers

internal class RouteNetworkRequestsThroughWifiNetworkCallback(
    private val context: Context,
    private val ssid: String,
    private val connectivityManager: ConnectivityManager
) :
    ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // The SSID is read from the context when the network appears, so any other network that
        // becomes available is ignored.
        if (Helpers.getNetworkSsid(context) == ssid) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above, the process's sockets default to this network.
                connectivityManager.bindProcessToNetwork(network)
            } else if (21 <= Build.VERSION.SDK_INT && Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT) {
                // noinspection deprecation
                ConnectivityManager.setProcessDefaultNetwork(network)
            }
        }
    }
}
