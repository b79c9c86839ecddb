/*
 * Discovers DNS-SD services on the local network and reports each one found or lost to the
 * listener as an IPScanResult. Below API level N it runs an RxDnssd pipeline that browses,
 * resolves and queries IP records. On N and above it uses the platform NsdManager, resolving each
 * found service before reporting it. Both paths share foundServicesHashMap, keyed by service name,
 * as the latest known result per service. Start with listenForUnconfiguredServices and end with
 * stopListeningForServices, which tears down whichever path was started.
 */
package me.jalnerel.jalnerel.homekitclient.auroraNetworking

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.github.druk.rxdnssd.BonjourService
import com.github.druk.rxdnssd.RxDnssd
import io.realm.Realm
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.models.CacheAuroraServiceInfo
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * The listener is nullable and mutable, so found and removed events are silently dropped while it
 * is null.
 */
class UnconfiguredAuroraService(context: Context, var listener: ServiceDiscoveryListener?) {
    companion object {
        const val UNCONFIG_AURORA_SERVICE_TYPE = "_jalnerel-wc._tcp"
        const val CONFIG_AURORA_SERVICE_TYPE = "_nanoleafms._tcp"

        private const val NSD_MANAGER_TAG = "NsdManager:Unconfigured"
        private const val TAG = "UnconfiguredAurora"
    }

    /**
     * Latest result per service name. The Rx path reads it back to carry over a previously seen
     * IPv4 address.
     */
    private val foundServicesHashMap: HashMap<String, IPScanResult> = hashMapOf()
    /**
     * Non-null while the Rx pipeline is active. listenForServicesRx uses the null check to avoid
     * subscribing twice.
     */
    private var ipv4ServiceSubscription : Subscription? = null

    private val nsdManager by lazy { context.getSystemService(Context.NSD_SERVICE) as NsdManager }
    private val bonjourServiceManager: RxDnssd by lazy { JalnerelApplication.getDnsListener(context) }
    /**
     * True only after discoverServices was accepted, so stopListeningForServices calls
     * stopServiceDiscovery only for a registered listener.
     */
    private var nsdManagerStarted : Boolean = false

    interface ServiceDiscoveryListener {
        fun foundService(serviceInfo: IPScanResult)
        fun removedService(serviceInfo: IPScanResult)
    }

    fun listenForUnconfiguredServices() {
        // Cleared first so entries from an earlier session cannot lend stale IPv4 addresses to new
        // results.
        foundServicesHashMap.clear()
        listenForServices(UNCONFIG_AURORA_SERVICE_TYPE)
    }

