/*
 * Builds the JSON byte payloads sent to accessories over MQTT, forms the topic strings they travel
 * on, and turns incoming JSON messages back into notification objects. Every request builder
 * produces the same envelope: a top-level "type" taken from MQTTGET, MQTTPut or the caller, and a
 * "data" object holding the accessory "model" and an "obj". That "obj" is an array of key names
 * for reads and a key/value object for writes. Topic and model helpers map an Accessory's flags to
 * strings or model types, testing them in a fixed order. readJson is the inbound path: it matches
 * keys under "data" and returns a list of notifications, which is empty when parsing fails.
 */
package me.jalnerel.jalnerel.mqtt

import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import java.nio.charset.StandardCharsets

/**
 * Holds no state, and all behaviour lives in the companion, so callers use MQTTHelper.createX
 * without an instance.
 */
class MQTTHelper
{
    companion object {

        const val JSON_HTTP = "HTTP"
        private const val JSON_EVENT = "EVENT"

        /** Create JSON payloads */

        fun createRequest(type: MQTTPayloadType, modelType: MQTTModelType, params: Map<String, Any>): ByteArray {
            // Builds a payload of any type from a key/value map. An entry is copied into "obj"
            // only if its value is a String, Boolean, Number or Char, and entries of any other
            // type are left out without error. For example, mapOf("power" to true, "brightness" to
            // 50) gives "obj":{"power":true,"brightness":50}.
            val json = JsonObject()
            json.addProperty("type", type.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            params.entries.forEach {
                if(it.value is String)
                    obj.addProperty(it.key, it.value as String)
                if(it.value is Boolean)
                    obj.addProperty(it.key, it.value as Boolean)
                if(it.value is Number)
                    obj.addProperty(it.key, it.value as Number)
                if(it.value is Char)
                    obj.addProperty(it.key, it.value as Char)
            }

            data.add("obj", obj)
            json.add("data", data)

            // String.toByteArray() without a charset encodes UTF-8, as does every builder here.
            return json.toString().toByteArray()
        }

        /** Request current status of some accessories in Json format */

        fun initialStateRequest(modelType: MQTTModelType): ByteArray {
            // Gives the same envelope as genericReadRequest with the three names animationSelect,
            // power and brightness. A reply carrying all three keys is turned by readJson into
            // three notifications through its animationSelect branch.
            val json = JsonObject()
            json.addProperty("type", MQTTGET.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonArray()

            obj.add("animationSelect")
            obj.add("power")
            obj.add("brightness")

            data.add("obj", obj)
            json.add("data", data)

            return json.toString().toByteArray()
        }

        /** Create generic Read Json Requests 
         * Param modelType : Read infos from a given accessory model
         * Param params : List of parameter names to read, like animationRead etc.
         */

        private fun genericReadRequest(modelType: MQTTModelType, params: List<String>): ByteArray {
            // Names are added in list order, duplicates are kept, and an empty list yields
            // "obj":[].
            val json = JsonObject()
            json.addProperty("type", MQTTGET.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonArray()

            params.forEach {
                obj.add(it)
            }

            data.add("obj", obj)
            json.add("data", data)

            return json.toString().toByteArray()
        }

        /** Create JSON read Payloads */

        /**
         * Read from the panel its current animation played
         * @param modelType: accessory model
         */
        fun animationSelectReadRequest(modelType: MQTTModelType): ByteArray
                = genericReadRequest(modelType, listOf("animationSelect"))

        /**
         * Read from the panel its animation data
         * @param modelType: accessory model
         */
        fun animationReadRequest(modelType: MQTTModelType): ByteArray
                = genericReadRequest(modelType, listOf("animationRead"))

        /**
         * Read from the panel the power state like ON / OFF
         * @param modelType: accessory model
         */
        fun onOffReadRequest(modelType: MQTTModelType): ByteArray
                = genericReadRequest(modelType, listOf("power"))

        /**
         * Read from the panel the brightness
         * @param modelType: accessory model
         */
        fun brightnessReadRequest(modelType: MQTTModelType): ByteArray
                = genericReadRequest(modelType, listOf("brightness"))


        /** 
         * Create write Requests in Json format
         * Params modelType: accessory model
         */

        fun createPowerRequest(modelType: MQTTModelType, power: Boolean): ByteArray {
            // Writes differ from reads in that "obj" is a key/value object rather than an array of
            // names. For example, power=false gives "obj":{"power":false}.
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            obj.addProperty("power", power)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createBrightnessRequest(modelType: MQTTModelType, value: Int): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            // The value is written as given, with no range check here.
            obj.addProperty("brightness", value)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createHSVRequest(modelType: MQTTModelType, hue: Int?, saturation: Int?, brightness: Int?): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            // Each component is optional and a null leaves its key out. So hue=120 with the rest
            // null gives "obj":{"hue":120}, and all three null gives an empty "obj":{}.
            if (hue != null) {
                obj.addProperty("hue", hue)
            }
            if (saturation != null) {
                obj.addProperty("saturation", saturation)
            }
            if (brightness != null) {
                obj.addProperty("brightness", brightness)
            }
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createAnimationRequest(modelType: MQTTModelType, animName: String): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            obj.addProperty("animationSelect", animName)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createTemperatureRequest(modelType: MQTTModelType, temperature: Int): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            obj.addProperty("temperature", temperature)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createOrientationRequest(modelType: MQTTModelType, rotation: Int): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            obj.addProperty("rotation", rotation)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createRhythmModeRequest(modelType: MQTTModelType, rhythmMode: Int): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            obj.addProperty("rhythmMode", rhythmMode)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createCloudSyncStateRequest(modelType: MQTTModelType, cloudSyncState: Int): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            obj.addProperty("cloudSyncState", cloudSyncState)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createRestoreFromCloudRequest(modelType: MQTTModelType, restoreFromCloud: Boolean): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            obj.addProperty("restoreFromCloud", restoreFromCloud)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createIdentifyRequest(modelType: MQTTModelType): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            // The identify key is always sent as true, and no parameter can change it.
            obj.addProperty("identify", true)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createAnimationWriteRequest(modelType: MQTTModelType, request: String, isWriteRead: Boolean = false): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            // The text is encoded as US-ASCII bytes, where any non-ASCII character becomes '?',
            // and then as Base64 without line breaks. For example, "abc" becomes "YWJj".
            obj.addProperty("animationWrite", Base64.encodeToString(request.toByteArray(StandardCharsets.US_ASCII), Base64.NO_WRAP))
            if (isWriteRead) {
                // The read-back form adds brightness 1000 to the same object. With the default
                // false, the payload carries only animationWrite.
                obj.addProperty("brightness", 1000)
            }
            data.add("obj", obj)
            json.add("data", data)
            // Logs the plain request text, not the encoded payload.
            JalnerelLog.d("MQTT", "publising $request }")
            return json.toString().toByteArray()
        }

        fun createAnimationWriteRequest(modelType: MQTTModelType, request: ByteArray): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            // Base64.DEFAULT inserts a newline every 76 output characters, unlike the NO_WRAP used
            // by the String overload. Gson escapes those newlines as \n inside the JSON string.
            obj.addProperty("animationWrite", Base64.encodeToString(request, Base64.DEFAULT))
            // Unlike the String overload, this one always adds brightness 1000.
            obj.addProperty("brightness", 1000)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        fun createFirmwareUpdateRequest(modelType: MQTTModelType): ByteArray {
            val json = JsonObject()
            json.addProperty("type", MQTTPut.toString())
            val data = JsonObject()
            data.addProperty("model", modelType.toString())
            val obj = JsonObject()
            obj.addProperty("installFirmwareUpdate", true)
            data.add("obj", obj)
            json.add("data", data)
            return json.toString().toByteArray()
        }

        /** MQTT Helper functions */

        /**
         * Get the right panel type as String
         */
        fun getTopicModelType(accessory: Accessory): String
        = when {
                // Flags are tested in this order and the first true one wins, so an accessory with
                // several flags set gets the earliest match. With none set the result is an empty
                // string, which leaves an empty segment in the topics built below.
                accessory.isULP -> "nl42"
                accessory.isLines -> "nl59"
                accessory.isCanvas -> "nl29"
                accessory.isLightPanel -> "AuroraCC"
                accessory.isHub -> "SmarterHub"
                else -> ""
        }

        /**
         * Set up topic pattern for Subscribe and publish
         */

        fun getSubScribeTopic(accessory: Accessory): String {
            // accessoryPairingId is force-unwrapped, so a null id throws NullPointerException
            // before the serial lookup. For example, serial S1 and an accessory with isULP true
            // give jalnerel/S1/nl42/cloud.
            return "jalnerel/${AccessoryRealmFinder.getSerialNumber(accessory.accessoryPairingId!!)}/${getTopicModelType(accessory)}/cloud"
        }

        /**
         * Must keep the same "jalnerel/<serial>/<model>/cloud" form as the Accessory overload
         * above, so both reach the same topic.
         */
        fun getSubScribeTopic(serialNumber: String, modelType: String): String {
            // modelType is inserted verbatim, so passing getTopicModelType(accessory) reproduces
            // the Accessory overload.
            return "jalnerel/$serialNumber/$modelType/cloud"
        }

        fun getPublishTopic(accessory: Accessory): String {
            // Uses the same serial and model segments as getSubScribeTopic, so one accessory's
            // publish and subscribe topics differ only in the final hub versus cloud segment.
            return "jalnerel/${AccessoryRealmFinder.getSerialNumber(accessory.accessoryPairingId!!)}/${getTopicModelType(accessory)}/hub"
        }

        /**
         * Must keep the same "jalnerel/<serial>/<model>/hub" form as the Accessory overload above.
         */
        fun getPublishTopic(serialNumber: String, modelType: String): String {
            return "jalnerel/$serialNumber/$modelType/hub"
        }

        /**
         * Get the MQTT model type of the accessory
         */
        fun getModelType(accessory: Accessory): MQTTModelType = when {
            // isValid is checked in each branch before any flag is read. An invalid accessory
            // falls to MQTTNL22, and so does any valid one that is not ULP, Lines or Canvas,
            // including light panels and hubs, which getTopicModelType does tell apart.
            accessory.isValid && accessory.isULP -> MQTTNL42
            accessory.isValid && accessory.isLines -> MQTTNL59
            accessory.isValid && accessory.isCanvas -> MQTTNL29
            else -> MQTTNL22
        }

        /**
         * Type: Json object
         *
         * Will return the MQTTNotification in function of the keys in the JsonObject data
         */
        fun readJson(topic: String, jsonObject: JsonObject): List<MQTTNotification> {

            // One notification is returned per message (several when animationSelect, brightness
            // and power arrive together), and an empty list when "type"
            // is absent, when "data" is missing or not an object, or when parsing throws.
            var mqttNotifications : MutableList<MQTTNotification> = mutableListOf()
            // A message without type is ignored entirely and reaches the final emptyList().
            if (jsonObject.has("type")) {
                if(jsonObject.has("code")) {
                    val code = jsonObject["code"]
                    // A reply with code 207 and no data returns an empty list early, without going
                    // through the failure log.
                    if(code.asInt == 207 && !jsonObject.has("data")) {
                        return emptyList()
                    }
                }


		
		try {

                // getAsJsonObject throws ClassCastException when data is not an object. When data
                // is missing it yields null, so the later data.has call throws instead, and both
                // cases end in the catch block.
                val data = jsonObject.getAsJsonObject("data")
		
		            // The first matching key wins, so the order of these branches decides which
		            // notification is produced when "data" carries several keys; power and brightness
		            // are still read alongside animationSelect or brightness.
		            when {
				data.has("animationWrite") -> {
                    // status 0 maps to true and any other number to false. For example,
                    // {"animationWrite":{"status":0}} gives MQTTAnimationWriteSuccess(true).
                    val status = data.getAsJsonObject("animationWrite")["status"].asInt == 0
                    mqttNotifications.add(MQTTAnimationWriteSuccess(status))
                }
                data.has("animationSelect") -> {
                    // Most keys carry their reading in a nested "value" field, as in
                    // {"animationSelect":{"value":"Name"}}. If that object lacks value, ["value"]
                    // is null and the asString call throws, ending in the catch block.
                    val animationSelected = data.getAsJsonObject("animationSelect")["value"].asString
                mqttNotifications.add(MQTTAnimationNotification(animationSelected))
                if (data.has("brightness")) mqttNotifications.add(MQTTBrightnessNotification(data.getAsJsonObject("brightness")["value"].asInt))
                if (data.has("power")) mqttNotifications.add(MQTTPowerNotification(data.getAsJsonObject("power")["value"].asBoolean))
                }
                // Reached only when animationWrite and animationSelect are absent. Power is still
                // added after brightness, so {"brightness":{"value":40},"power":{"value":true}}
                // yields a brightness notification followed by a power notification.
                data.has("brightness") -> {
                    val brightness = data.getAsJsonObject("brightness")["value"].asInt
                mqttNotifications.add(MQTTBrightnessNotification(brightness))
                if (data.has("power")) mqttNotifications.add(MQTTPowerNotification(data.getAsJsonObject("power")["value"].asBoolean))
                }
                data.has("power") -> {
                    val state = data.getAsJsonObject("power")["value"].asBoolean
                mqttNotifications.add(MQTTPowerNotification(state))
                }
                // From here on each branch yields exactly one notification, so data holding both
                // hue and saturation produces only the hue one.
                data.has("hue") -> {
                    val hue = data.getAsJsonObject("hue")["value"].asInt
                mqttNotifications.add(MQTTHueNotification(hue))
                }
                data.has("saturation") -> {
                    val saturation = data.getAsJsonObject("saturation")["value"].asInt
                mqttNotifications.add(MQTTSaturationNotification(saturation))
                }
                data.has("temperature") -> {
                    val temp = data.getAsJsonObject("temperature")["value"].asInt
                mqttNotifications.add(MQTTTemperatureNotification(temp))
                }
                data.has("layout") -> {
                    val layout = data.getAsJsonObject("layout")["value"].asString
                mqttNotifications.add(MQTTLayoutNotification(layout))
                }
                data.has("rotation") -> {
                    val orientation = data.getAsJsonObject("rotation")["value"].asInt
                mqttNotifications.add(MQTTRotationNotification(orientation))
                }
                data.has("animationList") -> {
                    val animationList = data.getAsJsonObject("animationList")["value"].asString
                mqttNotifications.add(MQTTAnimationListNotification(animationList))
                }
                data.has("animationRead") -> {
                    val animationRead = data.getAsJsonObject("animationRead")["value"].asString
                // The string is turned into UTF-8 bytes as received, and no Base64 decoding is
                // applied here.
                mqttNotifications.add(MQTTAnimationReadNotification(animationRead.toByteArray()))
                }
                data.has("isOnline") -> {
                    // isOnline is read as a bare boolean, not from a nested value object like the
                    // other keys.
                    val isOnline = data["isOnline"].asBoolean
                mqttNotifications.add(MQTTDeviceOnlineNotification(isOnline))
                }
            	}
		
		} catch (e : Exception) {
			// Any exception from the parsing above is logged with the topic and the raw message.
			// The list is then reset, so notifications added before the failure are dropped.
			MQTTController.logMQTTFailure(topic, jsonObject.toString(), "Bad Json Exception")
            		mqttNotifications = mutableListOf()
		}
            return mqttNotifications
        }
        // Reached only when the message has no type key.
        return emptyList()
	}
    }
}
