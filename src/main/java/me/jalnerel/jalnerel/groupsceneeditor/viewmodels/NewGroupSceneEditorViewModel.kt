/*
 * Keeps an editable copy of a group scene as per-accessory action lists grouped by room, and turns
 * them back into one saved ActionSet. initActionSet loads a copy of the stored scene (or starts a
 * new one), and createTempActionSets splits its actions into TemporaryActionSets. rooms and
 * tempActionSets are parallel lists: the group at tempActionSets[i] belongs to rooms[i].
 * setSelectedAccessories adds and removes accessories, and the set*ForScene methods edit their
 * actions, some also writing the change live through WriteCommands. saveGroupScene merges every
 * group's actions into actionSet and saves it, and the Realm opened at construction is closed in
 * onCleared.
 */
package me.jalnerel.jalnerel.groupsceneeditor.viewmodels

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.realm.Realm
import io.realm.RealmList
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.groupsceneeditor.util.ActionSetDAO
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.TemporaryActionSet
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper

class NewGroupSceneEditorViewModel(application: Application) : AndroidViewModel(application) {

    private val realm = Realm.getDefaultInstance()
    /**
     * After initActionSet runs this is never null: either a copy loaded by uuid or a fresh
     * ActionSet.
     */
    var actionSet: ActionSet? = null
    var isCreateMode = true
    var actionSetName = ""
    /**
     * Every add or remove here has a matching change at the same index in tempActionSets.
     */
    val rooms = mutableListOf<Room>()
    val tempActionSets = mutableListOf<MutableList<TemporaryActionSet>>()
    /**
     * The list is changed in place, then assigned to itself so observers are notified.
     */
    val accessoryUuidsLiveData = MutableLiveData<MutableList<String>>(mutableListOf())
    val isSaving = MutableLiveData(false)

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    /**
     * Writes isSaving through MutableLiveData.value, which must happen on the main thread, so the
     * caller must resume this on it.
     */
    suspend fun saveGroupScene() {
        JalnerelLog.d(TAG, "Saving group scene")
        isSaving.value = true
        actionSet?.let { actionSet ->
            if (actionSet.actions == null) {
                actionSet.actions = RealmList()
            } else {
                actionSet.actions?.clear()
            }
            tempActionSets.forEach {
                it.forEach { tempActionSet ->
                    tempActionSet.actions?.let { actions ->
                        // Filter duplicates
                        val existingActionIds = mutableSetOf<String?>()
                        for (action in actions)
                        {
                            val uuid = action.characteristic?.uuid
                            if (existingActionIds.add(uuid))
                                actionSet.actions?.add(action)
                        }
                        }
                    }
                }
            // Runs again over the merged list once every group has been added.
            actionSet.removeDuplicateActions()
            actionSet.name = actionSetName
            ActionSetDAO.save(actionSet)

            // Reached only inside the let, after the save has returned.
            isSaving.value = false
        }
    }

    /**
     * Full package name needed because the imported ActionSetDAO is the groupsceneeditor.util
     * class with the same simple name.
     */
    suspend fun deleteScene() {
        actionSet?.uuid?.let { uuid ->
            me.jalnerel.jalnerel.models.dao.ActionSetDAO.deleteActionSet(uuid)
        }
    }

    /**
     * A null uuid, or a uuid whose lookup returns null, ends in a fresh ActionSet with
     * isCreateMode reset to true by the check below.
     */
    fun initActionSet(actionSetUUID: String?) {
        actionSetUUID?.let { uuid ->
            actionSet = me.jalnerel.jalnerel.models.dao.ActionSetDAO.getActionSetCopyFromUUID(uuid)?.apply {
                removeDuplicateActions()
            }
            // The editor name is replaced only when the stored scene has one.
            actionSet?.name?.let { actionSetName = it }
            isCreateMode = false
            createTempActionSets()
        }
        if (actionSet == null) {
            actionSet = ActionSet()
            isCreateMode = true
        }
    }

