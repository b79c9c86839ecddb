/*
 * Shows a four-row progress overlay (homes, rooms, devices, group scenes) while HomeSyncV2 runs a
 * sync. Each row has a spinner and a checkmark. onCreate gathers the rows' layouts, checkmarks and
 * spinners into three parallel lists indexed by the companion constants, registers as the
 * HomeSyncV2 listener and starts the sync. The sync callbacks then reveal rows and swap spinners
 * for checkmarks on the UI thread, and completedIndices counts the finished rows. When all four
 * are done the activity closes after a short delay, and any failed step closes it at once.
 * Separately, once the hub service binds and fine location is granted, the service is handed to
 * HomeSyncDevicePairing and accessory scanning starts.
 */
package me.jalnerel.jalnerel.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncDevicePairing
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2

class CloudSyncOverlayActivity : ServiceBoundActivity(), ServiceBoundActivity.ServiceConnectionListener,
    HomeSyncV2.HomeSyncV2Listener {
    /**
     * The three lists are parallel: position N in each belongs to the same row. They are filled in
     * onCreate in the order given by HOMES_INDEX through GROUP_SCENES_INDEX.
     */
    private var checkmarkImageViewsArray: ArrayList<ImageView?>? = null
    /**
     * A set, so reporting the same row complete twice still counts once toward the total. It is
     * only read and written inside runOnUiThread blocks, so it is touched on the main thread only.
     */
    private lateinit var completedIndices: MutableSet<Int>
    private var progressBarViewsArray: ArrayList<ProgressBar?>? = null
    private var progressLayoutsArray: ArrayList<RelativeLayout?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_sync_overlay)

        // Separate arrays for the layouts, checkmarks and spinners of each sync step
        checkmarkImageViewsArray = ArrayList<ImageView?>()
        progressBarViewsArray = ArrayList<ProgressBar?>()
        progressLayoutsArray = ArrayList<RelativeLayout?>()

        //Layouts
        val progressHomesLayout = findViewById<RelativeLayout>(R.id.progressHomesLayout)
        val progressRoomsLayout = findViewById<RelativeLayout>(R.id.progressRoomsLayout)
        val progressDevicesLayout = findViewById<RelativeLayout>(R.id.progressDevicesLayout)
        val progressGroupScenesLayout = findViewById<RelativeLayout>(R.id.progressGroupScenesLayout)


        //Views
        val homesCheckmarkImageView = findViewById<ImageView>(R.id.homesCheckmarkImageView)
        val roomsCheckmarkImageView = findViewById<ImageView>(R.id.roomsCheckmarkImageView)
        val devicesCheckmarkImageView = findViewById<ImageView>(R.id.devicesCheckmarkImageView)
        val groupScenesCheckmarkImageView = findViewById<ImageView>(R.id.groupScenesCheckmarkImageView)

        //Spinners
        val homesProgressBar = findViewById<ProgressBar>(R.id.homesProgressBar)
        val roomsProgressBar = findViewById<ProgressBar>(R.id.roomsProgressBar)
        val devicesProgressBar = findViewById<ProgressBar>(R.id.devicesProgressBar)
        val groupScenesProgressBar = findViewById<ProgressBar>(R.id.groupScenesProgressBar)

        // The order of these adds must match the index constants (homes 0, rooms 1, devices 2,
        // group scenes 3), or callbacks will update the wrong row.
        progressLayoutsArray?.add(progressHomesLayout)
        progressLayoutsArray?.add(progressRoomsLayout)
        progressLayoutsArray?.add(progressDevicesLayout)
        progressLayoutsArray?.add(progressGroupScenesLayout)

        checkmarkImageViewsArray?.add(homesCheckmarkImageView)
        checkmarkImageViewsArray?.add(roomsCheckmarkImageView)
        checkmarkImageViewsArray?.add(devicesCheckmarkImageView)
        checkmarkImageViewsArray?.add(groupScenesCheckmarkImageView)

        progressBarViewsArray?.add(homesProgressBar)
        progressBarViewsArray?.add(roomsProgressBar)
        progressBarViewsArray?.add(devicesProgressBar)
        progressBarViewsArray?.add(groupScenesProgressBar)


        // Set user information
        val user = User.currentUser
        val emailTextView = findViewById<TextView>(R.id.emailTextView)
        // Requires a current user with a profile; if either is null, the !! here or below throws
        // and onCreate fails.
        emailTextView.text = user!!.email

        val usernameTextView = findViewById<TextView>(R.id.usernameTextView)
        usernameTextView.text = user.userProfile!!.getDisplayName()


        // Set each of the states to invisible - they will be made visible individually
        progressHomesLayout.visibility = View.INVISIBLE
        progressRoomsLayout.visibility = View.INVISIBLE
        progressDevicesLayout.visibility = View.INVISIBLE
        progressGroupScenesLayout.visibility = View.INVISIBLE


        // The listener is registered before homesync(true) is called, so callbacks fired early in
        // the sync reach this activity.
        HomeSyncV2.getInstance(this).setListener(this)

        // Mark the application as in the foreground
        JalnerelApplication.activityForeground()

        // Start the sync
        HomeSyncV2.getInstance(this).homesync(true)

        // Subscribes to the base class's serviceConnected/serviceDisconnected callbacks; onDestroy
        // removes this with unSetListener.
        this.setListener(this)

        this.completedIndices = HashSet<Int>()
    }

    override fun onDestroy() {
        // Detaches from the pairing singleton, the sync singleton and the base listener before the
        // base teardown runs.
        HomeSyncDevicePairing.getInstance(this).setHubConnectionService(null)
        HomeSyncV2.getInstance(this).setListener(null)
        this.unSetListener(this)
        super.onDestroy()
    }

    override fun serviceConnected(service: HubConnectionService) {

        // Without fine location, scanning is deferred: the permission is requested, and
        // onRequestPermissionsResult repeats the same two steps once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSION_GET_LOCATION
            )
        } else {
            HomeSyncDevicePairing.getInstance(this).setHubConnectionService(getService())
            getService()!!.startScanningForLightTalkAccessories()
        }
    }

    override fun serviceDisconnected() {
        HomeSyncDevicePairing.getInstance(this).setHubConnectionService(null)
    }

    /**
     * Indices below the list size (4) are made visible on the UI thread; larger ones are only
     * logged.
     */
    private fun showLayoutWithIndex(index: Int) {
        if (index < (progressLayoutsArray?.size ?: 0)) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    progressLayoutsArray?.get(index)?.visibility = View.VISIBLE
                }
            })
        } else {
            JalnerelLog.d(
                TAG,
                "(showLayoutWithIndex:): Attempted to show layout with index: " + index + " but it was out of bounds!"
            )
        }
    }

    /**
     * Both the spinner list and the checkmark list must cover the index, since the spinner is
     * shown and the checkmark hidden together.
     */
    private fun showSpinnerAtIndex(index: Int) {
        if (index < (progressBarViewsArray?.size ?: 0) && index < (checkmarkImageViewsArray?.size
                ?: 0)
        ) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    progressBarViewsArray?.get(index)?.visibility = View.VISIBLE
                    checkmarkImageViewsArray?.get(index)?.visibility = View.INVISIBLE
                }
            })
        } else {
            JalnerelLog.d(
                TAG,
                "(showSpinnerAtIndex:): Attempted to show spinner with index: " + index + " but it was out of bounds!"
            )
        }
    }

    /**
     * Hides the row's spinner, shows its checkmark and records the index. When the set size equals
     * the checkmark list size, the sync is treated as done. For example, after homes, rooms,
     * devices and group scenes each complete, the size is 4, which equals 4, so cloudSyncFinished
     * runs. A repeated index leaves the size unchanged.
     */
    private fun showCompletionAtIndex(index: Int) {
        if (index < (progressBarViewsArray?.size ?: 0) && index < (checkmarkImageViewsArray?.size
                ?: 0)
        ) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    progressBarViewsArray?.get(index)?.visibility = View.INVISIBLE

                    val imageView: ImageView? = checkmarkImageViewsArray?.get(index)
                    if (imageView != null) {
                        imageView.visibility = View.VISIBLE
                    }

                    completedIndices.add(index)

                    val numberCompleted = completedIndices.size
                    if (checkmarkImageViewsArray != null && numberCompleted == checkmarkImageViewsArray!!.size) {
                        cloudSyncFinished()
                    }
                }
            })
        } else {
            JalnerelLog.d(
                TAG,
                "(showSpinnerAtIndex:): Attempted to hide spinner with index: " + index + " but it was out of bounds!"
            )
        }
    }

    /**
     * Closing is posted 2000 ms later on the main looper, so the full set of checkmarks stays on
     * screen briefly before close().
     */
    private fun cloudSyncFinished() {
        // Delay the finish
        val waitDuration: Long = 2000

        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                close()
            }
        }, waitDuration)
    }

    /**
     * Only the homes step turns on its spinner here; the other start callbacks only reveal their
     * row.
     */
    override fun onSyncHomesStart() {
        showLayoutWithIndex(HOMES_INDEX)
        showSpinnerAtIndex(HOMES_INDEX)
    }

    /**
     * The row is marked complete even on failure, then the activity closes right away instead of
     * waiting for the other steps.
     */
    override fun onSyncHomesFinish(isSuccess: Boolean) {
        showCompletionAtIndex(HOMES_INDEX)

        if (!isSuccess) {
            this.close()
        }
    }

    override fun onSyncRoomsStart() {
        showLayoutWithIndex(ROOMS_INDEX)
    }

    override fun onSyncRoomsFinish(isSuccess: Boolean) {

        showCompletionAtIndex(ROOMS_INDEX)

        if (!isSuccess) {
            this.close()
        }
    }

    override fun onSyncAccessoriesStart() {
        showLayoutWithIndex(DEVICES_INDEX)
    }

    override fun onSyncAccessoriesFinish(isSuccess: Boolean) {
        // The devices step is marked complete when pairing reports back, on success or
        // failure. With no bound service it is marked complete at once.
        if (this.getService() != null) {
            val devicePairing = HomeSyncDevicePairing.getInstance(this)
            devicePairing.setHubConnectionService(getService())
            devicePairing.pairDevices(object : HomeSyncDevicePairing.Callback<Any?> {
                override fun success(result: Any?) {
                    JalnerelLog.d(TAG, "onSyncAccessoriesFinish success")
                    showCompletionAtIndex(DEVICES_INDEX)
                }

                override fun failure(errorMessage: String?) {
                    JalnerelLog.d(TAG, "onSyncAccessoriesFinish failure: " + errorMessage)
                    showCompletionAtIndex(DEVICES_INDEX)
                }
            })
        } else {
            showCompletionAtIndex(DEVICES_INDEX)
        }

        // This check does not wait for the pairing callback above, so a failed accessory sync
        // closes the activity while pairing may still be pending.
        if (!isSuccess) {
            this.close()
        }
    }

    override fun onSyncActionSetsStart() {
        showLayoutWithIndex(GROUP_SCENES_INDEX)
    }

    override fun onSyncActionSetsFinish(isSuccess: Boolean) {

        showCompletionAtIndex(GROUP_SCENES_INDEX)

        if (!isSuccess) {
            this.close()
        }
    }


    /**
     * Only failure is handled here. On success, closing is driven by the four completed rows in
     * showCompletionAtIndex.
     */
    override fun syncFinished(isSuccess: Boolean) {
        if (!isSuccess) {
            this.close()
        }
    }

    /**
     * Every exit path goes through here: the delayed success close and each failure. The caller
     * always receives result code 77.
     */
    private fun close() {
        setResult(77)
        finish()
    }

    /**
     * Scanning resumes only if ACCESS_FINE_LOCATION appears in the results as granted. An empty
     * grantResults array, as when the request is interrupted, does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_GET_LOCATION -> {
                if (grantResults.size != 0) {
                    for (i in permissions.indices) {
                        if (permissions[i]
                                .equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED
                        ) {
                            HomeSyncDevicePairing.getInstance(this)
                                .setHubConnectionService(getService())
                            getService()!!.startScanningForLightTalkAccessories()
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request code passed to requestPermissions and matched again in
         * onRequestPermissionsResult.
         */
        private const val PERMISSION_GET_LOCATION = 1234
        private const val TAG = "SyncOverlayActivity"


        // Indices into the layout, checkmark and spinner arrays
        private const val HOMES_INDEX = 0
        private const val ROOMS_INDEX = 1
        private const val DEVICES_INDEX = 2
        private const val GROUP_SCENES_INDEX = 3
    }
}
