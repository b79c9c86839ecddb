/*
 * Realm transaction that renames the Accessory matching the uuid. If no row matches, findFirst
 * yields null and nothing is written.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class RenameAndSaveAsyncTransaction(private val name: String, private val uuid: String): Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java).equalTo("uuid", uuid).findFirst()?.apply {
            // The labelled this refers to the constructor's name, not the Accessory's own name
            // field.
            name = this@RenameAndSaveAsyncTransaction.name
        }
    }
}
