package me.jalnerel.jalnerel.homekitclient.networking

import android.content.Context
import android.util.Log
import io.realm.Realm
import java.nio.charset.StandardCharsets
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.AppSession
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.utilities.ConnectionUtils

/**
 * This class maintains the writes and reads requested per accessory and submits them to the
 * accessory connections.
 * - write-then-read requests are held back while an accessory is blocked and sent one by one
 *   once it is released
 */

class WriteController : WriteCommands, ReadCommands {
    internal val service: HubConnectionService? = null

    // Handling writes
    private lateinit var queuedWrites: HashMap<String, HashMap<String, ArrayList<QueuedWrite>>>
    private var lastWriteTime: Long = 0
    private var retryWrites: Boolean = false

    // Handling reads
    private lateinit var queuedReads: HashMap<String, HashMap<String, QueuedRead>>
    private lateinit var queuedWritesReads: HashMap<String, MutableSet<QueuedWriteThenRead>>

    // Handling write errors
    private lateinit var blockedQueuedWrites: MutableSet<String>
    private lateinit var blockedWrites: HashMap<String, Int>

    private lateinit var context: Context


    private lateinit var realm: Realm


    /**
     * Works on a detached copy when the managed accessory is no longer valid, so the deletion flag
     * and pairing id can still be read. A deleted accessory has its whole queue cleared instead of
     * releasing the next request.
     */
    private fun nextBlockQueueWriteThenRead(accessory: Accessory) {
        var freshAccessory = accessory

        // accessory may no longer be valid in realm, so work on a detached copy
        if (!accessory.isValid) {
            freshAccessory = accessory.copy() as Accessory
        }
        if (freshAccessory.isDeleted) {
            val accessoryPairingId = freshAccessory.accessoryPairingId
            if (accessoryPairingId != null) {
                clearQueueForDevice(accessoryPairingId)
            }
            return
        }

        val accessoryPairingId = freshAccessory.accessoryPairingId
        if (accessoryPairingId != null) {
            // Unblocks the accessory first. The request queued next is then sent alone, so
            // write-then-read requests go out one at a time.
            blockedQueuedWrites.remove(accessoryPairingId)
            val queuedReadWriteSet = queuedWritesReads[accessoryPairingId]
            if (queuedReadWriteSet != null && queuedReadWriteSet.isNotEmpty()) {
                // The set is created by mutableSetOf, which keeps insertion order, so first() is
                // the oldest request still pending.
                val nextReadWrite = queuedWritesReads[accessoryPairingId]?.first()!!
                // Removed before queuing so the same request cannot be picked again on the next
                // release.
                queuedWritesReads[accessoryPairingId]?.remove(nextReadWrite)
                queueWriteThenRead(nextReadWrite)
            } else {
                clearQueueForDevice(accessoryPairingId)
            }
        }
    }

    /**
     * Same release step as the Accessory overload, but keyed directly and without the validity or
     * deletion checks. A null key does nothing.
     */
    fun nextBlockQueueWriteThenRead(accessoryKey : String?) {
        if (accessoryKey != null) {
            blockedQueuedWrites.remove(accessoryKey)
            val queuedReadWriteSet = queuedWritesReads[accessoryKey]
            if (queuedReadWriteSet != null && queuedReadWriteSet.isNotEmpty()) {
                val nextReadWrite = queuedWritesReads[accessoryKey]?.first()!!
                queuedWritesReads[accessoryKey]?.remove(nextReadWrite)
                queueWriteThenRead(nextReadWrite)
            } else {
                clearQueueForDevice(accessoryKey)
            }
        }
    }
    /**
     * Requests whose accessory has no pairing id are not stored. Because these are sets, a request
     * equal to one already pending is kept only once.
     */
    private fun addWriteThenReadToQueue(queuedWriteThenRead: QueuedWriteThenRead) {
        JalnerelLog.d("WriteController", "save WriteRead Request ${String(queuedWriteThenRead.bytes, StandardCharsets.UTF_8)}")
        val accessoryPairingId = queuedWriteThenRead.accessory.accessoryPairingId
        if (accessoryPairingId != null) {
            var queuedReadWriteSet = queuedWritesReads[accessoryPairingId]
            if (queuedReadWriteSet == null) {
                queuedReadWriteSet = mutableSetOf(queuedWriteThenRead)
            } else {
                queuedReadWriteSet.add(queuedWriteThenRead)
            }
            queuedWritesReads[accessoryPairingId] = queuedReadWriteSet
        }
    }

