/*
 * Stores action sets (scenes) in the default Realm: it soft-deletes one, links one to the current
 * home, and brings a scene's actions in line with the checked accessories. Each method opens the
 * default Realm with use, so the instance closes when its transaction ends. deleteIfValid and save
 * suspend on executeTransactionCoroutine, while saveScene blocks in executeTransaction. Home,
 * ActionSet and Action records are all matched on their "uuid" field.
 */
package me.jalnerel.jalnerel.groupsceneeditor.util

import io.realm.Realm
import kotlin.io.use
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper

object ActionSetDAO {
    suspend fun deleteIfValid(
        actionSet: ActionSet
    ) {
        // Action sets without a uuid are ignored. The stored copy is fetched again by uuid inside
        // the transaction and flagged through setDeleted instead of being removed with
        // deleteFromRealm.
        val uuid = actionSet.uuid ?: return
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { realm ->
                realm.where(ActionSet::class.java)
                    .equalTo("uuid", uuid).findFirst()?.setDeleted(true, isRealmManagedObject = true)
            }
        }
    }

    suspend fun save(actionSet: ActionSet) {
        // The current home id is read before any transaction. If no Home matches it, both branches
        // below leave the Realm unchanged.
        val homeUUID = HomeDAO.currentHomeID()
        Realm.getDefaultInstance().use {
            // A managed set is fetched again by uuid and only its home link changes. An unmanaged
            // set gets its home first and is then copied in, which inserts it or overwrites the
            // stored record with the same key.
            if (actionSet.isManaged())
                // A managed set whose uuid is null is left untouched.
                actionSet.uuid?.let { uuid ->
                    it.executeTransactionCoroutine { transaction ->
                        transaction.where(Home::class.java)
                            .equalTo("uuid", homeUUID).findFirst()?.let { home ->
                                transaction.where(ActionSet::class.java)
                                    .equalTo("uuid", uuid).findFirst()?.home =
                                    home
                            }
                    }
                }
            else
                it.executeTransactionCoroutine { transaction ->
                    transaction.where(Home::class.java)
                        .equalTo("uuid", homeUUID).findFirst()?.let { home ->
                            actionSet.home = home
                            transaction.copyToRealmOrUpdate(actionSet)
                        }
                }
        }
    }

    /**
     * Every accessory uuid must have an entry in checkedAccessories, or the !! throws.
     * scene.actions must be non-null whenever an action is added.
     */
    fun saveScene(scene: ActionSet, accessoryList: List<List<Accessory>>, accessoriesInScene: List<String>, checkedAccessories: HashMap<String, Boolean>) {
        Realm.getDefaultInstance().use {
            it.executeTransaction { transaction ->
                for (accessoryGroup in accessoryList)
                    for (accessory in accessoryGroup)
                        // An accessory that is checked but not in accessoriesInScene gets new
                        // actions. One that is unchecked but listed in the scene loses its
                        // actions. Accessories where checked state and scene membership agree are
                        // skipped.
                        if (checkedAccessories[accessory.uuid]!! && !accessoriesInScene.contains(accessory.uuid)) {
                            val characteristics = if (accessory.isLightPanel)
                                arrayOf("25", "8", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
                            else if (accessory.isLight)
                                arrayOf("25", "8", "13", "2F", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")
                            else null
                            // Accessories that are neither light panels nor lights leave
                            // characteristics null, and this loop then adds nothing.
                            for (characteristic in characteristics.orEmpty()) {
                                // The panel-specific type is not looked up; all others come from service "43"
                                val matchedCharacteristic = if (characteristic != "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
                                    accessory.getCharacteristic(
                                        "43", characteristic
                                    )
                                else null
                                // Each action takes all five value fields from the
                                // characteristic's current value, so the scene keeps the
                                // accessory's present state.
                                if (matchedCharacteristic != null) {
                                    val action = Action()
                                    action.characteristic = matchedCharacteristic
                                    action.floatValue = matchedCharacteristic.floatValue
                                    action.booleanValue = matchedCharacteristic.booleanValue
                                    action.longValue = matchedCharacteristic.longValue
                                    action.byteArrayValue = matchedCharacteristic.byteArrayValue
                                    action.stringValue = matchedCharacteristic.stringValue
                                    scene.actions!!.add(action)
                                    it.copyToRealmOrUpdate(action)
                                }
                            }
                            // The scene is written again after each accessory that gains actions.
                            it.copyToRealmOrUpdate(scene)
                        } else if (!checkedAccessories[accessory.uuid]!! && accessoriesInScene.contains(accessory.uuid)) {

                                // Actions that are no longer valid are skipped. Each remaining
                                // action whose characteristic belongs to this accessory is looked
                                // up by uuid and deleted from the Realm.
                                scene.actions?.forEach { action ->
                                    if (action.isValid && CharacteristicHelper.getAccessoryForCharacteristic(it, action.characteristic)?.uuid == accessory.uuid && action.isValid)
                                        transaction.where(Action::class.java).equalTo("uuid", action.uuid).findFirst()
                                            ?.deleteFromRealm()
                                }

                        }
            }
        }
    }


}
