package me.jalnerel.jalnerel.models.dao

import io.realm.Case
import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room

internal class MergeUnpairedAsyncTransaction(
    private val accessoryUUID: String
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // Here newlyPaired is the managed object, so field changes write straight into the
        // transaction.
        realm.where(Accessory::class.java).equalTo("uuid", accessoryUUID).findFirst()?.let { newlyPaired ->
            // This is the newly paired accessory that we are merging into
            var activeControlCharacteristic: Characteristic? =
                newlyPaired.getCharacteristic("3E", "30")

            // Ivy accessories take the characteristic from the record whose uuid is the pairing id
            // plus "-1", e.g. "abc" becomes "abc-1".
            if (newlyPaired.isIvy) {
                val pairingId = newlyPaired.accessoryPairingId + "-1"

                val accessoryScene = realm.where(Accessory::class.java)
                    .equalTo("uuid", pairingId)
                    .equalTo("deleted", false)
                    .findFirst()!!

                activeControlCharacteristic = accessoryScene.getCharacteristic(
                    "3E",
                    "30"
                )
            }
            // Essentials match the unpaired record by pairing id; others by cloudDeviceID as value,
            // colon, instance id.
            val unManagedAccessory: Accessory? = if (newlyPaired.isEssentials) {
                realm.where(Accessory::class.java)
                    .equalTo("accessoryPairingId", newlyPaired.accessoryPairingId, Case.INSENSITIVE)
                    .equalTo("isPaired", false)
                    .findFirst()
            } else if (activeControlCharacteristic?.stringValue != null) {
                realm.where(Accessory::class.java).equalTo(
                    "cloudDeviceID",
                    activeControlCharacteristic?.stringValue + ":" + newlyPaired.accessoryServerInstanceId
                )
                    .equalTo("isPaired", false)
                    .findFirst()
            } else {
                // No active control characteristic value to match against, so there is nothing to merge
                null
            }

            // This is the unpaired accessory that is going to be merged into the new one
            unManagedAccessory?.let { unPairedAccessory ->
                val unPaired = realm.copyFromRealm(unPairedAccessory)
                newlyPaired.name = unPairedAccessory.name
                newlyPaired.setPaired(true)

                // Links are resolved in this realm by UUID from the detached copy; a missing home
                // or room keeps the current one.
                realm.where(Home::class.java).equalTo("uuid", unPaired.home?.uuid).findFirst()?.apply {
                    newlyPaired.home = this
                }

                realm.where(Room::class.java).equalTo("uuid", unPaired.room?.uuid).findFirst()?.apply {
                    newlyPaired.room = this
                }

                newlyPaired.updateFromUnpaired(unPaired)
                // Removed before saving so only the merged accessory remains.
                unPairedAccessory.deleteFromRealm()
                realm.copyToRealmOrUpdate(newlyPaired)
            }
        }
    }

}
