/*
 * A click listener bound to one scan result: a tap asks the activity to identify the accessory
 * only when the result is an IP scan result, and other types do nothing.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.view.View
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult

internal class ServiceClickListener(
    private val adapter: AddAccessoryActivity.AddListAdapter,
    private val service: AccessoryScanResult
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (service is IPScanResult) {
            adapter.activity.identifyAccessory(service)
        }
    }
}