    private fun listenForServices(serviceType: String) {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            listenForServicesRx(serviceType)
        } else {
            listenForServicesAlt(serviceType)
        }
    }

    private fun listenForServicesAlt(serviceType: String) {
        JalnerelLog.d(TAG, "Starting constant listener")
        try {
            // NsdManager throws IllegalArgumentException when the listener is already in use. In
            // that case the flag below stays unchanged.
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            nsdManagerStarted = true
        } catch(e: IllegalArgumentException) {
        }
    }

    /**
     * A single listener object is kept because stopServiceDiscovery must receive the same instance
     * that discoverServices registered.
     */
    private val discoveryListener = object : NsdManager.DiscoveryListener {

        // Called as soon as service discovery begins.
        override fun onDiscoveryStarted(regType : String) {
            Log.d(NSD_MANAGER_TAG, "Service discovery started")
        }

        override fun onServiceFound(newBonjourService: NsdServiceInfo) {
            Log.d(NSD_MANAGER_TAG, "Service discovery found: " + newBonjourService.serviceName)
            // A found service has no host or port yet, so it is reported only after a successful
            // resolve.
            startResolveService(newBonjourService)
        }

        override fun onServiceLost(newBonjourService: NsdServiceInfo) {
            Log.e(NSD_MANAGER_TAG, "service lost: $newBonjourService")
            val serviceName = newBonjourService.serviceName
            // Removal is keyed by name, and the listener gets a result built from the unresolved
            // service info.
            foundServicesHashMap.remove(serviceName)
            listener?.removedService(IPScanResult(newBonjourService))
        }

        override fun onDiscoveryStopped(serviceType : String) {
            Log.i(NSD_MANAGER_TAG, "Discovery stopped: " + serviceType)
        }

        override fun onStartDiscoveryFailed(serviceType : String, errorCode : Int) {
            Log.e(NSD_MANAGER_TAG, "Discovery failed: Error code:$errorCode")
            // Reset so a later stop does not try to unregister a listener that never started.
            nsdManagerStarted = false
        }

        override fun onStopDiscoveryFailed(serviceType : String, errorCode : Int) {
            Log.e(NSD_MANAGER_TAG, "Discovery failed: Error code:$errorCode")
            nsdManagerStarted = false
        }
    }

    private fun startResolveService(newBonjourService: NsdServiceInfo) {
        nsdManager.resolveService(newBonjourService, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(NSD_MANAGER_TAG, "Resolve failed for " + serviceInfo.serviceName + " : " + errorCode)
                when(errorCode) {
                    NsdManager.FAILURE_ALREADY_ACTIVE -> {
                        Log.e(NSD_MANAGER_TAG, "FAILURE_ALREADY_ACTIVE")
                        // An already-active resolve is retried straight away by calling
                        // startResolveService again. Other error codes are only logged, and that
                        // service is never reported.
                        startResolveService(serviceInfo)
                    }
                    NsdManager.FAILURE_INTERNAL_ERROR -> {
                        Log.e(NSD_MANAGER_TAG, "FAILURE_INTERNAL_ERROR")
                    }
                    NsdManager.FAILURE_MAX_LIMIT -> {
                        Log.e(NSD_MANAGER_TAG, "FAILURE_MAX_LIMIT")
                    }
                }
            }

            override fun onServiceResolved(newBonjourService: NsdServiceInfo) {
                Log.e(NSD_MANAGER_TAG, "Resolve Succeeded. $newBonjourService")

                val host = newBonjourService.host

                JalnerelLog.d(NSD_MANAGER_TAG, "Call Bonjour Service from hub! " + host.hostName)

                val newService = IPScanResult(newBonjourService)

                val serviceName = newBonjourService.serviceName
                // The map entry and the object passed to the listener are separate IPScanResult
                // instances built from the same resolved info.
                foundServicesHashMap[serviceName] = newService
                listener?.foundService(IPScanResult(newBonjourService))
            }
        })
    }

    private fun listenForServicesRx(serviceType: String) {
        JalnerelLog.d(TAG, "Starting constant listener")
        if(ipv4ServiceSubscription == null) {
            // The pipeline browses the local domain, resolves each service to a host and port,
            // then queries its address records. Work runs on an IO thread and results arrive on
            // the main thread.
            ipv4ServiceSubscription = bonjourServiceManager
                    .browse(serviceType, "local.")
                    .compose(bonjourServiceManager.resolve())
                    .compose(bonjourServiceManager.queryIPRecords())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object: Action1<BonjourService> {
                        override fun call(service: BonjourService) {
                            JalnerelLog.d(TAG, "Call Bonjour Service Rx! " + service.hostname)
                            // A lost event removes the name from the map and notifies the
                            // listener. The Realm cache is left untouched.
                            if (service.isLost) {
                                val serviceName = service.serviceName
                                foundServicesHashMap.remove(serviceName)
                                listener?.removedService(IPScanResult(service))
                            } else {
                                val serviceName = service.serviceName
                                var newIP = false
                                Realm.getDefaultInstance().use {
                                    val existingService = it
                                            .where(CacheAuroraServiceInfo::class.java)
                                            .equalTo("serviceName", serviceName)
                                            .findFirst()
                                    if(existingService != null) {
                                        if(service.inet4Address?.hostAddress != null) {
                                            // This check runs first, so plain assignment is
                                            // enough. The IPv6 check below can only turn newIP on.
                                            newIP = service.inet4Address?.hostAddress != existingService.inet4AddressIp
                                        }
                                        if(service.inet6Address?.hostAddress != null && service.inet6Address?.hostAddress != existingService.inet6AddressIp) {
                                            newIP = true
                                        }
                                        if(newIP) {
                                            CacheAuroraServiceInfo(IPScanResult(service)).save()
                                        }
                                    }
                                }
                                val serviceBuilder = BonjourService.Builder(service)
                                // When this event lacks IPv4 but an earlier result for the same
                                // name had one, that address is copied in. This keeps an IPv6-only
                                // event from losing a known IPv4.
                                if(foundServicesHashMap[serviceName] != null && foundServicesHashMap[serviceName]?.inet4Address != null && service.inet4Address == null) {
                                    JalnerelLog.d(TAG, "Reused Inet4 address Rx! " + foundServicesHashMap[serviceName]?.inet4Address)
                                    serviceBuilder.inet4Address(foundServicesHashMap[serviceName]?.inet4Address)
                                }
                                val newService = serviceBuilder.build()
                                // The map is updated even when the listener is not notified, so
                                // later events can still reuse this address.
                                foundServicesHashMap[serviceName] = IPScanResult(newService)
                                // Skip while more results are pending
                                if((newService.flags and 1) == 0) {
                                    // Bit 1 of the DNS-SD flags marks that more results are
                                    // coming. The listener is called only once that batch is
                                    // complete.
                                    listener?.foundService(IPScanResult(newService))
                                }
                            }
                        }
                    }, Action1<Throwable> { throwable ->
                        Log.e(TAG, "Resolve failed ", throwable)
                        // Clearing the field lets the next listenForUnconfiguredServices call
                        // build a new pipeline. The map is not cleared on error.
                        ipv4ServiceSubscription = null
                    })
        }
    }

    fun stopListeningForServices() {
        // Unsubscribes the Rx pipeline and nulls the field so a later listen call can subscribe
        // again.
        ipv4ServiceSubscription?.let {
            ipv4ServiceSubscription?.unsubscribe()
            ipv4ServiceSubscription = null
        }
        // The NSD listener is unregistered only if discovery actually started, then the flag is
        // reset for the next session.
        if(nsdManagerStarted) {
            nsdManager.stopServiceDiscovery(discoveryListener)
            nsdManagerStarted = false
        }
    }
}
