/*
 * Runs a foreground Android service that keeps a low-power Bluetooth LE scan going and applies
 * firmware images to found controllers one at a time. Start intents either carry a device plus
 * optional stack and app images, which queue a FirmwareDataControl under the device address, or
 * ask the scan to start or stop. Scan results whose name starts with "NL26" are stored by address,
 * handed to an update already running for the same name, or broadcast as found devices with their
 * manufacturer data. Success, failure and progress broadcasts come back through a receiver
 * registered in onCreate. Each result removes that address from the queue and starts the next
 * update.
 */
package me.jalnerel.jalnerel.firmwareupdate.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import kotlin.math.roundToInt

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.utilities.dashboard.FirmwareUpdatesActivity
import me.jalnerel.jalnerel.utilities.intentTo

class FirmwareUpdateService : Service() {

    /* A service that keeps a bluetooth scan alive and runs firmware updates on found devices
     *   - Scan in the background for Jalnerel controllers
     *   - Queue updates per device address and run them one after another
     *   - Broadcast found devices, progress, success and failure
     */

    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Null while the adapter has no LE scanner, for example when Bluetooth is off, so startScan
     * asks the adapter again before scanning.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner
    /**
     * Devices seen by the current scan, keyed by address. startScan clears it, and a lost result
     * removes its entry. When the queue moves on, the entry here is used in place of the device
     * stored in the update.
     */
    private val foundDevices: HashMap<String, BluetoothDevice> = HashMap()
    /**
     * The frame size passed to every startUpdate call, whether the update starts at once or later
     * from the queue.
     */
    private val mtuSize = 60

    /**
     * The update queue, keyed by device address. Only one entry runs at a time. An address stays
     * here from updateDevice until its success or failure broadcast, so its size decides whether
     * to start now, to start the next update, or to stop.
     */
    private val activeFirmwareUpdates: HashMap<String, FirmwareDataControl> = HashMap()

    /**
     * Non-null exactly while this service has a scan registered. updateDevice and startScan read
     * it to avoid a second registration, and the stop paths clear it.
     */
    private var scannerCallback: FirmwareScanCallback? = null

    /**
     * Receives the results of the running update and its progress. The name and address extras are
     * required, because the !! operators throw if a success or failure broadcast lacks them.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "DATA_UPDATE_SUCCESS" -> {
                    success(intent.getStringExtra(FIRMWAREUPDATE_DEVICE_NAME)!!, intent.getStringExtra(FIRMWAREUPDATE_DEVICE_ADDRESS)!!)
                }
                "DATA_UPDATE_FAILURE" -> {
                    failure(intent.getStringExtra(FIRMWAREUPDATE_DEVICE_NAME)!!, intent.getStringExtra(FIRMWAREUPDATE_DEVICE_ADDRESS)!!, intent.getStringExtra(
                            DATA_FAIL_REASON)!!)
                }
                FIRMWAREUPDATE_CONTROLLER_PROGRESS -> {
                    // A missing progress extra reads as 0f and is shown as 0%.
                    updateProgress(intent.getFloatExtra(FIRMWAREUPDATE_PROGRESS, 0f))
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered once per service instance and not exported, so only broadcasts from this app
        // reach it. onDestroy unregisters it.
        registerReceiver(updateReceiver, IntentFilter().apply {
            addAction("DATA_UPDATE_SUCCESS")
            addAction("DATA_UPDATE_FAILURE")
            addAction(FIRMWAREUPDATE_CONTROLLER_PROGRESS)
        }, Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent : Intent?, flags : Int, startId : Int): Int{
        onHandleIntent(intent)
        // The service's own start return value is kept. Under the platform's sticky behaviour the
        // service can be restarted with a null intent, and onHandleIntent then starts a scan.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent : Intent?): IBinder{
        // Binding handles the intent the same way as starting does, and a plain Binder is
        // returned.
        onHandleIntent(intent)
        return Binder()
    }

    /**
     * Picks one of three paths. A device extra queues an update even when the image extras are
     * absent. The FIRMWAREUPDATESCAN_STOPPED action stops the scan and the service. Any other
     * intent, including null, restarts the scan.
     */
    private fun onHandleIntent(intent : Intent?) {
        if(intent != null && intent.hasExtra(INTENT_EXTRA_DEVICE)){
            updateDevice(intent.getParcelableExtra(INTENT_EXTRA_DEVICE), intent.getByteArrayExtra(INTENT_EXTRA_STACK_DATA), intent.getByteArrayExtra(INTENT_EXTRA_APP_DATA))
        } else if(intent?.action == FIRMWAREUPDATESCAN_STOPPED) {
            stopFindingRemotes(true)
        } else {
            startScan()
        }
    }

