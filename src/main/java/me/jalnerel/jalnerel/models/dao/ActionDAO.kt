/*
 * Reconciles Realm Action records with synced data and with local pairing. Synced actions either
 * refresh matching stored actions or become unpaired placeholders. Saving a paired action first
 * lets unpaired placeholders with the same serial, instance ids and action set take it over. Every
 * method writes through the passed Realm, so callers must already hold its write transaction.
 */
package me.jalnerel.jalnerel.models.dao

import android.util.Log
import io.realm.Realm
import java.util.Date
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet

object ActionDAO {

    fun updateActionFromSync(action: Action, actionSet: ActionSet, realm: Realm, updatedAt: Date?, isNewObject: Boolean) {
        Log.e("asdfHomeSyncV2","saving action " + action.unpairedDeviceID + " " + action.unpairedIid)
        // Builds an unpaired copy from the synced fields, and also marks the whole action set as
        // unpaired.
        fun createNewAction() {
            Log.e("asdfHomeSyncV2","create new action")
            actionSet.setIsPaired(false)
            val newAction = Action()
            newAction.isPaired = false
            newAction.unpairedSerial = action.unpairedSerial
            newAction.unpairedIid = action.unpairedIid
            newAction.unpairedAid = action.unpairedAid
            newAction.unpairedValue = action.unpairedValue
            newAction.actionSet = actionSet
            newAction.updatedAt = updatedAt
            realm.copyToRealmOrUpdate(newAction)
            actionSet.actions?.add(newAction)
        }

        // A stored action matches when it belongs to the paired accessory of this serial,
        // or is still unpaired and carries the same serial
        fun matches(a: Action): Boolean {
            // The accessory lookup runs once for each candidate. With no live accessory or no
            // pairing id, only unpaired actions with the same serial match.
            val accessory = realm.where(Accessory::class.java).equalTo("services.characteristics.stringValue", action.unpairedSerial ?: "").equalTo("deleted", false).findFirst()
            Log.e("asdfHomeSyncV2","accessory is null : " + (accessory == null).toString())
            val pairingId = accessory?.accessoryPairingId

            return if (pairingId == null) {
                a.unpairedSerial == action.unpairedSerial && !a.isPaired
            } else {
                // A characteristic uuid that contains the pairing id ties the action to that
                // accessory, even when its serial differs.
                if (a.characteristic?.uuid?.contains(pairingId) == true) {
                    true
                } else {
                    a.unpairedSerial == action.unpairedSerial && !a.isPaired
                }
            }
        }

        if (isNewObject) {
            createNewAction()
        } else {
            // Candidates share the synced instance id, either through their characteristic or
            // through their unpaired field.
            val list = actionSet.actions?.filter {
                it.characteristic?.characteristicInstanceId ==
                        action.unpairedIid ||
                        it.unpairedIid == action.unpairedIid
            }?.filter {
                matches(it)
            }
            if (list.isNullOrEmpty()) {
                createNewAction()
            } else {
                for (savedAction in list) {
                    // A missing stored time counts as 0, and only a strictly newer time wins.
                    // Stored 1000 with incoming 2000 updates; equal times or a null updatedAt
                    // leave the action untouched.
                    if (updatedAt != null && (savedAction.updatedAt?.time ?: 0L) < updatedAt.time) {
                        Log.e("asdfHomeSyncV2","action saving " + savedAction)
                        savedAction.updatedAt = updatedAt
                        savedAction.value = action.value
                        savedAction.isPaired = true
                        savedAction.setValueParseString(action.unpairedValue)
                        Log.e("asdfHomeSyncV2","action saving " + savedAction)
                        realm.copyToRealmOrUpdate(savedAction)
                    }
                }
            }
        }
    }

    /**
     * Removes actions bound to the accessory's characteristics, then unpaired actions whose serial
     * contains its id. The second step runs only when that id is not blank. accessory.uuid must be
     * non-null.
     */
    fun deleteAllFromAccessory(accessory: Accessory, realm: Realm) {
        realm.where(Action::class.java).contains("characteristic.uuid", accessory.uuid!!).findAll().deleteAllFromRealm()
        if (Accessory.getJalnerelId(accessory).isNotBlank()) realm.where(Action::class.java).contains("unpairedSerial", Accessory.getJalnerelId(accessory)).findAll().deleteAllFromRealm()
    }

    fun saveActionToRealm(action: Action, accessory: Accessory, actionSet: ActionSet, realm: Realm) : Action {
        // The fallback strings keep the query arguments non-null when the action has no
        // characteristic or action set. An existing action for the same characteristic and set is
        // simply overwritten.
        if (realm.where(Action::class.java).contains("characteristic.uuid", action.characteristic?.uuid ?: "uncontained characterstic").contains("actionSet.uuid", action.actionSet?.uuid ?: "uncontained actionSet").count() > 0) {
            //Save everything normally
            return realm.copyToRealmOrUpdate(action)
        } else {
            // Placeholders for this accessory, instance ids and action set take the incoming
            // characteristic and value, and become paired if the accessory is.
            val unpaired = realm.where(Action::class.java).contains("unpairedSerial", if (Accessory.getJalnerelId(accessory).isNotBlank()) Accessory.getJalnerelId(accessory) else "uncontained device")
                    .equalTo("unpairedIid", action.characteristic?.characteristicInstanceId)
                    .equalTo("unpairedAid", action.characteristic?.accessoryInstanceId)
                    .equalTo("isPaired", false)
                    .equalTo("actionSet.uuid", actionSet.uuid).findAll()
            for (unpairedAction in unpaired) {
                unpairedAction.isPaired = accessory.isPaired()
                unpairedAction.characteristic = action.characteristic
                unpairedAction.characteristic?.value = action.value
                unpairedAction.value = action.value
                if (unpairedAction.actionSet == null) {
                    unpairedAction.actionSet = action.actionSet
                }
            }

            // The query already required the same action set uuid, and each result was just given
            // the incoming characteristic. So a matching placeholder is returned instead of saving
            // the action; with none, the action is stored as given.
            var alreadyPaired: Action? = null
            for (unpairedAction in unpaired) {
                if (unpairedAction.characteristic?.uuid == action.characteristic?.uuid) {
                    if (unpairedAction.actionSet?.uuid == actionSet.uuid) {
                        alreadyPaired = unpairedAction
                        break
                    }
                }
            }

            if (alreadyPaired != null) {
                return alreadyPaired
            } else {
                return realm.copyToRealmOrUpdate(action)
            }
        }
    }

}
