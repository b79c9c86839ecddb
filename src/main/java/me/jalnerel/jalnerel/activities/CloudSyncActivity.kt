/*
 * Lists the user's cloud-synced homes and their devices, and lets the user pair an accessory, hand
 * one to manual setup, delete one, or remove a device's actions from a scene. onCreate builds the
 * list adapter and loads data through refresh(). refresh() cleans up action sets, copies the homes
 * into the adapter and updates the conflict header and the last-sync label. A pull-to-refresh or a
 * tap on the sync icon registers this activity as the HomeSyncV2 listener and asks it to sync;
 * each sync callback updates the spinning icon, and syncFinished reloads the list. Deletes run as
 * coroutines on the activity's MainScope, which onDestroy cancels.
 */
package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.pairing.AddAccessoryActivity
import me.jalnerel.jalnerel.adapters.CloudSyncListAdapter
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.ActionSetDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncDevicePairing
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2

/**
 * The CoroutineScope is delegated to MainScope(), so launch blocks run on the main thread and
 * refresh() can touch views right after the DAO calls inside them.
 */
class CloudSyncActivity : ServiceBoundActivity(), CloudSyncListAdapter.CloudSyncListAdapterListener, ServiceBoundActivity.ServiceConnectionListener, SwipeRefreshLayout.OnRefreshListener, HomeSyncV2.HomeSyncV2Listener, CoroutineScope by MainScope() {
    private var listAdapter: CloudSyncListAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var syncImageView: ImageView? = null
    /**
     * Set while the rotation runs, so repeated sync callbacks do not restart the animation;
     * setSyncing is the only place that changes it.
     */
    private var isAnimatingSyncImageView = false
    private var refreshLayout: SwipeRefreshLayout? = null
    /**
     * Built lazily on first use. The four-argument RotateAnimation takes absolute pivot pixels
     * from the view's top-left, so the spin centres on the image only if it is 70dp square. One
     * turn takes 500 ms and repeats until clearAnimation is called.
     */
    private val rotateAnimation by lazy {
        val animation = RotateAnimation(0F, 360F, (Helpers.dpToPx(35).toFloat()), (Helpers.dpToPx(35).toFloat()))
        animation.duration = 500
        animation.interpolator = LinearInterpolator()
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.RESTART
        animation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cloud_sync)

        listAdapter = CloudSyncListAdapter(findViewById<View>(R.id.deviceSyncRecyclerView) as RecyclerView, this)
        linearLayoutManager = LinearLayoutManager(this)

        // Fills the adapter and the header views before the layout manager is attached below.
        refresh()

        findViewById<RecyclerView>(R.id.deviceSyncRecyclerView).apply {
            layoutManager = linearLayoutManager
        }

        syncImageView = findViewById(R.id.syncImageView)
        syncImageView?.setOnClickListener { onRefresh() }

        refreshLayout = findViewById(R.id.scrollView)
        refreshLayout!!.setColorSchemeColors(resources.getColor(R.color.jalnerelGreen))
        refreshLayout!!.setOnRefreshListener(this)
        // Only the pull gesture is disabled here; the sync icon's click listener still calls
        // onRefresh.
        if (!HomeSyncV2.getInstance(this).shouldSyncHome()) {
            refreshLayout!!.isEnabled = false
        }