    /**
     * Called from the receiver when the running update reports success.
     */
    fun success(deviceName: String, deviceAddress: String) {
        JalnerelLog.d(TAG, "app finishedBlock - OTA finished for: ${deviceName}")
        didUpdateDevice(deviceName, deviceAddress)
    }

    /**
     * Called from the receiver when an update reports failure. The reason only reaches the log.
     */
    fun failure(deviceName: String, deviceAddress: String, reason: String) {
        JalnerelLog.d(TAG, "failedBlock - OTA failed for: ${deviceName} : ${reason}")
        failedToUpdateDevice(deviceName, deviceAddress, reason)
    }

    /**
     * Queues an update for the device. A null device does nothing. A second request for an address
     * that is already queued is only logged, so it cannot restart or replace the images of a
     * running update.
     */
    private fun updateDevice(device: BluetoothDevice?, stackData: ByteArray?, appData: ByteArray?){
        device ?: return
        // The service is brought to the foreground before any other work, so it keeps running
        // during a long transfer.
        startForeground(NOTIFY_ID, buildForegroundNotification())

        // A scan is started if none is running, so a controller that reappears during the update
        // can be matched in addScanResult.
        if(scannerCallback == null) startScan()

        if(activeFirmwareUpdates[device.address] == null){
            // The stack image goes first and the app image second. Either one may be left out, so
            // the list can have zero, one or two entries.
            val data = mutableListOf<ByteArray>()
            if (stackData != null) {
                data.add(stackData)
            }

            if (appData != null) {
                data.add(appData ?: ByteArray(0))
            }

            JalnerelLog.d(TAG, "update device")
            val update = FirmwareDataControl(this, device, data)
            // Because of the null check above, this key is never present at this point, and the
            // update is always stored in the else branch.
            if(activeFirmwareUpdates.containsKey(device.address)){
                activeFirmwareUpdates[device.address]?.remoteDevice = device
                activeFirmwareUpdates[device.address]?.resetConnectionAttempts()
            }else{
                activeFirmwareUpdates[device.address] = update
            }

            // A size of 1 right after the insert means no other update is waiting or running. With
            // A running and B added, the size is 2, so B waits for A's result.
            if (activeFirmwareUpdates.size == 1) {
                startUpdate(device, mtuSize)
            } else {
                JalnerelLog.d(TAG, "Update in queue. Will finish when current update is complete.")
            }
            connectedToDevice(device)
        }else{
            JalnerelLog.d(TAG, "Update for: ${device.name} already in progress")
        }
    }

    /**
     * Restarts the scan from an empty device map. Any earlier callback is stopped first, so at
     * most one scan is registered.
     */
    private fun startScan(){
        foundDevices.clear()
        JalnerelLog.d(TAG, "Start Scan for devices")
        startForeground(NOTIFY_ID, buildForegroundNotification())
        if(bluetoothLeScanner == null){
            bluetoothLeScanner  = bluetoothAdapter.bluetoothLeScanner
        }
        // If Bluetooth is off or no scanner is available, only the foreground notification
        // remains, and scannerCallback stays as it was.
        if(bluetoothAdapter.isEnabled && bluetoothLeScanner != null){
            if(scannerCallback != null) {
                bluetoothLeScanner!!.stopScan(scannerCallback)
                scannerCallback = null
            }
            scannerCallback = FirmwareScanCallback()
            JalnerelLog.d(TAG, "Real Start Scan for devices")
            bluetoothLeScanner!!.startScan(buildScanFilters(), buildScanSettings(), scannerCallback)
        }
    }

    private fun connectedToDevice(device: BluetoothDevice){
        JalnerelLog.d(TAG, String.format("Connecting to %s - %s", device.address, device.name))
    }

