// Host part (test class path, not a test): what the phone's system does for the app's Wi-Fi setup of a light: a network
// the app requests by SSID (WifiNetworkSpecifier) is joined (the connection's SSID), and a service type the app
// discovers through NsdManager is browsed on this machine's mDNS (JmDNS), then found and resolved for it.
package me.jalnerel.jalnerel.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import me.jalnerel.jalnerel.host.cloud.CloudServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNsdManager
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

object HostWifi {
    private var jmdns: JmDNS? = null
    private val browsed = HashSet<NsdManager.DiscoveryListener>()
    private val found = HashMap<String, ServiceInfo>()

    private fun static(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>

    /** a network requested by SSID: the phone joins it and hands it to the callback (true), else false */
    fun join(context: Context, callback: ConnectivityManager.NetworkCallback): Boolean {
        val registration = static(ShadowConnectivityManager::class.java, "networkCallbacks")[callback] ?: return false
        val request = registration.javaClass.getDeclaredField("request").apply { isAccessible = true }.get(registration) as NetworkRequest
        val ssid = (request.networkSpecifier as? WifiNetworkSpecifier)?.ssidPatternMatcher?.path ?: return false
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi.connectionInfo).setSSID(ssid)
        shadowOf(wifi).setConnectionInfo(wifi.connectionInfo)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        callback.onAvailable(cm.activeNetwork!!)
        return true
    }

    /** NsdManager discoveries under way find the services on mDNS; the services asked to resolve are resolved */
    @Suppress("UNCHECKED_CAST")
    fun discover() {
        val listeners = static(ShadowNsdManager::class.java, "discoveryListeners") as MutableMap<NsdManager.DiscoveryListener, String>
        browsed.retainAll(listeners.keys)
        for ((listener, type) in listeners.toMap()) {
            if (!browsed.add(listener)) continue
            // the browse takes its 3 s on a thread of its own, as the phone's mDNS does, so that the app's main looper
            // runs meanwhile; what it finds is told on the main looper
            Thread {
                val mdns = synchronized(this) { jmdns ?: JmDNS.create(CloudServer.address(), "phone-nsd").also { jmdns = it } }
                val infos = mdns.list("$type.local.", 3000)
                Handler(Looper.getMainLooper()).post { for (info in infos) {
                    found[info.name] = info
                    listener.onServiceFound(NsdServiceInfo().apply { serviceName = info.name; serviceType = type })
                } }
            }.apply { isDaemon = true }.start()
        }
        val resolving = static(ShadowNsdManager::class.java, "resolveListeners") as MutableMap<NsdManager.ResolveListener, NsdServiceInfo>
        for ((listener, asked) in resolving.toMap()) {
            val info = found[asked.serviceName] ?: continue
            resolving.remove(listener)
            listener.onServiceResolved(NsdServiceInfo().apply {
                serviceName = info.name; serviceType = asked.serviceType; port = info.port
                host = info.inet4Addresses.firstOrNull() ?: CloudServer.address()
                info.propertyNames.toList().forEach { setAttribute(it, info.getPropertyString(it)) }
            })
        }
    }
}
