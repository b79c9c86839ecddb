/*
 * Sorts each accessory into newAccessories, making sure it carries a provision auth token where
 * one can be had. If the firmware check passes and a token is already stored, the accessory is
 * added at once. Otherwise a child coroutine in the caller's scope asks the device for a token
 * through the service's write controller. Only accessories that pass the firmware check get the
 * fetched token persisted back to Realm.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory

internal class CheckAuthTokenForProvisioningBlock(
    private val service: HubConnectionService,
    private val accessories: List<Accessory>,
    private val newAccessories: MutableList<Accessory>
) {
    /**
     * Each launch returns at once, so this returns before the device reads finish and
     * newAccessories fills in later from the child coroutines.
     */
    internal suspend fun CoroutineScope.checkAuthToken() {
        accessories.forEach { accessory ->
            val supportsProvisionAuthTokenRead =
                Helpers.versionGreaterThanOrEqualTo(accessory.getFirmwareVersion(), "1.2.13")
            if (supportsProvisionAuthTokenRead && accessory.provisionAuthToken != null) {
                JalnerelLog.d(
                    "HubConnectionService",
                    "${accessory.name} already has provision auth token"
                )
                newAccessories.add(accessory)
            } else {
                // Every path through this block adds the accessory once, with or without a token,
                // unless the device call throws.
                launch {
                    val authToken =
                        service.writeController.getAuthTokenFromDevice(accessory)
                    if (authToken != null) {
                        accessory.provisionAuthToken = authToken
                        newAccessories.add(accessory)
                        if (supportsProvisionAuthTokenRead) {
                            JalnerelLog.d(
                                "HubConnectionService",
                                "Saving auth token to: ${accessory.name}"
                            )
                            // use closes the Realm instance after the transaction, even if the
                            // write fails.
                            Realm.getDefaultInstance().use { realm ->
                                realm.executeTransaction {
                                    it.insertOrUpdate(accessory)
                                }
                            }
                        }
                    } else {
                        // With no token from the device, the accessory is still added so the
                        // caller sees it, just without a token.
                        newAccessories.add(accessory)
                    }
                }
            }
        }
    }
}