    /**
     * Tells listeners about the timeout, then stops the scan. The callback is cleared even when
     * Bluetooth is off, so a later startScan registers a new one.
     */
    private fun stopScanAfterTimeout() {
        broadcastIntent(FIRMWAREUPDATESCAN_TIMEOUT)
        if(bluetoothAdapter.isEnabled){
            bluetoothLeScanner?.stopScan(scannerCallback)
        }
        scannerCallback = null
    }

    /**
     * Does nothing while any update is queued. This covers calls from onDestroy and onScanFailed
     * too, so a scan error cannot end an update that is running.
     */
    fun stopFindingRemotes(stopSelf: Boolean) {
        if(activeFirmwareUpdates.size != 0) return

        broadcastIntent(FIRMWAREUPDATESCAN_STOPPED)
            JalnerelLog.d(TAG, "Stop Scan for devices")

            if (bluetoothAdapter.isEnabled && scannerCallback != null && bluetoothLeScanner != null) {
                bluetoothLeScanner?.stopScan(scannerCallback)
                scannerCallback = null
            }

            if (stopSelf) {
                stopSelf()
            }
    }

    /**
     * Removes the failed address and starts the next one, as didUpdateDevice does. When nothing is
     * left, the scan stops but the service stays, and a failure notification replaces the progress
     * notification.
     */
    private fun failedToUpdateDevice(deviceName: String, deviceAddress: String, error: String) {
        JalnerelLog.d(TAG, "failed to update a device: ${deviceName} error: ${error} with size ${activeFirmwareUpdates.size}")

        activeFirmwareUpdates[deviceAddress]

        activeFirmwareUpdates.remove(deviceAddress)

        if (activeFirmwareUpdates.size > 0) {
            // The next update is the first key in HashMap order, which need not be the order the
            // updates were added.
            val key = activeFirmwareUpdates.keys.toTypedArray()[0]
            // A device from the current scan is preferred. The device stored in the update is used
            // when the scan has not seen that address.
            val nextDevice = foundDevices[key] ?: activeFirmwareUpdates[key]?.remoteDevice
            if (nextDevice != null) {
                startUpdate(nextDevice, mtuSize)
            }
        } else {
            stopFindingRemotes(false)
            showFailure()
        }
        broadcastControllerUpdateFailed(deviceName)
    }

    /**
     * With A and B queued, A's success removes A, leaving a size of 1, so B starts. When B
     * succeeds, the size is 0, so the notification is removed and the service stops. The finished
     * broadcast is sent in both cases.
     */
    private fun didUpdateDevice(deviceName: String, deviceAddress: String) {
        JalnerelLog.d(TAG, "did update a device: $deviceName")
        activeFirmwareUpdates.remove(deviceAddress)

        if (activeFirmwareUpdates.size > 0) {
            val key = activeFirmwareUpdates.keys.toTypedArray()[0]
            val device = foundDevices[key] ?: activeFirmwareUpdates[key]?.remoteDevice
            if (device != null) {
                startUpdate(device, mtuSize)
            }
        } else {
            JalnerelLog.d(TAG, "Stop Self")
            stopForeground(true)
            stopSelf()
        }
        broadcastControllerUpdateFinished(deviceName)
    }

    /**
     * The address must be in the queue, otherwise the !! throws. Both callers take the device from
     * a queued key or a queued update.
     */
    private fun startUpdate(device: BluetoothDevice, mtuSize: Int) {
        val update = activeFirmwareUpdates[device.address]
        JalnerelLog.d(TAG, "Updating device: ${device.name}")
        update!!.startUpdate(mtuSize, device)
    }

    /**
     * Returns an empty list, so the scan reports every device it finds. Filtering by name prefix
     * happens in addScanResult and removeScanResult.
     */
    private fun buildScanFilters(): List<ScanFilter> {
        val scanFilters = ArrayList<ScanFilter>()

        return scanFilters
    }

    private fun buildScanSettings(): ScanSettings {
        val builder = ScanSettings.Builder()
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        return builder.build()
    }

