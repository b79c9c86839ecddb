/*
 * Handles a tap on an add-accessory list row, branching on the item at the holder's current
 * position: a Wi-Fi list row sets the target network, an accessory row opens pairing, and a row
 * past the accessory results opens the Wi-Fi choice view.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.view.View
import me.jalnerel.jalnerel.Helpers

internal class AccessoryItemClickListener(
    private val adapter: AddAccessoryActivity.AddListAdapter,
    private val holder: AddAccessoryActivity.AddListAdapter.AccessoryViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (adapter.getItem(holder.adapterPosition) == null) {
            return
        }
        if (adapter.getItem(holder.adapterPosition) == adapter.activity.wifiNetworkList) {
            // The SSID is wrapped in double quotes, so MyNet becomes "MyNet"; the security value
            // is taken from the same scan result.
            adapter.activity.targetSsid = "\"" + adapter.activity.otherWifiScanResultList.get(holder.adapterPosition).SSID + "\""
            adapter.activity.targetSecurity = Helpers.getTargetSecurity(
                adapter.activity.otherWifiScanResultList.get(
                    holder.adapterPosition
                )
            )
            adapter.activity.wifiListAdaptor.notifyDataSetChanged()
        }
        else {
            if (holder.adapterPosition < adapter.activity.accessoryScanResults.size) {
                adapter.activity.selectedAccessoryScanResult =
                    adapter.activity.accessoryScanResults.get(holder.adapterPosition)
                adapter.activity.showAuroraPairView()
            }
            else {
                if (adapter.activity.selectedSsid == null) {
                    // Rows after the accessory results index the network list from zero, so with 3
                    // accessory results, position 4 reads entry 1; an SSID that is already
                    // selected is kept.
                    adapter.activity.selectedSsid = adapter.activity.auroraWifiScanResultList.get(
                        holder.adapterPosition - adapter.activity.accessoryScanResults.size
                    ).SSID
                }
                adapter.activity.showWifiChooseView()
            }
        }
    }
}
