/*
 * Tracks one firmware update target, built from a Remote, an Accessory or a BluetoothDevice, along
 * with its version details, update state and progress. Each constructor sets name and a starting
 * updateState from its source, and only the Remote constructor also fills serial number, versions
 * and UUID. setAndParsePeripheralVersion then overwrites the version fields and serial number by
 * decoding a raw payload, choosing its layout by length: 17 or 19 bytes.
 */
package me.jalnerel.jalnerel.models

import android.bluetooth.BluetoothDevice
import android.util.Log

import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

import me.jalnerel.jalnerel.JalnerelLog

class PendingFirmwareUpdate {

    enum class UPDATE_STATE {
        NOT_UPDATING,
        WAITING_TO_UPDATE,
        UPDATING,
        UPDATE_COMPLETE,
        UPDATE_FAILED
    }

    var name: String? = null
    var serialNumber: String? = null
    var hardwareVersion: String? = null
    var softwareVersion: String? = null
    var remoteUuid: String? = null
    var updateState: UPDATE_STATE? = null
    var progress = 0f

    var device: BluetoothDevice? = null
    var accessory: Accessory? = null
    var remote: Remote? = null
    var stackData: ByteArray? = null
    var appData: ByteArray? = null
    /**
     * Starts in UPDATE_FAILED when the remote reports a failed firmware update, otherwise
     * NOT_UPDATING.
     */
    constructor(remote: Remote) {
        this.remote = remote
        name = remote.name
        serialNumber = remote.serialNumber
        hardwareVersion = remote.hardwareVersion
        softwareVersion = remote.firmwareVersion
        remoteUuid = remote.uuid
        accessory = null
        if (remote.firmwareUpdateFailed) {
            updateState = UPDATE_STATE.UPDATE_FAILED
        } else {
            updateState = UPDATE_STATE.NOT_UPDATING
        }
    }

    /**
     * Version fields and serial number stay null here until setAndParsePeripheralVersion fills
     * them.
     */
    constructor(accessory: Accessory) {
        this.accessory = accessory
        name = accessory.name
        remote = null
        device = null
        updateState = UPDATE_STATE.NOT_UPDATING
    }

    constructor(device: BluetoothDevice) {
        this.device = device
        name = device.name
        accessory = null
        updateState = UPDATE_STATE.NOT_UPDATING
    }

    /**
     * A null payload or one of any other length only logs and leaves every field as it was. Bytes
     * 0 and 1 are read in neither layout.
     */
    fun setAndParsePeripheralVersion(versionData: ByteArray?) {
        if (versionData == null) {
            JalnerelLog.d(TAG, "Remote version data is null")
            return
        }

        // Check the length of the version data to determine how we'll parse it.
        if (versionData.size == 17) {
            // NOTE: Byte:
            // 2 - 3 = hardware version (little endian)
            // 4 - 5 = firmware version (little endian)
            // 6 - 16 = serial number ASCII
            var shortValue: Short
            // Digits come from integer division: 123 (bytes 0x7B 0x00) gives 123/100 = 1,
            // 123/10%100 = 12 and 123%10 = 3, so "1.12.3".
            shortValue = ByteBuffer.wrap(Arrays.copyOfRange(versionData, 4, 6)).order(ByteOrder.LITTLE_ENDIAN).short
            softwareVersion = String.format("%d.%d.%d", shortValue / 100, shortValue / 10 % 100, shortValue % 10)
            shortValue = ByteBuffer.wrap(Arrays.copyOfRange(versionData, 2, 4)).order(ByteOrder.LITTLE_ENDIAN).short
            hardwareVersion = String.format("%d.%d.%d", shortValue / 100, shortValue / 10 % 100, shortValue % 10)
            try {
                // The copyOfRange end is exclusive, so 6..17 yields the 11 serial bytes.
                serialNumber = String(Arrays.copyOfRange(versionData, 6, 17), 0, Arrays.copyOfRange(versionData, 6, 17).size, charset("ASCII"))
            } catch (e: UnsupportedEncodingException) {
                Log.e(TAG, "Error, unsupported format: ", e)
            }
        } else if (versionData.size == 19) {
            // NOTE: Byte:
            // 2 - 4 = hardware version
            // 5 - 7 = firmware version
            // 8 - 18 = serial number ASCII
            var versionComponents: ByteArray

            // Bytes 2..7 give one component each, the first three for hardware and the last three
            // for firmware; bytes 1, 4, 0 become "1.4.0".
            versionComponents = Arrays.copyOfRange(versionData, 2, 8)
            hardwareVersion =
                    String.format("%d.%d.%d", versionComponents[0].toInt(), versionComponents[1].toInt(), versionComponents[2].toInt())
            softwareVersion =
                    String.format("%d.%d.%d", versionComponents[3].toInt(), versionComponents[4].toInt(), versionComponents[5].toInt())
            try {
                serialNumber = String(Arrays.copyOfRange(versionData, 8, 19), 0, Arrays.copyOfRange(versionData, 8, 19).size, charset("ASCII"))
            } catch (e: UnsupportedEncodingException) {
                Log.e(TAG, "Error, unsupported format: ", e)
            }
        } else {
            JalnerelLog.d(TAG, "Remote version data has unexpected length")
            return
        }
    }

    companion object {
        private const val TAG = "PendingFirmwareUpdate"
    }
}
