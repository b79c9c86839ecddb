/*
 * Ties a flow's collection to a lifecycle. The init block registers an observer that, on each
 * ON_START, launches a coroutine collecting every value into the collector, and on ON_STOP cancels
 * it, so collection starts afresh after each restart.
 */
package me.jalnerel.jalnerel.utilities

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects [flow] into [collector] while [lifecycleOwner] is started; stopping cancels the collection.
 */
class FlowObserver<T>(
    lifecycleOwner: LifecycleOwner,
    private val flow: Flow<T>,
    private val collector: suspend (T) -> Unit
) {
    private var job: Job? = null

    init {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { source, event ->
            when (event) {
                Lifecycle.Event.ON_START -> job = source.lifecycleScope.launch {
                    flow.collect { collector(it) }
                }
                Lifecycle.Event.ON_STOP -> {
                    // Cancelling before the next start keeps a single collector running at a time.
                    job?.cancel()
                    job = null
                }
                else -> {}
            }
        })
    }
}
