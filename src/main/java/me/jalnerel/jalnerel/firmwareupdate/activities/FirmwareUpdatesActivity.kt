/*
 * pendingFirmwareUpdates holds one entry per accessory and remote of the current home, plus
 * Bluetooth devices reported by FirmwareUpdateService. The adapter displays this map and calls
 * back into firmwareUpdateButtonPressed. That method picks one of four paths: Essentials, other
 * accessories, a device already found, or a stored remote. A stored remote first starts the
 * service and waits until deviceFound matches it by serial number. Progress, finish, failure and
 * scan-timeout broadcasts arrive only while the activity is resumed. They change the matching
 * entry's state, and the list is then redrawn.
 */
package me.jalnerel.jalnerel.firmwareupdate.activities

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.firmwareupdate.R
import me.jalnerel.jalnerel.firmwareupdate.utils.FirmwareUpdateAdapter
import me.jalnerel.jalnerel.firmwareupdate.utils.FirmwareUpdateListAdapterDelegate
import me.jalnerel.jalnerel.firmwareupdate.utils.FirmwareUpdateService
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.PendingFirmwareUpdate
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RemoteDAO
import me.jalnerel.jalnerel.nanoleafclient.RemoteRequest
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Firmware of the devices and remotes of the current home. Light panels update over their own
 * connection (writeUpdateFirmware), Essentials over a temporary Bluetooth connection, and remotes
 * through FirmwareUpdateService, which finds them over Bluetooth and sends the downloaded files.
 */
