/*
 * A (Realm) -> Unit block that sets the name of the Accessory with the given uuid. If no row
 * matches, nothing changes.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import kotlin.coroutines.Continuation
import me.jalnerel.jalnerel.models.Accessory

internal class RenameAndSaveLambda(private val continuation: Continuation<*>, private val name: String, private val uuid: String): (Realm) -> Unit {

    override fun invoke(asyncRealm: Realm) {
        val result = asyncRealm.where(Accessory::class.java).equalTo("uuid", uuid).findFirst()
        result?.name = name
    }
}
