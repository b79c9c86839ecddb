package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import me.jalnerel.jalnerel.Constants

internal class SaveAnimationResumeCallback(private val cont: Continuation<Constants.FAILURE_REASON?>): () -> Unit {
    override fun invoke() {
        // Resumes with null, so a null result means success.
        cont.resume(null)
    }
}
