/*
 * Reacts to an available network from the request in PairWithIpScanResultHandler. If the current
 * SSID matches the target, it binds the whole process to that network. After the first successful
 * bind, it starts pairing with the data held by the outer handler.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import kotlin.jvm.internal.Ref
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog

internal class SsidNetworkCallback(private val outer: PairWithIpScanResultHandler,
                          private val ssid: String,
                          private val connectivityManager: ConnectivityManager,
                          private val networkAlreadyProcessed: Ref.BooleanRef) :
        ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        JalnerelLog.d("HubConnectionService", "checking " + Helpers.getNetworkSsid(outer.service) + ", " + ssid)
        // The SSID is read from the service, not from the network argument, and must match
        // exactly, including case.
        if (Helpers.getNetworkSsid(outer.service).equals(ssid, ignoreCase = false)) {
            JalnerelLog.d("HubConnectionService", "bound to network " + ssid)
            // API 23 and newer use bindProcessToNetwork, and API 21–22 use the static
            // setProcessDefaultNetwork. Older versions yield false, so no pairing starts.
            val result: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(network)
            } else if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1) {
                ConnectivityManager.setProcessDefaultNetwork(network)
            } else false
            JalnerelLog.d("HubConnectionService", "create network route result $result")
            // The flag is set before pairing starts, so any later onAvailable for the same request
            // is ignored even when its bind succeeds.
            if (result && !networkAlreadyProcessed.element) {
                networkAlreadyProcessed.element = true
                outer.service.executePairWithService(
                        outer.home, outer.ipScanResult,
                        outer.setupCode, outer.deviceType,
                        outer.accessoryConnectionCallback)
            }
        }
    }
}
