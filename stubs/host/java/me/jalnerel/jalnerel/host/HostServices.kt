// Host part (test class path): what the phone's system does for the app's bound service. Robolectric hands a bound
// ServiceConnection no binder of its own; this creates the app's HubConnectionService as the system would and hands
// its binder to every bindService call, as binding to the running service does on a phone.
package me.jalnerel.jalnerel.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object HostServices {
    fun install(app: Application): HubConnectionService {
        val intent = Intent(app, HubConnectionService::class.java)
        val hub = Robolectric.buildService(HubConnectionService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HubConnectionService::class.java), hub.onBind(intent))
        // unbinding tells a connection nothing on a phone (onServiceDisconnected is only for a service's process dying)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        return hub
    }
}
