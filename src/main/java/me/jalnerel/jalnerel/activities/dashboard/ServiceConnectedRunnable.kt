/*
 * When run, it passes prev to the request's nextRequest, which chains on the next data request.
 */
package me.jalnerel.jalnerel.activities.dashboard

internal class ServiceConnectedRunnable(private val request: DashboardLPControlViewActivity.DataRequest, private val prev: Runnable) : Runnable {
    override fun run() {
        request.nextRequest(prev)
    }
}