        // Relies on currentUser and its userProfile being non-null whenever isUserLoggedIn is
        // true; otherwise the !! operators throw.
        if (User.isUserLoggedIn) {
            val currentUser = User.currentUser
            findViewById<TextView>(R.id.emailTextView).text = currentUser!!.email
            findViewById<TextView>(R.id.usernameTextView).text = currentUser.userProfile!!.getDisplayName()
        }
        // Registers for serviceConnected and serviceDisconnected; onDestroy undoes this with
        // unSetListener.
        setListener(this)
    }

    override fun onResume() {
        super.onResume()
        // A sync may have started or ended while the activity was paused, so the icon state is
        // re-read here.
        setSyncing()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Cancelling the scope first keeps pending delete coroutines from calling refresh() on a
        // destroyed activity.
        cancel()
        HomeSyncDevicePairing.getInstance(this).setHubConnectionService(null)
        unSetListener(this)
        super.onDestroy()
    }

    override fun serviceConnected(service: HubConnectionService) {
        // Passes the inherited service property, not the parameter, to the pairing singleton.
        HomeSyncDevicePairing.getInstance(this).setHubConnectionService(this.service)
    }

    override fun serviceDisconnected() {
        HomeSyncDevicePairing.getInstance(this).setHubConnectionService(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 52 is the request code used when launching AddAccessoryActivity
        if (requestCode == 52 && resultCode == Activity.RESULT_OK) {
            refresh()
        }
    }

    override fun onRefresh() {
        val homeSync = HomeSyncV2.getInstance(this)
        // The listener is set again on each refresh, so sync callbacks reach this activity even if
        // another listener was registered since.
        homeSync.setListener(this)
        homeSync.tryToAutoSync(true)
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    internal fun refresh() {
        JalnerelLog.d(TAG, "Refresh device list from cloud")

        // Remove any empty action sets
        ActionSetDAO.deleteEmptyActionSets()
        ActionSetDAO.pairActionSets()

        // The adapter gets a copy of the homes, and notifyDataSetChanged redraws every row.
        val homes = HomeDAO.allHomesCopy()
        listAdapter?.setData(homes)
        listAdapter?.notifyDataSetChanged()
        // Exactly one of the two events is logged on each refresh. The header is shown if at least
        // one home reports missing devices.
        if (homes.any { it.homeHasMissingDevices() }) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "has_device_conflicts")
            findViewById<RelativeLayout>(R.id.conflictHeaderLayout)?.visibility = View.VISIBLE
        } else {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "no_device_conflicts")
            findViewById<RelativeLayout>(R.id.conflictHeaderLayout)?.visibility = View.GONE
        }
        updateLastCloudSyncTime()
    }

    override fun pairWithAccessory(accessory: Accessory) {
        val pairingWrapper = HomeSyncDevicePairing.getInstance(this)
        pairingWrapper.setHubConnectionService(service)
        // Both callbacks go through runOnUiThread because refresh() and the Toast touch views. The
        // failure path still refreshes so the list shows the current stored state.
        pairingWrapper.pairWithDevice(accessory, object : HomeSyncDevicePairing.Callback<String?> {
            override fun success(result: String?) {
                runOnUiThread {
                    refresh()
                }
            }

            override fun failure(errorMessage: String?) {
                runOnUiThread {
                    showPairFailToast()
                    refresh()
                    JalnerelLog.d(TAG, "pairWithAccessory failed: $errorMessage")
                }
            }
        })
    }

    private fun showPairFailToast() {
        Toast.makeText(this, R.string.pairFailed, Toast.LENGTH_LONG).show()
    }

    override fun pairManuallyWithAccessory(accessory: Accessory) {
        JalnerelLog.d(TAG, "duplicateDeviceTest pairManuallyWithAccessory accessory: " + accessory + ", hkId: " + accessory.hkId)
        var intent = Intent(this, AddAccessoryActivity::class.java)

        // CANVAS is the default for a null or unlisted model. For example, "NL42E" becomes
        // ELEMENTS and "NL22" becomes AURORA.
        var accessoryType = Accessory.TYPE.CANVAS

        if (accessory.unpairedModel == "NL52") {
            accessoryType = Accessory.TYPE.ELEMENTS
        } else if (accessory.unpairedModel == "NL42E") {
            accessoryType = Accessory.TYPE.ELEMENTS
        } else if (accessory.unpairedModel == "NL42") {
            accessoryType = Accessory.TYPE.ULP
        } else if (accessory.unpairedModel == "NL29") {
            accessoryType = Accessory.TYPE.CANVAS
        } else if (accessory.unpairedModel == "NL22") {
            accessoryType = Accessory.TYPE.AURORA
        } else if (accessory.unpairedModel == "NL55") {
            accessoryType = Accessory.TYPE.LIGHT_STRIPS
        } else if (accessory.unpairedModel == "NL45") {
            accessoryType = Accessory.TYPE.A19
        } else if (accessory.unpairedModel == "NL59") {
            accessoryType = Accessory.TYPE.LINES
        } else if (accessory.unpairedModel != null && accessory.unpairedModel!!.contains("NL14")) {
            accessoryType = Accessory.TYPE.HUB
        } else if (accessory.unpairedModel == "NL08-0800") {
            accessoryType = Accessory.TYPE.HUB
        } else if (accessory.unpairedModel == "NL59") {
            accessoryType = Accessory.TYPE.LINES
        }
        
        intent.putExtra("ACCESSORY_TYPE", accessoryType)
        // Request code 52 is the one onActivityResult checks before reloading the list.
        startActivityForResult(intent, 52)
    }

    override fun deleteAccessory(accessory: Accessory) {
        JalnerelLog.d(TAG, "deleteAccessory step1")
        JalnerelLog.d(TAG, "deleteAccessory step2 uuid: " + accessory.uuid)

        // A null uuid does nothing. The launch returns at once, so "step3" is logged before the
        // delete and the refresh have run.
        accessory.uuid?.let { uuid ->
            launch {
                AccessoryDAO.delete(uuid, this@CloudSyncActivity, false)
                refresh()
            }
            JalnerelLog.d(TAG, "deleteAccessory step3")
        }
    }

    override fun deleteActions(deviceID: String?, actionSetID: String) {
        // A null deviceID is ignored. A confirmation dialog is shown only when this device is the
        // last one in the action set.
        deviceID?.let {
            if (ActionSetDAO.isOnlyDeviceInSet(it, actionSetID)) {
                val dialog = AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.removeDeviceFromSceneWarning)
                        .setPositiveButton(R.string.remove) { _, _ -> deleteActionsInternal(it, actionSetID) }
                        .setNegativeButton(R.string.cancel) { _, _ -> }
                        .create()
                // The positive button is recoloured in the show listener because getButton has no
                // button to return until the dialog has been shown.
                dialog.setOnShowListener {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.deleteButtonRed))
                }
                dialog.show()
            } else {
                deleteActionsInternal(it, actionSetID)
            }
        }
    }

    private fun deleteActionsInternal(deviceID: String, actionSetID: String) {
        // Runs on the main scope, so the refresh after the DAO call can update the list directly.
        launch {
            ActionSetDAO.deleteActionsInternal(deviceID, actionSetID)
            refresh()
        }
    }

    private fun setSyncing() {
        // Starts the spin only on the first syncing check. Any check that finds no sync clears it,
        // so start and finish callbacks can arrive in any order.
        if (HomeSyncV2.getInstance(this).isSyncing) {
            if (!isAnimatingSyncImageView) {
                isAnimatingSyncImageView = true
                syncImageView?.startAnimation(rotateAnimation)
            }
        } else {
            syncImageView?.clearAnimation()
            isAnimatingSyncImageView = false
        }
    }

    private fun updateLastCloudSyncTime() {
        val lastSyncTime = HomeSyncV2.getInstance(this).lastSyncHomes
        // A value of 0 or less is treated as never synced. Otherwise it is read as epoch
        // milliseconds and formatted with the default locale's date-time format.
        if (lastSyncTime > 0) {
            val formatter: DateFormat = DateFormat.getDateTimeInstance()
            val date = Date(lastSyncTime)
            findViewById<TextView>(R.id.lastSyncTimeTextView).text = formatter.format(date)
        } else {
            findViewById<TextView>(R.id.lastSyncTimeTextView).setText(R.string.notSynced)
        }
    }

    override fun onSyncHomesStart() {
        setSyncing()
    }

    override fun onSyncHomesFinish(isSuccess: Boolean) {
        setSyncing()
    }

    override fun onSyncRoomsStart() {
        setSyncing()
    }

    override fun onSyncRoomsFinish(isSuccess: Boolean) {
        setSyncing()
    }

    override fun onSyncAccessoriesStart() {
        setSyncing()
    }

    override fun onSyncAccessoriesFinish(isSuccess: Boolean) {
        setSyncing()
    }

    override fun onSyncActionSetsStart() {
        setSyncing()
    }

    override fun onSyncActionSetsFinish(isSuccess: Boolean) {
        setSyncing()
    }

    /**
     * Stops the pull-to-refresh spinner and reloads the homes with the synced data.
     * refreshLayout!! assumes onCreate has already run.
     */
    override fun syncFinished(isSuccess: Boolean) {
        setSyncing()
        refreshLayout!!.isRefreshing = false
        refresh()
    }

    companion object {
        internal const val TAG = "CloudSyncActivity"
    }
}
