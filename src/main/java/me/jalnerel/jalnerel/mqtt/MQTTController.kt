/*
 * Keeps one MqttAsyncClient, created on the first connect, reused until cleanUp, and called back
 * through this class. A successful connect broadcasts the new status, subscribes, and then sends
 * what publish queued while offline. Losing or closing the connection clears the set of subscribed
 * topics and marks every accessory unreachable, so the next connect subscribes again. Incoming
 * messages become notifications, which are matched to an accessory by the serial in the topic and
 * written into its stored characteristics. Connect, publish and the queue operations are
 * synchronized on this instance.
 */
package me.jalnerel.jalnerel.mqtt

import android.content.Intent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.realm.Realm
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The cloud link of the hub service: one Paho client logged in as the current user. It
 * subscribes to "jalnerel/<serial>/<model>/cloud" of every cloud device in the current home,
 * applies what MQTTHelper.readJson parses from those topics to the stored accessories, and
 * publishes requests to ".../hub". Messages published while not connected wait per topic.
 */
class MQTTController(private val service: HubConnectionService) : MqttCallback {

    /**
     * Null until the first connect attempt with a token, and null again after cleanUp.
     */
    private var client: MqttAsyncClient? = null
    /**
     * A subscribe is sent only when adding the topic here returns true. The set must therefore be
     * emptied whenever the broker session ends.
     */
    private val subscribedTopics = mutableSetOf<String>()
    /**
     * Maps each publish topic to the messages queued for it while offline, in the order they
     * arrived. flushPendingMessages empties it after a connect; clearMessageQueueForDevice empties
     * it for one device.
     */
    private val pendingMessages = mutableMapOf<String, MutableList<MqttMessage>>()

    companion object {
        private const val TAG = "MQTT"

        // Logs the failure locally and also sends the topic, payload and reason as a logging
        // event.
        fun logMQTTFailure(topic: String, json: String, reason: String) {
            JalnerelLog.e(TAG, "MQTT failure on $topic: $reason, $json")
            val params = hashMapOf<String, Any>("topic" to topic, "json" to json, "reason" to reason)
            JalnerelApplication.mLoggingInstance.sendParseEvent(params, "MQTT", "failure")
        }
    }

    /**
     * False both when no client exists and when the client exists but is not connected.
     */
    fun isMQTTConnected(): Boolean = client?.isConnected == true

