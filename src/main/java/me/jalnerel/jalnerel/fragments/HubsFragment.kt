/*
 * Shows the current home's paired accessories and remotes in one list and handles the delete,
 * rename and identify actions that the list offers for each item. dataSetChanged is the single
 * refresh path: it rebuilds the list from the DAOs, hands it to the adapter and switches between
 * the list layout and the empty-state layout. It runs on view creation, on activity results, on
 * broadcasts received while the fragment is resumed, and after each action finishes. Actions that
 * change stored data launch coroutines on the fragment's main scope and refresh the list from
 * inside that coroutine, after the DAO call returns. Writes to devices go through context's
 * writeController, and the local record is changed from its success callback.
 */
package me.jalnerel.jalnerel.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley

import io.realm.Realm

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemoveCallback
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.pairing.PairingRequest
import me.jalnerel.jalnerel.adapters.DeviceListAdapter
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RemoteDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.utilities.ConnectionUtils

/**
 * The fragment is its own CoroutineScope backed by MainScope, so every launch here runs on the
 * main thread. onDestroyView cancels only the scope's children, so the scope itself stays usable
 * if the view is created again.
 */
class HubsFragment : ServiceBoundFragment(), CoroutineScope by MainScope() {

    private var rootView: ViewGroup? = null


    private var deviceListAdapter: DeviceListAdapter? = null
    /**
     * The accessories from the last dataSetChanged query, kept apart from the mixed list.
     */
    private var pairedAccessories: List<Accessory>? = null
    /**
     * Holds Accessory and Remote objects together, accessories first and then remotes.
     * dataSetChanged replaces it with a new list each time, so the adapter must be handed the new
     * instance through setData.
     */
    private var pairedDevicesList: MutableList<Any> = ArrayList()
    /**
     * Set to true the first time a reload finds no devices, and reset to false after an accessory
     * is deleted from storage.
     */
    internal var hasShownAddScreen = false
    /**
     * Created lazily by the first HTTP identify request and stopped in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    /**
     * Any matching broadcast, whatever its extras, triggers a full reload.
     */
    private val accessoriesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            dataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered in onResume and unregistered in onPause, so updates arrive only while the
        // fragment is resumed. Keeping the two calls paired matters because unregisterReceiver
        // throws if the receiver is not registered.
        val filter = IntentFilter()
        filter.addAction("me.jalnerel.jalnerel.ACCESSORIES_CHANGED")
        filter.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
        requireContext().registerReceiver(accessoriesReceiver, filter)
    }

    override fun onPause() {
        requireContext().unregisterReceiver(accessoriesReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // Stopping the queue drops pending identify requests, and nulling it makes a later
        // identify build a fresh queue.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads after every activity result, whatever the request or result code.
        dataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView =
            inflater.inflate(R.layout.fragment_hubs, container, false) as ViewGroup
        val devicesRecyclerView = rootView!!.findViewById<RecyclerView>(R.id.pairedDevicesRecyclerView)
        // The adapter starts with the list as it is now; later reloads replace its data through
        // setData.
        deviceListAdapter = DeviceListAdapter(context!!, pairedDevicesList, this)

        val linearLayoutManager = LinearLayoutManager(context)
        devicesRecyclerView.adapter = deviceListAdapter
        devicesRecyclerView.layoutManager = linearLayoutManager
        // Turning nested scrolling off lets the list scroll together with its parent instead of on
        // its own.
        devicesRecyclerView.isNestedScrollingEnabled = false

        // Shows the list layout first. dataSetChanged below then switches to the empty state if
        // there is nothing to show.
        showListHubsScreen()

        dataSetChanged()

        // When the caller asked for hubs, the list layout is forced visible even if the reload
        // just chose the empty state. newInstance always sets this argument, so requireArguments
        // does not throw for fragments built there.
        if (requireArguments().getBoolean("SHOULD_DISPLAY_HUBS_TAG", false)) {
            showListHubsScreen()
        }

        return rootView
    }


    override fun onDestroyView() {
        // Cancels pending delete and rename coroutines, so their dataSetChanged calls never touch
        // a destroyed view.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /*
     * ---------------------- UI Actions --------------------------
     */

    private fun showListHubsScreen() {
        // Before onCreateView, rootView is null and both of these helpers do nothing.
        val pairingListLayout = rootView?.findViewById<View>(R.id.pairingListLayout)
        if (pairingListLayout != null) {
            pairingListLayout.visibility = View.VISIBLE
        }
        val emptyStateLayout = rootView?.findViewById<View>(R.id.emptyStateLayout)
        if (emptyStateLayout != null) {
            emptyStateLayout.visibility = View.GONE
        }
    }

    private fun showEmptyStateScreen() {
        val pairingListLayout = rootView?.findViewById<View>(R.id.pairingListLayout)
        if (pairingListLayout != null) {
            pairingListLayout.visibility = View.GONE
        }

        val emptyStateLayout = rootView?.findViewById<View>(R.id.emptyStateLayout)
        if (emptyStateLayout != null) {
            emptyStateLayout.visibility = View.VISIBLE
        }
    }

    /*
     * ---------------------- DataSetChanged --------------------------
     */

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Only updates which layout is visible, based on the list as it is now, and does not
        // reload. It has no effect until the view exists and the fragment is attached.
        super.setUserVisibleHint(isVisibleToUser)
        // Make sure that we are currently visible
        if (isVisibleToUser) {
            if (activity != null) {
                if (rootView != null) {
                    if (pairedDevicesList.isEmpty()) showEmptyStateScreen() else showListHubsScreen()

                }
            }
        }
    }

    /**
     * Does nothing while detached. For example, two accessories and one remote give a list of
     * three and the list layout; no devices gives the empty state.
     */
    fun dataSetChanged() {
        if (context != null) {
            pairedDevicesList = ArrayList()
            // Remote cleanup runs before the remotes are read, so the copy below already reflects
            // it.
            RemoteDAO.cleanUpRemotes()
            pairedAccessories = HomeDAO.accessoriesForCurrentHome()
            val sortedRemotes = RemoteDAO.remotesCopyForCurrentHome()
            // Assumes the accessory query returns a non-null list; a null would throw here.
            pairedDevicesList.addAll(pairedAccessories!!)
            pairedDevicesList.addAll(sortedRemotes)

            if (deviceListAdapter != null) {
                deviceListAdapter!!.setData(pairedDevicesList)
            }

            if (pairedDevicesList.size == 0) {
                showEmptyStateScreen()
            } else {
                showListHubsScreen()

            }
            // By this point the empty state is already showing, so this block only records that it
            // has been shown once.
            if (pairedDevicesList.size == 0 && !hasShownAddScreen) {
                showEmptyStateScreen()
                hasShownAddScreen = true
            }

            // Rebinds every row, because the whole list was rebuilt rather than edited.
            if (deviceListAdapter != null) {
                deviceListAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * ----------------- DEVICE OPTIONS ACTIONS -------------------
     */

    /**
     * Asks for confirmation, then deletes an accessory or a remote
     */
    fun deleteAccessory(device: Any) {
        // A deletable bridged accessory gets its own confirmation in deleteBridgedAccessory. Any
        // other accessory is confirmed here and then removed from storage. A remote is removed
        // through each accessory it is paired with.
        JalnerelLog.d(
            TAG,
            "Delete Device"
        )
        if (device is Accessory) {
            val accessory = device
            if (accessory.isDeletableBridgedAccessory) {
                JalnerelLog.d(
                    TAG,
                    "isDeletableBridgedAccessory"
                )
                deleteBridgedAccessory(accessory)
            } else {
                // Light panels and Essentials devices share one confirmation title; every other
                // accessory uses the hub title.
                val titleStringId =
                    if (accessory.isLightPanel || accessory.isEssentials) R.string.confirmDeleteLightPanel else R.string.confirmDeleteHub
                AlertDialog.Builder(requireContext())
                    .setTitle(titleStringId)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete,
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIREBASE_EVENT_LABEL, "deleted device")
                            // The auto-sync is requested right after deleteAccessoryFromRealm
                            // returns. The local deletes it launched may not have finished yet.
                            deleteAccessoryFromRealm(accessory)
                            HomeSyncV2.getInstance(context).tryToAutoSync(true)
                        }).create().show()
            }

        } else if (device is Remote) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.deleteRemote)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete) { dialogInterface, i ->
                    if (device.pairedAccessoryPairingIdsList.isEmpty()) {
                        val url = device.uuid
                        if (url != null) {
                            launch {
                                RemoteDAO.deleteRemote(url)
                                dataSetChanged()
                            }
                        }
                    }
                    // For each pairing id: if a stored accessory matches, the remote is deleted
                    // from that device first, and removed locally only when the write succeeds. If
                    // no accessory matches, it is removed locally without a write.
                    for (remotePairingId in device.pairedAccessoryPairingIdsList) {
                        if (!AccessoryRealmFinder.findAccessoryListCopyByPairingId(remotePairingId)
                                .isEmpty()
                        ) {
                            // Runs the same lookup a second time and uses the first match.
                            val accessory =
                                AccessoryRealmFinder.findAccessoryListCopyByPairingId(remotePairingId)[0]
                            // If context or its writeController is null, nothing runs here and the
                            // remote stays stored.
                            context?.writeController?.writeDeleteRemote(accessory, device, {
                                val url = device.uuid
                                if (url != null) {
                                    launch {
                                        RemoteDAO.deleteRemote(url)
                                        dataSetChanged()
                                    }
                                }
                            }) {
                                // On a failed write, the error is only logged and the remote
                                // record is kept.
                                JalnerelLog.d(
                                    TAG,
                                    "Delete Remote write failed with error: $it"
                                )
                            }
                        } else {
                            JalnerelLog.d(
                                TAG,
                                "No accessory paired with that id"
                            )
                            val url = device.uuid
                            if (url != null) {
                                launch {
                                    RemoteDAO.deleteRemote(url)
                                    dataSetChanged()
                                }
                            }

                        }
                    }
                }
                .create()
                .show()
        }
    }

    /**
     * When the accessory has a live connection: if the user is logged in, it queues a provisioning
     * DELETE job, and for Essentials devices it also changes gateway authorization; it then asks
     * the service to unpair. Next, for logged-in users, it deletes every non-deleted stored
     * accessory with the same pairing id. Last, it deletes the accessory itself by uuid.
     */
    private fun deleteAccessoryFromRealm(accessory: Accessory) {
        // use closes the Realm when the block ends. The launched coroutines only capture uuids,
        // which are read before they start, so they do not touch the closed instance.
        Realm.getDefaultInstance().use { realm ->
            if (AccessoryConnectionManager.getConnection(accessory) != null) {
                val service: HubConnectionService? = context?.service
                if (User.isUserLoggedIn) {
                    (requireActivity().application as JalnerelApplication).addDeviceProvisioningJobInBackground(
                        accessory,
                        "DELETE"
                    )
                    if (accessory.isEssentials && service != null) {
                        service.changeAuthorizedDeviceForGateways(accessory, false)
                    }
                }

                // The pairing id must be non-null whenever a connection exists, or the !! throws.
                // Kotlin's toByteArray encodes it as UTF-8.
                service?.unPairWithConnection(
                    AccessoryConnectionManager.getConnection(accessory),
                    accessory.accessoryPairingId!!.toByteArray(),
                    object : AccessoryPairRemoveCallback {
                        // Both the success and the failure callbacks only refresh, and they post
                        // the refresh to the UI thread because they may arrive on another thread.
                        override fun onPairRemoved() {
                            activity?.runOnUiThread { dataSetChanged() }
                        }

                        override fun onPairRemoveFailure(exception: Exception) {
                            activity?.runOnUiThread { dataSetChanged() }
                        }

                    }
                )


                // Refreshes at once, without waiting for the unpair result.
                dataSetChanged()
            }
            if (accessory.accessoryPairingId != null) {
                val devicesByPairingId =
                    realm.where(Accessory::class.java).equalTo(
                        "accessoryPairingId",
                        accessory.accessoryPairingId
                    ).equalTo("deleted", false).findAll()
                // Copies the results into an ArrayList so the loop walks a fixed snapshot rather
                // than the live Realm results.
                for (accessoryToDelete in ArrayList(devicesByPairingId)) {
                    if (User.isUserLoggedIn) {
                        accessoryToDelete.uuid?.let {
                            launch {
                                AccessoryDAO.delete(
                                    it,
                                    context,
                                    false
                                )
                                (requireActivity().application as JalnerelApplication).addDeviceProvisioningJobInBackground(
                                    accessory,
                                    "DELETE"
                                )
                            }
                        }
                    }
                }
            }
            // Runs whether or not a connection existed or a user is logged in. It is skipped only
            // when the uuid is null.
            accessory.uuid?.let {
                launch {
                    AccessoryDAO.delete(
                        it,
                        context,
                        false
                    )
                    hasShownAddScreen = false
                    dataSetChanged()
                }
            }
        }
    }

    /**
     * After confirmation, it writes the service delete to the device. Its success callback removes
     * the local record only if the accessory can still be connected, and otherwise shows an
     * unreachable toast and keeps the record. No failure callback is passed.
     */
    private fun deleteBridgedAccessory(accessory: Accessory) {
        JalnerelLog.d(
            TAG,
            "ic_delete Accessory"
        )
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.confirmDeleteLightPanel)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete,
                DialogInterface.OnClickListener { dialogInterface, i ->
                    context?.writeController?.writeDeleteService(
                        accessory,
                        {

                            if (!accessory.canBeConnected()) {
                                Helpers.sendDeviceNotReachableToast()
                            } else {
                                accessory.uuid?.let {
                                    launch {
                                        AccessoryDAO.delete(
                                            it,
                                            context,
                                            false
                                        )
                                        // The refresh and the auto-sync both run after the local
                                        // delete has finished, inside the same coroutine.
                                        dataSetChanged()

                                        HomeSyncV2.getInstance(context).tryToAutoSync(true)
                                    }
                                }
                            }
                        },
                        null
                    )
                })
            .create()
            .show()
    }

    /**
     * Opens a text dialog prefilled with the current name; the name must be non-null or the !!
     * throws. An Accessory and a Remote take separate paths that use the same validation. Any
     * other type is ignored.
     */
    fun renameAccessory(device: Any) {
        JalnerelLog.d(TAG, "rename")

        if (device is Accessory) {

            TextInputDialog(
                getString(R.string.rename),
                device.name!!,
                object : TextInputDialog.OnCompletionListener {

                    override fun onComplete(text: String): Boolean {

                        // Trims every character up to and including the space, in the same way as
                        // Java's trim.
                        val trimmedName = text.trim { it <= ' ' }

                        // The accessory path checks uniqueness and rejects a blank name. Returning
                        // false reports the name as rejected.
                        if (!AccessoryDAO.isNameUnique(trimmedName) || trimmedName.isBlank()) {
                            // The message depends on the untrimmed text. For example, "   " shows
                            // the empty-name message, and a name already taken shows the duplicate
                            // message.
                            Helpers.sendCustomToast(
                                if (text.isBlank()) R.string.nameIsEmptyMessage else R.string.anotherObjectByThatNameExists
                            )
                            return false
                        }
                        device.uuid?.let {
                            launch {
                                // Saves in a coroutine, then refreshes and syncs once the save has
                                // finished.
                                AccessoryDAO.renameAndSave(it, trimmedName)
                                dataSetChanged()

                                HomeSyncV2.getInstance(context).tryToAutoSync(true)
                            }
                        }
                        // Returning true means the name passed validation; the save itself is
                        // still in progress.
                        return true
                    }

                    override fun onCancel() {

                    }
                }).show(requireActivity().supportFragmentManager, TAG)
        } else if (device is Remote) {
            val remote = device

            TextInputDialog(
                getString(R.string.rename),
                remote.name!!,
                object : TextInputDialog.OnCompletionListener {

                    override fun onComplete(text: String): Boolean {

                        val trimmedName = text.trim { it <= ' ' }

                        // Like the accessory path, this one also rejects a name that is blank
                        // after trimming.
                        if (!RemoteDAO.isNameUnique(trimmedName) || trimmedName.isBlank()) {
                            Helpers.sendCustomToast(
                                if (text.isBlank()) R.string.nameIsEmptyMessage else R.string.anotherObjectByThatNameExists
                            )
                            return false
                        }
                        // Only the remote path logs a rename event.
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIREBASE_EVENT_LABEL, "device renamed")
                        device.uuid?.let {
                            launch {
                                // The new name is set through the remote instance itself, keyed by
                                // its uuid.
                                remote.setNameAndSave(it, trimmedName)
                                dataSetChanged()
                            }
                        }
                        return true
                    }

                    override fun onCancel() {

                    }
                }).show(requireActivity().supportFragmentManager, TAG)

        }
    }

    /**
     * Does nothing unless context's writeController is non-null. context!! throws if the fragment
     * is detached.
     */
    fun identifyAccessory(device: Any) {
        JalnerelLog.d(TAG, "identify")
        if (context!!.writeController != null) {
            if (device is Accessory) {
                // An accessory that has this characteristic is identified through the write
                // controller. Otherwise it falls back to an HTTP request, and only over Wi-Fi to
                // an IP connection.
                if (device.getCharacteristic("3E", "14") != null) {
                    context!!.writeController!!.writeDeviceIdentify(device, null)
                } else {
                    JalnerelLog.d("DevicesList adapter", "identify")
                    if (ConnectionUtils.isWifiConnected(requireContext())) {
                        val connection = AccessoryConnectionManager.getConnection(device)
                        if (connection is IPConnection) {
                            val request = PairingRequest(
                                "http://" + Helpers.getHostString(connection.accessoryHost[0]) + ":" + connection.accessoryPort + "/identify-android",
                                ByteArray(0),
                                Response.Listener<ByteArray> {
                                    // A successful response is only logged.
                                    JalnerelLog.d("DevicesList", "Got response!!!")
                                },
                                Response.ErrorListener { error ->
                                    Helpers.sendWifiUnavailableToast()
                                    JalnerelLog.d("DevicesList", "Got error:" + error.message)
                                }
                            )
                            // Reuses one Volley request queue for this fragment.
                            val queue = requestQueue
                                ?: Volley.newRequestQueue(requireContext()).also { requestQueue = it }
                            queue.add(request)
                        } else {
                            Helpers.sendDeviceNotReachableToast()
                        }
                    } else {
                        Helpers.sendDeviceNotReachableToast()
                    }
                }
            } else if (device is Remote) {
                val remote = device
                // A remote is identified through its primary panel, which is the first stored
                // accessory matching primaryAuroraPairingId.
                var primaryPanel: Accessory? = null
                if (remote.primaryAuroraPairingId != null) {
                    if (!AccessoryRealmFinder.findAccessoryListCopyByPairingId(
                            remote.primaryAuroraPairingId!!
                        ).isEmpty()
                    ) {
                        primaryPanel =
                            AccessoryRealmFinder.findAccessoryListCopyByPairingId(remote.primaryAuroraPairingId!!)[0]
                    }
                }
                if (primaryPanel != null) {
                    // The uuid must be non-null and numeric, or toLong throws.
                    context!!.writeController!!.writeIdentifyRemote(
                        primaryPanel,
                        remote.uuid!!.toLong(),
                        {
                            Toast.makeText(
                                activity,
                                R.string.remoteIdentifySuccess,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    ) {
                        // On failure, a dialog names the unreachable primary panel.
                        AlertDialog.Builder(requireContext())
                            .setTitle(R.string.locateFailed)
                            .setMessage(
                                String.format(
                                    getString(R.string.locatePrimaryLightPanelUnreachable),
                                    primaryPanel.name!!
                                )
                            )
                            .setPositiveButton(
                                R.string.ok,
                                null
                            ).create().show()
                    }
                    // This toast shows as soon as the write is issued, before either callback
                    // runs.
                    Toast.makeText(activity, R.string.identifying, Toast.LENGTH_SHORT).show()
                } else {
                    // A remote with no stored primary panel gets an explanatory dialog instead.
                    AlertDialog.Builder(requireContext()).setMessage(R.string.noPrimaryPaired)
                        .setPositiveButton(R.string.ok, null).create().show()
                }
            }
        }
    }

    companion object {

        /**
         * Builds the fragment with both flags stored in its arguments, which onCreateView reads
         * through requireArguments.
         */
        @JvmStatic
        fun newInstance(
            isOnboarding: Boolean,
            shouldDisplayHubs: Boolean
        ): HubsFragment {
            val fragment = HubsFragment()
            val bundle = Bundle()

            bundle.putBoolean("ONBOARDING_TAG", isOnboarding)
            bundle.putBoolean("SHOULD_DISPLAY_HUBS_TAG", shouldDisplayHubs)

            fragment.arguments = bundle

            return fragment
        }

        /**
         * The log tag, also used as the tag of the rename dialog.
         */
        private const val TAG = "HubsFrag"

        /**
         * The event label sent with the delete and rename analytics events.
         */
        private const val FIREBASE_EVENT_LABEL = "Devices"
    }

}
