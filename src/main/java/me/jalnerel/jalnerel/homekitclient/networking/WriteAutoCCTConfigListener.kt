/*
 * After the write completes, this marks the accessory's UUID-identified characteristic with a
 * temperature marker in a Realm transaction. It also rebuilds the sent command as a CoAP POST
 * packet, parses it back and hands the payload to the callback. Failures go straight to the
 * failure callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import com.mbed.coap.packet.CoapPacket
import com.mbed.coap.packet.Method

import io.realm.Realm

import java.net.InetSocketAddress

import kotlin.io.use

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.CharacteristicAdapter
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Command
import me.jalnerel.jalnerel.models.Accessory

internal class WriteAutoCCTConfigListener(private val accessory: Accessory, private val callback: ((bytes: ByteArray) -> Unit)?, private val failure: ((reason: Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        val commandBytes = Command.BuildCommandCoapPacketBytes(Method.POST, listOf(CharacteristicAdapter.BuildCommandFromQueuedWrite(write)))
        // Serializing and then re-parsing yields the payload bytes exactly as they were encoded in
        // the packet, and those bytes are what the callback receives.
        val packet = CoapPacket.read(InetSocketAddress(0), commandBytes)
        val packetData = packet.payload
        Realm.getDefaultInstance().use {
            it.executeTransaction (object: Realm.Transaction {
                override fun execute(realm: Realm) {
                    val accessoryVal = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                    )
                    accessoryVal?.stringValue = "*Temperature*"
                }
            })
        }
        // Called after the transaction has committed, so the marker is already stored when the
        // callback runs.
        callback?.invoke(packetData)
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