    @Synchronized
    fun connectToMQTTBroker(success: () -> Unit, failure: () -> Unit) {
        val user = User.currentUser
        val token = user?.accessToken
        // With no logged-in user or no access token, failure runs at once and no client is
        // created.
        if (token == null) {
            JalnerelLog.d(TAG, "No user logged in, not connecting")
            failure()
            return
        }
        // When already connected, success runs without reconnecting or resubscribing.
        if (isMQTTConnected()) {
            success()
            return
        }
        try {
            // The client id is built from the device id, so it stays the same across connects.
            // MemoryPersistence keeps in-flight message state in memory only.
            val mqttClient = client ?: MqttAsyncClient(HubConnectionService.MQTT_BROKER_URL,
                "android-" + HomekitUtils.getDeviceId(service), MemoryPersistence()).also {
                it.setCallback(this)
                client = it
            }
            val options = MqttConnectOptions()
            options.userName = HubConnectionService.MQTT_USER_NAME
            // The user's access token serves as the password.
            options.password = token.toCharArray()
            // With a clean session the broker keeps no subscriptions between connects, which is
            // why onSuccess subscribes again.
            options.isCleanSession = true
            mqttClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    JalnerelLog.d(TAG, "Connected to ${HubConnectionService.MQTT_BROKER_URL}")
                    service.boardcastMQTTConnectionChange(HubConnectionService.MQTT_CONNECTION_STATUS_CONNECTED)
                    // Subscribing comes first, and it already publishes a state request per
                    // device. The offline queue is sent next, and success runs last.
                    subscribeToTopics()
                    flushPendingMessages()
                    success()
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    JalnerelLog.e(TAG, "Could not connect: ${exception?.message}")
                    // A failed connect is broadcast as disconnected before failure runs.
                    service.boardcastMQTTConnectionChange(HubConnectionService.MQTT_CONNECTION_STATUS_DISCONNECTED)
                    failure()
                }
            })
        } catch (e: Exception) {
            // Catches exceptions thrown at call time by client creation or connect. No status
            // broadcast is sent on this path.
            JalnerelLog.e(TAG, "Could not connect: ${e.message}")
            failure()
        }
    }

    /**
     * Subscribes to the cloud topic of every cloud device in the current home and asks each for
     * its current state.
     */
    fun subscribeToTopics() {
        val mqttClient = client ?: return
        // Does nothing without a connected client. The connect success path calls it again.
        if (!mqttClient.isConnected) return
        AccessoryRealmFinder.findAllCopyInCurrentHome()
            .filter { it.cloudDeviceID != null && it.accessoryPairingId != null && MQTTHelper.getTopicModelType(it).isNotEmpty() }
            .forEach { accessory ->
                val topic = MQTTHelper.getSubScribeTopic(accessory)
                try {
                    // A topic already in the set is not subscribed again. Its state request is
                    // still published on every call.
                    if (subscribedTopics.add(topic)) {
                        // QoS 1 means at-least-once delivery.
                        mqttClient.subscribe(topic, 1)
                    }
                    publish(MQTTHelper.getPublishTopic(accessory), MqttMessage(MQTTHelper.initialStateRequest(MQTTHelper.getModelType(accessory))))
                } catch (e: Exception) {
                    // Removing the topic after a failure lets the next call retry the subscribe.
                    subscribedTopics.remove(topic)
                    logMQTTFailure(topic, "", "subscribe failed: ${e.message}")
                }
            }
    }

    fun unSubscribeToMQTTForDevice(accessory: Accessory) {
        // Accessories without a pairing id are skipped entirely, including the reachability update
        // at the end.
        if (accessory.accessoryPairingId == null) return
        val topic = MQTTHelper.getSubScribeTopic(accessory)
        // Queued messages for the device are dropped first, so a later connect does not send them.
        clearMessageQueueForDevice(accessory)
        try {
            // An unsubscribe is sent only for topics in the set. The reachability flag below is
            // cleared even when the unsubscribe fails.
            if (subscribedTopics.remove(topic)) {
                client?.unsubscribe(topic)
            }
        } catch (e: Exception) {
            logMQTTFailure(topic, "", "unsubscribe failed: ${e.message}")
        }
        accessory.uuid?.let { AccessoryDAO.setMQTTConnected(false, it) }
    }

    @Synchronized
    fun clearMessageQueueForDevice(accessory: Accessory) {
        if (accessory.accessoryPairingId == null) return
        // The queue is keyed by publish topic, while subscriptions use the subscribe topic.
        pendingMessages.remove(MQTTHelper.getPublishTopic(accessory))
    }

    @Synchronized
    fun publish(topic: String, message: MqttMessage) {
        val mqttClient = client
        // While offline, the message is queued under its topic and a connect starts with empty
        // callbacks. The queue is sent when that connect succeeds. With no user token the connect
        // fails at once, and the message stays queued.
        if (mqttClient == null || !mqttClient.isConnected) {
            pendingMessages.getOrPut(topic) { mutableListOf() }.add(message)
            connectToMQTTBroker({ }, { })
            return
        }
        try {
            // Paho publishes asynchronously. Only errors raised at call time are caught here, and
            // they are logged with the payload as text.
            mqttClient.publish(topic, message)
        } catch (e: Exception) {
            logMQTTFailure(topic, String(message.payload), "publish failed: ${e.message}")
        }
    }

    @Synchronized
    private fun flushPendingMessages() {
        // The queue is copied and cleared before sending, because publish puts messages back into
        // pendingMessages if the client is no longer connected.
        val messages = pendingMessages.toMap()
        pendingMessages.clear()
        messages.forEach { (topic, list) -> list.forEach { publish(topic, it) } }
    }

    fun disconnectFromServer() {
        try {
            // A disconnect is requested only when connected. Either way, the state is reset and
            // disconnected is broadcast. The client object is kept for the next connect.
            client?.takeIf { it.isConnected }?.disconnect()
        } catch (e: Exception) {
            JalnerelLog.e(TAG, "Could not disconnect: ${e.message}")
        }
        subscribedTopics.clear()
        AccessoryDAO.setAllMQTTUnreachable()
        service.boardcastMQTTConnectionChange(HubConnectionService.MQTT_CONNECTION_STATUS_DISCONNECTED)
    }

    fun cleanUp() {
        disconnectFromServer()
        // Queued messages are dropped. After cleanUp, the next connect builds a new client.
        synchronized(this) { pendingMessages.clear() }
        try {
            client?.close()
        } catch (e: Exception) {
            JalnerelLog.e(TAG, "Could not close: ${e.message}")
        }
        client = null
    }

    /**
     * Called by Paho when the connection drops. It resets the same state as disconnectFromServer.
     * Nothing here reconnects; the next publish or connect call does.
     */
    override fun connectionLost(cause: Throwable?) {
        JalnerelLog.e(TAG, "Connection lost: ${cause?.message}")
        subscribedTopics.clear()
        AccessoryDAO.setAllMQTTUnreachable()
        service.boardcastMQTTConnectionChange(HubConnectionService.MQTT_CONNECTION_STATUS_DISCONNECTED)
    }

    /**
     * Delivery of published messages is not tracked.
     */
    override fun deliveryComplete(token: IMqttDeliveryToken?) {
    }

    override fun messageArrived(topic: String, message: MqttMessage) {
        // Kotlin's String(ByteArray) decodes the payload as UTF-8.
        val text = String(message.payload)
        JalnerelLog.d(TAG, "Message on $topic: $text")
        // Anything other than a JSON object, including arrays and malformed text, is logged as a
        // failure and dropped.
        val json: JsonObject = try {
            JsonParser().parse(text).asJsonObject
        } catch (e: Exception) {
            logMQTTFailure(topic, text, "Not a Json object")
            return
        }
        val notifications = MQTTHelper.readJson(topic, json)
        // Messages that yield no notifications stop here, before any accessory lookup.
        if (notifications.isEmpty()) return
        // topic: jalnerel/<serial>/<model>/cloud
        val serial = topic.split("/").getOrNull(1) ?: return
        // Every notification goes to the first accessory in the current home that has a pairing id
        // and whose jalnerel id equals the serial. Messages for other devices are dropped.
        val accessory = AccessoryRealmFinder.findAllCopyInCurrentHome()
            .firstOrNull { it.accessoryPairingId != null && Accessory.getJalnerelId(it) == serial } ?: return
        notifications.forEach { applyNotification(accessory, it) }
    }

    private fun applyNotification(accessory: Accessory, notification: MQTTNotification) {
        // Without a uuid the accessory cannot be found again in Realm, so its notifications are
        // skipped.
        val uuid = accessory.uuid ?: return
        // Each case either updates the online flag and broadcasts, writes one characteristic value
        // as text, or only logs.
        when (notification) {
            is MQTTDeviceOnlineNotification -> {
                AccessoryDAO.setMQTTConnected(notification.isOnline, uuid)
                // The broadcast follows the database write, so receivers read the new flag.
                service.sendBroadcast(Intent(HubConnectionService.ACCESSORY_REACHABILITY_CHANGED))
            }
            is MQTTPowerNotification -> storeValue(uuid, "43", "25", notification.isOn.toString())
            is MQTTBrightnessNotification -> storeValue(uuid, "43", "8", notification.brightness.toString())
            is MQTTHueNotification -> storeValue(uuid, "43", "13", notification.hue.toString())
            is MQTTSaturationNotification -> storeValue(uuid, "43", "2F", notification.saturation.toString())
            is MQTTTemperatureNotification -> storeValue(uuid, "43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD", notification.temperature.toString())
            is MQTTAnimationNotification -> storeValue(uuid, "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD", notification.animationName)
            is MQTTRotationNotification -> storeValue(uuid, "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD", notification.rotation.toString())
            is MQTTLayoutNotification -> storeValue(uuid, "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD", notification.layout)
            is MQTTAnimationWriteSuccess -> JalnerelLog.d(TAG, "animationWrite ${accessory.name}: ${notification.success}")
            is MQTTAnimationListNotification -> JalnerelLog.d(TAG, "animationList ${accessory.name}: ${notification.animationList}")
            is MQTTAnimationReadNotification -> JalnerelLog.d(TAG, "animationRead ${accessory.name}: ${notification.animation.size} bytes")
        }
    }

    /**
     * Opens and closes its own Realm instance on the calling thread, since Realm instances are
     * tied to their thread. A missing accessory or characteristic makes the transaction a no-op.
     * The value arrives as text, for example "true" or "42", and setValueFromString parses it.
     */
    private fun storeValue(accessoryUuid: String, serviceType: String, characteristicType: String, value: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                realm.where(Accessory::class.java).equalTo("uuid", accessoryUuid).findFirst()
                    ?.getCharacteristic(serviceType, characteristicType)
                    ?.setValueFromString(value)
            }
        }
    }
}
