package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO

class HubConnectionService : Service(), AccessoryScannerListener {
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    val aurorasGottenAnimations = arrayListOf<String>() //controllers whose animations have been read
    internal var devicesConnectionListener: AccessoryScannerListener? = null
    internal val retryConnectionRequestList = arrayListOf<String>()

    suspend fun addProvisionedDevicesToGateway(gatewayAccessories: List<Accessory>, provisionedAccessories: List<Accessory>) {
        // The `!!` throws if any provisioned accessory lacks an essentialEui, and that happens
        // before any gateway is updated.
        val provisionedEssentialAccessoryUUIDs = provisionedAccessories.map { it.essentialEui!! }
        // Every gateway gets the full list of provisioned UUIDs. Gateways with no serial number
        // are skipped.
        gatewayAccessories.forEach { gateway ->
            gateway.serialNumber?.let {provisionRepository.addProvisionedEssentialsToGateway(it, provisionedEssentialAccessoryUUIDs) }
        }
    }

    suspend fun checkAuthTokenForProvisioning(accessories: List<Accessory>) : List<Accessory> {

        // An empty input is returned as the same list instance, not as a new gateway list.
        if(accessories.isEmpty()) return accessories  //quit function if list is empty
        val gatewayAccessories: MutableList<Accessory> = mutableListOf()

        // coroutineScope waits for every child launched by the block, so gatewayAccessories is
        // complete before it is returned.
        coroutineScope {
            checkAuthTokenForProvisioningBlock(accessories, gatewayAccessories)
        }
        return gatewayAccessories
    }

    fun changeAuthorizedDeviceForGateways(changedAccessory: Accessory,
                                                  isAdding: Boolean) {
        serviceScope.launch(Dispatchers.IO) {
            // Only light panels in the current home are updated, with one call per gateway.
            val gateways: List<Accessory> = AccessoryRealmFinder.findAllCopyInCurrentHome().filter { it.isLightPanel }
            gateways.forEach {
                writeController.changeAuthorizedDevices(it, listOf(changedAccessory), isAdding)
            }
        }
    }

    fun retryConnection(accessoryPairingId: String) {

        // The id is queued first and removed only if a matching scan result is already known.
        // Otherwise it stays queued, and repeated calls can add it more than once.
        retryConnectionRequestList.add(accessoryPairingId)
        val existingServices = accessoryScanResults

        for (service in existingServices) {
            JalnerelLog.d("HubConnectionService", "existing service: " + service)
            if (service.accessoryPairingId() != null &&
                    service.accessoryPairingId() == accessoryPairingId) {
                JalnerelLog.d("HubConnectionService", "Retrying connection: " + service.accessoryPairingId())
                retryConnectionRequestList.remove(accessoryPairingId)
                devicesConnectionListener?.onScanResultFound(service)
                // Only the first matching scan result is handed to the listener.
                break
            }
        }
    }

    fun unPairHome(home: Home?) {

        home?.let { it ->

            val accessoryResults = realm.where(Accessory::class.java).equalTo("home.uuid", it.uuid).equalTo("deleted", false).findAll()
            val accessoryPairingIds = mutableListOf<String>()
            // Several accessory rows can share a pairing id, so each id is collected once and
            // unpaired once.
            accessoryResults.forEach { accessory ->

                accessory.accessoryPairingId?.let {pairingId ->
                    if (accessoryPairingIds.contains(pairingId).not()) accessoryPairingIds.add(pairingId)
                }
            }
            JalnerelLog.d("HubConnectionService", "Unpairing devices: " + accessoryPairingIds.size)
            accessoryPairingIds.forEach {accessoryPairingId ->
                JalnerelLog.d("HubConnectionService", "Accessory to unpair: " + accessoryPairingId)
                val connection: AccessoryConnection? = AccessoryConnectionManager.getConnection(accessoryPairingId)
                if (null != connection) {
                    // unPairWithConnection decodes these bytes as UTF-8 to look the accessories up
                    // again. Kotlin's toByteArray also defaults to UTF-8, so the id round-trips
                    // unchanged.
                    val ia = accessoryPairingId.toByteArray()
                    unPairWithConnection(connection, ia, null)
                } else {
                    JalnerelLog.d("HubConnectionService", "Connection unavialble for unpairing: $accessoryPairingId")
                }
            }
        }
    }

