/*
 * Realm transaction that stores a layout string as the cached layout data of the Accessory
 * matching the uuid. If no row matches, nothing is written.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class SaveLayoutCacheTransaction(private val layout: String, private val uuid: String): Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java).equalTo("uuid", uuid).findFirst()?.apply {
            cachedLayoutData = layout
        }
    }
}
