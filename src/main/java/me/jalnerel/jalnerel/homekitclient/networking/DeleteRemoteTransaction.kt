/*
 * Deletes every Remote whose uuid matches; if no row matches, nothing is deleted and no error is
 * raised.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.models.Remote

internal class DeleteRemoteTransaction(val remoteUUID: String) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.where(Remote::class.java)
                .equalTo("uuid", remoteUUID)
                .findAll()
                .deleteAllFromRealm()
    }
}