    /**
     * Unpair device with accessory connection object
     * Optionally call callback when unpaired with accessory
     */
    fun unPairWithConnection(connection: AccessoryConnection?, accessoryId: ByteArray, accessoryPairRemoveCallback: AccessoryPairRemoveCallback?) {
        // With a null connection nothing is done, and the callback is never invoked.
        connection?.let {
            val accessories: List<Accessory> = realm.where(Accessory::class.java).equalTo("accessoryPairingId", String(accessoryId, Charsets.UTF_8)).equalTo("deleted", false).findAll()
            accessories.forEach { accessory ->
                if (accessory.isLightPanel)  {
                    // Local records are dropped before the pairing removal result is known. The
                    // database delete runs whether removal succeeds or fails.
                    AccessoryConnectionManager.removeConnection(connection.accessoryPairingId())
                    aurorasGottenAnimations.remove(accessory.uuid)
                }
                accessory.uuid?.let {uuid ->
                    serviceScope.launch {
                        deleteAccessoryInDB(uuid, this@HubConnectionService) }
                }
            }

            val accessoryPairRemove = buildAccessoryPairRemove(connection, accessoryId)
            accessoryPairRemove?.removePairingWithAccessory(object : AccessoryPairRemoveCallback {
                override fun onPairRemoved() {
                    JalnerelLog.e("HubConnectionService", "Removed pairing")
                    // Both outcomes disconnect and clear authentication, so the connection is torn
                    // down even when removal fails.
                    connection.disconnect(connection.accessoryPairingId(), "Pairing with accessory removed")
                    removeConnectionAuthentication(connection)
                    accessoryPairRemoveCallback?.onPairRemoved()
                    broadcastAccessoryChanged()
                }

                override fun onPairRemoveFailure(exception: Exception) {
                    connection.disconnect(connection.accessoryPairingId(), "Failed to remove pairing with accessory")
                    removeConnectionAuthentication(connection)
                    accessoryPairRemoveCallback?.onPairRemoveFailure(exception)
                    broadcastAccessoryChanged()
                }
            })

        }
    }

    fun deleteRemoteForRemote(remoteUUID: String) {
        realm.executeTransactionAsync(deleteRemoteForRemoteTransaction(remoteUUID))
    }

    fun loadLatestAnimationsForAurora(accessoryUUID: String?,
                                      accessoryConnectionCallback: AccessoryConnectionCallback? = null,
                                      loadPlugonsFromLightPanel: Boolean = false,
                                      calback: (() -> Unit)? = null) {
        val controller = writeController
        // A null UUID skips the read entirely, and neither callback runs.
        accessoryUUID?.let {
            controller.readAnimationsFromAccessory(it) {
                // The set is keyed by accessory UUID, the same key unPairWithConnection removes.
                if(loadPlugonsFromLightPanel ) aurorasGottenAnimations.add(it)
                calback?.invoke()
                accessoryConnectionCallback?.onConnected(null)
            }
        }
    }


    fun loadLatestSimpleSceneForEssentials(accessory: Accessory,
                                           accessoryConnectionCallback: AccessoryConnectionCallback? = null,
                                           callback: ((List<String>) -> Unit)? = null) {

            writeController.readAllSimpleSceneId(accessory, {

                it?.let {
                    SimpleSceneDAO.matchDeviceScenes(it, accessory.uuid)
                }
                it?.forEach {
                    JalnerelLog.d("HubConnectionService", it)
                    // The stored scene list is re-read for every reported id. Reported ids are
                    // compared through toInt, so a non-numeric id throws.
                    val existingSceneIDList = SimpleSceneDAO.getAllSimpleScenesCopy("${accessory.uuid}").map { it.sceneId }
                    // read scenes the accessory reports but that are not stored locally yet
                    if(existingSceneIDList.find { existinID -> existinID == it.toInt() } == null) writeController.readSceneById(accessory, it, { })
                }

                (application as JalnerelApplication).updateExistingGroupScenes()
                accessoryConnectionCallback?.onConnected(null)
            }, { })
        }

    private fun subscribeToBonjourServices() {

        subscribeToBonjourServicesRx()
    }
}