    private fun submitActions(force: Boolean = false) {
        val keysSet = HashSet<String>()
        keysSet.addAll(queuedWrites.keys)
        keysSet.addAll(queuedReads.keys)
        // Stamped at the start of every pass and again after each reads-only submission.
        lastWriteTime = System.currentTimeMillis()
        for (accessoryKey in keysSet) {
            JalnerelLog.d("WriteController", "Submit Actions for AccessoryKey: " + accessoryKey)
            val writesForAccessory = queuedWrites[accessoryKey]
            val readsForAccessory = queuedReads[accessoryKey]

            // With no writes pending, the accessory's reads are sent on their own through the
            // current connection, which may be null. This path makes no connect attempt.
            if (writesForAccessory == null || writesForAccessory.size == 0) {
                queuedWrites.remove(accessoryKey)

                if (readsForAccessory == null || readsForAccessory.size == 0) {
                    queuedReads.remove(accessoryKey)
                    continue
                }

                val queuedReadsList = ArrayList<QueuedRead>()
                queuedReadsList.addAll(readsForAccessory.values)
                readsForAccessory.clear()
                val accessoryConnection = AccessoryConnectionManager.getConnection(accessoryKey)
                submitQueuedReads(accessoryConnection, queuedReadsList)
                lastWriteTime = System.currentTimeMillis()
                continue
            }

            // While an accessory is blocked, its writes stay queued and each pass counts a skip.
            // After more than 20 skips, for example on the 21st, the block is lifted, pending
            // write-then-read requests are dropped and the counter restarts at 0.
            if (!force && blockedQueuedWrites.contains(accessoryKey)) {
                incrementBlockedWrites(accessoryKey)
                if (blockedWrites[accessoryKey]!! > 20) {
                    blockedQueuedWrites.remove(accessoryKey)
                    queuedWritesReads[accessoryKey]?.clear()
                    blockedWrites[accessoryKey] = 0
                }
                continue
            }

            JalnerelLog.d("WriteController", "Writes size: " + writesForAccessory.size)
            val allWriteRequestsList = ArrayList<QueuedWrite>()
            for (writeRequestsList in writesForAccessory.values) {
                allWriteRequestsList.addAll(writeRequestsList)
            }
            val allReadRequestsList = ArrayList<QueuedRead>()
            if (readsForAccessory != null && readsForAccessory.size != 0) {
                allReadRequestsList.addAll(readsForAccessory.values)
                readsForAccessory.clear()
            } else {
                queuedReads.remove(accessoryKey)
            }
            // The lists above are snapshots, so clearing the map entry leaves an empty entry. The
            // next pass then removes that key.
            writesForAccessory.clear()
            submitQueuedWrites(accessoryKey, allWriteRequestsList, allReadRequestsList)
        }
    }

    private fun incrementBlockedWrites(accessoryKey: String) {
        val count = blockedWrites[accessoryKey]
        // An accessory with no count yet starts from 0, so its first skip records 1.
        blockedWrites[accessoryKey] = (count ?: 0) + 1
    }

    private fun logRequestFailed(queuedWrite: QueuedWrite, reason: Constants.FAILURE_REASON) {
        val parameters: HashMap<String, Any?> = HashMap()
        if (queuedWrite.accessory != null && queuedWrite.accessory!!.isValid) {
            // get device type, serial number and firmware version
            if (queuedWrite.accessory != null) {
                val accessoryPairingId = queuedWrite.accessory!!.accessoryPairingId
                if (accessoryPairingId != null) {
                    parameters["deviceType"] = AccessoryRealmFinder.getDeviceType(accessoryPairingId)
                    parameters["serialNumber"] = AccessoryRealmFinder.getSerialNumber(accessoryPairingId)
                    parameters["firmwareVersion"] = AccessoryRealmFinder.getFirmwareVersion(accessoryPairingId)
                }
            }
            val characteristicName = queuedWrite.characteristic?.type ?: "unknown"
            parameters["characteristic"] = characteristicName
            // Used as an expression, this when must cover every FAILURE_REASON, so a new constant
            // needs its own branch here.
            parameters["reason"] = when (reason) {
                Constants.FAILURE_REASON.NO_CONNECTION -> "NO_CONNECTION"
                Constants.FAILURE_REASON.WIFI_UNAVAILABLE -> "WIFI_UNAVAILABLE"
                Constants.FAILURE_REASON.TIMED_OUT -> "TIMED_OUT"
                Constants.FAILURE_REASON.INVALID_VALUE -> "INVALID_VALUE"
                Constants.FAILURE_REASON.UNKNOWN -> "UNKNOWN"
                Constants.FAILURE_REASON.OUT_OF_MEMORY -> "OUT_OF_MEMORY"
                Constants.FAILURE_REASON.OTHER -> "OTHER"
            }
            parameters["connectionType"] = "HomeKit"
            JalnerelApplication.mLoggingInstance.sendParseEvent(parameters, "DEVICE_REACHABILITY", "request_failed")
        }
    }

