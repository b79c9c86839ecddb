/*
 * Prepares the fragment's selected device after a connection attempt. First it empties the pending
 * write queue and the MQTT message queue for the current aurora. It stops if neither an accessory
 * connection nor MQTT is available. Otherwise it asks the bound service for the aurora's latest
 * animations, and its callback reloads them, plus the remotes when fetchRemote is set, while that
 * aurora is still current. Both exits clear mqttJob.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager

internal fun DashboardDeviceFragment.runInitializeConnection() {
  JalnerelLog.d("DashboardDeviceFragment", "Running job")
  deviceVM.currentAurora.value?.also { aurora ->
    (activity as? ServiceBoundActivity)?.service?.writeController?.also {
      // An aurora without an accessoryPairingId clears the queue keyed by an empty string.
      it.clearQueueForDevice(aurora.accessoryPairingId ?: "")
    }

    (activity as? ServiceBoundActivity)?.service?.mqttController?.also {
      it.clearMessageQueueForDevice(aurora)
    }
  }

  // Work goes on if either transport is up. A null currentAurora is passed to getConnection
  // unchanged.
  if (AccessoryConnectionManager.getConnection(deviceVM.currentAurora.value) == null &&
    deviceVM.currentAurora.value?.isMQTTConnected != true
  ) {
    JalnerelLog.d("DashboardDeviceFragment", "R No connection")
    mqttJob = null
    return
  }

  // get animations
  deviceVM.currentAurora.value?.also { aurora ->
    aurora.uuid?.also { uuid ->
      (activity as? ServiceBoundActivity)?.service?.loadLatestAnimationsForAurora(uuid) {
        // The check uses dashboardVM's aurora, not deviceVM's, so a callback for a device that is
        // no longer selected does nothing.
        dashboardVM.currentAurora.value?.also { device ->
          device.uuid?.also { currentUuid ->
            if (uuid == currentUuid) {
              // aurora is still selected, make sure to set its animations
              JalnerelLog.d("DashboardDeviceFragment", "Fetched animations!")
              (activity as? MainActivity)?.reloadAnimations(uuid)
              if (fetchRemote) {
                (activity as? ServiceBoundActivity)?.service?.writeController?.also { writeController ->
                  writeController.readRemotesFromAccessory(uuid, true) {
                    // fetchRemote stays true until this completion callback runs.
                    fetchRemote = false
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  // This is reached whether or not the animation-load callback has fired yet.
  mqttJob = null
}