    /**
     * Ignores devices with no name or without the "NL26" prefix. A match is recorded by address,
     * then either handed to an update with the same name that has already started, or broadcast as
     * found.
     */
    private fun addScanResult(scanResult: ScanResult) {
        val device = scanResult.device
        if (device?.name != null && device.name.startsWith("NL26")) {
            JalnerelLog.d(TAG, "bluetooth device found: ${device!!.name}" + "address: ${device!!.address}")
            JalnerelLog.d(TAG, "bluetooth device scanresult: ${scanResult}")

            foundDevices[device.address] = device

            var manufacturerData: ByteArray?
            var matchingDeviceUpdate: FirmwareDataControl? = null
            var updateValue: FirmwareDataControl

            // The match is by name, not address, so a controller that comes back under a new
            // address is still tied to its update. An update that is only queued and not started
            // is skipped.
            for (existingUpdateValue in activeFirmwareUpdates.values){
                updateValue = existingUpdateValue
                JalnerelLog.d(TAG, "existing device: ${updateValue!!.remoteDevice!!.toString()}, ${updateValue.hasStarted()}")
                if (updateValue!!.remoteDevice != null) {
                    JalnerelLog.d(TAG, "existing device name: ${updateValue!!.remoteDevice!!.name}")
                }
                if(updateValue!!.hasStarted() && updateValue!!.remoteDevice != null
                        && updateValue!!.remoteDevice!!.name == device.name){
                    matchingDeviceUpdate = updateValue
                    break
                }
            }

            val matchingDeviceUpdateIsNilOrHasSamePeripheral = matchingDeviceUpdate == null
            JalnerelLog.d(TAG, "matchingDeviceUpdateIsNilOrHasSamePeripheral: $matchingDeviceUpdateIsNilOrHasSamePeripheral")

            // Matching sets the flag false, so this branch runs only when a started update with
            // the same name exists.
            if (!matchingDeviceUpdateIsNilOrHasSamePeripheral) {
                // If an update for this controller is already running, hand it the newly found device
                matchingDeviceUpdate?.let {
                    if (it.hasStarted()) {
                        val oldDevice = it.remoteDevice
                        JalnerelLog.d(TAG, "restarting update with : ${device} replacing ${oldDevice}")
                        if (device.address == oldDevice?.address) {
                            //We have to replace the old device with the new one
                            it.remoteDevice = device
                        } else {
                            // Address changed: move the update to the new address
                            it.remoteDevice = device
                            it.resetConnectionAttempts()
                            // With the update stored under "AA" and the controller now seen at
                            // "BB", the entry moves to "BB", so later lookups by address find it.
                            // The map changes only after the loop has exited through break, so the
                            // iteration is not disturbed.
                            activeFirmwareUpdates.remove(oldDevice!!.address)
                            activeFirmwareUpdates[device.address] = it
                        }
                        // Returning here means a device that is being updated is not broadcast
                        // again as found.
                        return
                    }
                }
            }

            manufacturerData = null

            if (scanResult.scanRecord != null && scanResult.scanRecord!!.manufacturerSpecificData != null) {
                // Only the manufacturer data under MANUFACTURER_SPECIFIC_DATA_KEY is read. A
                // missing record or key gives null, which is sent below as an empty array.
                manufacturerData = scanResult.scanRecord!!.manufacturerSpecificData.get(MANUFACTURER_SPECIFIC_DATA_KEY)
            }

            JalnerelLog.d(TAG, "found new device: $device not connecting right away")
            broadcastFirmwareUpdateControllerFoundDevice(device, device.name, manufacturerData ?: byteArrayOf())
        }
    }

    /**
     * Only forgets the device for the next queue step. Updates keep their own stored device, and
     * no broadcast is sent.
     */
    private fun removeScanResult(scanResult: ScanResult) {
        val device = scanResult.device
        if (device?.name != null && device.name.startsWith("NL26")) {
            JalnerelLog.d(TAG, "bluetooth lost device: ${device!!.name}")
            JalnerelLog.d(TAG, "bluetooth lost device address: ${device!!.address}")
            foundDevices.remove(device.address)
        }
    }

