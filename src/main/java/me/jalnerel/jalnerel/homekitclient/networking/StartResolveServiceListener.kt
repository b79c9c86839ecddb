/*
 * Receives NsdManager resolve results for the hub service. Resolves failing with
 * FAILURE_ALREADY_ACTIVE are retried after 300 ms, and other codes are only logged. Each resolved
 * service becomes an IPScanResult that is registered under its name, checked against the service's
 * retry list by its "id" attribute, and then passed to service.onScanResultFound.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult

/*
 * Resolve listener that reports resolved services to the hub service
 */
class StartResolveServiceListener (private val service: HubConnectionService): NsdManager.ResolveListener {
    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.e("nsdDiscover: Hub", "Resolve failed for " + serviceInfo.serviceName + " : " + errorCode)
        when (errorCode) {
            NsdManager.FAILURE_INTERNAL_ERROR -> Log.e(HubConnectionService::class.java.simpleName, "FAILURE_INTERNAL_ERROR")
            NsdManager.FAILURE_ALREADY_ACTIVE -> {
                Log.e(HubConnectionService::class.java.simpleName, "FAILURE_ALREADY_ACTIVE")
                // The retry runs under serviceDiscoveryJob, so cancelling that job also drops it.
                service.serviceScope.launch(service.serviceDiscoveryJob) {
                    // Just try resolve it again after delay
                    delay(300)
                    service.startResolveService(serviceInfo)
                }
            }
            NsdManager.FAILURE_MAX_LIMIT -> Log.e(HubConnectionService::class.java.simpleName, "FAILURE_MAX_LIMIT")
        }
    }

    override fun onServiceResolved(newBonjourService: NsdServiceInfo) {
        Log.e("nsdDiscover: Hub", "Resolve Succeeded. " + newBonjourService)
        newBonjourService.let {
            JalnerelLog.d("nsdDiscover: Hub", "Call Bonjour Service from hub! ${it.host.hostName}")
            val result = IPScanResult(it)
            service.addAccessoryScanResults(result.name(), result)
            // The break stops at the first matching id, and removing that id is left to the
            // launched coroutine instead of happening during this iteration.
            for (id in service.retryConnectionRequestList) {
                // String(bytes) decodes the attribute with the platform default charset before it
                // is compared.
                if (newBonjourService.attributes.get("id") != null) {
                    if (String(newBonjourService.attributes.get("id")!!) == id) {
                        service.serviceScope.launch {
                            JalnerelLog.d("nsdDiscover: Hub", "is in retryConnectionRequestList: ${it.host.hostName}")
                            service.devicesConnectionListener?.onScanResultFound(result)
                            service.retryConnectionRequestList.remove(id)
                        }
                        break
                    }
                }
            }
            JalnerelLog.d("nsdDiscover: Hub", "Call back from hub! ${IPScanResult(it)}")
            // This runs for every resolved service, whether or not it matched the retry list.
            service.onScanResultFound(result)
        }
    }
}
