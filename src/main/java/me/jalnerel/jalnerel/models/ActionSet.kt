/*
 * Persists a named set of Action records in Realm, each tied to a characteristic of an accessory,
 * and answers which accessories and actions it covers. The setters for home, name, actions and
 * isPaired stamp updatedAt, so any change through them refreshes the timestamp. Lookups open the
 * default Realm instance and close it through use. Deletion methods write to managed objects, so
 * on a managed instance they need an open Realm write transaction.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper
import java.util.Date
import java.util.UUID

open class ActionSet : RealmObject {

    /**
     * Each new instance gets a fresh random uuid and starts paired, and the isPaired setter also
     * sets updatedAt.
     */
    constructor() : super() {
        uuid = UUID.randomUUID().toString()
        updatedAt = Date()
        isPaired = true
    }

    /**
     * Unlike the empty constructor, this one also starts with an empty actions list instead of
     * null.
     */
    constructor(name: String) : super() {
        uuid = UUID.randomUUID().toString()
        this.name = name
        actions = RealmList()
        updatedAt = Date()
        isPaired = true
    }

    @PrimaryKey
    var uuid: String? = null

    var home: Home? = null
        set(value) {
            field = value
            updatedAt = Date()
        }

    @Ignore
    private var homeID: String? = null

    @SerializedName("created_at")
    var createdAt: Date? = null

    @SerializedName("updated_at")
    var updatedAt: Date? = null

    private var deleted: Boolean = false

    var name: String? = null
        set(value) {
            field = value
            updatedAt = Date()
        }

    var isFavorite: Boolean = false

    var cloudID: String? = null

    var actions: RealmList<Action>? = null
        set(value) {
            field = value
            updatedAt = Date()
        }

    var isPaired: Boolean = false
        private set(value) {
            field = value
            updatedAt = Date()
        }

    companion object {
        const val ACTIONSET_UUID_TAG = "ACTIONSET_UUID_TAG"
        const val SCENE_UUID_TAG = "SCENE_UUID_TAG"
    }

    fun getHomeID(): String? {
        return homeID
    }

    fun setHomeID(homeID: String) {
        this.homeID = homeID
    }

    fun isDeleted(): Boolean {
        return deleted
    }

    /**
     * Counts actions whose value equals the set's name and compares that count with the number of
     * distinct accessories. For example, three such actions over three accessories give true. A
     * null actions list gives false.
     */
    fun isDefaultActionSet(): Boolean {
        val actionsForPower = actions?.filter { action ->
            action.value == name
        }
        return actionsForPower != null && actionsForPower.size == getAccessories().size
    }

    /**
     * Requires a non-null actions list. Managed actions read the accessory link and unmanaged ones
     * the copied accessory, and either falls back to a lookup by characteristic. Results keep
     * first-seen order, with duplicates by uuid dropped.
     */
    fun getAccessories(): List<Accessory> {
        Realm.getDefaultInstance().use { realmInstance ->
            val accessories = ArrayList<Accessory>()

            actions!!.forEach {
                var accessory: Accessory?

                if (it.isManaged) {
                    accessory = it.characteristic?.accessory
                } else {
                    accessory = it.characteristic?.accessoryCopy
                }

                if (accessory == null) {
                    accessory = CharacteristicHelper.getAccessoryForCharacteristic(realmInstance, it.characteristic)
                }
                accessory?.let { found ->
                    if (!accessories.map {
                            it.uuid
                        }.contains(found.uuid)) {
                        accessories.add(found)
                    }
                }
            }

            return accessories
        }
    }

    /**
     * Repeated unpairedDeviceIDs collapse in the hash set. Each ID is matched to the first
     * non-deleted Accessory with that cloudDeviceID, and IDs with no match are skipped.
     */
    fun getUnpairedAccessories(): List<Accessory> {
        Realm.getDefaultInstance().use { realmInstance ->
            val accessories = ArrayList<Accessory>()
            this.actions!!.where().equalTo("isPaired", false).findAll().map { it.unpairedDeviceID }
                .toHashSet().forEach {
                    realmInstance.where(Accessory::class.java).equalTo("cloudDeviceID", it).equalTo("deleted", false)
                        .findFirst()?.let { accessory ->
                        accessories.add(accessory)
                    }
                }
            return accessories
        }
    }

    fun getUnpairedAccessoryUUIDFromName(deviceName: String): String? {
        return getUnpairedAccessories().firstOrNull {
            it.name == deviceName
        }?.uuid
    }

    /**
     * Returns false as soon as any accessory resolved through the given realm is a light panel or
     * Essentials. Unresolved accessories are ignored, and an empty list gives true.
     */
    fun hasNonAuroraLights(realm: Realm): Boolean {
        this.actions!!.forEach {
            val accessory = CharacteristicHelper.getAccessoryForCharacteristic(realm, it.characteristic)
            accessory?.let {
                if (it.isLightPanel || it.isEssentials) {
                    return false
                }
            }

        }
        return true
    }

    /**
     * Returns the first paired action whose characteristic uuid matches. A null list or null
     * characteristic gives null.
     */
    fun getActionForCharacteristic(characteristic: Characteristic?): Action? {
        actions?.let { list ->
            characteristic?.let { char ->
                return list.find { action ->
                    action.isPaired && action.characteristic != null && action.characteristic?.uuid == char.uuid
                }

            }

        }
        return null
    }

    /**
     * Collects, in list order, every paired action with a characteristic of the given type. Null
     * input gives an empty list.
     */
    fun getActionsForCharacteristicType(characteristicType: String?): List<Action> {
        val outputList = ArrayList<Action>()
        actions?.let { list ->
            characteristicType?.let { type ->
                list.forEach { action ->
                    if (action.isPaired && action.characteristic != null && action.characteristic?.type == type) {
                        outputList.add(action)
                    }
                }
            }
        }
        return outputList
    }

    /**
     * True only for exactly one accessory with exactly one paired action of each of the three
     * listed characteristic types.
     */
    fun isAnimationSelectScene():Boolean {
        if (this.getAccessories().size == 1) {
            val onActions = this.getActionsForCharacteristicType("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
            val brightnessAction = this.getActionsForCharacteristicType("8")
            val colorModeAction = this.getActionsForCharacteristicType("25")

            if (onActions.size == 1 && brightnessAction.size == 1 && colorModeAction.size == 1) {
                return true
            }
        }
        return false
    }

    fun getActionsForAccessoryUUID(accessoryUUID: String): List<Action> {
        Realm.getDefaultInstance().use { realm ->


            var actionsForAccessory = actions?.filter {
                // First pass: any Essentials action of type "25" on this accessory with
                // booleanValue false wins.
                it.characteristic?.accessoryUuid == accessoryUUID && it.characteristic?.accessory?.isEssentials == true && it.characteristic?.type == "25" && it.booleanValue == false
            } ?: arrayListOf()

            // The fallback keeps an action when its characteristic belongs to the accessory, or
            // when it is unpaired and accessoryUUID contains its unpairedDeviceID. For example, an
            // unpaired action with device ID "x1" is kept for "x1-a". unpairedDeviceID is read
            // only for unpaired actions of other accessories.
            if (actionsForAccessory.isEmpty()) {
                actionsForAccessory = actions?.filter {
                    !(accessoryUUID != it.characteristic?.accessoryUuid && (it.isPaired || !accessoryUUID.contains(it.unpairedDeviceID!!)))
                } ?: arrayListOf()
            }

            // Returns detached copies, so callers can keep them after this Realm instance closes.
            return realm.copyFromRealm(actionsForAccessory)
        }
    }

    /**
     * Reads the actions of the given actionSet, not this one's, as detached copies filtered to the
     * accessory's uuid.
     */
    fun getAllActionForAccessories(accessory: Accessory, actionSet: ActionSet): List<Action> {
        Realm.getDefaultInstance().use { realm ->
            val allChars = actionSet.actions?.let { realm.copyFromRealm(it) } ?: arrayListOf()
            return allChars.filter {
                it.characteristic?.accessoryUuid == accessory.uuid
            }
        }
    }

    fun setDeleted(deleted: Boolean, isRealmManagedObject: Boolean) {
        this.deleted = deleted
        this.updatedAt = Date()

        // Only managed objects lose their actions or get removed, while an unmanaged one just gets
        // the flag and timestamp.
        if (deleted && isRealmManagedObject) {
            this.actions?.let {
                // The loop walks a fixed snapshot while actions are deleted.
                val items = ArrayList(it)
                for (item in items) {
                //remove actions first
                    item.delete()
                }
            }

            //with a non-empty cloudID and a signed-in user, the object stays in realm
            if (this.cloudID == null || this.cloudID?.isEmpty() == true || User.currentUser == null) {
                this.deleteFromRealm()
            }
        }
    }

    fun deleteAccessory(accessoryUUID: String) {

        updatedAt = Date()
        this.actions?.let { list ->
            val actions = ArrayList(list)
            for (action in actions) {
                if(action.isValid) {

                    val hasCharacteristic = action.characteristic != null && action.characteristic!!.isValid
                    // Matching is by substring, so any accessoryUuid containing the given string
                    // counts. Actions whose characteristic is missing or invalid are removed too,
                    // and invalid actions are skipped.
                    if((hasCharacteristic && action.characteristic?.accessoryUuid?.contains(accessoryUUID)== true)) {
                        action.deleteFromRealm()
                    }
                    else if (!hasCharacteristic) {
                        action.deleteFromRealm()
                    }
                }
            }
        }
    }

    fun setIsPaired(paired:Boolean) {
        this.isPaired = paired

    }

    /**
     * distinctBy keeps the first action per characteristic uuid, so uuids [a, b, a, null, null]
     * leave [a, b, null]. The assignment also stamps updatedAt.
     */
    fun removeDuplicateActions() {
        val outList = RealmList<Action>()
        outList.addAll(actions?.distinctBy { it.characteristic?.uuid } ?: listOf())
        actions = outList
    }

}
