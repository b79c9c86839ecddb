/*
 * Holds state for automatic device setup as LiveData: the pairing status code, the NFC and
 * location permission codes, the mode, a scanned barcode and a free-form message.
 */
package me.jalnerel.jalnerel.viewmodels.pairing

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class AutoSetupViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val DEVICE_CONFIGURED = 4
        const val DISCONNECTED = -3
        const val TIMEOUT = -2
        const val DEVICE_NOT_CONFIGURED_NOT_FOUND = -1
        const val DEVICE_NOT_CONFIGURED = 1
        const val DEVICE_NOT_CONFIGURED_FOUND = 2
        const val LONGTIME = -5

        const val DEVICE_CONFIGURED_CONTINUE = 5
        const val DEVICE_CONNECTED = 6
    }

    val mode = MutableLiveData<String>()
    var pairingStatus: MutableLiveData<Int> = MutableLiveData()
    var nfcStatus: MutableLiveData<Int> = MutableLiveData()
    var locationPermission: MutableLiveData<Int> = MutableLiveData()
    var message:String? = null
    val barcodeResult = MutableLiveData<String>()

    /**
     * Only pairingStatus starts with a value, so its observers get DEVICE_NOT_CONFIGURED at once,
     * while the other LiveData fields stay empty until they are set.
     */
    init {
        pairingStatus.value = DEVICE_NOT_CONFIGURED
    }

}
