/*
 * Realm transaction that sets isUpdating to false on every stored accessory, including deleted
 * ones, and logs each name.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory

internal object MarkAllNotUpdatingTransaction : Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java).findAll().forEach { it ->
            JalnerelLog.d(AccessoryDAO.TAG, "Marking ${it.name} as not updating")
            it.isUpdating = false
        }
    }

}
