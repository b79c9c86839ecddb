/*
 * Singleton Realm transaction that, for each non-deleted Accessory of the current home, sets
 * dashboard visibility from its type. It also places accessories without a room in a room of their
 * own home.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room

internal object UpdateShowOnDashboardTransaction: Realm.Transaction{

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java)
            .equalTo("home.uuid", HomeDAO.currentHomeID())
            .equalTo("deleted", false)
            .findAll().iterator().forEach {
                    // Essentials always show. Any other accessory's visibility follows
                    // isLightPanel and is written only when it differs, so a showing accessory
                    // that is not a light panel becomes hidden.
                    if (it.isEssentials) {
                        it.showOnDashboard = true
                    } else if (it.showOnDashboard != it.isLightPanel) {
                        it.showOnDashboard = it.isLightPanel
                    }
                    if (it.room == null) {
                        if (it.home?.uuid != null) {
                            // This takes the first non-deleted Room of that home. If none exists
                            // it is null, and the room stays unset.
                            val room = realm.where(Room::class.java)
                                .equalTo("home.uuid", it.home?.uuid)
                                .equalTo("deleted", false)
                                .findFirst()
                            if (it.room != room) {
                                it.room = room
                            }
                        }
                    }
            }
    }
}
