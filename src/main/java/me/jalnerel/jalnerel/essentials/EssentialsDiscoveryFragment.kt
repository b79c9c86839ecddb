/*
 * Shows a full-screen dialog that lists Bluetooth LE devices found by
 * EssentialsDiscoveryViewModel. On activity creation it creates the view model, installs the list
 * adapter, may send the user to location settings, and calls start(). start() runs discovery only
 * when Bluetooth is enabled and location permission is held. When either is missing it launches
 * the system request, and the matching result callback calls start() again, so discovery begins
 * once both are satisfied. Each map that the view model's discoveredBLEDevices publishes is handed
 * to the list adapter, and the refresh label calls start() again.
 */
package me.jalnerel.jalnerel.essentials

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.PermissionChecker
import androidx.core.content.PermissionChecker.PERMISSION_GRANTED
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.HashMap
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.essentials.adapters.EssentialsListAdapter

class EssentialsDiscoveryFragment : DialogFragment() {
    /**
     * Assigned in setupViewModel(); start() dereferences it, so start() must not run before that.
     */
    private lateinit var viewModel: EssentialsDiscoveryViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.essentials_discovery_fragment,
            container, false
        )
    }

    /**
     * setupViewModel() must come before start(), which uses viewModel. setupView() installs the
     * EssentialsListAdapter that the observer later casts to.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViewModel()
        setupView()
        checkLocation()
        start()
    }

    private fun setupViewModel() {
        viewModel = ViewModelProvider(this).get(
            EssentialsDiscoveryViewModel::class.java
        )
        // Observing with viewLifecycleOwner ties delivery to the fragment's view lifecycle, so
        // requireView() inside the callback has a view. Null maps are ignored.
        viewModel.discoveredBLEDevices.observe(
            this.viewLifecycleOwner,
            Observer { bleDevicesMap: HashMap<String, BluetoothDevice>? ->
                JalnerelLog.d("MYDEBUG2", "on Observer size ${bleDevicesMap?.size}")
                bleDevicesMap?.let {
                    val rvEssentialsDevicesList =
                        requireView().findViewById<RecyclerView>(R.id.rvEssentialsDevicesList)
                    val essentialsListAdapter =
                        rvEssentialsDevicesList.adapter as EssentialsListAdapter
                    essentialsListAdapter.setDiscoveredBLEDevices(it)
                }
            })
    }

    private fun setupView() {
        requireView().findViewById<RecyclerView>(R.id.rvEssentialsDevicesList).adapter =
            EssentialsListAdapter()
        requireView().findViewById<RecyclerView>(R.id.rvEssentialsDevicesList).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvEssentialsDevicesList).setHasFixedSize(true)
        requireView().findViewById<TextView>(R.id.tvRefresh).setOnClickListener { start() }
    }

    /**
     * Returns the state at call time, not the outcome of the request. When Bluetooth is off, this
     * launches the enable prompt and returns false, and onActivityResult restarts discovery on
     * RESULT_OK.
     */
    private fun checkBluetoothIsEnable(): Boolean {
        val bluetoothAdapter =
            (context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val bluetoothIsEnable = bluetoothAdapter?.isEnabled ?: false
        // Without an adapter there is nothing to enable, so no request is made
        if (bluetoothAdapter != null && !bluetoothIsEnable) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)

        }
        return bluetoothIsEnable
    }

    /**
     * Before Android M, permissions are granted at install, so this returns true. On M and later
     * it returns true if fine location is already granted. Otherwise it requests the permission
     * and returns false, and it also returns false when no context is attached.
     */
    private fun checkLocationPermission(): Boolean {
        var locationPermissionGranted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context?.let {
                locationPermissionGranted = PermissionChecker.checkSelfPermission(
                    it, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PERMISSION_GRANTED
                if (!locationPermissionGranted) {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_LOCATION_PERMISSION
                    )
                } else {
                    JalnerelLog.d(TAG, "location already granted")
                }
                return locationPermissionGranted
            }
            return false
        } else {
            return true
        }
    }

    /**
     * Opens the location settings screen only when both the GPS and network providers are off. An
     * exception from isProviderEnabled counts as that provider being off. Nothing waits for the
     * user to return from settings.
     */
    private fun checkLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context?.let {
                val lm = it
                    .getSystemService(Context.LOCATION_SERVICE) as LocationManager
                var gps_enabled = false
                var network_enabled = false
                try {
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                } catch (ex: java.lang.Exception) {
                }
                try {
                    network_enabled =
                        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                } catch (ex: java.lang.Exception) {
                }
                JalnerelLog.d(
                    TAG,
                    "gps_enabled $gps_enabled   network_enabled $network_enabled"
                )

                if (!gps_enabled && !network_enabled) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }
        }
    }

    private fun start() {
        // Because && short-circuits, permission is neither checked nor requested until Bluetooth
        // is on. For example, with Bluetooth off, only the enable prompt appears, and the
        // permission check follows when onActivityResult calls start().
        if (checkBluetoothIsEnable() && checkLocationPermission()) viewModel.runDiscovery()
    }

    override fun onResume() {
        super.onResume()
        if (dialog != null) {
            // A transparent background and MATCH_PARENT in both dimensions make the dialog window
            // cover the whole screen.
            dialog?.window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        JalnerelLog.d(
            TAG,
            "onActivityResult " + requestCode + "   result code " + resultCode
        )
        // A declined or cancelled enable request does not retry; the user can tap the refresh
        // label to call start() again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            JalnerelLog.d(TAG, "Bluetooth is enabled")
            start()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // An empty result array, which happens when the request is interrupted, is ignored. A
            // denial is only logged, and discovery stays stopped.
            REQUEST_LOCATION_PERMISSION -> if (grantResults.isNotEmpty()) {
                if (grantResults[0] != PERMISSION_GRANTED) {
                    JalnerelLog.d(TAG, "onRequestPermissionsResult(not PERMISSION_GRANTED)")
                } else {
                    JalnerelLog.d(TAG, "location permission granted")
                    start()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        fun newInstance() = EssentialsDiscoveryFragment()

        private const val TAG = "EssentialsDiscoveryFragment"

        /**
         * These codes tell the two callbacks apart, so they must stay distinct.
         */
        private const val REQUEST_ENABLE_BT = 250
        private const val REQUEST_LOCATION_PERMISSION = 251
    }
}
