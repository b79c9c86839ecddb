/*
 * Logs the outcome of Thread network provisioning under the dashboard fragment's tag: a debug line
 * on success, and on failure the stack trace plus an error line with the message.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.NetworkManager
import me.jalnerel.jalnerel.models.Accessory

class ProvisionCallbackLogger : NetworkManager.ProvisionCallback {
    override fun onSuccess() {
        JalnerelLog.d("NewDashboardFragment", "setupThreadNetworkForAccessory: Success")
    }

    override fun onFailure(accessory: Accessory, exception: Exception) {
        exception.printStackTrace()
        JalnerelLog.e("NewDashboardFragment", "setupThreadNetworkForAccessory: provision failure ${exception.message}")
    }
}
