/*
 * Starts IP pairing once the device is on a given Wi-Fi network. When invoked with an SSID, it
 * requests any Wi-Fi network and registers an SsidNetworkCallback. The callback gets this object,
 * the ConnectivityManager and a fresh flag. Later the callback reads home, scan result, setup
 * code, device type and connection callback back from this object.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlin.jvm.internal.Ref
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.models.Home

// Requests a Wi-Fi network and pairs once the process is bound to the network with the given SSID
internal class PairWithIpScanResultHandler(val service: HubConnectionService,
                                  val home: Home,
                                  val ipScanResult: IPScanResult,
                                  val setupCode: String,
                                  val deviceType: String,
                                  val accessoryConnectionCallback: AccessoryConnectionCallback) :
        (String) -> Unit {

    override fun invoke(ssid: String) {
        val connectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        // The flag is shared with the callback so pairing starts at most once per invoke, even if
        // onAvailable fires repeatedly; each invoke gets its own flag.
        val networkAlreadyProcessed = Ref.BooleanRef()
        networkAlreadyProcessed.element = false
        connectivityManager.requestNetwork(request,
                SsidNetworkCallback(this, ssid, connectivityManager, networkAlreadyProcessed))
    }
}