    /**
     * Rebuilds rooms, tempActionSets and the uuid list from actionSet; nothing is rebuilt unless
     * the ActionSet is valid, though the uuid list is still cleared.
     */
    fun createTempActionSets() {
        accessoryUuidsLiveData.value?.clear()
        actionSet?.let { actionSet ->
            if (actionSet.isValid) {
                // Build one TemporaryActionSet per accessory from the scene's actions
                val map = hashMapOf<String?, TemporaryActionSet>()
                actionSet.actions?.let { actions ->
                    actions.forEach { action ->
                        if (action.isPaired) {
                            // Paired actions are keyed by their characteristic's accessory uuid;
                            // the first action for an accessory creates its set, and if no
                            // accessory copy is found the action is dropped.
                            var tempActionSet = map[action.characteristic?.accessoryUuid]
                            if (tempActionSet == null) {
                                CharacteristicHelper.getAccessoryCopyForCharacteristic(action.characteristic)?.let { accessory ->
                                    val newTempActionSet = TemporaryActionSet(accessory)
                                    tempActionSet = newTempActionSet
                                    map[action.characteristic!!.accessoryUuid] = newTempActionSet
                                }
                            }
                            // Copies are stored so edits in the editor do not touch the scene's
                            // own actions.
                            tempActionSet?.actions?.add(action.copy())
                        } else {
                            // Unpaired actions only make sure an empty set exists for their
                            // accessory; the actions themselves are not carried over.
                            val accessory = AccessoryRealmFinder.findUnpairedCopyFromCloudID(action.unpairedDeviceID)
                            if (map[accessory?.uuid] == null && accessory != null) {
                                map[accessory.uuid!!] = TemporaryActionSet(accessory)
                            }
                        }
                    }
                }

                val list = map.values.toMutableList()
                // Sorting by room uuid puts each room's accessories next to each other, with ""
                // standing in for a missing room. Rooms B, A, B sort to A, B, B and give two
                // groups below.
                list.sortWith(Comparator { o1, o2 -> (o1.accessory?.room?.uuid ?: "").compareTo((o2.accessory?.room?.uuid ?: "")) })

                rooms.clear()
                tempActionSets.clear()

                var currentRoom: Room? = null
                var currentList: MutableList<TemporaryActionSet>? = null
                list.forEach {
                    // As in addAccessory, an accessory without a room joins no group.
                    it.accessory?.room ?: return@forEach
                    // A new group starts whenever the room uuid differs from the previous
                    // accessory's.
                    if (currentRoom == null || it.accessory?.room?.uuid != currentRoom?.uuid) {
                        currentList = mutableListOf()
                        currentRoom = it.accessory?.room
                        rooms.add(currentRoom!!)
                        tempActionSets.add(currentList!!)
                    }
                    it.accessory?.uuid?.let {
                        accessoryUuidsLiveData.value?.add(it)
                    }
                    currentList?.add(it)
                }

                // Self-assignment posts the list after it was changed in place.
                accessoryUuidsLiveData.value = accessoryUuidsLiveData.value
            }
        }
    }

