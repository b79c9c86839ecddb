package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Log
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPCharacteristicRequest
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import retrofit.RetrofitError

class WriteController(internal val service: HubConnectionService?) : WriteCommands, ReadCommands {

    /**
     * Keyed by accessory pairing id, then by characteristic uuid. Writes keep a list per
     * characteristic, and reads keep one entry that collects listeners.
     */
    private val queuedWrites = HashMap<String, HashMap<String, ArrayList<QueuedWrite>>>()
    private val queuedReads = HashMap<String, HashMap<String, QueuedRead>>()

    private var writing = false
    private var allowBatched: Boolean = false
    private var retryWrites = false

    private fun executeWrites(connection: AccessoryConnection, connectionPort: Int, writesList: List<QueuedWrite>, readsList: List<QueuedRead>) {
        val request = CharacteristicRequestHelper.buildCharacteristicRequestForConnection(connection)
        if (request != null) {
            request.writeCharacteristics(writesList, object : CharacteristicRequestCallback {
                override fun onFailure(exception: Exception) {
                    // The writing flag is cleared before any failure handling, so a write started
                    // from a listener callback is not blocked.
                    writing = false
                    JalnerelLog.e("WriteController", "writeCharacteristics failed: " + exception.message)
                    if (connection is ThreadConnection) {
                        if (exception is CharacteristicRequest.FailedEncryptionException) {
                            // On an encryption failure over Thread, scanning is restarted before
                            // the connection is reset.
                            service?.stopScanningForLightTalkAccessories()
                            service?.startScanningForLightTalkAccessories()
                            connection.resetConnection(exception.message)
                        } else {
                            JalnerelLog.d("WriteController", "Sending Not Reachable Toast - Thread")
                            Helpers.sendDeviceNotReachableToast()
                        }
                    } else if (connection is BluetoothConnection) {
                        // Over Bluetooth, only a disconnect cause triggers the rescan and reset.
                        // Other BLE failures fall through to the generic handling below.
                        if (exception.cause is BleDisconnectedException) {
                            service?.stopScanningForLightTalkAccessories()
                            service?.startScanningForLightTalkAccessories()
                            connection.resetConnection(exception.message)
                        }
                    }

                    // Handle the write failure.
                    if (exception is IPCharacteristicRequest.WriteFailureException) {
                        handleWriteFailureException(exception)
                    } else if (connection is IPConnection && exception is RetrofitError) {
                        handleRetrofitError(exception, connection, connectionPort, writesList)
                    } else {
                        handleDefaultException(exception, writesList)
                    }

                    // Pending reads are submitted whether the writes failed or succeeded.
                    this@WriteController.submitQueuedReads(connection, readsList)
                }

                override fun onSuccess(characteristics: List<Characteristic>) {
                    JalnerelLog.d("WriteController", "Updated characteristics!")

                    // Inform listeners that writes have been fulfilled.
                    for (writeAction in writesList) {
                        if (writeAction.listener == null) {
                            continue
                        }

                        val writeCharacteristic = writeAction.characteristic
                        JalnerelLog.d("WriteController", "Updated characteristics: ${writeCharacteristic?.type}")

                        if (writeAction.accessory != null && writeAction.accessory!!.isEssentials) {

                            // For this characteristic type, the listener is notified only once a
                            // response with the same uuid and a matching prefix is found.
                            // Otherwise the write is skipped silently and gets no completion or
                            // failure callback.
                            if (writeCharacteristic?.type == "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD") {

                                val indexofCIResp = characteristics.indexOfFirst { it.uuid == writeCharacteristic?.uuid }

                                if (indexofCIResp == -1) continue

                                val cCharacteristics = characteristics[indexofCIResp]
                                if (isMatchingResponseForCiRequest(writeAction, cCharacteristics)) {
                                    // The matched response replaces the written characteristic, so
                                    // the listener receives the response value rather than the
                                    // request.
                                    writeAction.characteristic = cCharacteristics
                                } else {
                                    continue
                                }

                            }
                        } else
                            JalnerelLog.e("WriteController", "unmanaged write complete on ${writeAction.accessory?.name ?: writeAction.accessory?.accessoryType?.name}")

                        writeAction.listener!!.writeCompleted(writeAction)
                    }

                    // The flag is cleared before reads are submitted, mirroring the failure path.
                    this@WriteController.writing = false
                    this@WriteController.submitQueuedReads(connection, readsList)
                }

            })
        }
    }

