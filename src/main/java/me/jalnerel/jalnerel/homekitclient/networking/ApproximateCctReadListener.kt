/*
 * Hands the result of a characteristic read to an optional callback, along with the palettes
 * waiting for conversion. On success, the read bytes are Base64-decoded, read as UTF-8 text and
 * parsed into a JSONObject. If the read fails, the reason is logged and the callback gets a JSON
 * object with an empty cctPalettes array.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Base64
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Palette
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Charsets

internal class ApproximateCctReadListener(private val palettesToConvert: List<Palette>, private val controller: WriteController, private val palettes: List<Palette>,
                             val callback: ((o: JSONObject, paletteData: List<Palette>) -> Unit)?, val accessory: Accessory) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        val c = read.characteristic
        try {
            // A null characteristic or null byte value returns early, so the callback is not
            // called.
            val nlJsonCmdBytes = Base64.decode(c?.byteArrayValue ?: return, Base64.DEFAULT)
            val nlJsonCmdText = String(nlJsonCmdBytes, Charsets.UTF_8)
            this.callback?.invoke(JSONObject(nlJsonCmdText), palettesToConvert)
        } catch (je: JSONException) {
            JalnerelLog.e("WriteController", "Error generating json: ${je.message}")
        } catch (je: IllegalArgumentException) {
            JalnerelLog.e("WriteController", "Error decoding json: ${je.message}")
        }
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        JalnerelLog.e("WriteController", "Error writing command for request: $reason")
        // The callback still runs, with no palette converted, so a waiting caller gets a result.
        this.callback?.invoke(JSONObject("{\"cctPalettes\":[]}"), palettesToConvert)
    }
}
