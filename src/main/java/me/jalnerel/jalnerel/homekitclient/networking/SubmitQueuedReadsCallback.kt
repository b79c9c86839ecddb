/*
 * Receives the result of a batched characteristic request and dispatches it to the queued reads
 * that asked for it. On success, each read is matched by UUID against the returned
 * characteristics, and its listeners are told the read completed. On failure, every read's
 * listeners get a failure reason chosen from the exception. Thread connections also trigger a
 * not-reachable toast unless encryption failed.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Log

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.models.Characteristic

import retrofit.RetrofitError

internal class SubmitQueuedReadsCallback(private val reads: List<WriteController.QueuedRead>, private val connection: AccessoryConnection): CharacteristicRequestCallback {
    override fun onSuccess(characteristics: List<Characteristic>) {
        reads.forEach { queuedRead ->
            characteristics.forEach { characteristic ->
                queuedRead.characteristicId?.let { queuedReadCharId ->
                    if(characteristic.isValid && (characteristic.uuid == queuedReadCharId)) {
                        // Managed instances are replaced by copy() before listeners see them;
                        // unmanaged ones are passed as they are.
                        queuedRead.characteristic = if(characteristic.isManaged) {
                            characteristic.copy()
                        } else {
                            characteristic
                        }
                        queuedRead.listeners.forEach { listener ->
                            listener.readCompleted(queuedRead)
                        }
                    }
                }
            }
        }
    }

    override fun onFailure(exception: java.lang.Exception?) {
        if(exception != null) {
            Log.e("WriteController", "Could not update characteristic: ${exception.message}")
        } else {
            Log.e("WriteController", "Could not update characteristic")
        }

        if(connection is ThreadConnection) {
            // An encryption failure on a Thread connection shows no toast. Other connection types
            // never show it here.
            if(exception !is CharacteristicRequest.FailedEncryptionException){
                JalnerelLog.d("WriteController", "Sending Not Reachable Toast - Thread")
                Helpers.sendDeviceNotReachableToast()
            }
        }
        reads.forEach { queuedRead ->
            if(exception != null && exception is RetrofitError && exception.kind == RetrofitError.Kind.NETWORK) {
                queuedRead.listeners.forEach { listener ->
                    listener.readFailed(queuedRead, Constants.FAILURE_REASON.TIMED_OUT)
                }
            } else {
                queuedRead.listeners.forEach { listener ->
                    listener.readFailed(queuedRead, Constants.FAILURE_REASON.NO_CONNECTION)
                }
            }
        }
    }
}
