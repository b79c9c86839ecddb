/*
 * Realm transaction success callback that resumes the suspended caller with true once the
 * asynchronous transaction has completed.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import kotlin.Result
import kotlin.coroutines.Continuation

private class ChangeRoomOnSuccess(
    private val cont: Continuation<Boolean>,
    private val newRoomUUID: String?,
    private val uuid: String
) : Realm.Transaction.OnSuccess {
    override fun onSuccess() {
        cont.resumeWith(Result.success(true))
    }
}
