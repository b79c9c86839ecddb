/*
 * Switches to the main dispatcher to delete the accessory with this pairing id through
 * AccessoryDAO, suspending until done.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalnerel.jalnerel.models.dao.AccessoryDAO

suspend fun deleteAccessoryOnMain(pairingId: String, context: Context) {
    withContext(Dispatchers.Main) {
        AccessoryDAO.delete(pairingId, context, false)
    }
}
