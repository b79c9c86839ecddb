/*
 * Realm.Transaction that passes the realm, accessory uuid, context and delete flag to
 * AccessoryDAO.executeDelete when it runs.
 */
package me.jalnerel.jalnerel.models.dao

import android.content.Context
import io.realm.Realm

private class DeleteAccessoryTransaction(
    private val accessoryUUID: String,
    private val context: Context?,
    private val delete: Boolean
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        AccessoryDAO.executeDelete(realm, accessoryUUID, context, delete)
    }

}
