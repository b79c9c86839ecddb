/*
 * Pushes a list of firmware images to a Bluetooth LE peripheral through one custom GATT service,
 * sending one image per connection in frames sized from the negotiated MTU. It is driven by GATT
 * callbacks: startUpdate connects, connecting leads to an MTU request or service discovery, and
 * discovery finds the control and data characteristics and writes 0x00 to the control point. Each
 * acknowledged data write sends the next frame. When an image is exhausted, 0x03 is written to the
 * control point, and its acknowledgement either disconnects so the disconnect callback reconnects
 * for the next image, or broadcasts success after the last one. Progress, success and failure
 * leave the class only as broadcast intents, while shared counters and a single Handler queue tie
 * the callbacks together.
 */
package me.jalnerel.jalnerel.firmwareupdate.utils

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Handler

import java.util.Arrays
import java.util.UUID

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog

/**
 * Acts as the GATT callback for every connection it opens, so each override first drops events
 * from any BluetoothGatt other than the current one.
 */
class FirmwareDataControl(private val context: Context, device: BluetoothDevice?, binFile: List<ByteArray>) :
    BluetoothGattCallback() {
    companion object {
        private const val TAG = "FirmwareDataControl"
        const val DATA_UPDATE_SUCCESS = "DATA_UPDATE_SUCCESS"
        const val DATA_UPDATE_FAILURE = "DATA_UPDATE_FAILURE"
        /**
         * Public so other code can match advertised or discovered services against the service
         * this class writes to.
         */
        const val DFU_SERVICE_UUID = "1D14D6EE-FD63-4FA1-BFA4-8F47B42119F0"
        private const val DFU_CONTROL_UUID = "F7BF3564-FB6D-4E53-88A4-5E37E0326063"
        private const val DFU_DEPTOR_UUID = "DC46F0FE-81D2-4616-B5D9-6ABDD796939A"
        private const val DFU_DATA_UUID = "984227F3-34FC-4045-A5D0-2C581F81A153"
        private const val CHECKING_TIME_OUT_S = 6000f
        private const val DFU_COMPLETION_DELAY_S = 5000f
        private const val DATA_DFU_TIME_OUT_S = 7000f
        /**
         * Bounds for the counters that packetSendTimedOut and startUpdate check with a strict
         * greater-than, so each allows five retries before failing.
         */
        private const val MAX_RESEND_ATTEMPTS = 5
        private const val MAX_RECONNECT_ATTEMPTS = 5
    }

    /**
     * Set to null by innerFailed and after final success, which makes later callbacks from the
     * closed connection fail the identity guard and stop the reconnect loop.
     */
    var remoteDeviceGatt: BluetoothGatt? = null
        private set
    // set directly inside the class, without reconnecting
    private var currentRemoteDevice: BluetoothDevice? = device
    /**
     * Assigning a device opens a new connection before the old one is disconnected and closed, so
     * callbacks from the old connection are ignored once the field points to the new one.
     * Assigning null does nothing.
     */
    var remoteDevice: BluetoothDevice?
        get() = currentRemoteDevice
        set(device) {
            device?.let {
                val oldRemoteDeviceGatt = remoteDeviceGatt
                JalnerelLog.d(TAG, "Updating remote device: ${device}")
                currentRemoteDevice = it
                remoteDeviceGatt = it.connectGatt(context, false, this)
                oldRemoteDeviceGatt?.disconnect()
                oldRemoteDeviceGatt?.close()
            }
        }
    // frame sizes in bytes, FRAME_SIZE is updated after MTU negotiation
    private var FRAME_SIZE = 60
    /**
     * Requested in onConnectionStateChange whenever FRAME_SIZE is below 100, for example after a
     * reconnect resets it to 60.
     */
    private val MAX_FRAME_SIZE = 128
    /**
     * Every delayed step (retries, the init write and the completion write) goes through this one
     * queue, so removeCallbacksAndMessages(null) in onCharacteristicWrite cancels all of them at
     * once.
     */
    private var handler = Handler()
    /**
     * Number of real firmware bytes in the frame most recently written; sendFirmware adds it to
     * the counters once the write is acknowledged.
     */
    var packageLength = 0
        private set
    private val firmwarePackages: List<ByteArray> = binFile
    /**
     * Sum of all image sizes, used as the denominator of the overall progress percentage.
     */
    private val firmwareDataLength: Int = firmwarePackages.sumBy { it.size }
    private var DFUService: BluetoothGattService? = null
    private var controlDFU: BluetoothGattCharacteristic? = null
    private var dataDFU: BluetoothGattCharacteristic? = null
    /**
     * Changed only by nextPackage, which stops at the last index, so it stays within the list
     * bounds.
     */
    private var currentPackageIndex = 0
    /**
     * Offset into the current image; resetState clears it between images and after failures.
     */
    private var bytesSent = 0
    /**
     * Running total across all images that getBytesSent reports, cleared when an update starts at
     * the first image and after final success.
     */
    private var totalBytesSent = 0
    fun getBytesSent(): Int {
        return totalBytesSent
    }
    /**
     * Lets the caller clear the reconnect budget before calling startUpdate again after a "Could
     * not reconnect" failure.
     */
    fun resetConnectionAttempts() {
        reconnectAttempts = 0
    }
    // state checking
    private var dfuControlState: Constants.DFU_STATE = Constants.DFU_STATE.DFU_INIT
    /**
     * Marks that an init write to the control point has already failed once, so a second failure
     * ends the update instead of retrying.
     */
    private var experiencedDFUStartError = false
    private var hasStarted = false
    fun hasStarted(): Boolean {
        return hasStarted
    }
    // reconnection
    private var reconnectAttempts = 0
    /**
     * Records the address of the device whose DFU service was last found; nothing in this class
     * reads it back.
     */
    private var reconnectToUUID: String? = null

    private val UUID_OTA_DESCRIPTOR = UUID.fromString(DFU_DEPTOR_UUID)
    private val UUID_OTA_DFU_SERVICE = UUID.fromString(DFU_SERVICE_UUID)
    private val UUID_OTA_DFU_CONTROL = UUID.fromString(DFU_CONTROL_UUID)
    private val UUID_OTA_DFU_DATA = UUID.fromString(DFU_DATA_UUID)

    // attempts related to DFU writing
    private var resendAttempts = 0

    /*
    public functions
     */
    fun startUpdate(mtuSize: Int, device: BluetoothDevice?) {
        // totalBytesSent is kept when resuming mid-list, so a restart after a failure on the third
        // image still counts the first two.
        if (currentPackageIndex == 0) {
            totalBytesSent = 0
        }
        // The value passed here decides the connect path: under 100 triggers an MTU request,
        // otherwise discovery starts directly.
        FRAME_SIZE = mtuSize
        currentRemoteDevice = device
        hasStarted = true
        JalnerelLog.d(TAG, "Starting update for ${reconnectAttempts}th time")
        // Reconnects arrive here from onConnectionStateChange with the counter already
        // incremented, so the sixth consecutive failed attempt reports failure.
        if (reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
            innerFailed("Could not reconnect")
        } else if (currentPackageIndex == firmwarePackages.size) {
            val deviceName = device?.name ?: "unknown"
            val deviceAddress = device?.address ?: "null"
            boardcastSuccess(deviceName, deviceAddress)
        } else if (remoteDeviceGatt != null) {
            JalnerelLog.d(TAG, "Reestablishing connection")
            remoteDeviceGatt!!.connect()
        } else {
            JalnerelLog.d(TAG, "Creating new connection")
            remoteDeviceGatt = remoteDevice!!.connectGatt(context, false, this)
        }
    }

    /*
    Interactions with FW
    >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
     */
    private fun sendFirmware(isNextPackage: Boolean) {
        // Called with true after each acknowledged data write and with false on a resend, which
        // leaves bytesSent unchanged so the same frame is rebuilt.
        hasStarted = true
        if (isNextPackage) {
            bytesSent += packageLength
            totalBytesSent += packageLength
            // Zero only after a full frame, so progress is broadcast per full frame and skipped
            // after a short final frame: with a 1000-byte image and 240-byte frames, 1000 % 240 is
            // 40.
            val currentProgress = bytesSent % FRAME_SIZE
            if (currentProgress == 0) {
                JalnerelLog.d(
                    TAG,
                    String.format(
                        "DFU progress %d/%d on index $currentPackageIndex",
                        bytesSent,
                        firmwarePackages[currentPackageIndex].size
                    )
                )

                val length = firmwareDataLength
                var sentBytesIncludingFirstPackage = bytesSent
                // All packages before the current index count as already sent in the overall
                // percentage. With packages of 400 and 1000 bytes and 240 sent of the second,
                // progress is (240 + 400) / 1400 * 100, about 45.7.
                sentBytesIncludingFirstPackage += if (currentPackageIndex >= 1) {
                    firmwarePackages.subList(0, currentPackageIndex).sumBy { it.size }
                } else {
                    0
                }
                val progress = sentBytesIncludingFirstPackage / length.toFloat() * 100
                val deviceName = remoteDevice?.name ?: ""
                boardcastControllerUpdateProgress(deviceName, progress)
            }
        }

        // Chooses a full frame or the remainder. With 1000 bytes, frames of 240 and 960 sent, the
        // remainder is 40, which becomes packageLength.
        if (firmwarePackages[currentPackageIndex].size - bytesSent > FRAME_SIZE) {
            packageLength = FRAME_SIZE
        } else {
            packageLength = firmwarePackages[currentPackageIndex].size - bytesSent
        }

        // Zero means every byte of the current image has been acknowledged, so the code switches
        // to the completion step instead of writing data.
        if (packageLength > 0) {
            if (dataDFU!!.service != null && remoteDevice != null) {
                var length = packageLength
                // Rounds the write length up to a multiple of four, for example 40 stays 40 and 58
                // becomes 60. The two extra bytes keep the 0xFF fill because only packageLength
                // bytes are copied.
                if (length % 4 != 0) {
                    length += 4 - (length % 4)
                }

                val dataOffset = bytesSent
                val firmwareData = ByteArray(length)
                // Initialize all bytes to FF or 255
                Arrays.fill(firmwareData, 0xFF.toByte())
                System.arraycopy(firmwarePackages[currentPackageIndex], dataOffset, firmwareData, 0, packageLength)
                dataDFU!!.value = firmwareData
                this.remoteDeviceGatt!!.writeCharacteristic(dataDFU)
            }
        } else {
            JalnerelLog.d(
                TAG,
                String.format(
                    "DFU Final progress: %d/%d",
                    bytesSent,
                    firmwarePackages[currentPackageIndex].size
                )
            )

            JalnerelLog.d(TAG, "Finishing DFU: ${this.controlDFU!!}")
            // Setting FINISHED before the delayed control write makes onCharacteristicWrite treat
            // its acknowledgement as completion rather than init.
            dfuControlState = Constants.DFU_STATE.DFU_FINISHED
            handler.postDelayed({ writeDFUComplete() }, 1000)
        }
    }

    /**
     * Writes the completion command; the FINISHED branch of onCharacteristicWrite then calls
     * innerSuccess or innerFailed.
     */
    private fun writeDFUComplete() {
        JalnerelLog.d(TAG, "WRITE DFU COMPLETE, WRITING 0x03")
        val message = byteArrayOf(0x3)
        controlDFU!!.value = message
        this.remoteDeviceGatt!!.writeCharacteristic(controlDFU)
    }

    /**
     * Each call uses one of the resend attempts, and a successful data write resets the count to
     * zero, so the limit applies to consecutive failures only.
     */
    private fun packetSendTimedOut(isNextPackage: Boolean) {
        JalnerelLog.d(TAG, "DFU data send timeout, send again!")
        resendAttempts += 1
        if (resendAttempts > MAX_RESEND_ATTEMPTS) {
            innerFailed("DFU timed out")
            return
        }
        sendFirmware(isNextPackage)
    }

    private fun dfuCtrlFinishedTimeout(device: BluetoothDevice?) {
        JalnerelLog.d(TAG, "DFU finished command timeout, please try again!")
        innerFailed("DFU finished command timeout!")
    }

    /*
    (END) - Interactions with FW
    <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
     */

    /*
    Inner states
    >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
     */

    private fun resetState() {
        // Clears per-image progress and returns the control state to INIT, so the next discovery
        // writes the init command again.
        packageLength = 0
        bytesSent = 0
        hasStarted = false
        dfuControlState = Constants.DFU_STATE.DFU_INIT
    }

    /**
     * Returns false on the last image without advancing the index; resetState runs in both cases.
     */
    private fun nextPackage(): Boolean {
        resetState()
        val currIndex = currentPackageIndex
        if (currIndex == firmwarePackages.size - 1) {
            return false
        }
        currentPackageIndex = currIndex + 1
        return true
    }

    /**
     * Closing and nulling the connection makes later callbacks fail the identity guard, so no
     * reconnect is scheduled after a failure. currentPackageIndex is kept, so a later startUpdate
     * resumes at the failed image.
     */
    private fun innerFailed(reason: String) {
        resetState()
        val remoteDevice = remoteDeviceGatt
        val device = remoteDevice?.device?.name ?: "remote Device"
        val deviceAddress = remoteDevice?.device?.address ?: ""
        boardcastFailure(device, deviceAddress, reason)
        remoteDevice?.close()
        remoteDeviceGatt = null
    }

    /**
     * For intermediate images it only disconnects. For the last image it broadcasts success and
     * clears the connection and device, so the disconnect callback that follows is ignored.
     */
    private fun innerSuccess() {
        val hasNextPackage = nextPackage()
        if (hasNextPackage) {
            JalnerelLog.d(TAG, "Wrote package! Ready to OTA! Starting next package write.")
            startNextConnection()
            return
        }
        remoteDeviceGatt!!.let {
            boardcastSuccess(it.device.name ?: "unknown", it.device.address)
            remoteDeviceGatt?.disconnect()
            remoteDeviceGatt?.close()
            totalBytesSent = 0
            currentRemoteDevice = null
            remoteDeviceGatt = null
        }
    }

    /**
     * The reconnect itself happens in onConnectionStateChange, which sees the disconnect and calls
     * startUpdate one second later with the advanced index.
     */
    private fun startNextConnection() {
        reconnectAttempts = 0
        resetState()
        JalnerelLog.d(TAG, "Disconnecting for next stage")
        remoteDeviceGatt?.disconnect()
    }

    /*
    (END) - Inner states
    <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
     */

    override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
        // Only logs; the transfer uses ordinary writes and does not depend on this callback.
        if (this.remoteDeviceGatt != gatt) return
        super.onReliableWriteCompleted(gatt, status)
        JalnerelLog.d(TAG, "reliable write completed, status: ${status}")
    }

    /**
     * Each acknowledged write moves the state machine forward: the control write in INIT starts
     * data, a data write sends the next frame, and the control write in FINISHED completes the
     * image.
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (this.remoteDeviceGatt != gatt) return
        super.onCharacteristicWrite(gatt, characteristic, status)
        // Cancels any pending retry or delayed write so the acknowledgement that just arrived is
        // not followed by a stale duplicate.
        handler.removeCallbacksAndMessages(null)

        // The INIT check keeps a data-phase acknowledgement from being mistaken for the init
        // reply, since both share the control UUID.
        if (characteristic.uuid == UUID_OTA_DFU_CONTROL && dfuControlState == Constants.DFU_STATE.DFU_INIT) {
            JalnerelLog.d(TAG, "onCharacteristicWrite - DFU INIT status: ${status}")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (experiencedDFUStartError) {
                    JalnerelLog.d(TAG, "onCharacteristicWrite - failed for the second time. exiting...")
                    innerFailed("ran into 133 at init")
                    return
                }
                experiencedDFUStartError = true
                JalnerelLog.d(TAG, "onCharacteristicWrite - failed for the first time. retrying...")
                // Retries the init command once after five seconds; the next acknowledgement comes
                // back through this same branch.
                handler.postDelayed({
                    controlDFU?.value = byteArrayOf(0x00)
                    remoteDeviceGatt?.writeCharacteristic(controlDFU)
                }, 5000)
                return
            }
            // Starts the data phase; with packageLength still zero after resetState, true adds
            // nothing to the counters and sends the first frame from offset zero.
            handler.postDelayed({ sendFirmware(true) }, 1000)
            return
        } else if (characteristic.uuid == UUID_OTA_DFU_CONTROL && dfuControlState == Constants.DFU_STATE.DFU_FINISHED) {
            JalnerelLog.d(TAG, "onCharacteristicWrite - DFU FINISHED status: ${status}")
            handler.removeCallbacksAndMessages(null)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                JalnerelLog.d(
                    TAG,
                    "onCharacteristicWrite - Writing value for DFU_CONTROL characteristic had an error ${status}, attempting to finish anyways"
                )
                innerFailed("ran into ${status} at end")
                return
            }
            innerSuccess()
        } else if (characteristic.uuid == UUID_OTA_DFU_DATA) {
            // Status 133 ends the update at once. Any other error resends the same frame after one
            // second through packetSendTimedOut(false).
            handler.removeCallbacksAndMessages(null)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                JalnerelLog.d(TAG, "onCharacteristicWrite - Writing value for DFU DATA characteristic had an error with status: ${status}")
                JalnerelLog.d(
                    TAG,
                    "onCharacteristicWrite - DFU Package error and re-send. bytes sent: $bytesSent firmware data length: ${firmwarePackages[currentPackageIndex].size} FRAME SIZE: $FRAME_SIZE"
                )
                if (status == 133) {
                    innerFailed("status 133 during update")
                } else {
                    handler.postDelayed({ packetSendTimedOut(false) }, 1000)
                }
            } else {
                // A successful write resets the resend budget, so only consecutive failures count
                // toward the limit.
                resendAttempts = 0
                sendFirmware(true)
            }
        }
    }

    /**
     * Only applies the connection guard; no notifications are handled.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (this.remoteDeviceGatt != gatt) return
        super.onCharacteristicChanged(gatt, characteristic)
    }

    /**
     * Every disconnect, including the deliberate one between images, schedules a reconnect through
     * startUpdate after one second.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (this.remoteDeviceGatt != gatt) return
        super.onConnectionStateChange(gatt, status, newState)
        JalnerelLog.d(TAG, "connection state changed, status: ${status} newState: ${newState}")
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A connected state reported with status 133 is treated as a failed connect: the code
            // disconnects and retries like a disconnect.
            if (status != 133) {
                reconnectAttempts = 0
                // Because reconnects pass 60 to startUpdate, every new connection requests the MTU
                // again before discovery.
                if (FRAME_SIZE < 100) {
                    gatt.requestMtu(MAX_FRAME_SIZE)
                } else {
                    gatt.discoverServices()
                }
            } else {
                remoteDeviceGatt?.disconnect()
                // Perform retry connection logic
                handler.postDelayed({
                    reconnectAttempts += 1
                    // Passing 60 resets FRAME_SIZE, so onMtuChanged sets the frame size again on
                    // the next connection.
                    startUpdate(60, remoteDevice)
                }, 1000)
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A drop in the middle of an image restarts it from offset zero on the next
            // connection, since resetState clears bytesSent.
            resetState()
            handler.postDelayed({
                reconnectAttempts += 1
                startUpdate(60, remoteDevice)
            }, 1000)
        }
    }

    /**
     * Rounds the granted MTU down to a multiple of 20 to get the frame size, for example 128 gives
     * 120 and 247 gives 240.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (this.remoteDeviceGatt != gatt) return
        super.onMtuChanged(gatt, mtu, status)
        JalnerelLog.d(TAG, "requested mtu of: ${FRAME_SIZE} got: ${mtu} reducing to: ${mtu / 20 * 20}")
        FRAME_SIZE = mtu / 20 * 20
        remoteDeviceGatt?.discoverServices()
    }

    /**
     * Stores the connection and looks for the DFU service with both its control and data
     * characteristics before writing to the control point.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (this.remoteDeviceGatt != gatt) return
        super.onServicesDiscovered(gatt, status)
        JalnerelLog.d(TAG, "onServicesDiscovered - status: ${status}")
        this.DFUService = null
        this.remoteDeviceGatt = gatt

        JalnerelLog.d(TAG, "services count: ${gatt.services.size}")
        // Starts discovery again when no services were returned; the loop below then finds
        // nothing, and this callback runs again with the new result.
        if (gatt.services.size == 0) {
            JalnerelLog.d(TAG, "attempting to discover services again")
            gatt.discoverServices()
        }

        // Check if we have the DFU Service
        for (service in gatt.services) {

            // A DFU service missing either characteristic fails the update; a device without the
            // service only logs and returns.
            if (service.uuid == UUID_OTA_DFU_SERVICE) {
                this.DFUService = service
                var foundChars = 0

                for (c in service.characteristics) {
                    if (c.uuid == UUID_OTA_DFU_CONTROL) {
                        this.controlDFU = c // DFU Control Point
                        foundChars++
                    } else if (c.uuid == UUID_OTA_DFU_DATA) {
                        this.dataDFU = c
                        foundChars++
                    }
                }

                if (foundChars == 2) {
                    // Writes with response are needed because the acknowledgement in
                    // onCharacteristicWrite is what sends the next frame.
                    dataDFU?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    controlDFU?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

                    // Write the control command for the current DFU state
                    if (dfuControlState == Constants.DFU_STATE.DFU_FINISHED) {
                        JalnerelLog.d(
                            TAG,
                            "DFU Characteristic all got. DFU finished! Writing 0x03 to DFU Control to complete!"
                        )
                        dfuControlState = Constants.DFU_STATE.DFU_FINISHED
                        reconnectToUUID = gatt.device.address
                        val message = byteArrayOf(0x03) // Complete DFU
                        controlDFU?.value = message
                        remoteDeviceGatt?.writeCharacteristic(controlDFU)
                    } else {
                        JalnerelLog.d(
                            TAG,
                            "DFU Characteristic all got. Ready to OTA! Write 0 to DFU Control to init."
                        )
                        dfuControlState = Constants.DFU_STATE.DFU_INIT
                        reconnectToUUID = gatt.device.address
                        val message = byteArrayOf(0x00) // Initialize DFU
                        controlDFU?.value = message

                        // The init write is delayed by two seconds; its acknowledgement arrives in
                        // the INIT branch of onCharacteristicWrite.
                        handler.postDelayed({
                            remoteDeviceGatt?.writeCharacteristic(controlDFU)
                        }, 2000)
                    }
                } else {
                    JalnerelLog.d(
                        TAG,
                        "onServicesDiscovered - could not find DFU control and DFU data characteristics!"
                    )
                    innerFailed("onServicesDiscovered - could not find DFU control and DFU data characteristics!")
                }
            }
        }

        // Forces the control state back to INIT whenever the service was found, regardless of the
        // branch taken above.
        if (DFUService != null) {
            dfuControlState = Constants.DFU_STATE.DFU_INIT
            JalnerelLog.d(TAG, "onServicesDiscovered - Found DFU service, setting control state to INIT")
        } else {
            JalnerelLog.d(TAG, "onServicesDiscovered - DFU service not found!")
            return
        }
    }
    /*
    Broadcasts
    >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
     */
    private fun boardcastControllerUpdateProgress(deviceName: String, progress: Float) {
        // Progress is a percentage from 0 to 100 across all images, computed in sendFirmware.
        val intent = Intent().apply {
            action = "FIRMWAREUPDATE_CONTROLLER_PROGRESS"
            putExtra("FIRMWAREUPDATE_DEVICE_NAME", deviceName)
            putExtra("FIRMWAREUPDATE_PROGRESS", progress)
        }
        context.sendBroadcast(intent)
    }

    /**
     * Uses the same device extras as the failure broadcast, so receivers can read both the same
     * way.
     */
    private fun boardcastSuccess(deviceName: String, deviceAddress: String) {
        val intent = Intent().apply {
            action = DATA_UPDATE_SUCCESS
            putExtra("FIRMWAREUPDATE_DEVICE_NAME", deviceName)
            putExtra("FIRMWAREUPDATE_DEVICE_ADDRESS", deviceAddress)
        }
        context.sendBroadcast(intent)
    }

    /**
     * The reason string goes under its own extra alongside the device name and address.
     */
    private fun boardcastFailure(deviceName: String, deviceAddress: String, reason: String) {
        val intent = Intent().apply {
            action = DATA_UPDATE_FAILURE
            putExtra("DATA_FAIL_REASON", reason)
            putExtra("FIRMWAREUPDATE_DEVICE_NAME", deviceName)
            putExtra("FIRMWAREUPDATE_DEVICE_ADDRESS", deviceAddress)
        }
        context.sendBroadcast(intent)
    }
    /*
    (END) - Broadcasts
    <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
     */
}
