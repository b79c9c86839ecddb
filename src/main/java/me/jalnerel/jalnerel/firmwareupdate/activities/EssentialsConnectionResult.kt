/*
 * Handles the outcome of connecting to an accessory before a firmware write, after first clearing
 * any callbacks on the accessory's connection. On success it starts the write through
 * writeController with two lambdas. On completion it reloads the update's accessory from Realm,
 * sets UPDATE_COMPLETE, refreshes its row, drops connections and rescans to reconnect. On failure
 * it rescans and reconnects, clears and saves the updating flag, and sets UPDATE_FAILED. If no
 * connection could be made, the update is marked failed at once, its accessory copy is reloaded,
 * both connections are dropped and a new connection is requested. accessoryId is a shared
 * reference, so each query reads its current element.
 */
package me.jalnerel.jalnerel.firmwareupdate.activities

import io.realm.Realm
import io.realm.kotlin.where
import kotlin.jvm.internal.Ref
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.PendingFirmwareUpdate

internal class EssentialsConnectionResult(
    private val activity: FirmwareUpdatesActivity,
    private val accessory: Accessory,
    private val inProgressFirmwareUpdate: PendingFirmwareUpdate,
    private val accessoryId: Ref.ObjectRef<String>
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        val connection =
            AccessoryConnectionManager.getConnection(accessory)
        // Removing the callbacks stops those registered earlier on this connection from firing on
        // later connect or disconnect events.
        connection?.removeAllAccessoryConnectionCallback()
        if (success) {
            // If writeController is null the write is skipped and neither lambda runs; the first
            // lambda handles completion and the second handles failure.
            activity.writeController?.writeUpdateFirmware(
                inProgressFirmwareUpdate.accessory!!,
                {
                    JalnerelLog.d(
                        "FirmwareUpdatesActivity",
                        "Completed updating ${accessory.name} firmware"
                    )
                    // The query uses accessoryId.element, read when this callback runs rather than
                    // when the object was built. The instance is closed only after
                    // accessoryFromDB's pairing id has been read, because that managed object
                    // cannot be read once the instance is closed.
                    val defaultInstance = Realm.getDefaultInstance()
                    var accessoryFromDB = defaultInstance.where<Accessory>()
                        .equalTo("accessoryPairingId", accessoryId.element)
                        .equalTo("deleted", false)
                        .findFirst()
                    accessoryFromDB?.let {
                        inProgressFirmwareUpdate.accessory =
                            defaultInstance.copyFromRealm(it)
                        JalnerelLog.d(
                            "FirmwareUpdatesActivity",
                            "New firmware after update for ${it.name} is ${it.getCharacteristic(
                                "3E",
                                "52"
                            )?.stringValue}"
                        )
                    }
                    inProgressFirmwareUpdate.updateState =
                        PendingFirmwareUpdate.UPDATE_STATE.UPDATE_COMPLETE
                    // Not saved: the upgrade has stored the new firmware with the flag cleared, and
                    // this copy, read before the update, would put the old firmware back.
                    if (accessory.isValid) {
                        accessory.isUpdating = false
                    }
                    // The name is copied before posting so the UI-thread runnable never reads the
                    // Realm object from another thread; a null name refreshes every row instead of
                    // one.
                    val accessoryName = accessory.name
                    activity.runOnUiThread(Runnable {
                        if (accessoryName == null) {
                            activity.updateAdapter.notifyDataSetChanged()
                        } else {
                            activity.updateAdapter.notifyItemChanged(
                                activity.updateAdapter.getPosition(accessoryName)
                            )
                        }
                    })
                    accessoryFromDB?.accessoryPairingId?.let {
                        AccessoryConnectionManager.removeAndDisconnectTempConnection(it)
                    }
                    defaultInstance.close()
                    // A known esn removes just that scan result; without one, all results are
                    // cleared. Scanning then restarts and unconnected devices are reconnected,
                    // with readFirmwareInfo called again once a connection comes back.
                    val esn = accessory.getCharacteristic("3E", "23")?.stringValue
                    if (esn != null) {
                        activity.service.removeAccessoryScanResult(esn)
                    } else {
                        activity.service.clearAccessoryScanResults()
                    }
                    // The regular connection is dropped as well, after the temporary one, before
                    // reconnecting.
                    AccessoryConnectionManager.removeAndDisconnectConnection(accessory.accessoryPairingId!!)
                    activity.service.startScanningForLightTalkAccessories()
                    activity.service.connectToUnconnectedDevices(object :
                        AccessoryConnectionCallback {
                        override fun onConnected(accessoryConnection: AccessoryConnection) {
                            JalnerelLog.d(
                                "FirmwareUpdatesActivity",
                                "Reconnected to ${accessory.name} after firmware update"
                            )
                            activity.readFirmwareInfo()
                        }

                        override fun onDisconnected(exception: Exception) {
                            JalnerelLog.d(
                                "FirmwareUpdatesActivity",
                                "Failed to reconnect to ${accessory.name} after firmware update"
                            )
                        }

                    })
                },
                {
                    // This is the same rescan and reconnect as on completion, except that the
                    // regular connection is not removed first.
                    val esn = accessory.getCharacteristic("3E", "23")?.stringValue
                    if (esn != null) {
                        activity.service.removeAccessoryScanResult(esn)
                    } else {
                        activity.service.clearAccessoryScanResults()
                    }
                    activity.service.startScanningForLightTalkAccessories()
                    activity.service.connectToUnconnectedDevices(object :
                        AccessoryConnectionCallback {
                        override fun onConnected(accessoryConnection: AccessoryConnection) {
                            JalnerelLog.d(
                                "FirmwareUpdatesActivity",
                                "Reconnected to ${accessory.name} after failed firmware update"
                            )
                            activity.readFirmwareInfo()
                        }

                        override fun onDisconnected(exception: Exception) {
                            JalnerelLog.d(
                                "FirmwareUpdatesActivity",
                                "Failed to reconnect to ${accessory.name} after failed firmware update"
                            )
                        }
                    })
                    JalnerelLog.d(
                        "FirmwareUpdatesActivity",
                        "Failed to update ${accessory.name} firmware"
                    )
                    activity.readFirmwareInfo()
                    // Unlike on the completion path, the cleared flag is saved here.
                    if (accessory.isValid) {
                        accessory.isUpdating = false
                        accessory.save()
                    }
                    inProgressFirmwareUpdate.updateState =
                        PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED
                    accessory.accessoryPairingId?.let {
                        AccessoryConnectionManager.removeAndDisconnectTempConnection(it)
                    }
                })
        } else {
            JalnerelLog.d(
                "FirmwareUpdatesActivity",
                "Couldn't establish BLE connection so setting accessory to update failed"
            )
            // The connection failed, so the update is marked failed without any write being
            // attempted.
            if (accessory.isValid) {
                accessory.isUpdating = false
                accessory.save()
            }
            val defaultInstance = Realm.getDefaultInstance()
            val accessoryFromDB = defaultInstance.where<Accessory>()
                .equalTo("accessoryPairingId", accessoryId.element)
                .equalTo("deleted", false)
                .findFirst()
            // The update's accessory is replaced with an unmanaged copy so it stays readable after
            // the instance is closed.
            accessoryFromDB?.let {
                inProgressFirmwareUpdate.accessory = defaultInstance.copyFromRealm(it)
            }
            defaultInstance.close()
            inProgressFirmwareUpdate.updateState =
                PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED
            // Both connections are dropped and a fresh connection is requested by pairing id with
            // a null callback; nothing happens if the id is null.
            accessory.accessoryPairingId?.let {
                AccessoryConnectionManager.removeAndDisconnectTempConnection(it)
                AccessoryConnectionManager.removeAndDisconnectConnection(it)
                activity.service.connectToAccessory(it, null)
            }
            // The adapter is notified on the UI thread because this callback may run on another
            // thread.
            activity.runOnUiThread(Runnable {
                activity.updateAdapter.notifyDataSetChanged()
            })
        }
    }
}
