/*
 * Error callback for the room update that ignores the thrown error.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm

internal object UpdateRoomsErrorHandler: Realm.Transaction.OnError{
    override fun onError(e: Throwable) {}
}
