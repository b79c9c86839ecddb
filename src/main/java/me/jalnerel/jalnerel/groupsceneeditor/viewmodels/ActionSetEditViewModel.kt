/*
 * Backs a screen that builds or edits an action set (a scene) of accessory actions, kept in memory
 * until it is saved. initActionSet must run first to load a copy or make an empty set, and every
 * other method does nothing while actionSet is null. createTempActionSets then turns the flat
 * action list into per-accessory TemporaryActionSet objects grouped by room, kept in the matching
 * lists rooms and tempActionSets. The edit methods change actionSet directly, and saveScene merges
 * the temporary sets back into it before handing it to ActionSetDAO.
 */
package me.jalnerel.jalnerel.groupsceneeditor.viewmodels

import android.app.Application
import android.graphics.Color
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.realm.Realm
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.groupsceneeditor.util.ActionSetDAO
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.TemporaryActionSet
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper

class ActionSetEditViewModel(application: Application) : AndroidViewModel(application) {

    private val realm: Realm = Realm.getDefaultInstance()
    var rooms: MutableList<Room> = mutableListOf()
    /**
     * Each inner list holds the temporary sets for the room at the same index in rooms.
     */
    var tempActionSets: MutableList<MutableList<TemporaryActionSet>> = mutableListOf()
    var actionSet: ActionSet? = null
    /**
     * Target accessory for setAnimationForScene and setFillForScene, so it has to be set before
     * either is called.
     */
    var accessoryUuid: String = ""
    var currentEditingPosition: Int = -1
    var actionSetName: String = ""
    /**
     * Starts on the device-selection page; pageAction has no initial value, so observers get
     * nothing until it is posted.
     */
    val currentPage = MutableLiveData<Int>(PAGE_SELECT_DEVICE)
    val pageAction = MutableLiveData<Int>()
    /**
     * Maps accessory UUID to checked state; removeAction reads it, so it must be assigned before
     * that call or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var checkedAccessories: HashMap<String, Boolean>
    var comingFromCreate: Boolean = false

    companion object {

        private const val TAG = "ActionSetEditVM"

        const val PAGE_SELECT_DEVICE = 1
        const val PAGE_SELECT_ACTION = 2
        const val PAGE_SELECT_ANIMATION = 3
    }

    /**
     * A null UUID skips the lookup, so an actionSet that is already loaded is kept unchanged.
     */
    fun initActionSet(actionSetUUID: String?) {
        actionSetUUID?.apply {
            actionSet = me.jalnerel.jalnerel.models.dao.ActionSetDAO.getActionSetCopyFromUUID(this)
            actionSet?.removeDuplicateActions()
        }

        // fall back to a new, empty action set
        if (actionSet == null) {
            // Uses actionSetName as it is now, so the name must be set before this call to carry
            // through.
            actionSet = ActionSet(actionSetName)
        }
    }

    /**
     * Does nothing unless actionSet is present and valid. Each call clears and rebuilds rooms and
     * tempActionSets from scratch.
     */
    fun createTempActionSets() {
        if (actionSet?.isValid() == true) {
            val actionSetsMap = hashMapOf<String?, TemporaryActionSet>()

            // create ActionSet accessory pairs
            actionSet?.actions?.forEach loop@{

                // Paired actions are keyed by their characteristic's accessoryUuid, so all actions
                // of one accessory end up in one TemporaryActionSet.
                if (it.isPaired) {
                    var tempActionSet = actionSetsMap[it.characteristic?.accessoryUuid]
                    if (tempActionSet == null) {
                        val accessory = CharacteristicHelper.getAccessoryCopyForCharacteristic(it.characteristic)
                        if (accessory != null) {
                            tempActionSet = TemporaryActionSet(accessory)
                            actionSetsMap[it.characteristic!!.accessoryUuid] = tempActionSet
                        } else {
                            // If the accessory can't be resolved, only this action is skipped and
                            // the loop goes on.
                            return@loop
                        }
                    }
                    // Adds a copy, so editing the temporary set leaves actionSet untouched until
                    // saveScene merges it back.
                    tempActionSet.actions?.add(it.copy())
                } else {
                    // An unpaired device gets a temporary set with no actions, and a later action
                    // with the same device replaces the earlier entry under the same key.
                    val unpairedDevice = AccessoryRealmFinder.findUnpairedCopyFromCloudID(it.unpairedDeviceID)
                    if (unpairedDevice != null) {
                        val tempActionSet = TemporaryActionSet(unpairedDevice)
                        actionSetsMap[unpairedDevice.uuid!!] = tempActionSet
                    }
                }
            }

            // create nested list, grouped by room
            val tempList = ArrayList(actionSetsMap.values)
            // Sorting by room uuid puts accessories of the same room next to each other, so the
            // single pass below can group them; a missing room sorts as an empty string.
            tempList.sortWith(Comparator { a, b ->
                (a.accessory?.room?.uuid ?: "").compareTo((b.accessory?.room?.uuid ?: ""))
            })

            rooms.clear()
            tempActionSets.clear()
            var currentRoom: Room? = null
            var currentList: MutableList<TemporaryActionSet>? = null

            tempList.forEach {
                // Accessories without a room are left out of the grouped lists.
                val room = it.accessory?.room ?: return@forEach
                // A new group starts whenever the room changes. For example, sorted room uuids A,
                // A, B give rooms [A, B] and tempActionSets [[x, y], [z]].
                if (currentRoom == null || room.uuid != currentRoom?.uuid) {
                    currentList = mutableListOf()
                    currentRoom = room
                    rooms.add(room)
                    tempActionSets.add(currentList!!)
                }
                currentList?.add(it)
            }
        }
    }

