/*
 * Updates an accessory's reachability flag as a Realm transaction, applied when Realm runs execute
 * inside its write transaction.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

internal class SetReachableTransaction(private val accessory: Accessory, private val isReachable: Boolean)
    : Realm.Transaction {
    override fun execute(realm: Realm) {
        accessory.isReachable = isReachable
    }
}
