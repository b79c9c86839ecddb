/*
 * Starts cloud provisioning work for accessories through the networking client and the repository.
 * provisionDevice reads a value from one accessory characteristic and sends it with the
 * accessory's id, leaving ProvisionDeviceCallback to store the outcome; getProvisionedDevices
 * refreshes the stored list through GetProvisionedDevicesCallback;
 * removeProvisionedEssentialDevice unlinks one essential device from the light panels in the
 * current home.
 */
package me.jalnerel.jalnerel.utilities

import android.content.Context
import android.util.Log
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.repository.ProvisionRepository

class ProvisioningHelpers(private val jalnerelNetworking: JalnerelNetworking, private val provisionRepository: ProvisionRepository) {

    fun provisionDevice(context: Context, accessory: Accessory?, action: String) {
        // A null accessory or a missing characteristic ends the call silently, unlike a null
        // value, which is logged.
        if (accessory != null) {
                val npkCharacteristic = accessory.getCharacteristic("3E", "A18E8903-CFA1-4D37-A10F-0071CEEEEEBD")
                if(npkCharacteristic != null) {
                    val npk = npkCharacteristic.stringValue?.let { Helpers.removeNullCharacters(it) }

                    if(npk == null) {
                        Log.e("JalnerelApplication", "NPK is null")
                        return
                    }
                    val serialNumber = Accessory.getJalnerelId(accessory)

                    val provisionDeviceCallback = ProvisionDeviceCallback(action, serialNumber, context)
                    // Any action other than ACTION_PROVISION_ADD is treated as a delete.
                    if (action == ProvisioningHelpers.ACTION_PROVISION_ADD) {
                        jalnerelNetworking.addDeviceToCloud(npk, serialNumber, provisionDeviceCallback)
                    } else {
                        jalnerelNetworking.deleteDeviceFromCloud(npk, serialNumber, provisionDeviceCallback)
                    }
                }

        }
    }

    fun getProvisionedDevices(context: Context) {
        jalnerelNetworking.getProvisionedDevicesFromCloud(GetProvisionedDevicesCallback(context))
    }

    suspend fun removeProvisionedEssentialDevice(context: Context, accessory: Accessory) {
        val eui = accessory.getEssentialEui() ?: return
        // Collected outside the try block, so a failure here propagates to the caller.
        val lightPanels = AccessoryRealmFinder.findAllCopyInCurrentHome().filter { it.isLightPanel }
        try {
            // Panels without a serial number are dropped; the preference entry is removed only if
            // the repository call returns normally.
            val lightPanelSerials = lightPanels.mapNotNull { it.getSerialNumber() }
            provisionRepository.removeProvisionedEssentials(lightPanelSerials, listOf(eui))
            SharedPreferenceHelpers.removeProvisionedDevice(context, eui)
        } catch (e: Exception) {
            Log.e("JalnerelApplication", "Failed to remove provisioned devices: ${accessory.getEssentialEui()}")
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("ESSENTIAL_PROVISIONING", "removing provisioned essential")
            JalnerelLog.wrapToBeTraceable(e).printStackTrace()
        }
    }

    /**
     * Action values compared by equality in provisionDevice and ProvisionDeviceCallback.
     */
    companion object {
        const val ACTION_PROVISION_ADD = "ADD"
        const val ACTION_PROVISION_DELETE = "DELETE"
    }
}
