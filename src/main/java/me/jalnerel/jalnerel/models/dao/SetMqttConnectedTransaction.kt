/*
 * Realm transaction that sets the MQTT-connected flag on one Accessory found by uuid. It does
 * nothing when that Accessory is absent or marked deleted.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class SetMqttConnectedTransaction(private val connected: Boolean, private val accessoryUUID: String): Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java)
                .equalTo("uuid", accessoryUUID)
                .equalTo("deleted", false)
                .findFirst()?.apply {
                    isMQTTConnected = connected
                }
    }
}
