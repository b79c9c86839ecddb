/*
 * Defines one subclass per kind of reported change. MQTTController.applyNotification switches over
 * them to store a value, update reachability, or only log. Each subclass carries the parsed value,
 * and the data classes compare by value.
 */
package me.jalnerel.jalnerel.mqtt

/**
 * A state change reported by a device through the cloud, as parsed by MQTTHelper.readJson.
 */
sealed class MQTTNotification

data class MQTTAnimationWriteSuccess(val success: Boolean) : MQTTNotification()

data class MQTTAnimationNotification(val animationName: String) : MQTTNotification()

data class MQTTBrightnessNotification(val brightness: Int) : MQTTNotification()

data class MQTTPowerNotification(val isOn: Boolean) : MQTTNotification()

data class MQTTHueNotification(val hue: Int) : MQTTNotification()

data class MQTTSaturationNotification(val saturation: Int) : MQTTNotification()

data class MQTTTemperatureNotification(val temperature: Int) : MQTTNotification()

data class MQTTLayoutNotification(val layout: String) : MQTTNotification()

data class MQTTRotationNotification(val rotation: Int) : MQTTNotification()

data class MQTTAnimationListNotification(val animationList: String) : MQTTNotification()

/**
 * A plain class rather than a data class, so equality compares references, not array contents.
 */
class MQTTAnimationReadNotification(val animation: ByteArray) : MQTTNotification()

data class MQTTDeviceOnlineNotification(val isOnline: Boolean) : MQTTNotification()