    private fun isMatchingResponseForCiRequest(write: QueuedWrite, characteristic: Characteristic): Boolean {

        // The request prefix is the first 4 hex digits (2 bytes) of the written value, so
        // byteValue must hold at least 2 bytes or substring throws. A null value fails the match.
        val pByteArray = write.byteValue?.joinToString("") { "%02X".format(it) }?.substring(0, 4) ?: return false

        val rByteArray = characteristic.byteArrayValue?.joinToString("") { "%02X".format(it) }?.substring(0, 4)

        //Checking Request and Response Match by comparing:
        //ResponsePrefix = 8 + last 3 digits of RequestPrefix, each prefix being the first 4 hex digits.

        if ("8${pByteArray.substring(1)}" == rByteArray) {
            return true
        }
        return false
    }

    private fun handleWriteFailureException(writeFailureException: IPCharacteristicRequest.WriteFailureException) {
        for (failure in writeFailureException.writeFailures) {
            logRequestFailed(failure.queuedWrite, failure.failureReason)
            // Every write in a WriteFailureException is expected to carry a listener.
            failure.queuedWrite.listener!!.writeFailed(failure.queuedWrite, failure.failureReason)
        }
    }

    private fun handleRetrofitError(error: RetrofitError?, connection: IPConnection, connectionPort: Int, writesList: List<QueuedWrite>) {
        if (error != null) {
            Log.e("WriteController", "Could not update characteristic: " + error.message)
            // A network-level error adds a timeout for this port only when writes are not being
            // retried.
            if (error.kind == RetrofitError.Kind.NETWORK && !retryWrites) {
                connection.addTimout(connectionPort)
            }
        } else {
            Log.e("WriteController", "Could not update characteristic")
        }
        for (write in writesList) {
            val eventDimensions = HashMap<String, Any?>()
            // Device details are looked up only for a valid accessory with a pairing id. Otherwise
            // the event is sent without them.
            if (write.accessory != null && write.accessory!!.isValid) {
                if (write.accessory?.accessoryPairingId != null) {
                    val accessoryPairingId = write.accessory!!.accessoryPairingId
                    eventDimensions["deviceType"] = AccessoryRealmFinder.getDeviceType(accessoryPairingId!!)
                    eventDimensions["serialNumber"] = AccessoryRealmFinder.getSerialNumber(accessoryPairingId)
                    eventDimensions["firmwareVersion"] = AccessoryRealmFinder.getFirmwareVersion(accessoryPairingId)
                }
            }
            if (write.characteristic != null && write.characteristic!!.isValid) {
                eventDimensions["characteristic"] = write.characteristic!!.type
            }
            eventDimensions["currentView"] = "Animation"

            // Only a NETWORK-kind error counts as TIMED_OUT. Any other kind, or a null error, is
            // reported as NO_CONNECTION.
            val reason = if (error != null && error.kind == RetrofitError.Kind.NETWORK) {
                Constants.FAILURE_REASON.TIMED_OUT
            } else {
                Constants.FAILURE_REASON.NO_CONNECTION
            }

            // This when is exhaustive over FAILURE_REASON, so adding a reason requires a new label
            // here.
            eventDimensions["reason"] = when (reason) {
                Constants.FAILURE_REASON.NO_CONNECTION -> "NO_CONNECTION"
                Constants.FAILURE_REASON.WIFI_UNAVAILABLE -> "WIFI_UNAVAILABLE"
                Constants.FAILURE_REASON.TIMED_OUT -> "TIMED_OUT"
                Constants.FAILURE_REASON.INVALID_VALUE -> "INVALID_VALUE"
                Constants.FAILURE_REASON.UNKNOWN -> "UNKNOWN"
                Constants.FAILURE_REASON.OUT_OF_MEMORY -> "OUT_OF_MEMORY"
                Constants.FAILURE_REASON.OTHER -> "OTHER"
            }

            eventDimensions["connectionType"] = "HomeKit"

            JalnerelApplication.mLoggingInstance.sendParseEvent(eventDimensions, "DEVICE_REACHABILITY", "request_failed")

            if (write.listener != null) {
                if (error != null && error.kind == RetrofitError.Kind.NETWORK) {
                    logRequestFailed(write, Constants.FAILURE_REASON.TIMED_OUT)
                    write.listener!!.writeFailed(write, Constants.FAILURE_REASON.TIMED_OUT)
                } else {
                    logRequestFailed(write, Constants.FAILURE_REASON.NO_CONNECTION)
                    write.listener!!.writeFailed(write, Constants.FAILURE_REASON.NO_CONNECTION)
                }
            }
        }
    }

