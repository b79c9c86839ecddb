/*
 * Runs a BLE scan filtered on COMPANY_ID and publishes the devices it finds through
 * discoveredBLEDevices. runDiscovery stops any earlier run, sets an empty map, starts the scan and
 * schedules stopDiscovery on the main handler after SCAN_TIMEOUT. onCleared also stops the scan.
 * Scan results add each address once and post the same map again.
 */
package me.jalnerel.jalnerel.essentials

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.util.HashMap
import me.jalnerel.jalnerel.JalnerelLog

/**
 * BLE discovery of nearby Essentials devices (the maker's manufacturer data, company id 0x080b),
 * keyed by address. Each run scans for 10 s.
 */
@SuppressLint("MissingPermission")
class EssentialsDiscoveryViewModel(application: Application) : AndroidViewModel(application) {

    val discoveredBLEDevices = MutableLiveData<HashMap<String, BluetoothDevice>>()

    private val handler = Handler(Looper.getMainLooper())
    private val scanner
        get() = (getApplication<Application>().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)
            ?.adapter?.bluetoothLeScanner

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The callback adds to the map that is currently held and posts it again, so observers
            // receive the same instance with one more entry. An address already in the map is
            // skipped, so repeated advertisements post nothing.
            val devices = discoveredBLEDevices.value ?: HashMap()
            if (!devices.containsKey(result.device.address)) {
                devices[result.device.address] = result.device
                discoveredBLEDevices.postValue(devices)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            JalnerelLog.e(TAG, "Essentials scan failed: $errorCode")
        }
    }

    fun runDiscovery() {
        // Without a Bluetooth service, adapter or LE scanner the call does nothing, and the
        // previous list stays as it is.
        val bleScanner = scanner ?: return
        stopDiscovery()
        discoveredBLEDevices.value = HashMap()
        // An empty data array matches on the company id alone, so any payload under that id passes
        // the filter.
        val filter = ScanFilter.Builder().setManufacturerData(COMPANY_ID, byteArrayOf()).build()
        bleScanner.startScan(listOf(filter), ScanSettings.Builder().build(), scanCallback)
        handler.postDelayed({ stopDiscovery() }, SCAN_TIMEOUT)
    }

    private fun stopDiscovery() {
        // Removing every callback also cancels a pending timeout, so a stop scheduled by an
        // earlier run cannot end a new run early.
        handler.removeCallbacksAndMessages(null)
        scanner?.stopScan(scanCallback)
    }

    override fun onCleared() {
        stopDiscovery()
        super.onCleared()
    }

    companion object {
        private const val TAG = "EssentialsDiscoveryVM"
        private const val COMPANY_ID = 0x080b
        private const val SCAN_TIMEOUT = 10000L
    }
}
