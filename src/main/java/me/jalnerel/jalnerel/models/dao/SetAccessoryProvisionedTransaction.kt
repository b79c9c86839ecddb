/*
 * Realm transaction that marks as provisioned the first non-deleted Accessory where any
 * characteristic under any of its services has a stringValue equal to the serial number.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class SetAccessoryProvisionedTransaction(private val serialNumber: String): Realm.Transaction {

    /**
     * Only one Accessory is updated, even if several share that serial number.
     */
    override fun execute(realm: Realm) {
        (realm.where(Accessory::class.java)
                .equalTo("services.characteristics.stringValue", serialNumber).equalTo("deleted", false)
                .findFirst())?.apply {
            isProvisioned = true
        }
    }
}
