/*
 * Realm transaction that moves the accessory with the given uuid into the room with newRoomUUID,
 * also setting its home to that room's home.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import kotlin.coroutines.Continuation
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room

internal class ChangeRoomTransaction(
    private val cont: Continuation<Boolean>,
    private val newRoomUUID: String?,
    private val uuid: String
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        val room = realm.where(Room::class.java).equalTo("uuid", newRoomUUID).findFirst()
        val home = room?.home
        val accessory = realm.where(Accessory::class.java).equalTo("uuid", uuid).findFirst()
        // If no room matches, both room and home are null, so the accessory is detached from both;
        // if no accessory matches, nothing changes.
        accessory?.room = room
        accessory?.home = home
    }

}
