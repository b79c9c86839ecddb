package me.jalnerel.jalnerel.activities.pairing

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog

class WifiNetworkCallback(
    private val activity: AccessoryAutoSetupActivity,
    private val ssid: String
) : ConnectivityManager.NetworkCallback() {

    // new network available
    override fun onAvailable(network: Network) {
        JalnerelLog.d("AccessAutoSetupActivity", "checking ${Helpers.getNetworkSsid(activity)}, $ssid")
        // Ignores any network unless the activity's current SSID equals ssid; the route is created
        // before cloud discovery is launched.
        if (Helpers.getNetworkSsid(activity) != ssid) return
        JalnerelLog.d("AccessAutoSetupActivity", "bound to network $ssid")
        activity.createNetworkRoute(network)
        activity.launch { activity.cloudDiscovery() }
    }
}
