/*
 * Backs a drag-to-rearrange list of the current home's rooms and their accessories. Rooms come
 * from a live Realm query, and any change to them rebuilds deviceLiveData, which holds one list of
 * detached accessories per room. Adapter positions are flat: each room takes a header slot
 * followed by its accessories. itemMoved maps a drag onto a room and an index, reassigns the
 * accessory to that room, then rewrites the order of every accessory in the room and signals
 * refreshData.
 */
package me.jalnerel.jalnerel.homes.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.realm.Realm
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.homes.utils.RoomOrganizationUtil
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.HomeDAO

class RearrangeDevicesViewModel(application: Application): AndroidViewModel(application) {

    companion object {
        private const val TAG = "SectionedRoomListAdapter"
    }
    /**
     * One Realm instance serves every query in this class; it stays open until onCleared closes
     * it.
     */
    private val realm = Realm.getDefaultInstance()

    private val roomsRealmLiveData = realm.where(Room::class.java)
        .equalTo("home.uuid", HomeDAO.currentHomeID())
        .findAll().asLiveData()

    /**
     * Inner lists follow the room order of roomsRealmLiveData, and each one is sorted by order.
     */
    val deviceLiveData = MediatorLiveData<List<List<Accessory>>>()

    /**
     * Set to true only in the callback of the order-update transaction.
     */
    val refreshData = MutableLiveData<Boolean>()

    init {
        // The rooms LiveData may have no value yet, which gives an empty list; the source added
        // below rebuilds it when the rooms arrive.
        refreshDeviceData()

        deviceLiveData.addSource(roomsRealmLiveData) {
            refreshDeviceData()
        }
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    fun refreshDeviceData() {
        val result = mutableListOf<List<Accessory>>()
        roomsRealmLiveData.value?.forEach { room ->
            val list = mutableListOf<Accessory>()
            realm.where(Accessory::class.java)
                .equalTo("room.uuid", room.uuid)
                .sort("order")
                .findAll().forEach { accessory ->
                    list.add(realm.copyFromRealm(accessory))
                }
            result.add(list.toList())
        }
        deviceLiveData.value = result.toList()
    }

    /**
     * Here position is a room index, not a flat adapter position.
     */
    fun getRoom(position: Int): Room? {
        return roomsRealmLiveData.value?.let { rooms ->
            rooms[position]?.let { realm.copyFromRealm(it) }
        }
    }

    /**
     * Walks the flat layout. With rooms [[a,b],[c]], room 0's header is at 0, a at 1, b at 2, room
     * 1's header at 3 and c at 4. A header position returns null.
     */
    fun getDevice(position: Int) : Accessory? {
        return deviceLiveData.value?.let { roomsAndDevices ->
            var currentPosition = 0
            for (accessories in roomsAndDevices) {
                currentPosition++
                for (accessory in accessories) {
                    if (currentPosition == position) {
                        return accessory
                    }
                    currentPosition++
                }
            }
            null
        }
    }

    /**
     * Gives the device index listPos and numbers the room's other accessories around it. For
     * others [a,b,c] and listPos 1, the result is a=0, device=1, b=2, c=3.
     */
    private fun updateDeviceOrder(deviceUUID: String, roomPos: Int, listPos: Int) {
        JalnerelLog.d(TAG, "update device order for $deviceUUID, $roomPos, $listPos")
        val map = mutableMapOf<String, Int>()
        var currentPosition = 0
        var relativePosition = 0
        deviceLiveData.value?.let {
            it[roomPos].filter { it.uuid != deviceUUID }.forEach {
                if (relativePosition == listPos) {
                    map[deviceUUID] = relativePosition
                    relativePosition++
                }
                it.uuid?.let { uuid ->
                    if (map[uuid] == null) {
                        map[uuid] = relativePosition
                    }
                }
                currentPosition++
                relativePosition++
            }
        }
        // A listPos at or past the end puts the device after the others; in an empty room it gets
        // 0.
        if (!map.containsKey(deviceUUID)) {
            map[deviceUUID] = currentPosition
        }

        RoomOrganizationUtil.updateDeviceOrder(map) {
            refreshData.value = true
        }
    }

    fun itemMoved(oldPosition: Int, newPosition: Int) {
        // if new position is the headerview (0), return
        if (newPosition == 0) return
        // Dragging a header returns null here, so nothing is changed.
        getDevice(oldPosition)?.let { device ->
            JalnerelLog.d(TAG, "moving ${device.name} : ${device.uuid} from $oldPosition to $newPosition")
            // For an upward move the target is the row just above the drop position; for a
            // downward move it is the row at the drop position.
            val moveToRoom = newPosition < oldPosition

            deviceLiveData.value?.let { roomsAndDevices ->
                var currentPosition = 0
                var roomCount = 0

                for (accessories in roomsAndDevices) {
                    JalnerelLog.d(TAG, "move to room")
                    JalnerelLog.d(TAG, "move $oldPosition to Room $roomCount on $currentPosition")
                    // A target on a room header moves the device to that room at order 0. For
                    // example, moving c from 4 to 1 matches room 0's header at 0.
                    if (moveToRoom && currentPosition == newPosition - 1 || !moveToRoom && currentPosition == newPosition) {
                        RoomOrganizationUtil.updateDeviceToRoom(device.uuid ?: "", roomsRealmLiveData.value!![roomCount]!!.uuid!!)
                        JalnerelLog.d(TAG, "update $oldPosition to Room $roomCount and $currentPosition")
                        updateDeviceOrder(device.uuid ?: "", roomCount, 0)
                        return
                    }
                    currentPosition++
                    var relativePosition = 0
                    for (accessory in accessories) {
                        JalnerelLog.d(TAG, "move to device")
                        if (moveToRoom && currentPosition == newPosition - 1 || !moveToRoom && currentPosition == newPosition) {
                            JalnerelLog.d(TAG, "move oldPosition $oldPosition to Room $roomCount")
                            // Moving up places the device after the matched accessory. Moving down
                            // gives it that accessory's index, so with [[a,b],[c]] and a moved
                            // from 1 to 4, a gets index 0 in room 1.
                            if (moveToRoom) relativePosition += 1
                            roomsRealmLiveData.value?.get(roomCount)?.uuid?.let {
                                RoomOrganizationUtil.updateDeviceToRoom(device.uuid ?: "", it)
                            }
                            JalnerelLog.d(TAG, "update $oldPosition to Room $roomCount and $relativePosition")
                            updateDeviceOrder(device.uuid ?: "", roomCount, relativePosition)
                            return
                        }
                        relativePosition += 1
                        currentPosition++
                    }
                    roomCount++
                }
            }
        }
    }
}
