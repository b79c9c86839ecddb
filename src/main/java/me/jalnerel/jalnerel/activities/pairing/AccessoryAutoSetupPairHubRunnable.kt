/*
 * Starts pairing with a hub by its code and drives the setup screen from the result. run hands
 * pairWithService a callback, then arms a 60-second timeout on the activity's timeout handler. On
 * a connection, the callback sets the view model to DEVICE_CONNECTED on the UI thread and loads
 * the paired accessory from Realm. It then merges that accessory, logs a pairing event, and either
 * opens the matching setup flow or finishes. On a disconnect, it cancels the timeout and posts
 * DISCONNECTED along with the error message.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.app.Activity

import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.viewmodels.pairing.AutoSetupViewModel

/**
 * Uses the activity's service, Realm, view model and timeout handler; hubCode goes unchanged to
 * pairWithService.
 */
internal class AccessoryAutoSetupPairHubRunnable(private val activity: AccessoryAutoSetupActivity, private val currentHome: Home, private val hubCode: String) : Runnable {

    override fun run() {
        activity.service.pairWithService(
            currentHome,
            activity.auroraService!!,
            hubCode,
            activity.getDeviceType(),
            object : AccessoryConnectionCallback {
                override fun onConnected(connection: AccessoryConnection?) {
                    activity.runOnUiThread {
                        // If the status is already DEVICE_CONNECTED, the call returns before any
                        // lookup or navigation, so a repeated connection does not start the setup
                        // flow twice.
                        if (activity.vm.pairingStatus.value == AutoSetupViewModel.DEVICE_CONNECTED) {
                            //Already paired, nothing more to do.
                            return@runOnUiThread
                        }
                        // setValue is allowed here because this block runs on the UI thread, and
                        // it sets the guard checked above.
                        activity.vm.pairingStatus.value = AutoSetupViewModel.DEVICE_CONNECTED
                        JalnerelLog.d("AccessAutoSetupActivity", "Connected to Hub!!")
                        if (connection != null) {
                            JalnerelLog.d(
                                "AccessAutoSetupActivity",
                                "Accessory pairing id is " + connection.accessoryPairingId()
                            )
                            // The stored uuid is the pairing id with "-1" appended, so pairing id
                            // AB looks up uuid AB-1; findFirst()!! throws if no such record
                            // exists.
                            val query = activity.realm!!.where(Accessory::class.java).equalTo(
                                "uuid",
                                connection.accessoryPairingId() + "-1"
                            )

                            //On successful pairing we do make sure accessory is in realm.
                            var leaf = query.findFirst()!!
                            val uuidOfAccessory = leaf.uuid
                            uuidOfAccessory?.let {

                                // Runs on the activity's coroutine scope. leaf is replaced by the
                                // accessory looked up with the uuid that mergeUnpaired returns, so
                                // the logged values and the branch below come from that copy. The
                                // !! throws if that lookup finds nothing.
                                activity.launch {
                                    val uuidaccessory =
                                        AccessoryDAO.mergeUnpaired(uuidOfAccessory)
                                    leaf = AccessoryRealmFinder.findAccessoryCopyFromUUID(uuidaccessory)!!
                                    //Log a pairing success event
                                    val properties = HashMap<String, Any>()
                                    properties["deviceType"] = activity.getDeviceType()
                                    properties["firmwareVersion"] = leaf.getFirmwareVersion()
                                    properties["serialNumber"] = Accessory.getJalnerelId(leaf)
                                    JalnerelApplication.mLoggingInstance.sendParseEvent(
                                        properties,
                                        "DEVICE_PAIRING",
                                        "successful"
                                    )
                                    //Continue With setup flows
                                    if (leaf.isLightPanel) {
                                        // Light panels and essentials each hand off to their own
                                        // setup flow; any other accessory ends the activity with
                                        // RESULT_OK.
                                        activity.goToAuroraSetup(leaf)
                                    } else if (leaf.isEssentials) {
                                        activity.goToEssentialsSetup(leaf)
                                    } else {
                                        // Only logs when getCharacteristic("3E", "21") returns
                                        // null; the activity still finishes with RESULT_OK either
                                        // way.
                                        if (leaf!!.getCharacteristic("3E", "21") == null) {
                                            //Characteristics were removed.
                                            JalnerelLog.d(
                                                "AccessAutoSetupActivity",
                                                "Accessory characterstic deleted"
                                            )
                                        }
                                        activity.setResult(Activity.RESULT_OK)
                                        activity.finish(null)
                                    }



                                }
                            }
                        } else {
                            // A null connection also finishes with RESULT_OK, skipping the Realm
                            // lookup and the pairing event.
                            JalnerelLog.d("AccessAutoSetupActivity", "Connection Removed!!")
                            activity.setResult(Activity.RESULT_OK)
                            activity.finish(null)
                        }

                    }

                }

                override fun onDisconnected(exception: Exception?) {
                    JalnerelLog.d("AccessAutoSetupActivity", "Connection disconnected!!")
                    // The message is set before the status is posted, so observers of -3 can read
                    // it; the attempt is over, so its timeout no longer replaces the message.
                    activity.timeoutHandler?.removeCallbacks(activity.waitForPairHubTimeOutRunnable)
                    activity.vm.message = exception?.message
                    // postValue is used because this callback is not moved to the UI thread;
                    // observers receive the value later on the main thread.
                    activity.vm.pairingStatus.postValue(AutoSetupViewModel.DISCONNECTED)
                }
            })

        // The timeout is armed only while the handler thread is alive, since a handler whose
        // looper has quit would not run it; it fires 60000 ms after the pairing request is issued.
        if (activity.timeoutHandlerThread?.isAlive == true) {
            activity.timeoutHandler?.postDelayed(
                activity.waitForPairHubTimeOutRunnable,
                60000
            )
        }
    }

}
