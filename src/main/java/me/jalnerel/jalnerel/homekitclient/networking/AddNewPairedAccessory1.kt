/*
 * Saves the given accessory when Realm runs this transaction, inserting it or updating the stored
 * copy.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

internal class AddNewPairedAccessory1(private val accessory: Accessory) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.copyToRealmOrUpdate(accessory)
    }
}