    private fun handleDefaultException(exception: Exception, writesList: List<QueuedWrite>) {
        // We should gracefully handle the error by failing all of the requests.
        for (write in writesList) {
            if (write.listener != null) {
                // Every failed write is reported as OTHER, whatever the exception was.
                write.listener!!.writeFailed(write, Constants.FAILURE_REASON.OTHER)
            }
        }
    }

    private fun queueReadBatched(actions: List<QueuedRead?>) {
        // The flag stays set only while this batch is submitted.
        allowBatched = true
        // A null field in any action stops the loop. Actions before it remain queued but are not
        // submitted here.
        for (action in actions) {
            if (action == null) {
                Log.e("WriteController", "Action cannot be null!")
                return
            }
            if (action.accessory == null) {
                Log.e("WriteController", "Accessory cannot be null!")
                return
            }
            if (action.characteristic == null) {
                Log.e("WriteController", "Characteristic cannot be null!")
                return
            }

            Log.d("WriteController", "Read Characteristic added to queue: " + action.characteristic!!.type!!)

            if (queuedReads[action.accessory!!.accessoryPairingId!!] == null) {
                queuedReads[action.accessory!!.accessoryPairingId!!] = HashMap()
            }

            val accessoryQueue = queuedReads[action.accessory!!.accessoryPairingId!!]
            val existingAction = accessoryQueue!![action.characteristic!!.uuid!!]

            // A second read of the same characteristic merges its listeners into the queued read
            // instead of queueing another request.
            if (existingAction != null) {
                existingAction.addListeners(action.listeners)
            } else {
                accessoryQueue[action.characteristic!!.uuid!!] = action
            }
        }
        // All actions of the batch are queued before a single submission attempt.
        trySubmitActions(false)
        allowBatched = false
    }


    private fun queueRead(action: QueuedRead?) {
        Log.d("WriteController", "queueRead")

        // Error check the provided value.
        if (action == null) {
            Log.e("WriteController", "Action cannot be null!")
            return
        }
        if (action.accessory == null) {
            Log.e("WriteController", "Accessory cannot be null!")
            return
        }
        if (action.characteristic == null) {
            Log.e("WriteController", "Characteristic cannot be null!")
            return
        }
        if (action.accessory!!.accessoryPairingId == null) {
            Log.e("WriteController", "accessoryPairingId value cannot be null!")
            return
        }

        Log.d("WriteController", "Read Characteristic added to queue: " + action.characteristic!!.type!!)

        // Add to the queued reads.
        if (queuedReads[action.accessory!!.accessoryPairingId!!] == null) {
            queuedReads[action.accessory!!.accessoryPairingId!!] = HashMap()
        }

        // Add the read action to the queue.
        val accessoryQueue = queuedReads[action.accessory!!.accessoryPairingId!!]
        // At most one read per characteristic and accessory is queued. Later requests only add
        // listeners.
        if (accessoryQueue!![action.characteristic!!.uuid!!] != null) {
            val existingAction = accessoryQueue[action.characteristic!!.uuid!!]
            existingAction!!.addListeners(action.listeners)
        } else {
            accessoryQueue[action.characteristic!!.uuid!!] = action
        }
        trySubmitActions(false)
    }

    internal fun removeReadQueue(accessory: Accessory, characteristic: Characteristic?) {

        if (characteristic == null)
            return

        if (queuedReads[accessory.accessoryPairingId] != null) {

            queuedReads[accessory.accessoryPairingId]?.let {
                // The whole queued read is dropped, together with every listener merged into it.
                it[characteristic.uuid]?.let {
                    queuedReads[accessory.accessoryPairingId]?.remove(characteristic.uuid)
                    return
                }
            }
        }
    }

    internal fun removeWriteQueue(accessory: Accessory, characteristic: Characteristic?, value: ByteArray?) {

        if (characteristic == null)
            return

        if (queuedWrites[accessory.accessoryPairingId] != null) {

            queuedWrites[accessory.accessoryPairingId]?.let {
                it[characteristic.uuid]?.let {
                    // Only the first queued write whose bytes equal value is removed. Identical
                    // duplicates stay queued, and a null value matches a write with a null
                    // byteValue.
                    val actionToRemove = it.firstOrNull { it.byteValue.contentEquals(value) }
                    actionToRemove?.let {
                        queuedWrites[accessory.accessoryPairingId]?.get(characteristic.uuid)?.remove(it)
                    }
                    return
                }
            }
        }
    }
}
