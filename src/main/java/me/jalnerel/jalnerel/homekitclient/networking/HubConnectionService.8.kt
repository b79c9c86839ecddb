package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import android.content.Intent
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.NetworkManager
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Plugin
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.utilities.ConnectionUtils
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.json.JSONException
import org.json.JSONObject

/**
 * Bound service that turns accessory events into app-wide broadcasts and keeps stored reachability
 * and connection credentials in step with each connection.
 */
class HubConnectionService : Service(), AccessoryScannerListener {

    // MARK: - Listener

    var devicesConnectionListener: AccessoryScannerListener? = null

    // MARK: - Networking

    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    /**
     * Holds the Thread network state for this service instance. It is reused by both the
     * THREAD_PARAMS_UPDATED and BORDER_ROUTER_READY events.
     */
    private var threadNetworkManager = NetworkManager()

    private fun setReachable(accessoryPairingId: String?) {

        JalnerelLog.d("HubConnectionService", "Setting connection to reachable: $accessoryPairingId")
        // A null id skips both the stored update and the broadcast, leaving only the log line.
        accessoryPairingId?.run {
            AccessoryDAO.setAllReachable(true, accessoryPairingId)
        }

        accessoryPairingId?.run { broadcastReachabilityChanged(accessoryPairingId) }
    }

    /**
     * The listener is dropped and the IP and Thread connections are closed only when Wi-Fi is
     * really down. Every accessory is marked unreachable in both cases.
     */
    private fun setWifiUnreachable() {
        if (!ConnectionUtils.isWifiConnected(applicationContext)) {
            if (devicesConnectionListener != null) {
                devicesConnectionListener = null
                JalnerelLog.d("HubConnectionService", "Wifi unavailable, removing devicesConnectionCallback")
            }
            AccessoryConnectionManager.disconnectIpConnections()
            AccessoryConnectionManager.disconnectThreadConnections()
        }

        AccessoryDAO.setAllUnreachable()
        // Sent without ACCESSORY_PAIRING_ID_KEY, so receivers treat it as covering all
        // accessories.
        broadcastReachabilityChanged()
    }

    // MARK: - Broadcast

    private fun broadcastReachabilityChanged(accessoryPairingId: String?) {
        val intent = Intent()
        intent.putExtra(ACCESSORY_PAIRING_ID_KEY, accessoryPairingId)
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED"
        this.sendBroadcast(intent)
    }

