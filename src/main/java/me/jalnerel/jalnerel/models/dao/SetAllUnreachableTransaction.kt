/*
 * Singleton Realm transaction that marks every non-deleted Accessory unreachable. It leaves
 * session counters and the MQTT flag untouched.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

object SetAllUnreachableTransaction : Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java)
                .equalTo("deleted", false)
                .findAll()
                .forEach { accessory -> accessory.isReachable = false }
    }
}
