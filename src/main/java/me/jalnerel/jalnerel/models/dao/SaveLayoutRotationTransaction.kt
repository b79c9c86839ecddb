/*
 * Realm transaction that records a cached layout rotation on the Accessory matching the uuid. The
 * Int is stored as given, with no range check.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class SaveLayoutRotationTransaction(private val rotation: Int, private val uuid: String): Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java).equalTo("uuid", uuid)
                .findFirst()?.apply {
                    cachedLayoutRotation = rotation
                }
    }
}
