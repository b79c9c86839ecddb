/*
 * Checks a cloud service for a firmware update for one remote, saves the update's stack and app
 * image files under fw_updates in the given files directory, and reports through a Retrofit 1
 * style callback. Control runs from checkIfUpdateIsAvailableForRemote to the Retrofit 2 response
 * handler and then to success, which replies at once, fails, or counts the files it needs. Files
 * already on disk are counted through startCallbackIfDone; postDownloadExecute counts the same way
 * and is public. The callback, remote, file names and both counters are instance state shared by
 * these steps, so one instance serves one check at a time.
 */
package me.jalnerel.jalnerel.nanoleafclient

import android.util.Log

import io.realm.Realm

import java.io.File
import java.lang.ref.WeakReference

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.FirmwareUpdate
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.FirmwareRequest

import org.koin.core.component.KoinComponent

import retrofit.Callback
import retrofit.RetrofitError
import retrofit2.Call
import retrofit2.Response

class RemoteRequest : KoinComponent {
    /**
     * Version from the last update response; it decides which stored files survive cleanup and is
     * written to the remote in Realm.
     */
    private var availableFirmwareVersion: String? = null
    /**
     * Number of image URLs in the current response, 0 to 2; the callback fires only on the
     * completion that brings filesWritten up to this value.
     */
    private var filesToWrite = 0
    private var filesWritten = 0

    private var callback: Callback<Map<String, String>>? = null
    private var appFileName: String? = null
    private var stackFileName: String? = null

    private var remote: Remote? = null

    fun checkIfUpdateIsAvailableForRemote(uuid: String?, serialNumber: String?, firmwareVersion: String?,
                                          hardwareVersion: String?, isRecovery: Boolean,
                                          callback: Callback<Map<String, String>>, filesDir: String) {
        val r =
            Remote().apply {
                modelName = "NL26"
                this.serialNumber = serialNumber
                this.firmwareVersion = firmwareVersion
                this.hardwareVersion = hardwareVersion
                this@apply.uuid = uuid
            }
        checkIfUpdateIsAvailableForRemote(r, isRecovery, callback, filesDir)
    }

