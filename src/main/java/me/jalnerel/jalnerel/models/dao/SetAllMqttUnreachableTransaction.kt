/*
 * Singleton Realm transaction that clears the MQTT-connected flag on every Accessory not marked
 * deleted. Deleted rows keep their flag.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

object SetAllMqttUnreachableTransaction : Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java)
                .equalTo("deleted", false)
                .findAll()
                .forEach { accessory -> accessory.isMQTTConnected = false }
    }
}
