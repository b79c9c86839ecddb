/*
 * Backs a device picker: it keeps the chosen accessory uuids in one mutable set and posts that set
 * to selectedDeviceUuids after every change. The room list is read once from HomeDAO at
 * construction, and rooms without accessories are dropped. getAccessoriesForRoom builds a per-room
 * cache that isRoomSelected and selectRoom rely on, so a room must be passed through it first;
 * otherwise those two return false or change nothing.
 */
package me.jalnerel.jalnerel.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.HomeDAO

class DeviceSelectViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TAG = "DeviceSelectViewModel"
    }

    /**
     * Must be assigned before the first getAccessoriesForRoom call, or that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var supportedAccessory: ArrayList<String>
    /**
     * Only selectRoom checks this; selectAccessory can still select an essentials accessory one at
     * a time.
     */
    var includeEssentials = false

    val selectedDeviceUuids: MutableLiveData<Set<String>> = MutableLiveData(mutableSetOf())
    val rooms: MutableLiveData<List<Room>>

    init {
        rooms = MutableLiveData(HomeDAO.sortedRoomsCopy().filter {!it.accessoryCopies.isEmpty()})
    }

    private val accessoriesForRoom = HashMap<Room, List<Accessory>>()
    private val deviceUuidsSet = mutableSetOf<String>()

    /**
     * Merges into the current selection rather than replacing it; duplicate uuids collapse in the
     * set.
     */
    fun setSelectedDeviceUuids(deviceUuids: List<String>) {
        deviceUuidsSet.addAll(deviceUuids)
        // The same set instance is posted every time, so observers read its live contents rather
        // than a snapshot.
        selectedDeviceUuids.value = deviceUuidsSet
    }

    fun getSelectedDeviceUuids(): List<String> {
        return deviceUuidsSet.toList()
    }

    /**
     * Filtered once per room: changing supportedAccessory later does not change rooms already
     * cached. A room with three accessories, two of whose uuids are supported, yields those two.
     */
    fun getAccessoriesForRoom(room: Room): List<Accessory> {
        if (!accessoriesForRoom.containsKey(room)) {
            accessoriesForRoom[room] = room.accessoryCopies.filter { supportedAccessory.contains(it.uuid)}
        }

        // No need for null check, we check for key just above
        return accessoriesForRoom[room]!!
    }

    fun isRoomSelected(room: Room): Boolean {
        // Returns true for a cached room with no supported accessories, because all() on an empty
        // list is true.
        return accessoriesForRoom[room]?.all { isAccessorySelected(it) } ?: false
    }

    fun isAccessorySelected(accessory: Accessory): Boolean {
        return selectedDeviceUuids.value?.contains(accessory.uuid) ?: false
    }

    fun selectAccessory(accessory: Accessory, isSelected: Boolean) {
        accessory.uuid?.let {
            if (isSelected) {
                deviceUuidsSet.add(it)
            }
            else {
                deviceUuidsSet.remove(it)
            }
        }

        selectedDeviceUuids.value = deviceUuidsSet
    }

    fun selectRoom(room: Room, isSelected: Boolean) {
        // A room with a null uuid changes nothing, but the set is still reposted below.
        room.uuid?.let {
            if (isSelected) {
                accessoriesForRoom[room]?.forEach {
                    if (includeEssentials || !it.isEssentials)
                        deviceUuidsSet.add(it.uuid!!)
                }
            }
            else {
                accessoriesForRoom[room]?.forEach { deviceUuidsSet.remove(it.uuid!!) }
            }
        }

        selectedDeviceUuids.value = deviceUuidsSet
    }
}
