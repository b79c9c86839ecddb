/*
 * Reads and edits the ActionSet records in Realm for the current home, mostly treating a set
 * flagged "deleted" as gone. Read methods open the default Realm, query it, and return detached
 * copies so results outlive the instance that `use` closes. Write methods run inside async or
 * coroutine transactions and work on the managed objects of that transaction's Realm. Several
 * writes rebuild each set's paired flag by AND-ing over its actions and soft-delete sets left
 * empty or without a home.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.SimpleScene
import java.util.Date
import kotlin.jvm.JvmStatic

object ActionSetDAO {

    /**
     * Returns null, not an empty list, when the animation has no accessory UUID or that accessory
     * is not found. Otherwise it returns the current home's live sets that have an action for that
     * accessory whose string value equals the animation name.
     */
    fun getActionSetFromAnimation(animation: Animation): List<ActionSet>? {
        Realm.getDefaultInstance().use { realm ->
            val allActionSets: RealmResults<ActionSet> = realm.where(ActionSet::class.java).equalTo("home.uuid", HomeDAO.currentHomeID()).equalTo("deleted", false).findAll()
            val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(animation.accessoryUuid ?: return null) ?: return null
            // The filter runs on managed objects. Copying the survivors detaches them so callers
            // can read them after the Realm closes.
            return realm.copyFromRealm(allActionSets.filter { it.getAllActionForAccessories(accessory, it).any { it.stringValue == animation.name } })
        }
    }

    /**
     * Same lookup as the animation variant, but it matches on the name of the action's simple
     * scene.
     */
    fun getActionSetFromSimpleSceneName(scene: SimpleScene): List<ActionSet>? {
        Realm.getDefaultInstance().use { realm ->
            val allActionSets: RealmResults<ActionSet> = realm.where(ActionSet::class.java).equalTo("home.uuid", HomeDAO.currentHomeID()).equalTo("deleted", false).findAll()
            val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(scene.accessoryUuid ?: return null) ?: return null
            return realm.copyFromRealm(allActionSets.filter { it.getAllActionForAccessories(accessory, it).any { it.simpleScene?.name == scene.name } })
        }
    }

    /**
     * The check only covers sets in the current home that are not deleted. A name used in another
     * home, or by a deleted set, still counts as unique.
     */
    fun nameIsUnique(name: String): Boolean {
        Realm.getDefaultInstance().use { realm ->
            return realm.where(ActionSet::class.java).equalTo("home.uuid", HomeDAO.currentHomeID()).equalTo("name", name).equalTo("deleted", false).findAll().size == 0
        }
    }

    fun getActionSetCopyFromUUID(uuid: String): ActionSet? {
        Realm.getDefaultInstance().use { realm ->
            val actionSet: ActionSet? =
                realm.where(ActionSet::class.java)
                    .equalTo("uuid", uuid)
                    .equalTo("deleted", false)
                    .findFirst()

            // The copy is taken while the Realm is open. The loop below still reads the managed
            // `actionSet`, because the managed accessories must be copied separately.
            val returnSet  = if(actionSet != null) {realm.copyFromRealm(actionSet)} else null

            // Attach unmanaged accessory copies to the copied actions
            actionSet?.actions?.forEachIndexed { index, action ->
                action.characteristic?.accessory?.apply {
                    // The copied list keeps the managed order, so `index` selects the matching
                    // copied action. The size check guards against the copy being shorter.
                    returnSet?.actions?.let { actions ->
                        if (index < actions.size) {
                            actions[index]?.characteristic?.accessoryCopy = realm.copyFromRealm(this)
                        }
                    }
                }
            }


            return returnSet
        }
    }



    /**
     * This lookup does not filter on the deleted flag.
     */
    fun isOnlyDeviceInSet(deviceId: String, actionSetID: String): Boolean {
        Realm.getDefaultInstance().use { realm ->
            val actionSet: ActionSet? =
                realm.where(ActionSet::class.java)
                    .equalTo("uuid", actionSetID).findFirst()

            return if (actionSet != null) {
                // The elvis binds before `>=`. With 3 actions all on the device it returns true;
                // with 2 of 3 it returns false. A null action list compares against 0, so it
                // returns true.
                actionSet.getActionsForAccessoryUUID(deviceId).size >= actionSet.actions?.size?:0
            } else {
                false
            }
        }
    }

    /**
     * The write is queued asynchronously, so the method returns before it commits. The set is
     * looked up by name only, with no home scope. If no set matches, nothing is stored.
     */
    fun addAnimationToActionSet(animName: String?, accessoryUUID: String) {
        Realm.getDefaultInstance().use {realm->
            realm.executeTransactionAsync {
                val accessory: Accessory? = it.where(Accessory::class.java).equalTo("uuid", accessoryUUID).equalTo("deleted", false).findFirst()
                val actionSet: ActionSet? = it.where(ActionSet::class.java).equalTo("name", animName).equalTo("deleted", false).findFirst()
                val action = Action()
                // If the accessory is missing, the action is still added, with a null
                // characteristic.
                action.characteristic = accessory?.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
                action.value = animName
                actionSet?.actions?.add(action)
                actionSet?.let { it1 -> it.copyToRealmOrUpdate(it1) }
            }
        }
    }

    fun deleteAnimationFromActionSets(animName: String, deviceId: String) {
        Realm.getDefaultInstance().use {realm->
            realm.executeTransactionAsync {
                val actionSets: RealmResults<ActionSet> = it.where(ActionSet::class.java).equalTo("deleted", false).findAll()
                for (actionSet in actionSets) {
                    val actions = actionSet.actions
                    // A set is touched only if some action has both this value and this device.
                    // For example, a set with actions (anim A, dev 1) and (anim B, dev 1) loses
                    // both actions when A is removed from dev 1, because every action of that
                    // device is deleted.
                    if (actions?.any { it.value == animName && it.characteristic?.accessoryUuid == deviceId }?:false) {
                        actions?.forEach {
                            if (it.characteristic?.accessoryUuid == deviceId){
                                it.delete()
                            }
                        }
                    }
                    // This runs for every scanned set, matched or not, so sets that are already
                    // empty or homeless are also soft-deleted here.
                    if (actions?.isEmpty() == true || actionSet.home == null) {
                        actionSet.setDeleted(true, true)
                    }
                }
            }
        }
    }

    fun deleteEmptyActionSets() {
        Realm.getDefaultInstance().use {realm->
            realm.executeTransactionAsync {
                val actionSets: RealmResults<ActionSet> = it.where(ActionSet::class.java).equalTo("deleted", false).findAll()
                for (actionSet in actionSets) {
                    var paired = true
                    // The loop walks backwards, so deleting an action does not shift the indexes
                    // still to be visited.
                    for (i in (actionSet.actions?.size ?: 0) - 1 downTo 0) {
                        actionSet.actions?.get(i)?.let { action ->
                            if (action.unpairedDeviceID.length > 6 && action.unpairedSerial != null) {
                                val accessory: Accessory? = AccessoryRealmFinder.findAccessoryCopyFromDeviceID(action.unpairedDeviceID)
                                if (accessory == null) {
                                    action.deleteFromRealm()
                                } else {
                                    // One unpaired accessory makes the whole set unpaired.
                                    paired = accessory.isPaired() && paired
                                }
                            }
                        }
                    }
                    actionSet.setIsPaired(paired)
                    if (actionSet.actions?.isEmpty() == true || actionSet.home == null) {
                        actionSet.setDeleted(true, true)
                    }
                }
            }
        }
    }

    //suspend functions
    suspend fun deleteActionSet(uuid: String?) {
        // This lookup has no deleted filter. An unknown UUID simply does nothing.
        Realm.getDefaultInstance().use {realm->
            realm.executeTransactionCoroutine {
                val actionSet: ActionSet? = it.where(ActionSet::class.java).equalTo("uuid", uuid).findFirst()
                actionSet?.setDeleted(true, true)
            }
        }
    }

    suspend fun deleteActionsInternal(deviceId: String?, actionSetID: String?) {
        Realm.getDefaultInstance().use {realm->
            realm.executeTransactionCoroutine {
                val actionSet: ActionSet? = it.where(ActionSet::class.java).equalTo("uuid", actionSetID).findFirst()
                // Matches are gathered first and deleted afterwards, so the action list is not
                // changed while `forEach` walks it.
                val actions: MutableList<Action> = ArrayList()
                actionSet?.actions?.forEach {
                    // An action matches if its characteristic belongs to the device. An unpaired
                    // action also matches if the given ID contains its unpaired device ID.
                    if (it.characteristic?.accessoryUuid == deviceId || (!it.isPaired && deviceId?.contains(it.unpairedDeviceID) ==true)) {
                        actions.add(it)
                    }
                }
                actions.forEach { it.deleteFromRealm() }
                // Soft-deletes the set only when no actions remain. Otherwise the paired flag is
                // recomputed from the remaining actions.
                if (actionSet != null && actionSet.actions?.size == 0) {
                    actionSet.setDeleted(true, true)
                } else {
                    var paired = true
                    actionSet?.actions?.forEach {
                        paired = paired && it.isPaired
                    }
                    actionSet?.setIsPaired(paired)
                }
                // The timestamp is set even when the set was just soft-deleted.
                actionSet?.updatedAt = Date()
            }
        }
    }

    /**
     * Retries binding for sets whose paired flag is false. It runs as an async transaction, so
     * callers do not wait for it.
     */
    @JvmStatic
    fun pairActionSets() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync {
                val actionSets: RealmResults<ActionSet> = it.where(ActionSet::class.java).equalTo("isPaired", false).findAll()
                for (actionSet in actionSets) {
                    var paired = true
                    val actions: RealmList<Action> = actionSet.actions ?: RealmList()
                    // Iterates over a snapshot because `deleteFromRealm` below removes items from
                    // the live list.
                    for (action in actions.toList()) {
                        // A characteristic matches when its instance ID equals the action's
                        // unpaired IID and its uuid contains the text of the unpaired AID.
                        val accessory: Characteristic? = it.where(Characteristic::class.java).equalTo("characteristicInstanceId", action.unpairedIid).contains("uuid", action.unpairedAid.toString()).findFirst()
                        if (accessory != null) {
                            action.characteristic = accessory
                            if (action.unpairedDeviceID.length > 6 && action.unpairedSerial != null) {
                                val copy: Accessory? = AccessoryRealmFinder.findAccessoryCopyFromDeviceID(action.unpairedDeviceID)
                                action.setValueParseString(action.stringValue)
                                if (copy == null) {
                                    action.deleteFromRealm()
                                } else {
                                    action.isPaired = copy.isPaired()
                                }
                            }
                        } else {
                            // The set's flag depends only on whether every action found a
                            // characteristic. An action's own `isPaired` value set above does not
                            // lower it.
                            paired = false
                        }
                    }
                    actionSet.setIsPaired(paired)
                }
            }
        }
    }

    /**
     * Stores the given name without checking uniqueness; `nameIsUnique` is separate and is not
     * called here.
     */
    suspend fun renameActionSet(uuid: String?, trim: String?) {
        Realm.getDefaultInstance().use {realm->
            realm.executeTransactionCoroutine {
                val actionSet: ActionSet? = it.where(ActionSet::class.java).equalTo("uuid", uuid).findFirst()
                actionSet?.name = trim
            }
        }

    }


}
