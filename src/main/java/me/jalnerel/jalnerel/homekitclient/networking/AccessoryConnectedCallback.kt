/*
 * Handles a freshly connected accessory after pairing. It first stores the connection's
 * authentication with the service. Then, on the IO dispatcher, it looks up the matching
 * non-deleted Accessory and chooses between light-panel, essentials and default handling.
 * Characteristic-change listening starts on the calling thread right after the coroutine is
 * launched, without waiting for it. Disconnects are passed straight to the wrapped callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

internal class AccessoryConnectedCallback(
        private val outer: PostPairingAccessoryConnectionCallback): AccessoryConnectionCallback {
    override fun onConnected(accessoryConnection: AccessoryConnection) {
        outer.service.storeConnectionAuthentication(accessoryConnection)

        outer.service.serviceScope.launch(Dispatchers.IO) {
            val accessory: Accessory? =
                    Realm.getDefaultInstance().use {
                        it.where(Accessory::class.java)
                                .equalTo("accessoryPairingId",
                                        accessoryConnection.accessoryPairingId())
                                .equalTo("deleted", false)
                                .findFirst()
                                ?.run { it.copyFromRealm(this) }
                    }

            JalnerelLog.d("HubConnectionService", "gotten animations after pairing " +
                        (!outer.service.aurorasGottenAnimations.contains(accessory?.uuid)))

            if (accessory != null && accessory.isLightPanel) {
                // A light panel whose uuid is already in aurorasGottenAnimations is not reported
                // to the wrapped callback here and gets no reload.
                if (!outer.service.aurorasGottenAnimations.contains(accessory.uuid)) {
                    outer.accessoryConnectionCallback.onConnected(accessoryConnection)
                    outer.service.reloadAllChangesFromNewConnection(accessory, outer.accessoryConnectionCallback)
                }

                // This runs for every light panel, with all essentials in the current home and
                // this panel as the only gateway.
                outer.service.provisionEssentialDevices(
                        essentialDevices = AccessoryRealmFinder.findAllCopyInCurrentHome()
                                .asSequence()
                                .filter{ it.isEssentials }
                                .toList(),
                        gateways = listOf(accessory)
                )

            } else if (accessory != null && accessory.isEssentials) {
                outer.accessoryConnectionCallback.onConnected(accessoryConnection)
                // Provisioning is skipped when the EUI is null or shared preferences already
                // record that device.
                accessory.getEssentialEui()?.let {
                    if (!SharedPreferenceHelpers.hasProvisionedDevice(
                                    outer.service.applicationContext, it)) {
                        outer.service.provisionEssentialDevices(listOf(accessory))
                    }
                }
            } else {
                outer.accessoryConnectionCallback.onConnected(accessoryConnection)
            }
        }

        // This may start before the lookup above has finished.
        JalnerelLog.d("HubConnectionService", "Listen for Characteristic Changes")
        outer.service.listenForCharacteristicChanges(accessoryConnection)
    }

    override fun onDisconnected(exception: Exception?) {
        outer.accessoryConnectionCallback.onDisconnected(exception)
    }
}