class FirmwareUpdatesActivity : ServiceBoundActivity(), FirmwareUpdateListAdapterDelegate,
    CoroutineScope by MainScope() {

    companion object {
        private const val TAG = "FirmwareUpdatesActivity"
        private const val BLUETOOTH_PERMISSION_REQUEST = 4242
    }

    /** keyed by accessory uuid, remote uuid or Bluetooth address */
    val pendingFirmwareUpdates = LinkedHashMap<String, PendingFirmwareUpdate>()
    /**
     * Set in onCreate before the receiver can be registered or permissions checked.
     * reloadFirmwareUpdates gives it the same map instance again.
     */
    lateinit var updateAdapter: FirmwareUpdateAdapter
    /**
     * Main-thread handler; onDestroy removes everything still queued on it.
     */
    val handler = Handler(Looper.getMainLooper())
    /** the remote's firmware check, held while its downloads run (they hold it weakly) */
    private var remoteRequest: RemoteRequest? = null

    /**
     * Broadcasts match an entry by the device name the service sends. A remote entry gets that
     * name only in deviceFound, so entries whose name is null never match, and their progress or
     * end broadcasts are ignored.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val deviceName = intent.getStringExtra(FirmwareUpdateService.FIRMWAREUPDATE_DEVICE_NAME)
            val pending = pendingFirmwareUpdates.values.firstOrNull { it.name != null && it.name == deviceName }
            when (intent.action) {
                FirmwareUpdateService.FIRMWAREUPDATE_FOUND_DEVICE -> deviceFound(intent)
                FirmwareUpdateService.FIRMWAREUPDATE_CONTROLLER_PROGRESS -> pending?.let {
                    it.updateState = PendingFirmwareUpdate.UPDATE_STATE.UPDATING
                    it.progress = intent.getFloatExtra(FirmwareUpdateService.FIRMWAREUPDATE_PROGRESS, 0f)
                }
                FirmwareUpdateService.FIRMWAREUPDATE_CONTROLLER_FINISHED -> pending?.let {
                    it.updateState = PendingFirmwareUpdate.UPDATE_STATE.UPDATE_COMPLETE
                    // Falls back to the version already shown when the remote has no available
                    // version.
                    it.softwareVersion = it.remote?.availableFirmwareVersion ?: it.softwareVersion
                    // Only remote entries record the finish and rebuild the list; a device found
                    // on its own just shows the new state.
                    it.remoteUuid?.let { uuid -> Remote.saveUpdateFinished(uuid); reloadFirmwareUpdates() }
                }
                FirmwareUpdateService.FIRMWAREUPDATE_CONTROLLER_FAILED -> pending?.let {
                    it.updateState = PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED
                    UpdateFailedRunnable(this@FirmwareUpdatesActivity, Ref.ObjectRef<PendingFirmwareUpdate>().apply { element = it }).run()
                }
                // Remotes that are still waiting but were never found during the scan are marked
                // failed. For each one, the failure is stored in a coroutine on the activity's
                // MainScope.
                FirmwareUpdateService.FIRMWAREUPDATESCAN_TIMEOUT -> pendingFirmwareUpdates.values
                    .filter { it.updateState == PendingFirmwareUpdate.UPDATE_STATE.WAITING_TO_UPDATE && it.device == null && it.remote != null }
                    .forEach {
                        it.updateState = PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED
                        launch { saveTimedOutUpdateFailure(it) }
                    }
                "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED" -> readFirmwareInfo(true)
            }
            // Every handled broadcast redraws the whole list, whether or not it matched an entry.
            updateAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_updates)
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }

        // The adapter gets the live map, so changes made elsewhere show as soon as
        // notifyDataSetChanged runs.
        updateAdapter = FirmwareUpdateAdapter(this, pendingFirmwareUpdates, this)
        findViewById<RecyclerView>(R.id.firmwareUpdatesListView).apply {
            layoutManager = LinearLayoutManager(this@FirmwareUpdatesActivity)
            adapter = updateAdapter
        }
        findViewById<View>(R.id.bluetoothPermissionsPrompt).setOnClickListener {
            ActivityCompat.requestPermissions(this, bluetoothPermissions(), BLUETOOTH_PERMISSION_REQUEST)
        }
        // Must come after updateAdapter is set, because it writes permissionGranted into the
        // adapter.
        updatePermissionViews()
        // The list first comes from stored data. Firmware reads wait for the hub service
        // connection below, since readFirmwareInfo needs its read controller.
        reloadFirmwareUpdates()

        setListener(object : ServiceConnectionListener {
            override fun serviceConnected(service: HubConnectionService) {
                readFirmwareInfo()
            }

            override fun serviceDisconnected() {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so broadcasts sent while the activity is paused are lost.
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        registerReceiver(updateReceiver, IntentFilter().apply {
            addAction(FirmwareUpdateService.FIRMWAREUPDATE_FOUND_DEVICE)
            addAction(FirmwareUpdateService.FIRMWAREUPDATE_CONTROLLER_PROGRESS)
            addAction(FirmwareUpdateService.FIRMWAREUPDATE_CONTROLLER_FINISHED)
            addAction(FirmwareUpdateService.FIRMWAREUPDATE_CONTROLLER_FAILED)
            addAction(FirmwareUpdateService.FIRMWAREUPDATESCAN_TIMEOUT)
            addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
        }, Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume.
        unregisterReceiver(updateReceiver)
    }

    override fun onDestroy() {
        // Pending handler work is dropped and the MainScope is cancelled before the activity goes.
        // Cancelling the scope also stops timeout failures still being saved.
        handler.removeCallbacksAndMessages(null)
        cancel()
        super.onDestroy()
    }

    /**
     * Reads the current grant state instead of grantResults, then redraws the list so the adapter
     * uses the new permissionGranted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        updatePermissionViews()
        updateAdapter.notifyDataSetChanged()
    }

    /**
     * From API 31, Bluetooth scanning and connecting have their own runtime permissions. Older
     * versions need fine location for Bluetooth scans.
     */
    private fun bluetoothPermissions(): Array<String> =
        if (android.os.Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun updatePermissionViews() {
        // Counts as granted only when every permission in the set is granted.
        val granted = bluetoothPermissions().all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        updateAdapter.permissionGranted = granted
        findViewById<View>(R.id.bluetoothPermissionsPrompt).visibility = if (granted) View.GONE else View.VISIBLE
    }

    /**
     * Rebuilds the list from the devices and remotes of the current home. Entries already listed
     * keep their update state and progress; devices found over Bluetooth stay.
     */
    fun reloadFirmwareUpdates() {
        // Posted to the UI thread because it is also called from broadcast handlers and request
        // callbacks, and the adapter reads this map.
        runOnUiThread {
            val fresh = LinkedHashMap<String, PendingFirmwareUpdate>()
            for (accessory in HomeDAO.accessoriesForCurrentHome()) {
                val uuid = accessory.uuid ?: continue
                // An entry with a known uuid keeps its object, so its state, progress and
                // downloaded data survive; only its accessory is refreshed. Accessories without a
                // uuid are left out.
                fresh[uuid] = pendingFirmwareUpdates[uuid]?.also { it.accessory = accessory } ?: PendingFirmwareUpdate(accessory)
            }
            for (remote in RemoteDAO.remotesCopyForCurrentHome()) {
                val uuid = remote.uuid ?: continue
                // Remotes are handled the same way; a remote whose uuid matches an accessory's
                // would take over that key.
                fresh[uuid] = pendingFirmwareUpdates[uuid]?.also { it.remote = remote } ?: PendingFirmwareUpdate(remote)
            }
            // Devices found over Bluetooth that are not tied to a remote are carried over under
            // their address. Entries for accessories or remotes no longer in the home drop out.
            // The order is accessories, then remotes, then found devices.
            pendingFirmwareUpdates.filter { it.value.device != null && it.value.remote == null }.forEach { fresh[it.key] = it.value }
            // The map is cleared and refilled rather than replaced, so the adapter and receiver
            // keep the same instance.
            pendingFirmwareUpdates.clear()
            pendingFirmwareUpdates.putAll(fresh)
            updateAdapter.data = pendingFirmwareUpdates
            updateAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Nothing is read without a read controller from the bound service. The loop runs over a
     * snapshot of the values, so callbacks that change the map cannot disturb it. Only entries
     * with an accessory are read, and fromReachability is passed through to the callback.
     */
    fun readFirmwareInfo(fromReachability: Boolean = false) {
        val controller = readController ?: return
        for (pending in pendingFirmwareUpdates.values.toList()) {
            val accessory = pending.accessory ?: continue
            controller.readFirmwareVersion(accessory, ReadFirmwareInfoCallback(this, accessory, fromReachability),
                ReadFirmwareInfoFailedCallback(this, accessory))
        }
    }

    fun refreshFirmwareUpdateCharacteristic(accessory: Accessory) {
        readController?.readFirmwareUpdateCharacteristics(accessory, RefreshFirmwareUpdateAction(this, Ref.IntRef(), accessory))
    }

    /**
     * Branch order matters. Accessory entries are tested first, Essentials before the others. An
     * entry with a found device but no accessory updates at once. A remote with no accessory
     * starts the Bluetooth search.
     */
    override fun firmwareUpdateButtonPressed(inProgressFirmwareUpdate: PendingFirmwareUpdate) {
        val accessory = inProgressFirmwareUpdate.accessory
        when {
            accessory != null && accessory.isEssentials -> {
                // The entry is marked waiting and the accessory's updating flag is saved before
                // the temporary connection opens. EssentialsConnectionResult carries the work on
                // from there.
                inProgressFirmwareUpdate.updateState = PendingFirmwareUpdate.UPDATE_STATE.WAITING_TO_UPDATE
                accessory.isUpdating = true
                accessory.save()
                val accessoryId = Ref.ObjectRef<String>().apply { element = accessory.accessoryPairingId }
                service?.createTempBluetoothConnection(accessory,
                    EssentialsConnectionResult(this, accessory, inProgressFirmwareUpdate, accessoryId))
            }
            // With no write controller nothing starts and the entry keeps its state. The failure
            // lambda marks the entry failed and redraws through runOnUiThread.
            accessory != null -> writeController?.writeUpdateFirmware(accessory,
                DefaultWriteFirmwareStart(this, inProgressFirmwareUpdate)) {
                JalnerelLog.d(TAG, "Failed to start the update of ${accessory.name}: $it")
                inProgressFirmwareUpdate.updateState = PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED
                runOnUiThread { updateAdapter.notifyDataSetChanged() }
            }
            inProgressFirmwareUpdate.device != null -> updateDevice(inProgressFirmwareUpdate)
            inProgressFirmwareUpdate.remote != null -> {
                // The remote must be found over Bluetooth first; deviceFound continues from there.
                inProgressFirmwareUpdate.updateState = PendingFirmwareUpdate.UPDATE_STATE.WAITING_TO_UPDATE
                startService(Intent(this, FirmwareUpdateService::class.java))
            }
        }
        // Redraws so the new waiting state shows at once.
        updateAdapter.notifyDataSetChanged()
    }

    private fun deviceFound(intent: Intent) {
        // Nothing happens if the service sent no device.
        val device = intent.getParcelableExtra<BluetoothDevice>(FirmwareUpdateService.FIRMWAREUPDATE_DEVICE_OBJECT) ?: return
        val found = PendingFirmwareUpdate(device)
        // The match below uses the entry's serial number as it stands after the advertised version
        // bytes are parsed.
        found.setAndParsePeripheralVersion(intent.getByteArrayExtra(FirmwareUpdateService.FIRMWAREUPDATE_VERSIONINFO))
        if (intent.getBooleanExtra(FirmwareUpdateService.FIRMWAREUPDATE_ISUPDATING, false)) {
            found.updateState = PendingFirmwareUpdate.UPDATE_STATE.UPDATING
        }
        val waitingRemote = pendingFirmwareUpdates.values.firstOrNull {
            // Both serial numbers must be set and equal, so remotes without a serial number never
            // match.
            it.remote != null && it.serialNumber != null && it.serialNumber == found.serialNumber
        }
        if (waitingRemote != null) {
            // a remote advertises again and again: its update starts on the first find only
            val firstFound = waitingRemote.device == null
            waitingRemote.device = device
            // the service reports progress and the end under the device's name
            waitingRemote.name = device.name
            // Updates only when the user has already pressed update, which left the entry in
            // WAITING_TO_UPDATE.
            if (firstFound && waitingRemote.updateState == PendingFirmwareUpdate.UPDATE_STATE.WAITING_TO_UPDATE) updateDevice(waitingRemote)
        } else if (!pendingFirmwareUpdates.containsKey(device.address)) {
            pendingFirmwareUpdates[device.address] = found
        }
    }

    /**
     * Downloads the remote firmware files for the device, then hands them to FirmwareUpdateService.
     */
    private fun updateDevice(pending: PendingFirmwareUpdate) {
        // Marked waiting while the request runs, even for a device found on its own that had no
        // state set.
        pending.updateState = PendingFirmwareUpdate.UPDATE_STATE.WAITING_TO_UPDATE
        val callback = object : Callback<Map<String, String>> {
                override fun success(files: Map<String, String>, response: Response?) {
                    // Each path in the result map is read into memory; a missing key leaves that
                    // part null.
                    pending.stackData = files["STACK_FILE_NAME"]?.let { File(it).readBytes() }
                    pending.appData = files["APP_FILE_NAME"]?.let { File(it).readBytes() }
                    if (pending.stackData == null && pending.appData == null) {
                        // Nothing newer is offered.
                        pending.updateState = PendingFirmwareUpdate.UPDATE_STATE.UPDATE_COMPLETE
                    } else {
                        // The device and both file contents travel as extras; either content may
                        // be null when only one file was offered.
                        startService(Intent(this@FirmwareUpdatesActivity, FirmwareUpdateService::class.java)
                            .putExtra(FirmwareUpdateService.INTENT_EXTRA_DEVICE, pending.device)
                            .putExtra(FirmwareUpdateService.INTENT_EXTRA_STACK_DATA, pending.stackData)
                            .putExtra(FirmwareUpdateService.INTENT_EXTRA_APP_DATA, pending.appData))
                    }
                    runOnUiThread { updateAdapter.notifyDataSetChanged() }
                }

                override fun failure(error: RetrofitError?) {
                    pending.updateState = PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED
                    // The failure is shown on the UI thread by the same runnable the failed
                    // broadcast uses.
                    runOnUiThread { UpdateFailedRunnable(this@FirmwareUpdatesActivity, Ref.ObjectRef<PendingFirmwareUpdate>().apply { element = pending }).run() }
                }
            }
        // Each call replaces the held request, so only the latest one stays referenced.
        val request = RemoteRequest().also { remoteRequest = it }
        // a stored remote is checked as itself (the request stores it back marked), a device found alone by its versions
        pending.remote?.let { request.checkIfUpdateIsAvailableForRemote(it, it.firmwareUpdateFailed, callback, filesDir.path) }
            ?: request.checkIfUpdateIsAvailableForRemote(pending.device?.address, pending.serialNumber, pending.softwareVersion,
                pending.hardwareVersion, false, callback, filesDir.path)
        // Redraws so the waiting state shows while the check runs.
        updateAdapter.notifyDataSetChanged()
    }
}
