/*
 * Refreshes dashboard room rows when an accessory's reachability changes, matching accessories
 * across rooms by pairing ID. Reachable accessories get their state re-read through the bound
 * service's write controller, and each read's callback redraws the row. Essentials devices are
 * also marked paired, sent the current time and provisioned.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager

class DeviceUpdateReceiver(private val fragment: NewDashboardFragment) : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		val action = intent.action
		val accessoryUuid = intent.getStringExtra("ACCESSORY_UUID_KEY")
		// Without an explicit pairing ID, derive it from the accessory UUID minus its last two characters
		val pairingID = intent.getStringExtra("ACCESSORY_PAIRING_ID_KEY") ?: accessoryUuid?.substring(0, accessoryUuid.length - 2)

		Log.d("NewDashboardFragment", "pairingID : $pairingID")

		if (action == "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED") {
			// The room's list index is also its adapter position, and passing the pairing ID as
			// payload lets the adapter rebind just that accessory's part of the row.
			fragment.roomsAdapter.roomsList.forEachIndexed { index, roomsModel ->
				roomsModel.accessoryCopies.filter { it.accessoryPairingId == pairingID } .forEach { accessory ->
					JalnerelLog.d("NewDashboardFragment", "$pairingID reachability changed to ${accessory.isReachable}")
					if (!accessory.isReachable) {
						fragment.roomsAdapter.notifyItemChanged(index, pairingID)
					} else {
						// If the activity or its service is missing, the null-safe calls below
						// skip every read and write without error.
						val service = (fragment.activity as ServiceBoundActivity?)?.service
						val writeController = service?.writeController

						// The firmware read passes no callback, so it never triggers a redraw
						// here.
						writeController?.readFirmwareVersion(accessory)
						if (!accessory.isEssentials) {
							writeController?.readAnimationSelect(accessory) { fragment.roomsAdapter.notifyItemChanged(index, pairingID) }
						}
						writeController?.readOnOff(accessory, { fragment.roomsAdapter.notifyItemChanged(index, pairingID) })
						writeController?.readPlaylistPlaying(accessory, { fragment.roomsAdapter.notifyItemChanged(index, pairingID) })
						writeController?.readAutoCCTStatus(accessory, { fragment.roomsAdapter.notifyItemChanged(index, pairingID) })
						writeController?.readHSVT(accessory, { fragment.roomsAdapter.notifyItemChanged(index, pairingID) })

						// Epoch seconds as 16 zero-padded hex digits, e.g. 255 seconds gives
						// "00000000000000ff".
						val timeStr = String.format("%016x", System.currentTimeMillis() / 1000L)
						if (accessory.isEssentials) {
							writeController?.writeAccessoryPaired(accessory, true)
							writeController?.writeTime(accessory, Helpers.toByteArray(timeStr)) {
								JalnerelLog.d("NewDashboardFragment", "Sent time to ${accessory.uuid}: ${timeStr}")
							}
							writeController?.readCurrentSimpleScene(accessory) { fragment.roomsAdapter.notifyItemChanged(index, pairingID) }

							service?.provisionEssentialDevice(accessory)
						}

						val connection = AccessoryConnectionManager.getConnection(accessory)

						JalnerelLog.d("NewDashboardFragment", "room item changed at $index")
						// Schedules are fetched only for light panels not yet listed as refreshed
						// this session that also have an open connection.
						if (accessory.isLightPanel && !fragment.lpAccessoriesWithDataRefreshedThisSession.contains(accessory.uuid) && connection != null) {
							fragment.doRequestAllFetchRemoteFetchSchedulesForAccessory(accessory.uuid)
						}
					}
				}
			}
		}
	}
}
