/*
 * Realm transaction that sets reachability on every non-deleted Accessory sharing one pairing id.
 * Each change is also counted as a session connect or disconnect.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class SetAllReachableTransaction(private val accessoryId: String, private val reachable: Boolean): Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(Accessory::class.java)
                .equalTo("accessoryPairingId", accessoryId)
                .equalTo("deleted", false)
                .findAll()?.let { accessoryList ->
                    accessoryList.forEach { accessory ->
                        if (!reachable) {
                            // The counter grows on every call, even when the accessory was already
                            // unreachable, so each repeated report is counted.
                            accessory.incrementSessionDisConnects()
                            accessory.isReachable = false
                        } else {
                            accessory.incrementSessionConnects()
                            accessory.isReachable = true
                        }
                    }
                }
    }
}