    /**
     * Changes only the in-memory actionSet and then saves it through ActionSetDAO.
     */
    suspend fun saveScene() {
        Log.d(TAG, "Saving scene")

        actionSet?.let { actionSet ->
            tempActionSets.forEach {
                it.forEach { tempActionSet ->
                    JalnerelLog.d(TAG, "Saving ${tempActionSet.accessory?.name}")
                    JalnerelLog.d(TAG, "Saving ${tempActionSet.onAction?.booleanValue}")
                    JalnerelLog.d(TAG, "Saving ${tempActionSet.brightnessAction?.longValue}")
                    JalnerelLog.d(TAG, "Saving ${tempActionSet.hueAction?.longValue}")
                    JalnerelLog.d(TAG, "Saving ${tempActionSet.saturationAction?.longValue}")

                    tempActionSet.actions?.let {
                        // Keeps the first action for each characteristic uuid. seen.add returns
                        // false for a repeat, so a second action on the same characteristic is
                        // dropped.
                        val seen = HashSet<String?>()
                        val unique = ArrayList<Action>()
                        for (action in it) {
                            if (seen.add(action.characteristic?.uuid)) {
                                unique.add(action)
                            }
                        }

                        // check if action set already holds actions with the given uuid
                        unique.forEach {
                            JalnerelLog.d(TAG, "checking ${it.characteristic?.type}")
                            JalnerelLog.d(TAG, "checking ${it.characteristic?.uuid}")
                            JalnerelLog.d(TAG, "checking ${it.value}")

                            // An existing action for the same characteristic only gets its value
                            // replaced, so its identity in actionSet stays the same; otherwise the
                            // temporary action is added as a new one.
                            if (actionSet.actions?.any { a -> it.characteristic?.uuid == a.characteristic?.uuid } == true) {
                                actionSet.actions!!.first { a -> it.characteristic?.uuid == a.characteristic?.uuid }.value = it.value
                            } else {
                                JalnerelLog.d(TAG, "Adding new action to Action Set")
                                actionSet.actions?.add(it)
                            }
                        }
                    }
                }
            }

            actionSet.removeDuplicateActions()

            ActionSetDAO.save(actionSet)
        }
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    /**
     * Adds one action per known characteristic, each starting from the characteristic's current
     * values. Unknown UUIDs and non-light accessories add nothing.
     */
    fun addAccessory(accessoryUUID: String?) {
        accessoryUUID?.let {
            val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(it)
            if (accessory != null) {
                val characteristics = when {
                    // isLightPanel is tested before isLight, so an accessory that is both gets the
                    // panel list.
                    accessory.isLightPanel -> {
                        arrayOf("25", "8", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
                    }
                    accessory.isLight -> {
                        arrayOf("25", "8", "13", "2F", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")
                    }
                    else -> {
                        emptyArray()
                    }
                }

                characteristics.forEach { characteristicUUID ->
                    val characteristic = if (characteristicUUID != "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD") {
                        accessory.getCharacteristic("43", characteristicUUID)
                    } else {
                        null
                    }
                    if (characteristic != null) {
                        val action = Action()
                        action.characteristic = characteristic
                        action.floatValue = characteristic.floatValue
                        action.booleanValue = characteristic.booleanValue
                        action.longValue = characteristic.longValue
                        action.byteArrayValue = characteristic.byteArrayValue
                        action.stringValue = characteristic.stringValue
                        actionSet?.let {
                            it.actions?.add(action)
                        }
                    }
                }
            }
        }


    }

    /**
     * Counts temporary sets across all rooms, for example [[x, y], [z]] gives 3.
     */
    fun getItemCount(): Int {
        var count = 0
        tempActionSets.forEach { list ->
            count += list.count()
        }
        return count
    }

    /**
     * Despite its name, this rebuilds the whole set. It drops every action, re-adds default
     * actions for each accessory still checked, and then regroups.
     */
    fun removeAction() {
        actionSet?.actions?.clear()

        val uuids = checkedAccessories.keys.filterTo(mutableListOf()) {
            checkedAccessories[it] == true
        }


        uuids.forEach {
            addAccessory(it)
        }
        createTempActionSets()
    }

    /**
     * Removes the animation action by its own uuid from both actionSet and every temporary set, so
     * the two views stay in step.
     */
    fun removeAnimationForScene(deviceUUID: String) {
        val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(deviceUUID)
        if (actionSet != null && accessory != null) {
            val ledAnimationCharacteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
            val animationAction = actionSet!!.getActionForCharacteristic(ledAnimationCharacteristic)

            if (animationAction != null) {
                actionSet?.actions?.removeAll { it.uuid == animationAction.uuid }
                tempActionSets.forEach {
                    it.forEach { set ->
                        set.actions?.removeAll { it.uuid == animationAction.uuid }
                    }
                }
            }
        }
    }

    /**
     * Reuses the existing animation action or creates one, and stores the animation name in it.
     * With a null writeController only the scene is changed and nothing is written to the device.
     */
    fun setAnimationForScene(writeController: WriteCommands?, animation: Animation) {
        val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUuid)
        if (actionSet != null && accessory != null) {
            val ledAnimationCharacteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
            var animationAction = actionSet!!.getActionForCharacteristic(ledAnimationCharacteristic)
            if (animationAction == null) {
                animationAction = Action()
                animationAction.characteristic = ledAnimationCharacteristic
                actionSet?.actions?.add(animationAction)
            }
            animationAction.stringValue = animation.name

            writeController?.writeAnimation(accessory, animationAction.stringValue
                    ?: animation.name!!, null)
        }
    }

    /**
     * A fill color and an animation don't coexist in the scene, so any animation action is removed
     * before the color actions are set.
     */
    fun setFillForScene(color: Int?) {
        val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUuid)
        if (actionSet != null && accessory != null && color != null) {
            removeAnimationForScene(accessory.uuid!!)

            val brightnessCharacteristic = accessory.getCharacteristic("43", "8")
            val saturationCharacteristic = accessory.getCharacteristic("43", "2F")
            val hueCharacteristic = accessory.getCharacteristic("43", "13")

            // Each of the three lookups returns null when the set has no action for that
            // characteristic, and in that case a new action is created below.
            var brightnessAction = actionSet!!.getActionForCharacteristic(brightnessCharacteristic)
            var saturationAction = actionSet!!.getActionForCharacteristic(saturationCharacteristic)
            var hueAction = actionSet!!.getActionForCharacteristic(hueCharacteristic)

            val hsv = FloatArray(3)
            // colorToHSV gives hue in 0..360 and saturation and value in 0..1. The next two lines
            // scale saturation and value to 0..100.
            Color.colorToHSV(color, hsv)
            hsv[1] = hsv[1] * 100
            hsv[2] = hsv[2] * 100

            JalnerelLog.d(TAG, "setting fill to groupscene: ${hsv.contentToString()}")

            if (hueAction == null) {
                hueAction = Action()
                hueAction.characteristic = hueCharacteristic
                actionSet?.actions?.add(hueAction)
            }
            // toLong truncates. For example, a saturation of 0.504 becomes 50.4 and is stored as
            // 50, and opaque pure blue is stored as hue 240, saturation 100, brightness 100.
            hueAction.longValue = hsv[0].toLong()

            if (saturationAction == null) {
                saturationAction = Action()
                saturationAction.characteristic = saturationCharacteristic
                actionSet?.actions?.add(saturationAction)
            }
            saturationAction.longValue = hsv[1].toLong()

            if (brightnessAction == null) {
                brightnessAction = Action()
                brightnessAction.characteristic = brightnessCharacteristic
                actionSet?.actions?.add(brightnessAction)
            }
            brightnessAction.longValue = hsv[2].toLong()

        }
    }
}
