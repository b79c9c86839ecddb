package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import me.jalnerel.jalnerel.Constants

internal class SaveAnimationFailureCallback(private val cont: Continuation<Constants.FAILURE_REASON?>)
                                            : (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(error: Constants.FAILURE_REASON) {
        // The reason comes back as a normal result value, not as an exception.
        cont.resume(error)
    }
}
