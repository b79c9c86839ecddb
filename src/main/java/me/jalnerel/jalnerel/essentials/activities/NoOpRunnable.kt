/*
 * A Runnable whose run does nothing, for slots that require one.
 */
package me.jalnerel.jalnerel.essentials.activities

private object NoOpRunnable: Runnable {
    override fun run() {}
}
