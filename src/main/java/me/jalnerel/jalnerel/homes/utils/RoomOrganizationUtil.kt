/*
 * Persists accessory placement changes to the default Realm in background transactions. One call
 * reassigns an accessory to a room and the other rewrites the order of several accessories; each
 * runs its optional callback only after its transaction succeeds.
 */
package me.jalnerel.jalnerel.homes.utils

import io.realm.Realm
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room

object RoomOrganizationUtil {

    fun updateDeviceToRoom(deviceUUID: String, roomUUID: String, callback: (() -> Unit)? = null) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync({ transaction ->
                val room = transaction.where(Room::class.java).equalTo("uuid", roomUUID).findFirst()
                // Both lookups go by uuid: an unknown accessory uuid changes nothing, while an
                // unknown room uuid leaves room null and so clears the accessory's room.
                transaction.where(Accessory::class.java).equalTo("uuid", deviceUUID).findFirst()?.apply {
                    this.room = room
                }
            }, {
                callback?.invoke()
            }, {})
        }
    }

    fun updateDeviceOrder(orderMap:Map<String, Int>, callback: (() -> Unit)?) {
        JalnerelLog.d("SectionedRoomListAdapter", "update $orderMap")
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync({ transaction ->
                for (entry in orderMap) {
                    // Map entries whose uuid matches no accessory are skipped.
                    transaction.where(Accessory::class.java).equalTo("uuid", entry.key).findFirst()?.apply {
                        this.order = entry.value
                    }
                }
            }, {
                callback?.invoke()
            }, {})
        }
    }
}
