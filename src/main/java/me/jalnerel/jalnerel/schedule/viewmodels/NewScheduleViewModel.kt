/*
 * Backs a screen that creates or edits a set of repeating light schedules for chosen accessories,
 * stores them in Realm and sends them to each device through a WriteController. An edit starts
 * from a detached copy of a stored set and rebuilds one action per accessory from its schedules,
 * while a new set starts empty. In create mode, saving builds Schedule records, stores the set and
 * then writes each accessory's schedules. In edit mode, every device first deletes its old
 * schedules, and only after all deletes succeed is the old set removed and rebuilt the same way.
 * isLoading blocks overlapping saves, and isSaved turns true once every accessory write has
 * succeeded.
 */
package me.jalnerel.jalnerel.schedule.viewmodels

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import io.realm.Realm
import io.realm.RealmList

import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.customui.DayOfWeekPicker
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.Schedule
import me.jalnerel.jalnerel.models.ScheduleSet
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.ScheduleDAO

class NewScheduleViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ScheduleVM"
    }

    /**
     * One Realm instance per view model, closed in onCleared; it makes the detached copies and
     * runs the save transaction, on the main thread that viewModelScope uses by default.
     */
    private val realm = Realm.getDefaultInstance()

    var scheduleSet: ScheduleSet? = null
    /**
     * Only read here: in edit mode a save made while this is false marks the set saved without
     * writing anything.
     */
    var didEditScheduleSet = false

    val rooms = MutableLiveData<List<Room>>(emptyList())

    val selectedAccessories = MutableLiveData<List<Accessory>>(emptyList())

    val isLoading = MutableLiveData(false)
    val isSaved = MutableLiveData(false)

    /**
     * Holds the chosen start time; createSchedule changes its DAY_OF_WEEK while building daily
     * schedules, so after a save it points at the last selected day.
     */
    var calendar = Calendar.getInstance()
    var name : String? = null

    /**
     * Keyed by accessory uuid; getBaseSchedule uses !! on this map, so every selected accessory
     * needs an entry before saving.
     */
    val actions = hashMapOf<String, ScheduleActionHolder>()

    var isCreateMode = true

    override fun onCleared() {
        this.realm.close()
        super.onCleared()
    }

    fun initWithNewScheduleSet() {
        isCreateMode = true
    }

    fun initWithScheduleSetUuid(uuid: String) {
        isCreateMode = false

        scheduleSet = ScheduleDAO.findScheduleSetCopyFromUUID(uuid)
        Log.d(TAG, "Loaded scheduleSet with size ${scheduleSet?.scheduleList?.size}")

        val accessories = ArrayList<Accessory>()
        // distinctBy gives one action per uuid even if the stored list holds duplicates; each
        // accessory must have a schedule in the set, or the !! throws, and a missing animation
        // name is looked up as an empty string.
        scheduleSet?.accessories?.distinctBy { it.uuid }?.forEach {
            accessories.add(it)
            val schedule = scheduleSet?.getScheduleFromAccessory(it.uuid!!)!!
            actions[it.uuid!!] = ScheduleActionHolder(
                    AnimationDAO.animationForName(schedule.getAnimationName().orEmpty(), it, realm),
                    schedule.getBrightness(),
                    schedule.getActionOn(),
                    schedule.getBrightnessDuration()
            )
        }

        selectedAccessories.value = accessories
        setRooms()

        // The start time and name replace the defaults only when the stored set has them.
        scheduleSet?.startTime?.let {
            calendar = it
        }

        scheduleSet?.name?.let {
            name = it
        }
    }

    fun setSelectedAccessoryUuids(accessoryUuids: List<String>) {
        if (accessoryUuids.isEmpty()) {
            selectedAccessories.value = emptyList()
        }
        else {
            // The selection is replaced, not merged, with the accessories found for these uuids.
            val accessories = AccessoryRealmFinder.findAccessoryCopiesFromUUIDsList(accessoryUuids)
            selectedAccessories.value = accessories
        }
        setRooms()
    }

    fun setActionForAccessory(accessoryUuid: String?, actionHolder: ScheduleActionHolder) {
        accessoryUuid?.let {
            actions[accessoryUuid] = actionHolder
        }
        // Setting the same list again re-notifies observers, so the screen redraws with the
        // changed action.
        selectedAccessories.value = selectedAccessories.value
        setRooms()
    }

    fun saveScheduleSet(daysSelected: BooleanArray, writeController: WriteController?) {
        // Ignores a save while another is still running.
        if (isLoading.value == true) return

        isLoading.value = true

        if (isCreateMode) {
            viewModelScope.launch {
                createSchedule(daysSelected)
                saveScheduleToLightPanels(writeController)
            }
        } else {
            // An edit with no changes finishes at once and writes nothing to Realm or to devices.
            if (!didEditScheduleSet) {
                isSaved.value = true
                isLoading.value = false
                return
            }

            viewModelScope.launch {
                deleteOldSchedulesFromLightPanel(writeController, daysSelected)
            }
        }
    }

    fun createSchedule(daysSelected: BooleanArray) {
        scheduleSet = if (scheduleSet == null) {
            ScheduleSet()
        } else {
            // A managed set is copied out of Realm so its fields can change outside a transaction.
            if (scheduleSet!!.isManaged || scheduleSet!!.scheduleList?.isManaged == true) {
                realm.copyFromRealm(scheduleSet!!)
            } else {
                scheduleSet
            }
        }

        // The schedule list and accessories are rebuilt from the current selection, which drops
        // stale entries from an earlier load.
        scheduleSet!!.scheduleList = null
        scheduleSet!!.setTimeString(calendar)
        scheduleSet!!.name = name

        scheduleSet!!.accessories?.clear()
        selectedAccessories.value?.distinctBy { it.uuid }?.forEach { accessory ->
            if (accessory.isManaged) {
                scheduleSet!!.accessories?.add(realm.copyFromRealm(accessory))
            } else {
                scheduleSet!!.accessories?.add(accessory)
            }
        }

        // Compared by content, since two separate arrays never compare equal by reference.
        val noDaysSelected = daysSelected.contentEquals(DayOfWeekPicker.NO_DAYS_SELECTED)

        val schedules = arrayListOf<Schedule>()
        selectedAccessories.value!!.forEach { accessory ->
            val baseSchedule = getBaseSchedule(daysSelected, accessory.uuid!!)
            // With no days picked, each accessory gets a single schedule that does not repeat.
            if (noDaysSelected) {
                val baseSchedule = if (baseSchedule.isManaged) {
                    realm.copyFromRealm(baseSchedule)
                } else {
                    baseSchedule
                }
                schedules.add(baseSchedule)
            }
            else {
                // Index i maps to Calendar.DAY_OF_WEEK i + 1, so index 0 is SUNDAY (1); days
                // [false,true,false,false,false,true,false] give two schedules per accessory,
                // MONDAY and FRIDAY, at the same time.
                for (i in daysSelected.indices) {
                    if (daysSelected[i]) {
                        var dailySchedule = Schedule.copy(baseSchedule)
                        calendar.set(Calendar.DAY_OF_WEEK, i + 1)
                        dailySchedule.setStartTime(calendar)
                        if (dailySchedule.isManaged) {
                            dailySchedule = realm.copyFromRealm(dailySchedule)
                        }
                        schedules.add(dailySchedule)
                    }
                }
            }
        }

        schedules.forEach { JalnerelLog.d("ScheduleVM", "Creating schedule with ${it.getAuroraScheduleId()}, ${it.getAccessoryUuid()}") }

        // The set is stored inside the transaction and copied back out, so scheduleSet stays
        // detached for getSchedulesArray and later edits.
        realm.executeTransaction {
            val result = RealmList<Schedule>().apply {
                addAll(schedules)
            }
            scheduleSet!!.scheduleList = result
            scheduleSet = it.copyFromRealm(it.copyToRealmOrUpdate(scheduleSet!!))
        }
    }

    fun saveScheduleToLightPanels(writeController: WriteController?) {
        if (scheduleSet == null) {
            isLoading.value = false
            return
        }

        // Successes are counted, and isSaved is set only when the count reaches the number of
        // accessories. A failure shows a toast and clears isLoading, so isSaved stays false even
        // if the other writes succeed.
        val numSuccess = AtomicInteger()
        val totalNumAccessories = selectedAccessories.value!!.size
        // Without a controller or accessories, loading stops and isSaved stays false, though
        // createSchedule has already stored the set in Realm.
        if (writeController == null || totalNumAccessories == 0) {
            isLoading.value = false
            return
        }

        selectedAccessories.value!!.forEach { accessory ->
            writeController?.writeSaveSchedules(accessory,
                    scheduleSet!!.getSchedulesArray(accessory),
                    {
                        Log.d(TAG, "${accessory.name} schedule write success")
                        if (numSuccess.incrementAndGet() == totalNumAccessories) {
                            isLoading.value = false
                            isSaved.value = true
                        }
                    },
                    {
                        showWriteFailedError(it, accessory.name.orEmpty())
                        isLoading.value = false
                    })
        }
    }

    /**
     * Builds the template schedule for one accessory. It also writes the repeat type and label
     * into scheduleSet, so the set ends with the values from the last accessory processed.
     */
    private fun getBaseSchedule(daysSelected: BooleanArray,
                                lightPanelUuid: String) : Schedule {
        val schedule = Schedule()
        schedule.setAccessoryUuid(lightPanelUuid)
        schedule.setStartTime(calendar)

        if (daysSelected.contentEquals(DayOfWeekPicker.NO_DAYS_SELECTED)) {
            // -1: no repeat
            schedule.setRepeatIntervalType(-1)
            scheduleSet?.repeatIntervalType = -1
            scheduleSet?.setRepeatLabel(-1,
                1,
                daysSelected)
        } else {
            // 3 with interval value 1: repeat every week on the selected days
            schedule.setRepeatIntervalType(3)
            schedule.setRepeatIntervalValue(1)
            scheduleSet?.repeatIntervalType = 3
            scheduleSet?.setRepeatLabel(3,
                1,
                daysSelected)
        }

        // Throws if no action was set for this accessory.
        val actionHolder = actions[lightPanelUuid]!!
        schedule.setBrightness(actionHolder.brightness)
                .setBrightnessDuration(actionHolder.brightnessDuration)
                .setActionOn(actionHolder.isOn)

        if (actionHolder.animation != null) {
            actionHolder.animation?.name?.let {
                schedule.setAnimationName(it)
            }
        }

        return schedule
    }

    /**
     * Edit path: each accessory of the loaded set is told to delete the schedule ids it held
     * before the new set is written.
     */
    private fun deleteOldSchedulesFromLightPanel(writeController: WriteController?, daysSelected: BooleanArray) {
        if (writeController == null) {
            isLoading.value = false
            return
        }
        val numSuccess = AtomicInteger()
        val totalNumAccessories = scheduleSet?.accessories?.size
        scheduleSet?.accessories?.forEach { accessory ->
            writeController?.writeDeleteSchedules(accessory,
                    scheduleSet!!.getIdsArray(accessory),
                    {
                        // Only the last successful delete starts the rebuild: the old set is
                        // removed from Realm by uuid, then created and written again. If any
                        // delete fails, nothing is rebuilt.
                        if (numSuccess.incrementAndGet() == totalNumAccessories) {
                            viewModelScope.launch {
                                ScheduleDAO.deleteOldScheduleSet(scheduleSet?.uuid.orEmpty())
                                createSchedule(daysSelected)
                                saveScheduleToLightPanels(writeController)
                            }
                        }
                    },
                    {
                        error: Constants.FAILURE_REASON -> showWriteFailedError(error, accessory.name.orEmpty())
                        isLoading.value = false
                    })
        }
    }

    /**
     * Maps a failure to a toast; every reason other than OUT_OF_MEMORY and WIFI_UNAVAILABLE is
     * shown as device not reachable.
     */
    internal fun showWriteFailedError(reason: Constants.FAILURE_REASON, deviceName : String = "") {
        if (reason == Constants.FAILURE_REASON.OUT_OF_MEMORY) {
            Helpers.showOutOfMemoryToast(deviceName)
        } else if (reason == Constants.FAILURE_REASON.WIFI_UNAVAILABLE) {
            Helpers.sendWifiUnavailableToast()
        } else {
            Helpers.sendDeviceNotReachableToast()
        }
    }

    fun accessoriesForRoom(room : Room) : List<Accessory> {
        // Matches by room uuid, so accessories with no room never match.
        return selectedAccessories.value?.filter { it.room?.uuid == room.uuid } ?: emptyList()
    }

    private fun setRooms() {
        // Rooms follow the selection: accessories without a room are skipped, and each room
        // appears once, in the order first seen.
        rooms.value = selectedAccessories.value?.mapNotNull { it.room }?.distinctBy { it.uuid } ?: emptyList()
    }

    /**
     * The action one accessory runs at the scheduled time: on or off, brightness with its
     * duration, and an optional animation whose name is stored on the schedule.
     */
    data class ScheduleActionHolder(
            var animation: Animation?,
            var brightness: Int,
            var isOn: Boolean,
            var brightnessDuration: Int
    )
}
