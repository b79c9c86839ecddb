package me.jalnerel.jalnerel.devicesetting.activities

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.android.volley.Response
import com.android.volley.VolleyError
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemoveCallback
import me.jalnerel.jalnerel.homekitclient.networking.ReadCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response as RetrofitResponse

class DeviceSettingActivity : ComponentActivity() {

    companion object {
        const val DEBUG_TAG = "DeviceSetting"
    }

    // Makes the activity the owner of its view models
    @Suppress("UNCHECKED_CAST")
    class OwnerProvider(private val activity: ComponentActivity) : () -> ViewModelOwner {
        /**
         * The activity serves as both the store owner and the state-registry owner, so the view
         * model is scoped to this activity.
         */
        override fun invoke(): ViewModelOwner = ViewModelOwner.from(activity, activity)
    }

    @Suppress("UNCHECKED_CAST")
    class DeviceSettingsViewModelProvider(
        private val activity: ComponentActivity,
        private val qualifier: Qualifier?,
        private val state: (() -> Bundle)?,
        private val owner: () -> ViewModelOwner,
        private val parameters: ParametersDefinition?
    ) : () -> DeviceSettingsViewModel {
        override fun invoke(): DeviceSettingsViewModel =
            activity.getViewModel(
                qualifier,
                state,
                owner,
                DeviceSettingsViewModel::class,
                parameters
            ) as DeviceSettingsViewModel
    }

    val readController: ReadCommands = ReadCommands()
    private lateinit var accessoryCopy: Accessory

    /**
     * No locking is done, so the first access must come from a single thread, which here is the
     * main thread.
     */
    val deviceSettingsViewModel : DeviceSettingsViewModel by lazy(
        LazyThreadSafetyMode.NONE,
        DeviceSettingsViewModelProvider(this, null, null, OwnerProvider(this), null)
    )

    /**
     * Change device name
     *
     */
    class ChangeDeviceNameListener(private val activity : DeviceSettingActivity, private val deviceName : String?) : TextInputDialog.OnCompletionListener {
        @OptIn(DelicateCoroutinesApi::class)
        override fun onComplete(text: String) : Boolean {
            var response = true
            // The name is trimmed of every character up to and including a space, so control
            // characters go too. The same trimmed text is checked for uniqueness, shown and saved.
            // For example, " Desk\t" becomes "Desk".
            if (AccessoryDAO.isNameUnique(text.trim { it <= ' ' })) {
                // If the copy has no uuid, nothing is renamed, but true is still returned.
                activity.accessoryCopy.uuid?.let { uuid -> run{
                    activity.accessoryCopy.let { it.name = text.trim { c -> c <= ' ' } }
                    // The name was just set to the trimmed text, so it is non-null here.
                    activity.deviceSettingsViewModel.deviceName.value = activity.accessoryCopy.name!!
                    activity.title = activity.accessoryCopy.name
                    // The launch is not tied to the activity, so the save and sync keep running
                    // after it closes. Both run on the main dispatcher.
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            AccessoryDAO.renameAndSave(uuid, text.trim { it <= ' ' })
                            HomeSyncV2.getInstance(activity).tryToAutoSync(true)
                        }
                    }
                }}
            } else if (deviceName.isNullOrBlank()) {
                Helpers.sendCustomToast(R.string.nameIsEmptyMessage)
                response = false
            } else {
                Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                response = false
            }
            return response
        }

        override fun onCancel() {}
    }

    /**
     * Delete Device (from HomeKit)
     *
     */
    class DeleteDeviceCallback : AccessoryPairRemoveCallback {
        override fun onPairRemoved() {
            JalnerelLog.e(DEBUG_TAG, "Success!")
        }

        override fun onPairRemoveFailure(ex: Exception) {
            JalnerelLog.e(DEBUG_TAG, "Error Deleting Device" )
        }
    }

    /**
     * Locate Device
     *
     */
    object LocateDeviceResponseListener : Response.Listener<ByteArray> {
        override fun onResponse(response: ByteArray) {
            JalnerelLog.d("DevicesList", "Got response!!!")
        }
    }

    object LocateDeviceErrorListener : Response.ErrorListener {
        override fun onErrorResponse(e: VolleyError)
        {
            Helpers.sendWifiUnavailableToast()
            JalnerelLog.d("DevicesList", "Got error:" + e.message)
        }
    }

    /**
     * DataRequest
     * runs the next request after the previous one
     */
    class DataRequestNextRunnable(private val request: DataRequest, private val prev: Runnable) :
        Runnable {
        override fun run() {
            // This chains the requests: the next request runs only when this runnable is invoked
            // after the previous one.
            request.nextRequest(prev)
        }
    }

    object EmptyServiceConnectedRunnable : Runnable {
        /**
         * This is a no-op for places that require a connection callback but have nothing to do.
         */
        override fun run() {}
    }

    private suspend fun deleteDeviceFromMemory(accessoryId: String) {
        AccessoryDAO.delete(accessoryId, this, false)
    }

    private suspend fun provisionDevice() {
        val npk = readController.readNpK(accessoryCopy)
        if (npk?.stringValue != null) {
            JalnerelLog.d("DeviceSetting", "uncleaned npk read")
            // Null characters are stripped before the key is sent to the cloud.
            val cleanedNpk = npk.stringValue?.let { Helpers.removeNullCharacters( it ) }
            JalnerelLog.d("DeviceSetting", "cleaned npk : " + if (cleanedNpk != null) "present" else "null")
            val jalnerelId = Accessory.getJalnerelId(accessoryCopy)
            JalnerelLog.e("DeviceSetting", "Start Device Provisioning")
            if (cleanedNpk != null) {
                // With a blank id, provisioning is skipped and only a log entry is written.
                if (!jalnerelId.isBlank()) {
                    JalnerelNetworking(applicationContext).addDeviceToCloud(cleanedNpk, jalnerelId, object : Callback<Void> {
                        override fun failure(error: RetrofitError?) {
                            // A null error gives no toast.
                            if (error != null) {
                                Toast.makeText(this@DeviceSettingActivity,
                                    getString(R.string.provisioningFailedMessage, error.message),
                                    Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun success(v: Void?, response: RetrofitResponse) {
                            // Any status of 200 or above marks the device provisioned in storage.
                            if (response.status >= 200) {
                                AccessoryDAO.setAccessoryProvisioned(jalnerelId)
                                // The view model update is posted to the UI thread because this
                                // callback's thread is not fixed.
                                runOnUiThread(java.lang.Runnable {
                                    deviceSettingsViewModel.isProvisioned.value = true
                                })
                            }
                        }
                    })
                } else {
                    JalnerelLog.e("DeviceSetting", "Serial number is blank")
                }
            } else {
                JalnerelLog.e("DeviceSetting", "NPK is null")
            }
        }
    }
}
