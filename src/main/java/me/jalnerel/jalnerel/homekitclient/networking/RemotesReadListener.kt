/*
 * Processes a completed read of remote details for one accessory. The bytes are Base64-decoded to
 * UTF-8 text, logged and parsed through RemoteDAO. When parsing reports back, a coroutine in the
 * controller's service scope checks every stored Remote for an available firmware update and
 * broadcasts a firmware change on each success. Failed reads are only logged.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Base64
import android.util.Log
import io.realm.Realm
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.launch
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.dao.RemoteDAO
import me.jalnerel.jalnerel.nanoleafclient.RemoteRequest

class RemotesReadListener(
        private val controller: WriteController,
        private val accessoryUUID: String,
        private val callback: (() -> Unit)?,
        private val checkOnlyUUID: Boolean
) : WriteController.QueuedRead.QueuedReadListener {

    override fun readCompleted(read: WriteController.QueuedRead) {

        // A read without a byte value ends here, so neither the callback nor the parser runs.
        val remoteJsonString = String(Base64.decode(read.characteristic?.byteArrayValue ?: return, Base64.DEFAULT), Charsets.UTF_8)
        JalnerelLog.d("WriteController", "remoteJsonString : $remoteJsonString")
        // The callback fires before parsing starts, so callers cannot assume the new remotes are
        // stored yet.
        callback?.invoke()
        RemoteDAO.parseRemoteString(remoteJsonString, accessoryUUID, checkOnlyUUID) {
            // Nothing is launched if the controller has no service or that service has no scope.
            controller.service?.serviceScope?.launch {
                Realm.getDefaultInstance().use {
                    val remotes = it.where(Remote::class.java).findAll()
                    for (remote in remotes) {
                        // Each check gets an unmanaged copy of the remote and the app's files
                        // directory path.
                        RemoteRequest().checkIfUpdateIsAvailableForRemote(it.copyFromRealm(remote),
                                false,
                                object : Callback<Map<String, String>> {
                                    override fun success(stringStringMap: Map<String, String>, response: Response?) {
                                        controller.service.boardcastRemoteFirmwareChange()
                                    }

                                    override fun failure(error: RetrofitError) {
                                        Log.e("WriteController", "Failed to check for remote update")
                                    }
                                }, controller.service.applicationContext.filesDir.toString())
                    }
                }
            }
        }
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        Log.e("WriteController", "fetchRemoteDetailsFromAurora: Failed to read latest Remote Details with error: $reason")
    }
}
