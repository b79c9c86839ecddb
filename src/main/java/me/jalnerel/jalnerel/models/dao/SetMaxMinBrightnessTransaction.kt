/*
 * Realm transaction that saves the user's max and min brightness on the Accessory matching the
 * uuid. It stores the pair without checking that min is below max.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class SetMaxMinBrightnessTransaction(private val deviceUUID: String, private val max: Int, private val min: Int) : Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java).equalTo("uuid", deviceUUID).findFirst()?.run {
            userMaxBrightness = max
            userMinBrightness = min
        }
    }
}
