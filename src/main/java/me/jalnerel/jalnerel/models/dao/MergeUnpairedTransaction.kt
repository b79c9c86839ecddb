/*
 * Realm transaction that merges an unpaired accessory record into the accessory with
 * accessoryUUID, then resumes the suspended caller with the resulting uuid. It edits an unmanaged
 * copy of the target and finds the unpaired match by pairing id or by a cloud device id built from
 * a characteristic value. It copies the name, home, room and other data from the match, deletes
 * the match, and writes the copy back. The caller is resumed from inside execute, before the
 * transaction commits.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import kotlin.Result
import kotlin.coroutines.Continuation
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room

private class MergeUnpairedTransaction(
    private val cont: Continuation<String>,
    private val accessoryUUID: String
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // If no accessory has this UUID, cont is resumed with accessoryUUID below.
        realm.where(Accessory::class.java).equalTo("uuid", accessoryUUID).findFirst()?.let { unpairedManagedAccessory ->
            val newlyPaired: Accessory = realm.copyFromRealm(unpairedManagedAccessory)

            // The string value of the characteristic with these ids is used below to build the
            // cloudDeviceID to match.
            var activeControlCharacteristic: Characteristic? =
                newlyPaired.getCharacteristic("3E", "30")

            if (newlyPaired.isIvy) {
                // Ivy accessories read that characteristic from a companion record whose uuid is
                // the pairing id plus "-1", so pairing id "AB" looks up uuid "AB-1". The !! throws
                // if no such non-deleted record exists.
                val pairingId = newlyPaired.accessoryPairingId + "-1"

                val accessoryManagedRealmObject = realm.where(Accessory::class.java)
                    .equalTo("uuid", pairingId)
                    .equalTo("deleted", false)
                    .findFirst()!!

                activeControlCharacteristic =
                    accessoryManagedRealmObject.getCharacteristic("3E", "30")
            }

            // Only all-lowercase and all-uppercase forms are tried, so pairing id "aB12" matches a
            // stored "ab12" or "AB12" but not "Ab12". Only records with isPaired false are
            // considered.
            val unManagedAccessory: Accessory? = if (newlyPaired.isEssentials || newlyPaired.isEssentialsModel()) {
                realm.where(Accessory::class.java).beginGroup()
                    .equalTo("accessoryPairingId", newlyPaired.accessoryPairingId?.lowercase())
                    .or()
                    .equalTo("accessoryPairingId", newlyPaired.accessoryPairingId?.uppercase())
                    .endGroup()
                    .equalTo("isPaired", false)
                    .findFirst()
            } else if (activeControlCharacteristic?.stringValue != null) {
                // For example, value "X" with instance id "2" searches for cloudDeviceID "X:2".
                realm.where(Accessory::class.java).equalTo(
                    "cloudDeviceID",
                    activeControlCharacteristic.stringValue!! + ":" + newlyPaired.accessoryServerInstanceId
                )
                    .equalTo("isPaired", false)
                    .findFirst()
            } else {
                // No active control value to match against, so there is nothing to merge
                null
            }
            // The unpaired record is copied first, so its home, room and other data stay readable
            // after deleteFromRealm.
            unManagedAccessory?.let { unPairedAccessory ->
                val unPaired = realm.copyFromRealm(unPairedAccessory)
                newlyPaired.name = unPairedAccessory.name
                newlyPaired.setPaired(true)
                // Home and room are fetched again as managed records. If none is found, the copy
                // keeps its existing home or room.
                realm.where(Home::class.java).equalTo("uuid", unPaired.home?.uuid).findFirst()?.apply {
                    newlyPaired.home = this
                }
                realm.where(Room::class.java).equalTo("uuid", unPaired.room?.uuid).findFirst()?.apply {
                    newlyPaired.room = this
                }
                newlyPaired.updateFromUnpaired(unPaired)
                unPairedAccessory.deleteFromRealm()
                // The unmanaged copy replaces the stored record that has the same primary key.
                realm.copyToRealmOrUpdate(newlyPaired)
            }
            // If no unpaired match exists, the copy is never written and the caller still receives
            // its uuid. A null uuid becomes an empty string.
            cont.resumeWith(Result.success(newlyPaired.uuid ?: ""))
        } ?: cont.resumeWith(Result.success(accessoryUUID))
    }

}
