/*
 * Function-typed action that passes its accessory uuid, context and delete flag to
 * AccessoryDAO.executeDelete, inside whichever realm it is invoked with.
 */
package me.jalnerel.jalnerel.models.dao

import android.content.Context
import io.realm.Realm
import kotlin.coroutines.Continuation

private class DeleteAccessoryAction(
    private val continuation: Continuation<Unit>,
    private val accessoryUUID: String,
    private val context: Context?,
    private val delete: Boolean
) : (Realm) -> Unit {
    override fun invoke(realm: Realm) {
        AccessoryDAO.executeDelete(realm, accessoryUUID, context, delete)
    }
}
