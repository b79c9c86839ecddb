/*
 * Turns a completed characteristic read into an Animation. The raw value is Base64-decoded, read
 * as UTF-8 JSON and built into an Animation tagged with the accessory's uuid, which is then handed
 * to callback. Any error along the way is logged by kind and skips the callback, and a failed read
 * is only logged.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Base64

import kotlin.text.Charsets

import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedRead.QueuedReadListener
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation

import org.json.JSONException
import org.json.JSONObject

class ReadAnimationFromAccessoryReadListener(
	private val accessory: Accessory,
	private val callback: ((animation: Animation) -> Unit)?) : QueuedReadListener {

	override fun readCompleted(read: WriteController.QueuedRead) {
		JalnerelLog.d("WriteController", "Read completed animation")
		try {
			// A null value makes the decode throw, which the catch reports through its
			// NullPointerException branch.
			val bytesValue = Base64.decode(read.characteristic?.byteArrayValue, Base64.DEFAULT)
			val jsonString = String(bytesValue, Charsets.UTF_8)

			JalnerelLog.d("WriteController", "### Animation JSON String: $jsonString")
			val animJsonObject = JSONObject(jsonString)

			val animation = Animation(animJsonObject, accessory.uuid)
			callback?.invoke(animation)
		} catch (e: Exception) {
			// Exceptions are caught rather than rethrown, so the caller of readCompleted never
			// sees a parse error.
			when (e) {
				is JSONException -> JalnerelLog.e("WriteController", "Error getting json for animations: ${e.message}")
				is NullPointerException -> JalnerelLog.e("WriteController", "Error getting Json for animations: byteArrayValue is Null ${e.message}")
				else -> JalnerelLog.e("WriteController", "Error: ${e.message}")
			}
		}
	}

	override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
		JalnerelLog.d("WriteController", "Failed to read animation data: $reason")
	}
}
