/*
 * Realm transaction that gives each non-deleted Accessory of the current home that has no room the
 * room RoomsDAO returns for the default name.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class UpdateRoomsTransaction (private val defaultRoomName: String, private val callback: (() -> Unit)? ): Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java)
            .equalTo("home.uuid", HomeDAO.currentHomeID())
            .equalTo("deleted", false)
            .findAll().iterator().forEach {
                // Accessories already assigned to a room keep it.
                if (it.room == null) {
                    it.room = RoomsDAO.getCurrentRoom(defaultRoomName)
                }
            }
    }
}