    /**
     * Adds one TemporaryActionSet for the accessory with default actions built from its current
     * values; accessories that are neither light panels nor lights get an empty set.
     */
    fun addAccessory(accessoryUUID: String?) {
        accessoryUUID?.let { uuid ->
            AccessoryRealmFinder.findAccessoryCopyFromUUID(uuid)?.let { accessory ->
                // Setup accessory for a scene -> set the default actions
                val characteristics: Array<String>?
                if (accessory.isLightPanel) {
                    characteristics = arrayOf("25", "8", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
                } else if (accessory.isLight) {
                    characteristics = arrayOf(
                        "25",
                        "8",
                        "13",
                        "2F",
                        "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                    )
                } else {
                    characteristics = null
                }

                // Create a new TemporaryActionSet to hold the default actions
                val tempActionSet = TemporaryActionSet(accessory)
                // Joins the existing group for the accessory's room, or opens a new room and group
                // at the end of both lists.
                accessory.room?.let {
                    val index = rooms.indexOfFirst { room -> room.uuid == it.uuid }
                    if (index >= 0) {
                        tempActionSets[index].add(tempActionSet)
                    } else {
                        rooms.add(it)
                        tempActionSets.add(mutableListOf(tempActionSet))
                    }
                }

                characteristics?.forEach {
                    var characteristic: Characteristic? = null
                    // For this type the characteristic stays null, so no default action is made;
                    // that action is created later by the set*ForScene methods once an animation
                    // or scene is picked.
                    if (it != "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD") {
                        // Uses the same first argument, "43", as setFillForScene.
                        characteristic = accessory.getCharacteristic("43", it)
                    }
                    characteristic?.let {
                        // The default action holds the characteristic's current values, so the
                        // scene starts from the accessory's present state.
                        val action = Action().apply {
                            this.characteristic = it
                            floatValue = it.floatValue
                            booleanValue = it.booleanValue
                            longValue = it.longValue
                            byteArrayValue = it.byteArrayValue
                            stringValue = it.stringValue
                        }
                        tempActionSet.actions?.add(action)
                    }
                }
            }
        }
    }

    fun removeAccessory(deviceUUID: String) {
        tempActionSets.forEach {
            // Removes only the first matching accessory in the first group that has it.
            val tempActionSet = it.firstOrNull { it.accessory?.uuid == deviceUUID }
            if (tempActionSet != null) {
                it.remove(tempActionSet)
                if (it.isEmpty()) {
                    // Identity search finds this exact list; equality would compare contents and
                    // could match another list.
                    val index = tempActionSets.indexOfFirst { list -> list === it }
                    rooms.removeAt(index)
                    tempActionSets.removeAt(index)
                }
                // Stops at once: continuing the forEach after removeAt on tempActionSets would
                // throw ConcurrentModificationException.
                return
            }
        }
    }

    // region setScene methods
    fun setAnimationForScene(writeController: WriteCommands?, animation: Animation, accessoryUuid: String) {
        // This method and its two siblings below share one flow: find the accessory's select
        // action or create it, select one item on it, then write the change live when a controller
        // is given.
        val tempActionSet = tempActionSetForAccessoryUuid(accessoryUuid) ?: return
        tempActionSet.accessory ?: return
        // Look for the Action that holds the selected animation
        var animationAction = tempActionSet.getActionForCharacteristic("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
        if (animationAction == null) {
            animationAction = Action()
            animationAction.characteristic = tempActionSet.accessory?.getCharacteristic(
                    "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
            // The three fill types set by setFillForScene are removed only when the select action
            // is new, so a fill and an animation are not both kept.
            tempActionSet.actions?.add(animationAction)
            // Remove the fill actions, since we are changing to an animation.
            tempActionSet.actions?.removeAll { action ->
                action.characteristic?.type == "13" ||
                        action.characteristic?.type == "2F" ||
                        action.characteristic?.type == "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"
            }
        }
        setActionAnimationSelect(animationAction, animation.name, null, null)
        // stringValue was just set to animation.name by setActionAnimationSelect.
        writeController?.writeAnimation(tempActionSet.accessory!!, animationAction.stringValue ?: animation.name!!, null)
    }

    fun setSimpleSceneForScene(writeController: WriteCommands?, simpleScene: SimpleScene, accessoryUuid: String) {
        val tempActionSet = tempActionSetForAccessoryUuid(accessoryUuid) ?: return
        tempActionSet.accessory ?: return
        var sceneAction = tempActionSet.getActionForCharacteristic("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
        // As in setAnimationForScene, a new select action also removes the fill actions.
        if (sceneAction == null) {
            sceneAction = Action()
            sceneAction.characteristic = tempActionSet.accessory?.getCharacteristic(
                    "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
            tempActionSet.actions?.add(sceneAction)
            tempActionSet.actions?.removeAll { action ->
                action.characteristic?.type == "13" ||
                        action.characteristic?.type == "2F" ||
                        action.characteristic?.type == "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"
            }
        }
        // Passing null for the animation name and basic animation clears any earlier selection of
        // those kinds.
        setActionAnimationSelect(sceneAction, null, null, simpleScene)
        writeController?.startSceneById(tempActionSet.accessory!!, simpleScene.sceneId!!, null)
    }

    fun setBasicAnimationForScene(writeController: WriteCommands?, basicAnimation: BasicAnimation, accessoryUuid: String) {
        val tempActionSet = tempActionSetForAccessoryUuid(accessoryUuid) ?: return
        tempActionSet.accessory ?: return
        var animationAction = tempActionSet.getActionForCharacteristic("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
        if (animationAction == null) {
            animationAction = Action()
            animationAction.characteristic = tempActionSet.accessory?.getCharacteristic(
                    "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
            tempActionSet.actions?.add(animationAction)
            tempActionSet.actions?.removeAll { action ->
                action.characteristic?.type == "13" ||
                        action.characteristic?.type == "2F" ||
                        action.characteristic?.type == "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"
            }
        }
        // Stores only the basic animation; name and simple scene are cleared.
        setActionAnimationSelect(animationAction, null, basicAnimation, null)
        writeController?.writeBasicAnimation(tempActionSet.accessory!!, basicAnimation)
    }

    /**
     * Edits only the stored actions; unlike the other setters nothing is written to the accessory.
     */
    fun setFillForScene(color: Int?, accessoryUuid: String) {
        if (color == null) {
            return
        }
        val HSV = FloatArray(3)
        // colorToHSV gives hue in 0..360 and saturation and value in 0..1; they are scaled to
        // 0..100. Grey 0xFF808080 gives value 128/255 = 0.502, so 50.2, stored as 50.
        Color.colorToHSV(color, HSV)
        // Scale saturation and value to percentages.
        HSV[1] *= 100f
        HSV[2] *= 100f

        val tempActionSet = tempActionSetForAccessoryUuid(accessoryUuid)

        // Clears every selection on the select action but keeps the action in the list.
        tempActionSet?.getActionForCharacteristic("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.let {
            setActionAnimationSelect(it, null, null, null)
        }

        // Fresh actions for the three fill types are added from a new accessory copy, starting at
        // the characteristic's current values.
        listOf(
            "13",
            "2F",
            "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"
        ).forEach { uuid ->
            AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUuid)?.let { accessory ->
                accessory.getCharacteristic(
                    "43",
                    uuid
                )?.let { characteristic ->
                    val action = Action().apply {
                        this.characteristic = characteristic
                        floatValue = characteristic.floatValue
                        booleanValue = characteristic.booleanValue
                        longValue = characteristic.longValue
                        byteArrayValue = characteristic.byteArrayValue
                        stringValue = characteristic.stringValue
                    }
                    tempActionSet?.actions?.add(action)
                }
            }
        }

        // toLong truncates, so a hue of 359.9 is stored as 359.
        tempActionSet?.hueAction?.longValue = HSV[0].toLong()
        tempActionSet?.saturationAction?.longValue = HSV[1].toLong()
        tempActionSet?.brightnessAction?.longValue = HSV[2].toLong()
    }

    /**
     * All three fields are always written, so each caller passes just the item it selects and null
     * clears the rest; all nulls clear the selection.
     */
    private fun setActionAnimationSelect(selectAction: Action?,
                                         animation: String?,
                                         basicAnimation: BasicAnimation?,
                                         simpleScene: SimpleScene?) {
        selectAction?.simpleScene = simpleScene
        selectAction?.basicAnimation = basicAnimation
        selectAction?.stringValue = animation
    }

    fun setBrightnessScene(writeController: WriteCommands?, brightness: Int, accessoryUuid: String?) {
        val tempActionSet = tempActionSetForAccessoryUuid(accessoryUuid) ?: return
        tempActionSet.accessory ?: return
        // Both long and float values are set; nothing is written when the set has no brightness
        // action.
        tempActionSet.brightnessAction?.let {
            it.longValue = brightness.toLong()
            it.floatValue = brightness.toFloat()
            writeController?.writeBrightness(tempActionSet.accessory!!, brightness, null)
        }
    }

    /**
     * Observers are notified even when no accessory or on action was found.
     */
    fun setOnForScene(writeController: WriteCommands?, isOn: Boolean, accessoryUuid: String?) {
        val tempActionSet = tempActionSetForAccessoryUuid(accessoryUuid)
        if (tempActionSet?.accessory != null) {
            tempActionSet.onAction?.let {
                it.booleanValue = isOn
                writeController?.writeOnOff(tempActionSet.accessory!!, isOn, null) // Send change to accessory
            }
        }

        // Re-post the current value to notify observers
        accessoryUuidsLiveData.value = accessoryUuidsLiveData.value
    }

    /**
     * Works on the difference between the groups and the request: groups {a, b} with request [b,
     * c] remove a and add c. The uuid list then holds exactly the request, even for accessories
     * that addAccessory could not place in a group.
     */
    fun setSelectedAccessories(accessoryUuids: List<String>) {
        // Find accessories in tempActionSets that are not part of accessoryUuids
        val allAccessories = getSelectedAccessories()
        allAccessories.subtract(accessoryUuids).forEach {
            removeAccessory(it)
        }
        accessoryUuids.subtract(allAccessories).forEach {
            addAccessory(it)
        }

        accessoryUuidsLiveData.value?.clear()
        accessoryUuidsLiveData.value?.addAll(accessoryUuids)

        accessoryUuidsLiveData.value = accessoryUuidsLiveData.value
    }

    /**
     * Only accessories that sit in some room group and have a uuid are counted.
     */
    fun getSelectedAccessories(): Set<String> {
        val accessories = mutableSetOf<String>()
        tempActionSets.forEach {
            it.forEach {
                it.accessory?.uuid?.let {
                    accessories.add(it)
                }
            }
        }
        return accessories
    }

    private fun tempActionSetForAccessoryUuid(accessoryUuid: String?): TemporaryActionSet? {
        var tempActionSet: TemporaryActionSet? = null

        // The labeled run lets return@loop leave both nested forEach loops at the first match; a
        // null uuid matches the first set whose accessory or uuid is null.
        run loop@{
            tempActionSets.forEach {
                it.forEach {
                    if (it.accessory?.uuid == accessoryUuid) {
                        tempActionSet = it
                        return@loop
                    }
                }
            }
        }

        return tempActionSet
    }
    // endregion

    companion object {
        private const val TAG = "NewGroupSceneEditorVM"
    }
}
