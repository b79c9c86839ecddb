/*
 * Keeps an in-memory list of actions for one accessory, finds actions by the type string of their
 * characteristic, and writes the whole list to the default Realm. Each named getter and
 * getActionForCharacteristic scans the list in order. Each returns the first action whose
 * characteristic type equals the string it checks, or null when none matches.
 */
package me.jalnerel.jalnerel.models

import io.realm.Realm
import java.util.ArrayList

class TemporaryActionSet(var accessory: Accessory?) {
    var actions: MutableList<Action>? = ArrayList()

    val onAction: Action?
        get() {
            // This throws if actions was set to null, or if a checked action has a null
            // characteristic before a match is found. When two actions share a type, the earlier
            // one wins.
            for (action in actions!!) {
                if (action.characteristic!!.type == "25") {
                    return action
                }
            }

            return null
        }

    val brightnessAction: Action?
        get() {
            for (action in actions!!) {
                if (action.characteristic!!.type == "8") {
                    return action
                }
            }

            return null
        }

    val hueAction: Action?
        get() {
            for (action in actions!!) {
                if (action.characteristic!!.type == "13") {
                    return action
                }
            }

            return null
        }

    val temperatureAction: Action?
        get() {
            for (action in actions!!) {
                if (action.characteristic!!.type == "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD") {
                    return action
                }
            }

            return null
        }

    val saturationAction: Action?
        get() {
            for (action in actions!!) {
                if (action.characteristic!!.type == "2F") {
                    return action
                }
            }

            return null
        }

    fun getActionForCharacteristic(characteristicType: String): Action? {
        for (action in actions!!) {
            if (action.characteristic!!.type == characteristicType) {
                return action
            }
        }

        return null
    }

    fun saveActions() {
        // use closes the Realm instance after executeTransaction, which runs the block
        // synchronously on the calling thread.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // The local copy lets the null check smart-cast the mutable property before it is
                // passed to copyToRealmOrUpdate.
                val actions = this.actions
                if (actions != null) {
                    realm.copyToRealmOrUpdate(actions)
                }
            }
        }
    }
}
