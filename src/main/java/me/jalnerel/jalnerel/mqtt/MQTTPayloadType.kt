package me.jalnerel.jalnerel.mqtt

/**
 * The "type" of an MQTT payload; toString() is the value sent.
 */
sealed class MQTTPayloadType(private val value: String) {
    override fun toString(): String = value
}

object MQTTGET : MQTTPayloadType("GET")

object MQTTPut : MQTTPayloadType("PUT")
