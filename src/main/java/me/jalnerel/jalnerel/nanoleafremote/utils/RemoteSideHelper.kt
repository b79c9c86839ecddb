/*
 * Reads and edits RemoteSide records in the default Realm, finding each one by its "uuid" field.
 * Every method opens its own Realm instance and lets use close it when the block ends. Reads
 * return a detached copy. Writes run inside a transaction, either asynchronous or suspending.
 */
package me.jalnerel.jalnerel.nanoleafremote.utils

import io.realm.Realm
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.RemoteSide
import me.jalnerel.jalnerel.models.RemoteSideAction

object RemoteSideHelper {
    fun getCopyFromUUID(uuid:String?):RemoteSide? {
        val realm = Realm.getDefaultInstance()
        realm.use {
            // If no record matches, null is returned before any copy is made.
            val remoteSide = it.where(RemoteSide::class.java).equalTo("uuid",uuid).findFirst() ?: return null
            // copyFromRealm detaches the object, so the caller can still read it after use closes
            // the Realm.
            return it.copyFromRealm(remoteSide)
        }
    }

    fun changeNicknameAndSave(uuid: String,nickname:String) {
        val realm = Realm.getDefaultInstance()
        realm.use {
            it.executeTransactionAsync { realm ->
                val remoteSide = realm.where(RemoteSide::class.java).equalTo("uuid",uuid).findFirst()
                // If no record matches, nothing is written and no error is raised.
                remoteSide?.nickname = nickname
            }
        }
    }

    suspend fun remoteSideActionCallback(uuid: String?, actionUuid: String?, animationName:String?) {
        val realm = Realm.getDefaultInstance()
        realm.use {
            it.executeTransactionCoroutine { realm ->
                val remoteSide = realm.where(RemoteSide::class.java).equalTo("uuid",uuid).findFirst()
                val remoteSideAction = realm.where(RemoteSideAction::class.java).equalTo("uuid",actionUuid).findFirst()
                // The side and the action are looked up separately, so if one is missing the other
                // still gets the new animation name.
                remoteSide?.animName = animationName
                remoteSideAction?.animationName = animationName
            }
        }
    }
}