    private fun broadcastReachabilityChanged() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED"
        this.sendBroadcast(intent)
    }

    private fun broadcastAccessoryChanged() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORIES_CHANGED"
        this.sendBroadcast(intent)
    }

    internal fun broadcastSchedulesChanged() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_SCHEDULES_CHANGED"
        this.sendBroadcast(intent)
    }

    private fun broadcastPluginsChanged() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_PLUGINS_CHANGED"
        this.sendBroadcast(intent)
        // Receivers get the broadcast before the interactive animation filter is recomputed.
        AnimationDAO.updateInteractiveFilter()
    }

    private fun broadcastBrightnessSensorProgressChanged(progress: Int) {
        val intent = Intent()
        intent.action = BRIGHTNESS_SENSOR_PROGRESS_CHANGED
        intent.putExtra(BRIGHTNESS_SENSOR_PROGRESS_TAG, progress)
        sendBroadcast(intent)
    }

    fun broadcastNewTouchConfig(data: String) {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_NEW_TOUCH_CONFIG"
        intent.putExtra("me.jalnerel.jalnerel.ACCESSORY_NEW_TOUCH_CONFIG_DATA", data)
        sendBroadcast(intent)
    }

    fun boardcastRemoteFirmwareChange() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.REMOTE_FIRMWARE_CHANGE"
        sendBroadcast(intent)
    }

    fun broadcastNewBrightnessConfig(data: String) {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_NEW_BRIGHTNESS_CONFIG"
        intent.putExtra("me.jalnerel.jalnerel.ACCESSORY_NEW_BRIGHTNESS_CONFIG_DATA", data)
        sendBroadcast(intent)
    }

    private fun broadcastBrightnessSensorStatusChanged(status: Int) {
        val intent = Intent()
        intent.action = BRIGHTNESS_SENSOR_STATUS_CHANGED
        intent.putExtra(BRIGHTNESS_SENSOR_STATUS_TAG, status)
        sendBroadcast(intent)
    }

    private fun broadcastDeviceRestoreProgressChanged(status: Int) {
        val intent = Intent()
        intent.action = DEVICE_RESTORE_PROGRESS_CHANGED
        // The value goes under BRIGHTNESS_SENSOR_STATUS_TAG, so restore receivers must read it
        // with that key.
        intent.putExtra(BRIGHTNESS_SENSOR_STATUS_TAG, status)
        sendBroadcast(intent)
    }

    private fun broadcastDeviceRestoreProgressCompleted(status: Int) {
        val intent = Intent()
        intent.action = DEVICE_RESTORE_PROGRESS_COMPLETED
        // Same extra key as the progress broadcast, BRIGHTNESS_SENSOR_STATUS_TAG.
        intent.putExtra(BRIGHTNESS_SENSOR_STATUS_TAG, status)
        sendBroadcast(intent)
    }

    private fun broadcastRhythmLegacyModeSetComplete(legacyMode: Int, accessoryId : String?) {
        val intent = Intent()
        intent.action = RHYTHM_LEGACY_MODE_SET_COMPLETE
        intent.putExtra(ACCESSORY_UUID_TAG, accessoryId)
        intent.putExtra(RHYTHM_LEGACY_MODE_TAG, legacyMode)
        sendBroadcast(intent)
    }

    /**
     * Drops what a later reconnect would reuse. LightTalk loses both its token and its pairing
     * code. IP loses the long-term public key, which is keyed by the UTF-8 bytes of the pairing
     * id. Other connection types keep everything.
     */
    private fun removeConnectionAuthentication(connection: AccessoryConnection) {
        when (connection) {
            is LightTalkConnection -> {
                SharedPreferenceHelpers.removeBluetoothConnectionAuthToken(this, connection.accessoryPairingId())
                SharedPreferenceHelpers.removePairingCode(this, connection.accessoryPairingId())
            }

            is IPConnection -> {
                val accessoryPairingId = connection.accessoryPairingId
                HomekitUtils.removeAccessoryLongTermPublicKey(accessoryPairingId.toByteArray(), this)
            }

            else -> {
            }
        }
    }

    internal fun storeConnectionAuthentication(connection: AccessoryConnection) {
        when (connection) {
            is LightTalkConnection -> {
                if (!connection.shouldUseAuthenticationToken()) {
                    val pairingCode = connection.pairingCode
                    val accessoryPairingId = connection.accessoryPairingId()
                    SharedPreferenceHelpers.putPairingCode(this, pairingCode, accessoryPairingId)
                } else {
                    // In token mode with no token set, nothing is stored and any earlier value
                    // stays in preferences.
                    val authenticationToken = connection.authenticationToken ?: return
                    SharedPreferenceHelpers.putBluetoothConnectionAuthToken(this, authenticationToken, connection.accessoryPairingId())
                }
            }

            else -> {
            }
        }
    }

    private fun loadConnectionAuthentication(connection: AccessoryConnection) {
        when (connection) {
            is LightTalkConnection -> {
                val authenticationToken = SharedPreferenceHelpers.getBluetoothConnectionAuthToken(this, connection.accessoryPairingId())
                // The token is used only when the connection is in token mode and a non-empty
                // token is stored. Otherwise, including token mode with nothing stored, the
                // pairing code is loaded instead.
                if (connection.shouldUseAuthenticationToken() && authenticationToken != null && authenticationToken.isNotEmpty()) {
                    connection.authenticationToken = SharedPreferenceHelpers.getBluetoothConnectionAuthToken(this, connection.accessoryPairingId())
                } else {
                    connection.pairingCode = SharedPreferenceHelpers.getPairingCode(this, connection.accessoryPairingId())
                }
            }

            else -> {
            }
        }
    }

    // MARK: - Connection delegate
    internal fun boardcastMQTTConnectionChange(status: Int) {
        val intent = Intent()
        intent.action = ACCESSORY_MQTT_CONNECTION_CHANGED
        intent.putExtra(ACCESSORY_MQTT_CONNECTION_STATUS, status)
        sendBroadcast(intent)
    }

    @Throws(JSONException::class)
    fun setDefaultPlugins() {
        // The asset is read and parsed inside the async transaction, off the calling thread.
        // copyToRealmOrUpdate overwrites stored plugins that have the same primary key.
        realm.executeTransactionAsync {
            val json = Helpers.loadDataFromAsset("default_plugins.json", this@HubConnectionService)
            val jsonObj = JSONObject(json)
            val jsonArr = jsonObj.getJSONArray("plugins")
            // The true flag marks these as default plugins. Plugins that arrive through
            // PLUGIN_ADDED use false.
            it.copyToRealmOrUpdate(Plugin.pluginsFromList(jsonArr, true))
        }
    }

    // MARK: - Helper functions
    private fun parseAccessoryNotification(accessory: Accessory, messageData: String) {
        try {
            // The payload is Base64 of a JSON object. Only JSONException is caught below, so input
            // that is not valid Base64 leaves this method as IllegalArgumentException from decode.
            val decodedBytes = Base64.decode(messageData, Base64.DEFAULT)
            // Decoded with the platform default charset, which is UTF-8 on Android.
            val eventJSON = String(decodedBytes)
            JalnerelLog.d("HubConnectionService", "### Event JSON String: $eventJSON")
            val jsonObj = JSONObject(eventJSON)
            // A missing eventType, or a name findByName does not know, is ignored without a log
            // line.
            if (jsonObj.has("eventType")) {
                val eventTypeString = jsonObj.getString("eventType")
                val accessoryEventType = Accessory.EventType.findByName(eventTypeString)
                if (accessoryEventType != null) {
                    when (accessoryEventType) {
                        Accessory.EventType.REMOTE_ADDED -> {
                            JalnerelLog.d("HubConnectionService", "Remote Added!")
                            val writeController2 = writeController as WriteCommands
                            // A null uuid is passed as an empty string rather than skipping the
                            // read.
                            writeController2.readRemotesFromAccessory(accessory.uuid ?: "")
                        }

                        Accessory.EventType.REMOTE_DELETED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            // The uid is read as a number and kept as text, for example 1234
                            // becomes "1234". getLong also accepts a numeric string.
                            val remoteUid = eventData.getLong("remoteUid").toString()
                            JalnerelLog.d("HubConnectionService", "Remote removed with uid: $remoteUid")

                            val accessoryUuid = accessory.uuid

                            // Removal runs on the IO scope and is skipped when the accessory has
                            // no uuid.
                            if (accessoryUuid != null) {
                                serviceScope.launch {
                                    removeRemote(accessoryUuid, this@HubConnectionService, remoteUid)
                                }
                            }
                        }

                        Accessory.EventType.REMOTE_SIDE_CHANGED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val remoteUid = eventData.getLong("remoteUid").toString()
                            // The side is only logged and nothing is stored or broadcast.
                            val sideChange = eventData.getLong("side").toString()
                            JalnerelLog.d("HubConnectionService", "Remote: $remoteUid, changed side: $sideChange")
                        }

                        Accessory.EventType.REMOTE_META_DATA_UPDATED -> {
                            val writeController2 = writeController as WriteCommands
                            writeController2.readRemotesFromAccessory(accessory.uuid ?: "")
                            JalnerelLog.d("HubConnectionService", "Remote: Metadata updated")
                        }

                        // Schedule events are logged only. broadcastSchedulesChanged is not sent
                        // from this path.
                        Accessory.EventType.SCHEDULE_ADDED, Accessory.EventType.SCHEDULE_REMOVED -> {
                            JalnerelLog.d("HubConnectionService", "Schedule: $eventTypeString")
                        }

                        Accessory.EventType.PLUGIN_ADDED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            JalnerelLog.d("HubConnectionService", "Plugin: $eventData")
                            val plugin = Plugin(eventData, false)
                            plugin.save()
                            broadcastPluginsChanged()
                        }

                        Accessory.EventType.BRIGHTNESS_SENSOR_CALIBRATION_PROGRESS_UPDATED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val brightnessSensorCalibrationProgress = eventData.getInt("brightnessSensorCalibrationProgress")
                            broadcastBrightnessSensorProgressChanged(brightnessSensorCalibrationProgress)
                        }

                        Accessory.EventType.BRIGHTNESS_SENSOR_CALIBRATION_COMPLETED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val brightnessSensorCalibrationStatus = eventData.getInt("brightnessSensorCalibrationStatus")
                            broadcastBrightnessSensorStatusChanged(brightnessSensorCalibrationStatus)
                        }

                        Accessory.EventType.DEVICE_RESTORE_PROGRESS_UPDATED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val deviceRestoreProgress = eventData.getInt("deviceRestoreProgress")
                            broadcastDeviceRestoreProgressChanged(deviceRestoreProgress)
                        }

                        Accessory.EventType.DEVICE_RESTORE_COMPLETED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            // Restore completion reads its code from the "status" key, unlike the
                            // other events, which use descriptive field names.
                            val deviceRestoreStatus = eventData.getInt(EVENT_DATA_STATUS)
                            broadcastDeviceRestoreProgressCompleted(deviceRestoreStatus)
                        }

                        Accessory.EventType.RHYTHM_LEGACY_MODE_SET_COMPLETED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val rhythmLegacyModeStatus = eventData.getInt("legacyMode")
                            // The accessory uuid goes under ACCESSORY_UUID_TAG and may be null.
                            broadcastRhythmLegacyModeSetComplete(rhythmLegacyModeStatus, accessory.uuid)
                        }

                        Accessory.EventType.THREAD_PARAMS_UPDATED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val threadNetworkData = eventData.toString()
                            // The whole eventData object is mapped to ThreadNetwork by Gson.
                            // Fields it does not name are dropped.
                            val threadNetwork = gson.fromJson<ThreadNetwork>(threadNetworkData, ThreadNetwork::class.java)

                            threadNetworkManager.updateThreadNetworkForAccessory(accessory, threadNetwork)
                        }

                        Accessory.EventType.BORDER_ROUTER_READY -> {
                            // On provisioning failure the connection is removed and the LightTalk
                            // scan is stopped and then started again, so the accessory can be
                            // found and connected afresh.
                            threadNetworkManager.setBorderRouterAvailableForProvisioning(writeController, object : NetworkManager.ProvisionCallback {
                                override fun onSuccess() {
                                    JalnerelLog.d("HubConnectionService", "ProvisionCallback onSuccess")
                                }

                                override fun onFailure(accessory: Accessory, exception: Exception) {
                                    exception.printStackTrace()
                                    JalnerelLog.e("HubConnectionService", "ProvisionCallback onFailure: provision failure " + exception.message)
                                    val accessoryPairingId = accessory.accessoryPairingId
                                    // The literal is passed in place of a null pairing id so the
                                    // removal call always gets a non-null key.
                                    AccessoryConnectionManager.removeAndDisconnectConnection(accessoryPairingId ?: "invalid string")
                                    stopScanningForLightTalkAccessories()
                                    startScanningForLightTalkAccessories()
                                }
                            })
                        }

                        else -> {
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e("HubConnectionService", "Error parsing JSON for: " + e.message)
        }
    }

    /**
     * Intent actions are shared with receivers. The extra keys marked private are read back by
     * those receivers through their literal strings.
     */
    companion object {
        private const val BRIGHTNESS_SENSOR_PROGRESS_TAG = "ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_TAG"
        private const val BRIGHTNESS_SENSOR_STATUS_TAG = "ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG"
        private const val ACCESSORY_MQTT_CONNECTION_STATUS = "me.jalnerel.jalnerel.MQTT_CONNECTION_STATUS"
        private const val RHYTHM_LEGACY_MODE_SET_COMPLETE = "me.jalnerel.jalnerel.ACCESSORY_RHYTHM_LEGACY_MODE_SET_COMPLETE"
        private const val RHYTHM_LEGACY_MODE_TAG = "ACCESSORY_RHYTHM_LEGACY_MODE_TAG"
        /*
            When only the reachability of one connection changed, add the ACCESSORY_PAIRING_ID_KEY
         */
        const val ACCESSORY_MQTT_CONNECTION_CHANGED = "me.jalnerel.jalnerel.MQTT_CONNECTION_CHANGED"
        const val ACCESSORY_PAIRING_ID_KEY = "ACCESSORY_PAIRING_ID_KEY"

        const val BRIGHTNESS_SENSOR_PROGRESS_CHANGED = "me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_CHANGED"
        const val BRIGHTNESS_SENSOR_STATUS_CHANGED = "me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_STATUS_CHANGED"

        const val DEVICE_RESTORE_PROGRESS_CHANGED = "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_CHANGED"
        const val DEVICE_RESTORE_PROGRESS_COMPLETED = "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_COMPLETED"

        const val ACCESSORY_UUID_TAG = "ACCESSORY_UUID_TAG"

        private const val EVENT_DATA_STATUS = "status"
    }
}
