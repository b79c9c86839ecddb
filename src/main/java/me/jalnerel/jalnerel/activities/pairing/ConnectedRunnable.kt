/*
 * Handles a successful hub connection on the UI thread: it resets the pairing form, finds the
 * stored accessory for the new pairing, and routes the user to the matching setup screen. The
 * action runs only once per activity, guarded by the activity's hasConnected flag. Merging and
 * analytics run inside a coroutine launched on the activity. Home sync is started right after that
 * launch and does not wait for it.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2

/**
 * Built by PairHubCallback.onConnected and posted with runOnUiThread, so every view and Realm
 * access here runs on the main thread.
 */
class ConnectedRunnable(private val callback: PairHubCallback, private val accessoryConnection: AccessoryConnection?) : Runnable {
    override fun run() {
        val addAccessoryActivity = callback.activity

        // Later connect callbacks see the flag set and do nothing, so the UI reset and navigation
        // happen at most once.
        if (!addAccessoryActivity.hasConnected) {
            addAccessoryActivity.hasConnected = true

            JalnerelLog.d("AddAccessoryActivity", "Connected to Hub!!")

            // Takes the connected hub out of the scan list, then refreshes the list so it is no
            // longer offered.
            if (callback.connectingService != null) {
                addAccessoryActivity.accessoryScanResults.remove(callback.connectingService)
            }

            addAccessoryActivity.auroraDataSetChanged()

            val hubCodeField = addAccessoryActivity.findViewById<EditText>(R.id.hubCodeField)
            hubCodeField?.setText("")

            val errorTextView = addAccessoryActivity.findViewById<TextView>(R.id.connectionErrorText)
            errorTextView?.visibility = View.INVISIBLE

            val progressBar = addAccessoryActivity.findViewById<ProgressBar>(R.id.hubConnectionProgressBar)
            progressBar?.visibility = View.INVISIBLE

            // Records are keyed by pairing id plus "-1". For example, pairing id "AB" looks up
            // uuid "AB-1". Only records not marked deleted match.
            var accessory: Accessory? = addAccessoryActivity.realm
                    .where(Accessory::class.java)
                    .equalTo("uuid", accessoryConnection?.accessoryPairingId() + "-1")
                    .equalTo("deleted", false)
                    .findFirst()

            // When no record matches, nothing is paired, no setup screen opens and home sync is
            // not started.
            if (accessory != null) {
                addAccessoryActivity.writeController.writeAccessoryPaired(accessory, true)
                val uuid = accessory!!.uuid
                if (uuid != null) {
                    addAccessoryActivity.launch {
                        // mergeUnpaired returns a possibly different uuid. The accessory is looked
                        // up again from that uuid, so later fields and routing use the merged
                        // record.
                        val newUUID = AccessoryDAO.mergeUnpaired(uuid)
                        accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(newUUID)
                        val dataMap = HashMap<String, Any>()
                        dataMap["deviceType"] = addAccessoryActivity.deviceType
                        dataMap["firmwareVersion"] = accessory!!.getFirmwareVersion()
                        dataMap["serialNumber"] = Accessory.getJalnerelId(accessory!!)
                        JalnerelApplication.mLoggingInstance.sendParseEvent(dataMap, "DEVICE_PAIRING", "successful")
                        // The WAC event is sent in addition to the general pairing event, and only
                        // when WACRequest reports WAC in use.
                        if (WACRequest.WAC_IN_USE) {
                            JalnerelApplication.mLoggingInstance.sendParseEvent(dataMap, "DEVICE_PAIRING_WAC", "successful")
                        }

                        // Light panels go to the Aurora setup. Both Essentials checks go to the
                        // Essentials setup. Anything else falls through to the lights setup.
                        if (accessory != null && accessory!!.isLightPanel) {
                            addAccessoryActivity.goToAuroraSetup(accessory)
                        } else if (accessory != null && accessory!!.isEssentials) {
                            addAccessoryActivity.goToEssentialsSetup(accessory)
                        } else if (accessory != null && accessory!!.isEssentialsModel()) {
                            addAccessoryActivity.goToEssentialsSetup(accessory)
                        } else {
                            // Before the lights setup opens, each paired Ivy accessory with a uuid
                            // is queued for an asynchronous unpaired merge.
                            val jalnerelAccessoryList = addAccessoryActivity.realm.where(Accessory::class.java).equalTo("isPaired", true).findAll()
                            for (hlAccessory in jalnerelAccessoryList) {
                                val hlAccessoryUUID = hlAccessory.uuid
                                if (hlAccessory.isIvy && hlAccessoryUUID != null) {
                                    AccessoryDAO.mergeUnpairedAsync(hlAccessoryUUID)
                                }
                            }
                            addAccessoryActivity.goToLightsSetup(accessory!!)
                        }
                    }
                }
                // Runs whenever a record was found, even if its uuid was null and no coroutine was
                // launched.
                HomeSyncV2.getInstance(addAccessoryActivity.applicationContext).homesync(true)
            }
        }
    }
}