    /**
     * Sends every result, single or batched, through addScanResult. A lost match is removed
     * instead. A failure tries to stop the scan and the service, which stopFindingRemotes refuses
     * while updates are queued.
     */
    private inner class FirmwareScanCallback : ScanCallback() {

        override fun onBatchScanResults(results: List<ScanResult>) {
            super.onBatchScanResults(results)
            for (scanResult in results) {
                addScanResult(scanResult)
            }
        }

        override fun onScanResult(callbackType: Int, scanResult: ScanResult) {
            super.onScanResult(callbackType, scanResult)
            if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                addScanResult(scanResult)
            } else {
                removeScanResult(scanResult)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            stopFindingRemotes(true)
        }
    }

    /**
     * True for any queued address, whether its update has started or is still waiting.
     */
    private fun isUpdating(bluetoothAddress: String): Boolean {
        return activeFirmwareUpdates[bluetoothAddress] != null
    }

    private fun broadcastIntent(action: String){
        Intent().apply {
            this.action = action
        }.also {
            sendBroadcast(it)
        }
    }

    private fun broadcastControllerUpdateFailed(deviceName: String){
        Intent().apply {
            this.action = FIRMWAREUPDATE_CONTROLLER_FAILED
            this.putExtra(FIRMWAREUPDATE_DEVICE_NAME, deviceName)
        }.also {
            sendBroadcast(it)
        }
    }

    private fun broadcastControllerUpdateFinished(deviceName: String){
        Intent().apply {
            this.action = FIRMWAREUPDATE_CONTROLLER_FINISHED
            this.putExtra(FIRMWAREUPDATE_DEVICE_NAME, deviceName)
        }.also {
            sendBroadcast(it)
        }
    }

    /**
     * The extras carry the name, the device itself, the manufacturer data as version info, and
     * whether the address is queued, so listeners can tell new controllers from ones being
     * updated.
     */
    private fun broadcastFirmwareUpdateControllerFoundDevice(device: BluetoothDevice, deviceName: String, versionInfo: ByteArray){
        JalnerelLog.d(TAG, "boardcast found device $deviceName")
        Intent().apply {
            this.action = FIRMWAREUPDATE_FOUND_DEVICE
            this.putExtra(FIRMWAREUPDATE_DEVICE_NAME, deviceName)
            this.putExtra(FIRMWAREUPDATE_DEVICE_OBJECT, device)
            this.putExtra(FIRMWAREUPDATE_VERSIONINFO, versionInfo)
            this.putExtra(FIRMWAREUPDATE_ISUPDATING, isUpdating(device.address))
        }.also {
            sendBroadcast(it)
        }
    }

    /**
     * The receiver is removed before stopping, so no late result broadcast reaches a destroyed
     * service.
     */
    override fun onDestroy() {
        JalnerelLog.d(TAG, "Service onDestroy")
        unregisterReceiver(updateReceiver)
        stopFindingRemotes(true)
        super.onDestroy()
    }

    /**
     * Used for startForeground. The channel comes from getChannelID, so it exists on API 26 and
     * above before the notification is posted.
     */
    private fun buildForegroundNotification(): Notification {
        val builder = NotificationCompat.Builder(this, getChannelID())
                .setOngoing(true)
                .setContentTitle(getString(R.string.firmwareUpdates))
                .setContentText(getString(R.string.firmwareFetchingUpdateData))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setPriority(Notification.PRIORITY_MAX) // deprecated in API 26, still used below 26
                .setTicker(getString(R.string.firmwareUpdates))
                .setContentIntent(getPendingIntent())

        return builder.build()
    }

