/*
 * Rebuilds the command from the completed write as a CoAP POST packet, parses those bytes back and
 * gives the packet payload to the optional callback. Failures are not reported through this
 * listener, so a caller waiting on the callback hears nothing on error.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import com.mbed.coap.packet.CoapPacket
import com.mbed.coap.packet.Method

import java.net.InetSocketAddress

import kotlin.collections.listOf

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.CharacteristicAdapter
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Command

internal class WriteCommandInterfaceListener(private val callback: ((bytes: ByteArray) -> Unit)?) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        val commandBytes = Command.BuildCommandCoapPacketBytes(Method.POST, listOf(CharacteristicAdapter.BuildCommandFromQueuedWrite(write)))
        val packet = CoapPacket.read(InetSocketAddress(0), commandBytes)
        val packetData = packet.payload
        callback?.invoke(packetData)
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        // don't handle this here
    }
}
