package me.jalnerel.jalnerel.utilities

import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull

fun <T> List<T>.copy(i: Int, value: T): List<T> {
    val newList = this.toMutableList()
    // Throws if i is out of range; the receiver is never modified.
    newList[i] = value
    return newList
}

fun <T> Flow<T>.observeInLifecycle(lifecycleOwner: LifecycleOwner): FlowObserver<T> =
    FlowObserver(lifecycleOwner, this) { }

/**
 * Runs [block] with a timeout, retrying with exponential backoff until it yields a non-null
 * result or the attempts run out. The last attempt's result is returned as is.
 */
suspend inline fun <T> launchWithTimeoutAndRetry(
    numAttempts: Int = 3,
    initialDelayMillis: Long = 100,
    maxDelayMillis: Long = 1000,
    timeoutMillis: Long = 3000,
    factor: Double = 2.0,
    noinline block: suspend () -> T
): T? {
    var currentDelay = initialDelayMillis
    repeat(numAttempts) { attempt ->
        val result = withTimeoutOrNull(timeoutMillis) { block() }
        // A timeout and a null result both count as failure.
        if (attempt == numAttempts - 1 || result != null) {
            return result
        }
        delay(currentDelay)
        // With defaults the waits are 100 then 200 ms; longer runs double up to the 1000 ms cap.
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelayMillis)
    }
    // Reached only when numAttempts is zero or negative.
    return null
}
