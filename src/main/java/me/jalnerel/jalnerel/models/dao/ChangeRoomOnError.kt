/*
 * Realm transaction error callback that resumes the suspended caller with false, discarding the
 * exception, so the failure is reported as a result rather than thrown.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import kotlin.Result
import kotlin.coroutines.Continuation

private class ChangeRoomOnError(
    private val cont: Continuation<Boolean>,
    private val newRoomUUID: String?,
    private val uuid: String
) : Realm.Transaction.OnError {
    override fun onError(e: Throwable) {
        cont.resumeWith(Result.success(false))
    }
}
