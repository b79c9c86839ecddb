/*
 * Writes one field of the Characteristic with a given uuid in a background Realm transaction, and
 * does nothing when no such record exists.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import me.jalnerel.jalnerel.models.Characteristic

object CharacteristicDAO {

    /**
     * Returns before the write runs, so a read made right afterwards may still see the old value.
     */
    fun saveAsync(uuid: String, value: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync { backgroundRealm ->
                backgroundRealm.where(Characteristic::class.java).equalTo("uuid", uuid).findFirst()?.stringValue = value
            }
        }
    }

    fun setNullAsync(uuid: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync { backgroundRealm ->
                backgroundRealm.where(Characteristic::class.java).equalTo("uuid", uuid).findFirst()?.value = null
            }
        }
    }

}
