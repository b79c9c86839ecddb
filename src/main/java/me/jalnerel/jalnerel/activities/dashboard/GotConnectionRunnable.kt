/*
 * Marks the dashboard view model's connection as ready by setting connectionReady to true.
 */
package me.jalnerel.jalnerel.activities.dashboard

internal class GotConnectionRunnable(private val action: MainActivityConnectionsListener): Runnable {
    override fun run() {
        action.activity.vm.connectionReady.value = true
    }
}
