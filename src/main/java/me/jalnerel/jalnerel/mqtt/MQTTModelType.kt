package me.jalnerel.jalnerel.mqtt

/**
 * The "model" of an MQTT payload; toString() is the value sent.
 */
sealed class MQTTModelType(private val value: String) {
    override fun toString(): String = value
}

object MQTTNL22 : MQTTModelType("NL22")

object MQTTNL29 : MQTTModelType("NL29")

object MQTTNL42 : MQTTModelType("NL42")

object MQTTNL59 : MQTTModelType("NL59")
