package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

class HubConnectionService : Service(), AccessoryScannerListener {

    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    private val provisioningAccessories = mutableListOf<String>()

    fun provisionCurrentEssentialDevices() {
        serviceScope.launch(Dispatchers.IO) {
            AccessoryRealmFinder.findAllCopyInCurrentHome()
                .filter { it.isEssentials }
                .also { provisionEssentialDevices(it) }
        }
    }

    private suspend fun provisionEssentialDevices(essentialDevices: List<Accessory>, gateways: List<Accessory> = listOf()) {
        val lightPanels: List<Accessory>
        val provisionedDevices = SharedPreferenceHelpers.getProvisionedDevices(this)
        //if no gateway found then look for any light panel in the house which will act as a proxy for the provisioning request
        if (gateways.isNotEmpty()){
            lightPanels = gateways
            val existingProvisionedAccessories = essentialDevices.filter { provisionedDevices.contains(it.essentialEui) }
            notifyProvisionedDevices(lightPanels, existingProvisionedAccessories)
            // Devices that are already provisioned are re-announced to the given gateways before
            // any new provisioning starts.
            addProvisionedDevicesToGateway(lightPanels, existingProvisionedAccessories)
        } else lightPanels = AccessoryRealmFinder.findAllCopyInCurrentHome().filter { it.isLightPanel }

        // With no gateway or light panel there is nothing to forward challenge responses through,
        // so stop.
        if (lightPanels.isEmpty()) return

        val tempEssentialToProvision = essentialDevices.filterNot {
            val essentialEui = it.essentialEui
            provisioningAccessories.contains(essentialEui) || provisionedDevices.contains(essentialEui)
        }

        if (tempEssentialToProvision.isEmpty()) return

        // If the token check throws, fall back to any token the accessories already carry. Devices
        // with no token are dropped either way.
        val essentialToProvision = try{
            checkAuthTokenForProvisioning(tempEssentialToProvision).filter { it.provisionAuthToken != null }
        }catch (e: Exception){
            Log.e("HubConnectionService", "Failed to check for auth token for essential provisioning: ${e.message}")
            tempEssentialToProvision.filter { it.provisionAuthToken != null }
        }
        val essentialEuis = essentialToProvision.mapNotNull { it.essentialEui }

        // These EUIs are marked as in flight before any network call, so an overlapping run
        // filters them out at the check above. Every exit below removes them again.
        provisioningAccessories.addAll(essentialEuis)

        try{
            val provisionResponses = provisionRepository.createChallenge(essentialEuis)
            if (provisionResponses.isEmpty()) {
                Log.d("HubConnectionService", "No provision challenges")
                provisioningAccessories.removeAll(essentialEuis)
                return
            }

            val provisionedAccessories = mutableMapOf<Accessory, String>()
            essentialToProvision.forEach { essentialAccessory ->
                val challenge = provisionResponses[essentialAccessory.essentialEui] ?: return@forEach
                writeController.writeProvisionChallenge(essentialAccessory, challenge)?.let { provisionedAccessories[essentialAccessory] = it }
            }

            if (provisionedAccessories.isEmpty()) {
                Log.d("HubConnectionService", "No provision challenge responses")
                provisioningAccessories.removeAll(essentialEuis)
                return
            }

            val lightPanelSerials = lightPanels.mapNotNull { it.serialNumber }

            val provisionedEssential = provisionRepository.forwardChallengeResponse(lightPanelSerials, provisionedAccessories)
            // Saved state and gateway notification happen only when the forward reports at least
            // one provisioned device.
            if (provisionedEssential.isNotEmpty()) {
                SharedPreferenceHelpers.addProvisionedDevices(applicationContext, provisionedEssential)
                notifyProvisionedDevices(lightPanels, essentialToProvision)
            }
        }catch (exception: Exception){
            Log.e("HubConnectionService", "Failed to provision essential devices", exception)
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("ESSENTIAL_PROVISIONING", "creating provisioning challenge")
            JalnerelLog.wrapToBeTraceable(exception).printStackTrace()
        }

        // This is also reached after the catch block, so a failed challenge or forward never
        // leaves EUIs stuck as in flight.
        provisioningAccessories.removeAll(essentialEuis)
    }

    private suspend fun notifyProvisionedDevices(gatewayAccessories: List<Accessory>, provisionedAccessories: List<Accessory>){
        gatewayAccessories.forEach { gateway ->
            writeController.changeAuthorizedDevices(gateway, provisionedAccessories, true)
        }
    }
}
