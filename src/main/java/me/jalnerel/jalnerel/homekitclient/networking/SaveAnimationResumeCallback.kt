package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class SaveAnimationResumeCallback(private val cont: Continuation<Any?>): () -> Unit {
    override fun invoke() {
        // Resumes with null, so a null result means success.
        cont.resume(null)
    }
}
