/*
 * Realm transaction that copies a completed read's value onto one accessory characteristic, doing
 * nothing when the accessory lacks it.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

internal class TempReadTransaction(private val accessory: Accessory, private val read: WriteController.QueuedRead) : Realm.Transaction {
    override fun execute(realm: Realm) {
        accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")?.value = read.characteristic?.value

    }
}