    fun checkIfUpdateIsAvailableForRemote(remote: Remote?, isRecovery: Boolean,
                                          callback: Callback<Map<String, String>>, filesDir: String) {
        // A null or invalid remote returns without calling the callback at all.
        if (remote == null || !remote.isValid) return
        this.callback = callback
        this.remote = remote
        val firmwareRequest = FirmwareRequest(remote, isRecovery)

        try {
            // If resolving the networking object or building the call throws, the exception is
            // only logged below and the callback is never called.
            val jalnerelNetworking: JalnerelNetworking = getKoin().get()

            jalnerelNetworking.firmwareCall().checkIfRemoteFirmwareUpdateIsAvailable(firmwareRequest).enqueue(object :
                retrofit2.Callback<FirmwareUpdate> {
                override fun onResponse(
                    call: Call<FirmwareUpdate?>,
                    response: Response<FirmwareUpdate?>
                ) {
                    // Retrofit 2 calls onResponse for error statuses too; body() is then null, so
                    // success reports failure(null).
                    success(response.body(), filesDir)
                }

                // Network failures are logged and reported to the callback as an unexpected error.
                override fun onFailure(call: Call<FirmwareUpdate?>, t: Throwable) {
                    Log.e(
                        TAG,
                        "Failed to retrieve response for firmware update with ${t.message}"
                    )
                    // Wraps the Retrofit 2 throwable in a Retrofit 1 RetrofitError carrying the
                    // request URL, matching the callback's older type.
                    callback.failure(RetrofitError.unexpectedError(call.request().url().toString(), t))
                }
            })
        } catch (e: Exception) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("REMOTE_UPDATE", "firmware update retrieve failed")
            JalnerelLog.wrapToBeTraceable(e).printStackTrace()
        }

    }

    private fun success(firmwareUpdate: FirmwareUpdate?, filesDir: String) {

        JalnerelLog.d(TAG, "This is null? $this")
        val stackDownloadTask = DownloadTask(callback, WeakReference(this))
        val appDownloadTask = DownloadTask(callback, WeakReference(this))

        // Counters restart for every response so completions from an earlier check on this
        // instance can't finish this one.
        filesToWrite = 0
        filesWritten = 0

        if (firmwareUpdate != null) {
            // A status of "none" means no update; the reply holds only the remote's uuid, which
            // must be non-null or !! throws.
            if (firmwareUpdate.updateStatus != null && firmwareUpdate.updateStatus == "none") {
                val map = HashMap<String, String>()
                map["REMOTE_UUID_KEY"] = remote?.uuid!!

                callback?.success(map, null)
            } else {
                availableFirmwareVersion = firmwareUpdate.updatedFirmwareVersion

                val directory = "$filesDir/fw_updates/"
                val files = File(directory)
                //Create directories to save downloaded files if they do not exist already
                files.mkdirs()
                //Clean up old updates
                files.listFiles()?.forEach { f ->
                    val name = f.name
                    // Files are named "<version>_stack.gbl" or "<version>_app.gbl", so the first
                    // split part is the version; with 1.2.3 available, 1.2.3_app.gbl stays and
                    // 1.2.0_app.gbl is deleted.
                    val splitName = name.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (splitName.isNotEmpty() && splitName[0] != availableFirmwareVersion) {
                        val fileToDelete = File(directory, name)
                        if (fileToDelete.exists()) {
                            fileToDelete.delete()
                        }
                    }
                }

                // Both URLs are counted before any completion is recorded: if the stack file
                // exists and the app file must be fetched, filesToWrite is 2, the existing file
                // brings filesWritten to 1 and the app file's completion brings it to 2. With no
                // URLs filesToWrite stays 0 and neither completion path runs.
                if (firmwareUpdate.stackFileUrl != null) filesToWrite++
                if (firmwareUpdate.appFileUrl != null) filesToWrite++

                if (firmwareUpdate.stackFileUrl != null) {
                    //Build name
                    stackFileName = String.format("%s%s_stack.gbl", directory,
                        firmwareUpdate.updatedFirmwareVersion)
                    //Start downloads
                    val f = File(stackFileName!!)
                    if (f.exists()) {
                        startCallbackIfDone()
                    } else {
                        stackDownloadTask.execute(f.path, firmwareUpdate.stackFileUrl)
                    }
                }
                if (firmwareUpdate.appFileUrl != null) {
                    //Build name
                    appFileName = String.format("%s%s_app.gbl", directory,
                        firmwareUpdate.updatedFirmwareVersion)
                    //Start downloads
                    val f = File(appFileName!!)
                    if (f.exists()) {
                        startCallbackIfDone()
                    } else {
                        appDownloadTask.execute(f.path, firmwareUpdate.appFileUrl)
                    }
                }
            }
        } else {
            callback?.failure(null)
        }
    }

    /**
     * Counts one finished file; on the last one it builds the reply map, marks the remote as
     * updatable in a blocking Realm transaction, closes that Realm, and then calls success.
     */
    private fun startCallbackIfDone() {
        filesWritten++
        if (filesWritten == filesToWrite) {
            if (callback != null) {
                val map = HashMap<String, String>()
                map["REMOTE_UUID_KEY"] = remote?.uuid!!
                appFileName?.let {
                    map ["APP_FILE_NAME"] = it
                }
                stackFileName?.let {
                    map ["STACK_FILE_NAME"] = it
                }
                remote?.let { r ->
                    if (r.isValid) {
                        Realm.getDefaultInstance().let {
                            it.executeTransaction {
                                remote?.isUpdateAvailable = true
                                remote?.availableFirmwareVersion = availableFirmwareVersion
                                // copyToRealmOrUpdate inserts the remote or overwrites the stored
                                // copy with the same primary key, so Remote needs a primary key.
                                it.copyToRealmOrUpdate(remote!!)
                            }
                            it.close()
                        }
                    }
                }
                callback!!.success(map, null)
            }
        }
    }

    /**
     * Same counting and reply as startCallbackIfDone, except that here the remote and its uuid
     * must both be non-null.
     */
    fun postDownloadExecute() {
        filesWritten++
        if (filesWritten == filesToWrite) {
            if (callback != null) {
                val map = HashMap<String, String>()
                map["REMOTE_UUID_KEY"] = remote!!.uuid!!
                appFileName?.let {
                    map ["APP_FILE_NAME"] = it
                }
                stackFileName?.let {
                    map ["STACK_FILE_NAME"] = it
                }
                if (remote!!.isValid) {
                    Realm.getDefaultInstance().use {
                        // executeTransactionAsync returns at once and writes on a background
                        // thread, so the callback below can run before the flag and version are
                        // stored.
                        it.executeTransactionAsync { realm ->
                            remote?.let { r ->
                                r.isUpdateAvailable = true
                                r.availableFirmwareVersion = availableFirmwareVersion
                                realm.copyToRealmOrUpdate(r)
                            }
                        }
                    }
                }
                callback!!.success(map, null)
            }
        }
    }

    companion object {
        const val TAG = "RemoteRequest"
    }
}
