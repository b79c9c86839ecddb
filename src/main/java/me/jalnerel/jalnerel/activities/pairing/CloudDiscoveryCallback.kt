/*
 * Receives the cloud's list of devices found at the user's location. For each device it launches a
 * coroutine in the activity's discovery scope that requests that device's service metadata, and it
 * stores every launched job in the activity's cloud job list.
 */
package me.jalnerel.jalnerel.activities.pairing

import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.DiscoveredDeviceResponse
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class CloudDiscoveryCallback(
    private val activity: AddAccessoryActivity
) : Callback<List<DiscoveredDeviceResponse>> {

    override fun success(discoveredDeviceResponses: List<DiscoveredDeviceResponse>?, response: Response) {
        JalnerelLog.d("AddAccessoryActivity", "Discovered ${discoveredDeviceResponses?.size} possible devices at your location from cloud.")
        // A null list counts as empty, so nothing is launched, though the log line above still
        // prints null for the size.
        for (devices in discoveredDeviceResponses.orEmpty()) {
            activity.cloudJobs.add(activity.discoveryScope.launch {
                activity.requestServiceMetaData(devices)
            })
        }
    }

    override fun failure(error: RetrofitError) {
        // cloud discovery errors are ignored
    }

}
