package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room

/** Accessory updates that run inside a transaction the caller holds. */
internal object AccessoryUtils {

    /**
     * Puts the home's roomless accessories in its current room, else its first room, else a new
     * unassigned room, like RoomsDAO.getCurrentRoom but within the caller's transaction.
     */
    fun updateAccessoriesForHome(homeUuid: String, defaultRoomName: String, realm: Realm) {
        val roomless = realm.where(Accessory::class.java).equalTo("home.uuid", homeUuid)
            .equalTo("deleted", false).isNull("room").findAll()
        if (roomless.isEmpty()) return
        val room = realm.where(Room::class.java).equalTo("home.uuid", homeUuid).equalTo("isCurrentRoom", true)
            .equalTo("deleted", false).findFirst()
            ?: realm.where(Room::class.java).equalTo("home.uuid", homeUuid).equalTo("deleted", false).findFirst()
            ?: realm.copyToRealmOrUpdate(Room(defaultRoomName).also {
                it.home = realm.where(Home::class.java).equalTo("uuid", homeUuid).findFirst()
                it.unpairedRoom = true
                it.isCurrentRoom = true
            })
        roomless.forEach { it.room = room }
    }
}