    /**
     * Reposts under NOTIFY_ID, replacing the foreground notification's text. A progress of 42.6 is
     * rounded to 43 and formatted as "43%" into the progress string.
     */
    private fun updateProgress(process: Float){
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.firmwareUpdates))
                .setContentText(String.format(getString(R.string.firmwareUpdateProgress), process.roundToInt().toString() + "%"))
                .setPriority(Notification.PRIORITY_MAX) // deprecated in API 26, still used below 26
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker(getString(R.string.firmwareUpdates))
                .setContentIntent(getPendingIntent())

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(NOTIFY_ID, builder.build())
    }

    /**
     * Uses the same NOTIFY_ID, so it replaces the progress notification. Auto-cancel removes it
     * when tapped.
     */
    private fun showFailure(){
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.firmwareUpdates))
                .setContentText(getString(R.string.updateFailed))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setTicker(getString(R.string.firmwareUpdates))
                .setContentIntent(getPendingIntent()).setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(NOTIFY_ID, builder.build())

    }

    /**
     * On API 26 and above, the channel is created on every call. Posting to an existing channel ID
     * only updates its name. Below API 26, channels do not exist and the constant ID is ignored.
     */
    private fun getChannelID(): String{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return createNotificationChannel(getString(R.string.channelIdNewUpdate), getString(R.string.firmwareUpdates))
        }else {
            return NOTIFICATION_CHANNEL_ID
        }
    }

    @RequiresApi(26)
    private fun createNotificationChannel(channelID: String, channelName: String): String{
        val channel = NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW)
        channel.lightColor = getColor(R.color.jalnerelGreen)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        val service = getSystemService(Context.NOTIFICATION_SERVICE)
        val notificationManager = service as NotificationManager
        notificationManager.createNotificationChannel(channel)

        return channelID
    }

    /**
     * Request code 0 with these flags opens the updates screen, bringing an existing instance to
     * the front rather than stacking a new one.
     */
    private fun getPendingIntent(): PendingIntent {
        return PendingIntent.getActivity(this, 0,
                FirmwareUpdatesActivity.intentTo().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP), 0
        )
    }

    companion object {
        private const val TAG = "FirmwareUpdateService"
        private const val FIREBASE_EVENT_LABEL = "Firmware Update"

        //Broadcast Literal
        const val FIRMWAREUPDATE_CONTROLLER_FINISHED = "FIRMWAREUPDATE_CONTROLLER_FINISHED"
        const val FIRMWAREUPDATE_CONTROLLER_FAILED = "FIRMWAREUPDATE_CONTROLLER_FAILED"
        const val FIRMWAREUPDATE_CONTROLLER_PROGRESS = "FIRMWAREUPDATE_CONTROLLER_PROGRESS"
        const val FIRMWAREUPDATESCAN_STOPPED = "FIRMWAREUPDATESCAN_STOPPED"
        /**
         * Has the same value as FIRMWAREUPDATESCAN_STOPPED, so receivers cannot tell the two
         * apart.
         */
        const val FIRMWAREUPDATESCAN_MANUAL_STOPPED = "FIRMWAREUPDATESCAN_STOPPED"
        const val FIRMWAREUPDATESCAN_TIMEOUT = "FIRMWAREUPDATESCAN_TIMEOUT"
        const val FIRMWAREUPDATE_FOUND_DEVICE = "FIRMWAREUPDATE_FOUND_DEVICE"

        // Intent Extras
        const val INTENT_EXTRA_DEVICE = "INTENT_EXTRA_DEVICE"
        const val INTENT_EXTRA_STACK_DATA = "INTENT_EXTRA_STACK_DATA"
        const val INTENT_EXTRA_APP_DATA = "INTENT_EXTRA_APP_DATA"

        // Intent Filter Extras
        const val FIRMWAREUPDATE_DEVICE_NAME = "FIRMWAREUPDATE_DEVICE_NAME"
        const val FIRMWAREUPDATE_DEVICE_ADDRESS = "FIRMWAREUPDATE_DEVICE_ADDRESS"
        const val FIRMWAREUPDATE_DEVICE_OBJECT = "FIRMWAREUPDATE_DEVICE_OBJECT"
        const val FIRMWAREUPDATE_VERSIONINFO = "FIRMWAREUPDATE_VERSIONINFO"
        const val FIRMWAREUPDATE_ISUPDATING = "FIRMWAREUPDATE_ISUPDATING"
        const val DATA_FAIL_REASON = "DATA_FAIL_REASON"
        const val FIRMWAREUPDATE_PROGRESS = "FIRMWAREUPDATE_PROGRESS"

        private const val FOREGROUND_ID = 1338
        private const val NOTIFICATION_CHANNEL_ID = "FirmwareUpdateChannel"
        /**
         * Shared by the foreground, progress and failure notifications, so each replaces the
         * previous one.
         */
        private const val NOTIFY_ID = 1337

        const val MANUFACTURER_SPECIFIC_DATA_KEY = 7
        const val MAX_FRAME_SIZE = 512
        const val MIN_FRAME_SIZE = 60
    }
}
