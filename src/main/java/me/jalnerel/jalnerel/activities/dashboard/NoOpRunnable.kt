/*
 * A Runnable whose run does nothing, for callbacks that need no follow-up work.
 */
package me.jalnerel.jalnerel.activities.dashboard

internal object NoOpRunnable : Runnable {
    override fun run() {
    }
}
