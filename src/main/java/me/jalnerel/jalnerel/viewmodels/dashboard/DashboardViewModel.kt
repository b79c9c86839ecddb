/*
 * Backs the dashboard screen with LiveData state for the selected accessory, room name, user,
 * animation, warnings and UI toggles. Accessory lists come from Realm queries on the current home,
 * and on the current room unless the home shows all devices. Each query also re-selects
 * currentAurora by currentAuroraIndex. On/off and brightness changes go to the hub service's write
 * controller, and a brightness write triggers a recheck against the sensor range. The one Realm
 * instance opened at construction backs every query and is closed in onCleared, so no query may
 * run after that.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import io.realm.Realm

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.RealmLiveData
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO

class DashboardViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TAG = "DashboardViewModel"
    }

    /**
     * Shared by getHasAccessories and getAccessoryData; closed only in onCleared.
     */
    val realm = Realm.getDefaultInstance()
    val brightnessWarning = MutableLiveData<Boolean>()
    val warnings = MutableLiveData<Boolean>()
    var auroraAdded = false
    var isInTutorial = false
    var tutorialType: MainActivity.TutorialType? = null
    var currentAuroraIndex = MutableLiveData<Int>()
    var deviceDeleted = MutableLiveData<Int>()
    val currentRoomName: MutableLiveData<String>
    val currentAurora : MutableLiveData<Accessory>
    val firmwareCount: MutableLiveData<Int>
    val warningCount: MutableLiveData<Int>
    val currentUser: MutableLiveData<User>
    val currentAnimation: MutableLiveData<AnimationDisplay>
    val currentAuroraIsON: MutableLiveData<Boolean>
    val currentAuroraBrightness: MutableLiveData<Int>
    /**
     * Fed only from currentAnimation through the filter set up in init.
     */
    val currentAdapterAnimation = MediatorLiveData<AnimationDisplay>()
    var quickEditClickable = true
    var oneFillButtonClickable = true
    var sunImageViewClickable = true
    var nestedScrollViewEnabled = MutableLiveData<Boolean>()

    init {
        currentRoomName = MutableLiveData<String>().apply {
            value = RoomsDAO.currentDefaultRoomName()
        }
        currentAurora = MutableLiveData()
        firmwareCount = MutableLiveData(0)
        warningCount = MutableLiveData(0)
        currentUser = MutableLiveData(User.currentUser)
        currentAnimation = MutableLiveData()
        currentAuroraIsON = MutableLiveData()
        currentAuroraBrightness = MutableLiveData()
        // Replaces the instance created at the declaration, so the field starts as true.
        nestedScrollViewEnabled = MutableLiveData(true)

        // Must be set here because property initializers and init blocks run in declaration order,
        // and the accessories initializer below reads this index when it first queries.
        currentAuroraIndex.value = 0
        // Forwards only non-null animations whose uuid differs from the one already held, so
        // posting the same animation again does not re-emit to adapter observers.
        currentAdapterAnimation.addSource(currentAnimation) {
            if (it != null && it.uuid != currentAdapterAnimation.value?.uuid) {
                currentAdapterAnimation.value = it
            }
        }
    }

    val connectionReady = MutableLiveData<Boolean>()
    var goToCurrentScene = MutableLiveData<Boolean>()

    // Re-queried on every read
    var accessories: RealmLiveData<Accessory> = getAccessoryData()
        get() = getAccessoryData()


    override fun onCleared() {
        realm.close()
        super.onCleared()
    }


    // Check if current aurora's brightness is outside its set brightness sensor ranges
    fun checkBrightnessSensor(currentBrightness: Int) {
        JalnerelLog.d(TAG, "checking brightness sensor ${currentAurora.value?.name},  ${currentAurora.value?.userMaxBrightness},  ${currentAurora.value?.userMinBrightness}")

        // Both limits at zero means no range is configured, so no warning is shown. With max 80
        // and min 20, a brightness of 90 warns only if the accessory supports and has enabled the
        // sensor feature, while a brightness of 50 does not warn.
        val shouldShowWarning =
            if (currentAurora.value?.let { it.userMaxBrightness != 0 || it.userMinBrightness != 0 } == true) {
                currentAurora.value!!.let {
                    it.supportsBrightnessSensorFeature() &&
                            it.isBrightnessSensorEnabled &&
                            (currentBrightness > it.userMaxBrightness ||
                                    currentBrightness < it.userMinBrightness)
                }
            } else {
                false
            }

        brightnessWarning.value = shouldShowWarning
    }

    fun checkWarnings() {
        // Becomes null rather than false when no accessory is selected.
        warnings.value = currentAurora.value?.getWarnings()?.isNotEmpty()
    }

    fun onDidChangeForAurora(service: HubConnectionService?, isOn: Boolean, pushToAurora: Boolean) {
        // Returns without writing when nothing is selected or the Realm object is no longer valid.
        val currentAurora = this.currentAurora.value ?: return
        if (!currentAurora.isValid) return

        // With pushToAurora false, nothing is sent and isOn is ignored.
        if (pushToAurora && service != null) {
            service.writeController?.writeOnOff(currentAurora.copy(), isOn, null)
        }
    }

    fun notifyDeviceDeleted(auroraIndex: Int) {
        deviceDeleted.value = auroraIndex
    }

    fun brightnessDidChangeAtForAurora(service: HubConnectionService?, value: Int) {
        val currentAurora = this.currentAurora.value ?: return
        if (!currentAurora.isValid) return

        if (service != null) {
            // The sensor check runs in the write callback with the written value. Nothing happens
            // if writeController is null.
            service.writeController?.writeBrightness(currentAurora.copy(), value) {
                checkBrightnessSensor(value)
            }
        }
    }

    /**
     * Returns whether or not there are accessories on the current home/roomId.
     */
    fun getHasAccessories(): Boolean {
        // Unlike getAccessoryData, this ignores showOnDashboard and display-all, so it can report
        // true while the dashboard list is empty.
        return realm.where(Accessory::class.java)
            .equalTo("home.uuid", HomeDAO.currentHomeID())
            .equalTo("room.uuid", RoomsDAO.currentRoomID())
            .equalTo("deleted", false)
            .count() > 0
    }

    fun getAccessoriesSize(): Int {
        // Reading accessories re-runs the query, which also resets currentAurora.
        return accessories.value?.size ?: 0
    }

    /**
     * Besides returning the list, it sets currentAurora to the entry at currentAuroraIndex,
     * treating null as 0. It sets null when the list is empty or the index is out of range, so
     * with 3 results an index of 3 gives null. If the LiveData has no value, currentAurora is left
     * unchanged.
     */
    private fun getAccessoryData(): RealmLiveData<Accessory> {
        val displayAllDevices = HomeDAO.isCurrentHomeDisplayAllDevices()
        JalnerelLog.d(TAG, "getting accessories for home: ${HomeDAO.currentHomeID()}, show all accessories: " + displayAllDevices)

        // Display-all drops only the room filter. The other filters and the order sort match the
        // per-room branch.
        if (displayAllDevices) {
            val accessories = realm.where(Accessory::class.java)
                .equalTo("home.uuid", HomeDAO.currentHomeID())
                .equalTo("deleted", false)
                .equalTo("showOnDashboard", true)
                .sort("order")
                .findAll().asLiveData()

            accessories.value?.let {
                if (it.isNotEmpty() && (currentAuroraIndex.value ?: 0) < it.size) currentAurora.value = it[currentAuroraIndex.value ?: 0] else currentAurora.value = null
            }

            return accessories
        } else {
            val accessories = realm.where(Accessory::class.java)
                .equalTo("home.uuid", HomeDAO.currentHomeID())
                .equalTo("room.uuid", RoomsDAO.currentRoomID())
                .equalTo("deleted", false)
                .equalTo("showOnDashboard", true)
                .sort("order")
                .findAll().asLiveData()

            accessories.value?.let {
                if (it.isNotEmpty() && (currentAuroraIndex.value ?: 0) < it.size) currentAurora.value = it[currentAuroraIndex.value ?: 0] else currentAurora.value = null
            }

            return accessories
        }
    }
}
