/*
 * Holds shared state for the room screens and runs room and accessory changes through the DAO
 * objects on viewModelScope. Callers set currentAurora or currentEditingRoom before the methods
 * that read them. Each write method launches a coroutine, calls the DAO, then invokes the optional
 * callback. If the scope is cancelled before that point, the callback is skipped. The LiveData
 * fields carry page, index, refresh and writing signals to observers.
 */
package me.jalnerel.jalnerel.homes.viewmodels

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO

class RoomViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "RoomVM"

        const val ROOM_PAGER = 1
        const val ONE_ROOM_PAGER = 2
        const val ONE_PATTERN_PAGER = 3
    }
    /**
     * Recomputed on every read. It gives the whole current home's accessories when no room is
     * being edited, and that room's nonHubAccessories otherwise.
     */
    val accessories: List<Accessory>?
        get() = if (currentEditingRoom == null) HomeDAO.accessoriesForCurrentHome()
        else currentEditingRoom?.nonHubAccessories()
    val currentRoomPage = MutableLiveData<Int>()

    var currentAurora: Accessory? = null
    var currentEditingRoom: Room? = null
    var currentColor = 0

    /**
     * Starts false. notifyDataSetChanged sets it true, and nothing shown here resets it.
     */
    val refresh = MutableLiveData<Boolean>().apply { value = false }
    val roomIndex = MutableLiveData<Int>().apply { value = -1 }

    val roomWriting = MutableLiveData<Boolean>()

    fun notifyDataSetChanged() {
        refresh.value = true
    }

    /**
     * Acts on currentAurora, so it must be set before this is called.
     */
    fun deleteAccessory(context: Context?, callback: (() -> Unit)?) {
        viewModelScope.launch {
            val uuid = currentAurora?.uuid ?: ""
            AccessoryDAO.delete(uuid, context, false)
            callback?.invoke()
        }

    }

    fun changeRoomToDefault(context: Context?, callback: (() -> Unit)?) {
        viewModelScope.launch {
            // Resolves the default room by name. If no room matches, the coroutine returns early,
            // so the accessory stays put and the callback never runs.
            val name = RoomsDAO.currentDefaultRoomName().toString()
            val roomUuid = RoomsDAO.getCurrentRoom(name)?.uuid ?: return@launch
            val uuid = currentAurora?.uuid ?: ""
            AccessoryDAO.changeRoomAndSave(uuid, roomUuid.toString())
            callback?.invoke()
        }
    }

    fun changeRoomName(roomUuid: String, newRoomName: String, callback: (() -> Unit)?) {
        viewModelScope.launch {
            RoomsDAO.changeRoomName(roomUuid, newRoomName)
            callback?.invoke()
        }
    }

    fun deleteRoom(roomUuid: String, callback: (() -> Unit)?) {
        viewModelScope.launch {
            RoomsDAO.deleteRoom(roomUuid)
            callback?.invoke()
        }
    }

    fun addRoom(newRoomName: String, callback: (() -> Unit)?) {
        viewModelScope.launch {
            RoomsDAO.createRoomAndSave(newRoomName)
            callback?.invoke()
        }
    }
}