    private fun submitQueuedWrites(
        accessoryKey: String,
        writesList: List<QueuedWrite>,
        readsList: List<QueuedRead> = emptyList()
    ) {
        // A missing or disconnected connection triggers a connect. Realm objects are copied first
        // because the lists are only used later, inside the callback.
        val connection = AccessoryConnectionManager.getConnection(accessoryKey)
        if (connection == null || connection.isDisconnected) {
            copyRealmObjectsInWritesList(writesList)
            copyRealmObjectsInReadsList(readsList)
            service?.connectToAccessory(accessoryKey, object : AccessoryConnectionCallback {
                override fun onConnected(accessoryConnection: AccessoryConnection) {
                    JalnerelLog.d("WriteController", "submitQueuedWrites: Connected")
                    this@WriteController.submitQueuedWrites(accessoryConnection, writesList, readsList)
                }

                override fun onDisconnected(exception: Exception?) {
                    JalnerelLog.e("WriteController", "submitQueuedWrites: Error connecting to accessory " + exception?.message)
                }
            })
        } else {
            submitQueuedWrites(connection, writesList, readsList)
        }
    }

    private fun copyRealmObjectsInWritesList(writesList: List<QueuedWrite>) {
        // replace managed realm objects with unmanaged copies
        for (write in writesList) {
            if (write.accessory != null) {
                if (write.accessory!!.isValid && write.accessory!!.isManaged) {
                    write.accessory = Realm.getDefaultInstance().copyFromRealm(write.accessory!!)
                }
            }
            if (write.characteristic != null) {
                if (write.characteristic!!.isValid && write.characteristic!!.isManaged) {
                    write.characteristic = Realm.getDefaultInstance().copyFromRealm(write.characteristic!!)
                }
            }
        }
    }

    /**
     * Same copying as for writes, but through the realm field rather than the default instance.
     */
    private fun copyRealmObjectsInReadsList(readsList: List<QueuedRead>) {
        for (read in readsList) {
            if (read.accessory != null) {
                if (read.accessory!!.isValid && read.accessory!!.isManaged) {
                    read.accessory = realm.copyFromRealm(read.accessory!!)
                }
            }
            if (read.characteristic != null) {
                if (read.characteristic!!.isValid && read.characteristic!!.isManaged) {
                    read.characteristic = realm.copyFromRealm(read.characteristic!!)
                }
            }
        }
    }

    private fun submitQueuedWrites(
        connection: AccessoryConnection?,
        writesList: List<QueuedWrite>,
        readsList: List<QueuedRead>
    ) {

        try {
            JalnerelLog.d("WriteController", "Submitting writes: " + writesList.size)

            // Without Wi-Fi an IP connection cannot be used. Every write with a listener is logged
            // and failed, but reads are still passed on.
            if (connection is IPConnection && !ConnectionUtils.isWifiConnected(context)) {
                Log.e("WriteController", "No connection available!! wifi")
                for (queuedWrite in writesList) {
                    if (null != queuedWrite.listener) {
                        logRequestFailed(queuedWrite, Constants.FAILURE_REASON.WIFI_UNAVAILABLE)
                        queuedWrite.listener!!.writeFailed(queuedWrite, Constants.FAILURE_REASON.WIFI_UNAVAILABLE)
                    }
                }
                submitQueuedReads(connection, readsList)
                return
            }

            if (connection == null) {
                Log.e("WriteController", "No connection available!!")
                // A retry is requested only when retries are off, a service exists and Wi-Fi is
                // up. It uses the first write's accessory, so an empty list or a null pairing id
                // throws and ends in the catch below.
                if (!retryWrites && service != null && ConnectionUtils.isWifiConnected(context)) {
                    service.retryConnection(writesList[0].accessory!!.accessoryPairingId!!)
                }
                for (queuedWrite in writesList) {
                    // Listeners are told only when retries are off. Accessories are marked
                    // unreachable either way, and the session failure is counted once per call.
                    if (null != queuedWrite.listener && !retryWrites) {
                        logRequestFailed(queuedWrite, Constants.FAILURE_REASON.NO_CONNECTION)
                        queuedWrite.listener!!.writeFailed(queuedWrite, Constants.FAILURE_REASON.NO_CONNECTION)
                    }
                    if (queuedWrite.accessory != null) {
                        val accessoryKey = queuedWrite.accessory!!.accessoryPairingId
                        if (accessoryKey != null) {
                            AccessoryDAO.setAllReachable(false, accessoryKey)
                        }
                    }
                }
                AppSession.addSessionFail()

                submitQueuedReads(connection, readsList)

            } else if (connection.isConnecting) {
                // While connecting, IP requests go back into the queues for a later pass. Requests
                // on other connection types are not requeued.
                if (connection is IPConnection) {
                    for (read in readsList) {
                        queueRead(read)
                    }
                    for (write in writesList) {
                        queueWrite(write)
                    }
                }
            } else {
                // Only IP connections carry a proxy port; any other connection gets 0.
                executeWrites(connection, if (connection is IPConnection) connection.proxyPort else 0, writesList, readsList)
            }

        } catch (e: Exception) {
            Log.e("WriteController", "Error submitting writes: ", e)
        }

    }

}
