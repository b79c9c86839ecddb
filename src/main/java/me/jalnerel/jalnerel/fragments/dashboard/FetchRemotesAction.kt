/*
 * When invoked, refreshes one accessory's data through the bound service's write controller.
 * Remotes are read first, and only inside that read's callback are schedules read and the UUID
 * recorded as refreshed.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity

class FetchRemotesAction(val fragment: NewDashboardFragment, val accessoryUUID: String?):()-> Unit {
    /**
     * If the activity is not a ServiceBoundActivity or has no service, nothing runs.
     */
    override fun invoke() {
        // Remotes are read first; schedules follow once the remotes have been fetched
        (fragment.activity as? ServiceBoundActivity)?.service?.writeController?.readRemotesFromAccessory(accessoryUUID ?: "", true) {
            (fragment.activity as? ServiceBoundActivity)?.service?.writeController?.readSchedulesFromAccessory(accessoryUUID.toString())

            JalnerelLog.d("NewDashboardFragment", "Adding a new key in lpAccessoriesWithDataRefreshedThisSession:$accessoryUUID")
            fragment.lpAccessoriesWithDataRefreshedThisSession.add(accessoryUUID)
        }
    }
}
