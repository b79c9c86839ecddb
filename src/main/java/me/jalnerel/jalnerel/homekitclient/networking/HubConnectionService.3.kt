package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.realm.Realm
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanResult
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpgrade
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPPairSetup
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPPairSetupException
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkPairSetup
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanResult
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.models.helpers.AccessoryHelper
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

class HubConnectionService : Service(), AccessoryScannerListener {

    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    /**
     * Returns null only when the accessory has no connection. IP connections get a fixed 180
     * seconds, and connection types other than IP and Bluetooth get 0.
     */
    fun estimateFirmwareUpdateDuration(accessory: Accessory): Int? {
        val accessoryConnection = AccessoryConnectionManager.getConnection(accessory) ?: return null
        return when (accessoryConnection) {
            is IPConnection -> {
                180
            }
            is BluetoothConnection -> {
                val firmwareFileCharacteristic = accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "DE9F423B-3071-46E4-9850-5CF98668CFB7")
                val mtu = accessoryConnection.mtu
                // Returns 0 when the file size or the mtu is unknown or non-positive. The mtu <= 0
                // check keeps the next lines from dividing by zero.
                if (firmwareFileCharacteristic == null || firmwareFileCharacteristic.longValue <= 0 || mtu <= 0) {
                    return 0
                }

                val uploadDuration = FirmwareUpgrade.UploadDelayDurationMilliseconds(firmwareFileCharacteristic.longValue)
                val rebootDelayDuration = FirmwareUpgrade.RebootDelayDuration(firmwareFileCharacteristic.longValue)
                // The result is truncated toward zero. For example, 1,000,000 bytes at mtu 247
                // gives 1,000,000 / 7.66 / 1024 * 247 / 247 = 127. At mtu 123 the same file gives
                // about 256.
                val uploadPercent = (firmwareFileCharacteristic.longValue / 7.66 / 1024 * 247 / mtu).toInt()
                val uploadDurationOverhead = 70
                // Seconds: upload delay, transfer time scaled by the MTU, fixed overhead and reboot delay
                val totalSeconds = uploadDuration / 1000 + (uploadPercent + uploadDurationOverhead) + rebootDelayDuration
                totalSeconds.toInt()
            }
            else -> 0
        }
    }

    /**
     * IP scan results are handed to PairWithIpScanResultAction. For the others, a successful
     * connection runs readSerialNumber with the caller's callback rather than passing onConnected
     * straight through. Disconnects are forwarded unchanged.
     */
    fun pairWithService(home: Home, accessoryScanResult: AccessoryScanResult, setupCode: String, deviceType: String, accessoryConnectionCallback: AccessoryConnectionCallback, authenticationTokenBytes: ByteArray? = null) {
        if (accessoryScanResult is IPScanResult) {
            pairWithIPScanResult(home, accessoryScanResult, setupCode, deviceType, accessoryConnectionCallback)
            return
        }

        executePairWithService(home, accessoryScanResult, setupCode, deviceType,
                object: AccessoryConnectionCallback {
                    override fun onConnected(accessoryConnection: AccessoryConnection) {
                        readSerialNumber(accessoryConnection, accessoryConnectionCallback)
                    }

                    override fun onDisconnected(exception: Exception?) {
                        accessoryConnectionCallback.onDisconnected(exception)
                    }
                },
                authenticationTokenBytes)
    }

    private fun pairWithIPScanResult(home: Home, accessoryScanResult: IPScanResult, setupCode: String, deviceType: String, accessoryConnectionCallback: AccessoryConnectionCallback) {
        JalnerelLog.d("HubConnectionService","Pair With Service Bonjour service: ${accessoryScanResult}, adrress: ${accessoryScanResult.inet4Address}")

        PairWithIpScanResultAction(this, home, accessoryScanResult, setupCode, deviceType, accessoryConnectionCallback).invoke(Helpers.getNetworkSsid(this))
    }

    private fun executePairWithService(home: Home, accessoryScanResult: AccessoryScanResult, setupCode: String, deviceType: String, accessoryConnectionCallback: AccessoryConnectionCallback, authenticationTokenBytes: ByteArray? = null) {
        if (accessoryScanResult is IPScanResult) {
            JalnerelLog.d("HubConnectionService", "Pair With Service Bonjour service: ${accessoryScanResult}, adrress: ${accessoryScanResult.inet4Address}")
        }
        // This map is reused by the failure callback below, which adds the error message and any
        // HTTP status code.
        val hashMap = HashMap<String, Any?>()
        hashMap["deviceType"] = deviceType
        JalnerelApplication.mLoggingInstance.sendParseEvent(hashMap, "DEVICE_PAIRING", "started")
        val homeId = home.uuid

        // Only IP, Bluetooth and Thread scan results go on to pairing.
        val accessoryPairSetup = buildAccessoryPairSetup(accessoryScanResult) ?: return

        // Before a new Bluetooth pairing, seven or more active Bluetooth connections cause the
        // least recently used one to be disconnected. Thread scan results never take this path.
        if (accessoryScanResult is BluetoothScanResult && AccessoryConnectionManager.getActiveBluetoothConnectionCount() >= 7) {
            val connection = AccessoryConnectionManager.findLruBluetoothConnection()
            connection?.disconnect(accessoryScanResult.accessoryPairingId(), "Active bluetooth connection count exceeds connection limit")
        }

        val accessoryPairSetupCallback = object : AccessoryPairSetupCallback {
            // The pairing id reported here can differ from the scan result's id, so both are
            // logged. The accessory record is stored before any connection is made.
            override fun onPaired(accessoryPairingId: String) {
                Log.d("HubConnectionService", "Pairing successful: $accessoryPairingId")
                Log.d("HubConnectionService", "Pairing successful but service info is: ${accessoryScanResult.accessoryPairingId()}")
                addNewPairedAccessory(deviceType, accessoryPairingId, homeId, accessoryScanResult)
                val accessoryConnection = createConnectionForPairing(accessoryScanResult, accessoryPairSetup, accessoryPairingId)
                accessoryConnection?.let {
                    // The post-pairing callback is registered only when a connect is still to
                    // happen. An already connected link gets it invoked at once instead.
                    if (!it.isConnected()) {
                        it.addAccessoryConnectionCallback(postPairingAccessoryConnectionCallback(accessoryScanResult, it, accessoryConnectionCallback))
                        it.connect()
                    } else {
                        postPairingAccessoryConnectionCallback(accessoryScanResult, it, accessoryConnectionCallback).onConnected(it)
                    }
                }
            }

            // The caller is told first, then the failure event is sent. An IP result is also
            // marked unreachable by its id, when it has one.
            override fun onPairFailure(exception: Exception?) {
                accessoryConnectionCallback.onDisconnected(exception)
                hashMap["deviceType"] = deviceType
                hashMap["errorMessage"] = exception?.message
                if (exception is IPPairSetupException) {
                    val ipException = exception as IPPairSetupException
                    val networkResponse = ipException.getNetworkResponse()
                    if (networkResponse != null) {
                        hashMap["errorCode"] = networkResponse.statusCode
                    }
                }
                JalnerelApplication.mLoggingInstance.sendParseEvent(hashMap, "DEVICE_PAIRING", "failed")

                if (accessoryScanResult is IPScanResult) {
                    accessoryScanResult.id?.let {
                        setUnreachable(it)
                    }
                }
            }
        }

        // The authentication token is used only for LightTalk setups. Without a token, or for IP
        // setups, the setup code is used.
        if (accessoryPairSetup is LightTalkPairSetup && authenticationTokenBytes != null) {
            accessoryPairSetup.pairWithAccessoryUsingAuthenticationToken(authenticationTokenBytes, accessoryPairSetupCallback)
        } else {
            accessoryPairSetup.pairWithAccessory(setupCode, accessoryPairSetupCallback)
        }
    }


    /**
     * The scan reports null after 10 seconds on the main looper if the wanted id is never seen. A
     * match cancels that timeout and stops scanning before reporting the result.
     */
    private fun scanForTempBLEConnection(accessoryPairingId: String, foundScanTempResult: ((scanResult: AccessoryScanResult?) -> Unit)) {
        JalnerelLog.d("HubConnectionService", "Searching for ScanResult for $accessoryPairingId to create temporary ble connection")
        val timeout = Handler(Looper.getMainLooper())
        timeout.postDelayed(object : Runnable {
            override fun run() {
                getBluetoothScanner().stopScanning()
                foundScanTempResult.invoke(null)
            }
        }, 10000)//Stop the scan in 10 seconds

        getBluetoothScanner().setAccessoryScannerListener(object : AccessoryScannerListener {
            override fun onScanError(errorMessage: String) {
                super.onScanError(errorMessage)
                JalnerelLog.e("HubConnectionService", "Error scanning for Temporary BLE scan result: $errorMessage")
                Helpers.showErrorToast(R.string.error_scanning_for_BLE)
            }

            override fun onScanResultFound(accessoryScanResult: AccessoryScanResult?) {
                JalnerelLog.d("HubConnectionService", "Searching for $accessoryPairingId scan result, found ${accessoryScanResult?.accessoryPairingId()}")
                // A null scan result never matches, because a null receiver of equals is unequal
                // to the non-null id.
                if (accessoryScanResult?.accessoryPairingId().equals(accessoryPairingId)) {
                    timeout.removeCallbacksAndMessages(null)
                    getBluetoothScanner().stopScanning()
                    foundScanTempResult.invoke(accessoryScanResult!!)
                }
            }

            override fun onScanResultRemoved(accessoryScanResult: AccessoryScanResult?) {
                TODO("Not yet implemented")
            }
        })

        getBluetoothScanner().startScanning()
    }

    /**
     * An accessory already on a Bluetooth connection reports true at once without scanning.
     */
    fun createTempBluetoothConnection(accessory: Accessory, created: ((Boolean) -> Unit)) {
        if (AccessoryConnectionManager.getConnection(accessory) is BluetoothConnection) {
            JalnerelLog.d("HubConnectionService", "No need to create temporary ble connection")
            created.invoke(true)
            return
        }

        stopScanningForLightTalkAccessories()

        // A missing characteristic sends a fixed placeholder key instead of null.
        removeAccessoryScanResult(accessory.getCharacteristic("3E", "23")?.stringValue
                ?: "invalid string")

        scanForTempBLEConnection(accessoryPairingId = accessory.accessoryPairingId, TempBluetoothConnectionResultHandler(this, created, accessory))
    }


    private fun buildAccessoryPairSetup(accessoryScanResult: AccessoryScanResult): AccessoryPairSetup? {
        return when (accessoryScanResult) {
            is IPScanResult -> IPPairSetup(Helpers.getHostStrings(accessoryScanResult), accessoryScanResult.port, this)
            is BluetoothScanResult -> LightTalkPairSetup(BluetoothConnection(accessoryScanResult), accessoryScanResult)
            is ThreadScanResult -> LightTalkPairSetup(ThreadConnection(accessoryScanResult), accessoryScanResult)
            else -> null
        }
    }

    /**
     * The new accessory is marked paired and not deleted, and it is placed in the unassigned room
     * of the given home. Hub and Ivy device types are kept off the dashboard.
     */
    private fun addNewPairedAccessory(deviceType: String, accessoryPairingId: String, homeId: String, accessoryScanResult: AccessoryScanResult) {
        val realm = Realm.getDefaultInstance()
        val accessory = Accessory()
        accessory.setPaired(true)
        accessory.setDeleted(false, false)
        accessory.setAccessoryPairingId(accessoryPairingId)
        AccessoryHelper.initializeUuids(accessory)
        val uuid = accessory.getUuid()!!
        Log.e("HubConnectionService", "Created new accessory with uuid $uuid")
        accessory.setHome(realm.where(Home::class.java).equalTo("uuid", homeId).findFirst())
        accessory.setRoom(RoomsDAO.getCurrentRoom(getString(R.string.unassignedDevices), accessory.getHome()))
        accessory.setName(accessoryScanResult.name())
        accessory.setUpdatedAt(Date())
        JalnerelLog.d("HubConnectionService", "device Type is $deviceType")
        if (deviceType != AccessoryRealmFinder.getDeviceType(Accessory.TYPE.HUB) && deviceType != AccessoryRealmFinder.getDeviceType(Accessory.TYPE.IVY)) {
            accessory.setShowOnDashboard(true)
        }
        realm.executeTransaction(AddNewPairedAccessoryTransaction(accessory))
    }

    private fun postPairingAccessoryConnectionCallback(accessoryScanResult: AccessoryScanResult, accessoryConnection: AccessoryConnection, accessoryConnectionCallback: AccessoryConnectionCallback): AccessoryConnectionCallback {
        return PostPairingConnectionCallback(this, accessoryScanResult, accessoryConnection, accessoryConnectionCallback)
    }

    /**
     * Provisioning runs at most once per EUI recorded in shared preferences. Accessories without
     * an EUI are skipped.
     */
    fun provisionEssentialDevice(accessory: Accessory) {
        val essentialEui = accessory.getEssentialEui() ?: return
        if (SharedPreferenceHelpers.hasProvisionedDevice(applicationContext, essentialEui)) return
        serviceScope.launch(Dispatchers.IO) {
            // A copy is looked up by uuid inside the coroutine, because a Realm object cannot be
            // passed across threads.
            val accessoryCopy = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessory.uuid!!) ?: return@launch
            provisionEssentialDevices(listOf(accessoryCopy))
        }
    }

}
