/*
 * Reacts to the hub service binding for the auto-setup activity: it refreshes the service
 * subscription unless the activity is returning from a result, then starts the service search one
 * second later.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.os.Handler

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService

class AccessoryAutoSetupServiceListener(private val activity:AccessoryAutoSetupActivity) :
    ServiceBoundActivity.ServiceConnectionListener {
    override fun serviceConnected(service: HubConnectionService) {
        JalnerelLog.d("AccessAutoSetupActivity", "service Connected Listener call back")
        if (!activity.onActivityResult) {
            service.refreshSubscription(activity)
        }
        // Handler() binds to the calling thread's Looper, so startServiceSearch runs on that
        // thread after 1000 ms.
        val handler = Handler()
        handler.postDelayed({ activity.startServiceSearch() }, 1000)
    }

    override fun serviceDisconnected() {

    }

}
