/*
 * Turns a completed queued read into plugin data: the characteristic's bytes are Base64-decoded,
 * read as UTF-8 text and passed to the plugin parser. Failed reads are only logged.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Base64
import android.util.Log
import kotlin.text.Charsets
import org.json.JSONException
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Plugin

class PluginReadListener: WriteController.QueuedRead.QueuedReadListener {

    override fun readCompleted(read: WriteController.QueuedRead) {
        try {
            // Returns without parsing when the read carries no byte value.
            val result = String(Base64.decode(read.characteristic?.byteArrayValue ?: return, Base64.DEFAULT), Charsets.UTF_8)
            Plugin.parsePluginstring(result)
        } catch (e: JSONException) {
            Log.e("WriteController", "Error generating json: " + e.message)
        }
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        JalnerelLog.d("WriteController", "Error writing command for request: $reason")
    }
}
