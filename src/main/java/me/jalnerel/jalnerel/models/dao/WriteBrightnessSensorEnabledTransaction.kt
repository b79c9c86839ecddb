/*
 * Realm transaction that turns the brightness sensor on or off, through its setter, for the
 * Accessory matching the uuid. An unknown uuid writes nothing.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class WriteBrightnessSensorEnabledTransaction(private val uuid: String, private val enabled: Boolean): Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java).equalTo("uuid", uuid).findFirst()?.apply {
            setIsBrightnessSensorEnabled(enabled)
        }
    }
}
