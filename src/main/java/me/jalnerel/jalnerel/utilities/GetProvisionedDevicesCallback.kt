/*
 * Handles the asynchronous reply to a request for the provisioned-device list: a non-null body's
 * devices are written to shared preferences through putProvisionedDevices, and a failure only logs
 * its message.
 */
package me.jalnerel.jalnerel.utilities

import android.content.Context
import android.util.Log
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.ProvisionedDevicesResponse
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class GetProvisionedDevicesCallback(private val context: Context) : Callback<ProvisionedDevicesResponse> {

    override fun success(provisionedDevices: ProvisionedDevicesResponse?, response: Response) {
        // A null body leaves the stored devices untouched.
        if(provisionedDevices == null) {
            return
        }
        SharedPreferenceHelpers.putProvisionedDevices(context, provisionedDevices.devices)
    }

    override fun failure(error: RetrofitError?) {
        Log.e("JalnerelApplication", "Failed to get provisioned devices: ${error?.message}")
    }
}
