/*
 * Sends HomeKit characteristic reads, writes and event registrations through the Retrofit call
 * interface held by an IPConnection, and mirrors the results into Realm. Each public entry point
 * copies the connection's default query parameters and builds either an "id" list or a
 * CharacteristicsPutRequest. It reads the proxy port before sending, and on a network-kind failure
 * hands that port back through addTimout. Successful reads pass through updateGETCharacteristics
 * and successful multi-writes through updatePUTCharacteristics. Both find stored records by a
 * "pairingId-aid-iid" uuid key and set accessory reachability from the HTTP status and the
 * per-entry status.
 */
package me.jalnerel.jalnerel.homekitclient.networking.requests

import android.util.Log
import io.realm.Realm
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedRead
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.request_models.CharacteristicsPutRequest
import me.jalnerel.jalnerel.homekitclient.networking.response_models.CharacteristicsPutResponse
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.AppSession
import me.jalnerel.jalnerel.models.Characteristic
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * CharacteristicRequest
 *
 * Description : CharacteristicRequest get and put calls. This class is used to send request to the
 * Homekit accessory to retrieve and update characteristics.
 */
class CharacteristicRequest(private val ipConnection: IPConnection?) {

    companion object {
        private const val TAG = "CharacteristicRequest"
        /**
         * Per-characteristic status in a read response that counts as success, alongside an HTTP
         * 204.
         */
        private const val SUCCESS_CODE = 0
        private const val NOT_REACHABLE_CODE = -70402
    }


    /**
     * Put boolean request
     *
     * @param booleanValue boolean_value
     * @param characteristic details of characteristic to write to
     */
    fun writeBooleanCharacteristic(booleanValue: Boolean, characteristic: Characteristic) {
        // Wrapping the single characteristic in a list gives the request exactly one entry, which
        // the index 0 access below relies on. This path is fire-and-forget: no callback is invoked
        // and Realm is not updated afterwards.
        val characteristics = ArrayList<Characteristic>()
        characteristics.add(characteristic)
        val putRequest = CharacteristicsPutRequest(characteristics)
        putRequest.characteristicRequests[0].isBooleanValue = booleanValue
        putCharacteristic(putRequest)
    }

    /**
     * Get characteristics from URL, convenience method converting WriteController.QueuedRead list to
     * Characteristic list.
     *
     * @param queuedReads            list of characteristic read operations to do
     * @param accessoriesCallback Success and failure callbacks.
     */
    fun getCharacteristicsForReads(queuedReads: List<QueuedRead>, accessoriesCallback: Callback<List<Characteristic>>) {
        // Reads without a characteristic are dropped, so the list sent can be shorter than
        // queuedReads; if every read is dropped, getCharacteristics reports success at once.
        val characteristicsList = ArrayList<Characteristic>()
        for (read in queuedReads) {
            read.characteristic?.let { characteristicsList.add(it) }
        }
        getCharacteristics(characteristicsList, accessoriesCallback)
    }

    /**
     * Get characteristics from URL.
     *
     * @param characteristics        List of characteristics to request
     * @param accessoriesCallback Success and failure callbacks.
     */
    private fun getCharacteristics(characteristics: List<Characteristic>, accessoriesCallback: Callback<List<Characteristic>>) {
        // Copied into a new map so adding "id" below does not change the connection's shared
        // defaults.
        val params = HashMap(ipConnection!!.defaultParams)

        val ids = StringBuilder()

        // An empty list makes no network call and reports success with a null Response, so
        // callbacks must accept a null response here.
        if (characteristics.isEmpty()) {
            accessoriesCallback.success(characteristics, null)
            return
        }

        // Builds "aid.iid" pairs joined by commas, with no trailing comma after the last:
        // characteristics (1, 9) and (2, 10) give "1.9,2.10".
        for ((index, characteristic) in characteristics.withIndex()) {
            if (index + 1 == characteristics.size) {
                ids.append(characteristic.accessoryInstanceId).append(".").append(characteristic.characteristicInstanceId)
            } else {
                ids.append(characteristic.accessoryInstanceId).append(".").append(characteristic.characteristicInstanceId).append(",")
            }
        }

        params.put("id", ids.toString())

        // When the connection has no call object, no request is made and the callback is never
        // invoked.
        ipConnection.call?.let {
            // Read before sending, so the failure handler reports the port in use at send time
            // rather than whatever proxyPort holds when the callback runs.
            val connectionPort = ipConnection.proxyPort
            ipConnection.call?.getCharacteristics(params, object : Callback<CharacteristicsPutResponse> {
                override fun success(characteristicsPutResponse: CharacteristicsPutResponse?, response: Response) {
                    JalnerelLog.d(TAG, "successfully got characterstic")

                    // The returned list holds only entries found in Realm with a successful
                    // status, so its size can differ from the number requested.
                    val updatedCharacteristics = updateGETCharacteristics(characteristicsPutResponse, characteristics, response)

                    JalnerelLog.d(TAG, "Character list size: " + updatedCharacteristics.size)
                    accessoriesCallback.success(updatedCharacteristics, response)
                }

                override fun failure(error: RetrofitError) {
                    Log.e(TAG, "Retrieving accessories failed")

                    // The caller is notified first; only NETWORK-kind errors, not HTTP or
                    // conversion errors, are recorded as a timeout on the port.
                    accessoriesCallback.failure(error)

                    if (error.kind == RetrofitError.Kind.NETWORK) {
                        ipConnection.addTimout(connectionPort)
                    }
                }
            })
        }
    }

    /**
     * Put characteristics request, without response. this handles writing the new characteristics to
     * homekit.
     *
     * @param characteristicsPutRequest put request
     */
    private fun putCharacteristic(characteristicsPutRequest: CharacteristicsPutRequest) {
        // Unlike the public overload, this version has no callback and leaves Realm untouched
        // after the write.
        val params = HashMap(ipConnection!!.defaultParams)

        try {
            val connectionPort = ipConnection.proxyPort
            // A null call object makes this throw NullPointerException, which the catch below only
            // logs.
            ipConnection.call!!.putCharacteristics(params, characteristicsPutRequest, object : Callback<CharacteristicsPutResponse> {
                override fun success(characteristicsPutResponse: CharacteristicsPutResponse?, response: Response) = JalnerelLog.d(TAG, "success put characteristics")

                override fun failure(error: RetrofitError) {
                    Log.e(TAG, "Retrieving accessories failed")
                    if (error.kind == RetrofitError.Kind.NETWORK) {
                        ipConnection.addTimout(connectionPort)
                    }
                }
            })
        } catch (exception: NullPointerException) {
            Log.e(TAG, "Could not put characteristic")
        }
    }

    /**
     * Put characteristics request, with response. Update the characteristics saved to realm with the
     * characteristics just written to homekit. Also update the accessory saved to realm reachable.
     *
     * @param writes                  write operations to perform
     * @param characteristicCallback Success and failure callbacks
     */
    fun putCharacteristic(writes: List<QueuedWrite>, characteristicCallback: Callback<List<Characteristic>>) {
        try {
            // Writes without a characteristic are removed here, so the indexes of writesForRequest
            // and characteristicsSnapshot refer to the same characteristic.
            val writesForRequest = ArrayList(writes.filter { it.characteristic != null })

            val params = HashMap(ipConnection!!.defaultParams)

            val characteristicsSnapshot = ArrayList<Characteristic>()

            for (i in 0 until writesForRequest.size) {
                writesForRequest[i].characteristic?.let {
                    characteristicsSnapshot.add(it)
                }
            }

            // When writes is empty, the method only logs and never invokes characteristicCallback.
            if (!writes.isEmpty()) {
                val characteristicsPutRequest = CharacteristicsPutRequest(characteristicsSnapshot)

                // Only writes with a characteristic are kept, so request entries line up with
                // writesForRequest one to one.
                for (i in 0 until writesForRequest.size) {
                    // All five value fields are copied from each write whatever the
                    // characteristic's format; which of them the request serializes is decided by
                    // CharacteristicsPutRequest.
                    characteristicsPutRequest.characteristicRequests[i].isBooleanValue = writesForRequest[i].boolValue
                    characteristicsPutRequest.characteristicRequests[i].longValue = writesForRequest[i].longValue
                    characteristicsPutRequest.characteristicRequests[i].floatValue = writesForRequest[i].floatValue
                    characteristicsPutRequest.characteristicRequests[i].stringValue = writesForRequest[i].stringValue
                    characteristicsPutRequest.characteristicRequests[i].byteArrayValue = writesForRequest[i].byteValue

                    // These characteristic types send their float value as an integer
                    if (writesForRequest[i].characteristic?.type == "2F" || writesForRequest[i].characteristic?.type == "13") {
                        // For these types, longValue is replaced by the float truncated toward
                        // zero: a floatValue of 42.7 is sent as 42, and -0.5 as 0.
                        characteristicsPutRequest.characteristicRequests[i].longValue = writesForRequest[i].floatValue.toInt().toLong()
                    } else if (writesForRequest[i].characteristic?.type == "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD") {
                        characteristicsPutRequest.characteristicRequests[i].longValue = writesForRequest[i].floatValue.toInt().toLong()
                    }
                }

                if (ipConnection.call != null) {
                    val connectionPort = ipConnection.proxyPort
                    // On success, the session counter is bumped and Realm is updated synchronously
                    // before the caller hears back. The caller receives the snapshot of the
                    // original characteristic objects, not copies reread from Realm.
                    ipConnection.call?.putCharacteristics(params, characteristicsPutRequest, object : Callback<CharacteristicsPutResponse> {
                        override fun success(characteristicsPutResponse: CharacteristicsPutResponse?, response: Response) {
                            JalnerelLog.d(TAG, "success put characteristics")

                            AppSession.addSessionSuccess()

                            // The PUT response body is passed along but not read; the stored
                            // values come from the request entries and the HTTP status.
                            updatePUTCharacteristics(characteristicsPutResponse, characteristicsSnapshot, characteristicsPutRequest, response)

                            characteristicCallback.success(characteristicsSnapshot, response)
                        }

                        override fun failure(error: RetrofitError) {
                            Log.e(TAG, "Put Characteristics failed")

                            AppSession.addSessionFail()

                            characteristicCallback.failure(error)

                            if (error.kind == RetrofitError.Kind.NETWORK) {
                                ipConnection.addTimout(connectionPort)
                            }
                        }
                    })
                } else {
                    Log.e(TAG, "Put Characteristics failed, no restadaptor set.")
                    // Callers must handle a null error, which is also passed when the catch below
                    // is reached.
                    characteristicCallback.failure(null)
                }
            } else {
                Log.e(TAG, "Put Characteristics failed, writes is empty")
            }
        } catch (nullPointerException: NullPointerException) {
            // A null connection ends up here and is reported as a failure with a null error.
            Log.e(TAG, "Connection is null!", nullPointerException)
            characteristicCallback.failure(null)
        }
    }

    /**
     * Register to get events when the event-registered characteristics update.
     *
     * @param characteristics        Accessory's characteristics
     * @param isRegisterForUpdates   Register for updates if true, unregister for updates if false
     * @param accessoriesCallback Success and failure callbacks
     */
    fun registerCharacteristicsForUpdate(characteristics: List<Characteristic>, isRegisterForUpdates: Boolean,
                                         accessoriesCallback: Callback<List<Characteristic>>) {
        // Copied so the shared default parameters are never mutated by the request.
        val params = HashMap(ipConnection!!.defaultParams)

        val characteristicsSnapshot = ArrayList<Characteristic>(characteristics)

        // isRegisterForUpdates is passed straight to the request, so the same call both registers
        // and unregisters event updates.
        val characteristicsPutRequest = CharacteristicsPutRequest(characteristicsSnapshot, true, isRegisterForUpdates)

        try {
            val connectionPort = ipConnection.proxyPort
            ipConnection.call?.putCharacteristics(params, characteristicsPutRequest, object : Callback<CharacteristicsPutResponse> {
                override fun success(characteristicsPutResponse: CharacteristicsPutResponse?, response: Response) {
                    // Only an HTTP 204 is logged as full success; any other status reaching
                    // success, such as a 207 partial result, is logged and still reported as
                    // success.
                    if (response.status == 204) {
                        JalnerelLog.d(TAG, "success put characteristics")
                    } else {
                        JalnerelLog.d(TAG, "Some characteristics not supported")
                    }

                    // Hands back the caller's original list unchanged; no values or Realm state
                    // are touched on this path.
                    accessoriesCallback.success(characteristics, response)
                }

                override fun failure(error: RetrofitError) {
                    Log.e(TAG, "Retrieving accessories failed")

                    accessoriesCallback.failure(error)

                    if (error.kind == RetrofitError.Kind.NETWORK) {
                        ipConnection.addTimout(connectionPort)
                    }
                }
            })
        } catch (nullPointerException: NullPointerException) {
            Log.e(TAG, "Could not send request! No connection available.")
            accessoriesCallback.failure(null)
        }

    }

    /**
     * Runs one synchronous transaction over the request entries, since the response body and
     * existingCharacteristics are not read. Each entry is looked up by uuid, pairing id then aid
     * then iid: "AB", 1 and 9 give "AB-1-9", with "Null HubConnection" replacing the pairing id
     * when there is no connection. On 204, the non-deleted owning accessory is marked reachable
     * and the value field chosen by format is stored; an unlisted format leaves the value
     * untouched. On 207 only reachability changes, and any other status is just logged.
     */
    private fun updatePUTCharacteristics(response: CharacteristicsPutResponse?, existingCharacteristics: List<Characteristic>, request: CharacteristicsPutRequest?, retrofitResponse: Response) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                request?.characteristicRequests?.let { characteristicRequests ->
                    for (characteristicRequest in characteristicRequests) {
                        JalnerelLog.d(TAG, "checking uuid: " + (ipConnection?.accessoryPairingId ?: "Null HubConnection") + "-" + characteristicRequest?.accessoryInstanceId + "-" + characteristicRequest?.characteristicInstanceId)

                        val storedCharacteristic = realm.where(Characteristic::class.java).equalTo("uuid", (ipConnection?.accessoryPairingId ?: "Null HubConnection") + "-" + characteristicRequest?.accessoryInstanceId + "-" + characteristicRequest?.characteristicInstanceId).findFirst()

                        storedCharacteristic?.let {
                            val accessory = realm.where(Accessory::class.java).equalTo("uuid", it.accessoryUuid).equalTo("deleted", false).findFirst()

                            if (retrofitResponse.status == 204) {
                                accessory?.isReachable = true

                                // Update the characteristics to realm
                                when (characteristicRequest?.format) {
                                    "bool" -> storedCharacteristic.booleanValue = characteristicRequest.isBooleanValue
                                    "float" -> storedCharacteristic.floatValue = characteristicRequest.floatValue
                                    "string" -> storedCharacteristic.stringValue = characteristicRequest.stringValue
                                    "int" -> storedCharacteristic.longValue = characteristicRequest.longValue
                                    "data", "tlv8" -> storedCharacteristic.byteArrayValue = characteristicRequest.byteArrayValue
                                }
                            } else if (retrofitResponse.status == 207) {
                                JalnerelLog.d(TAG, "Accessory reachable: " + accessory?.name + ", but received 207 response, 207 ")
                                accessory?.isReachable = true
                            } else {
                                JalnerelLog.d(TAG, "Accessory unreachable: " + accessory?.name + ", 207")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the response entries inside one synchronous transaction and looks each one up with the
     * same uuid key as the PUT path. Entries missing from Realm are skipped. An entry counts as
     * successful when the HTTP status is 204 or its own status is 0, so a 207 response can still
     * yield values for its successful entries. Those entries get their value parsed from the
     * returned string and are added to the result. A 207 entry with a non-zero status only marks
     * reachability, and any other case is just logged.
     */
    private fun updateGETCharacteristics(response: CharacteristicsPutResponse?, existingCharacteristics: List<Characteristic>, retrofitResponse: Response): List<Characteristic> {
        val characteristics = ArrayList<Characteristic>()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                response?.characteristicResponses?.let {
                    for (characteristicResponse in it) {
                        JalnerelLog.d(TAG, "checking uuid: " + (ipConnection?.accessoryPairingId ?: "Null HubConnection") + "-" + characteristicResponse?.accessoryInstanceId + "-" + characteristicResponse?.characteristicInstanceId)

                        val storedCharacteristic = realm.where(Characteristic::class.java).equalTo("uuid", (ipConnection?.accessoryPairingId ?: "Null HubConnection") + "-" + characteristicResponse?.accessoryInstanceId + "-" + characteristicResponse?.characteristicInstanceId).findFirst()

                        storedCharacteristic?.let {
                            val accessory = realm.where(Accessory::class.java).equalTo("uuid", it.accessoryUuid).equalTo("deleted", false).findFirst()

                            if (retrofitResponse.status == 204 || characteristicResponse.status == SUCCESS_CODE) {

                                // accessory is reachable
                                accessory?.uuid?.let { accessoryUUID -> writeAsyncReachable(accessoryUUID, retrofitResponse.status, characteristicResponse.status) }

                                storedCharacteristic.setValueFromString(characteristicResponse.value)

                                // A detached copy is returned because the managed object becomes
                                // unusable once the Realm opened above is closed.
                                characteristics.add(realm.copyFromRealm(storedCharacteristic))
                            } else if (retrofitResponse.status == 207) {
                                JalnerelLog.d(TAG, "Accessory reachable: " + accessory?.name + ", but received 207 response, " + characteristicResponse.status)

                                accessory?.uuid?.let { accessoryUUID -> writeAsyncReachable(accessoryUUID, retrofitResponse.status, characteristicResponse.status) }
                            } else {
                                JalnerelLog.d(TAG, "Accessory unreachable: " + accessory?.name + ", " + characteristicResponse.status)
                            }
                        }
                    }
                }
            }
        }

        return characteristics
    }

    /**
     * Schedules a separate asynchronous transaction, so the reachability flag is written after the
     * calling transaction rather than inside it. The accessory is looked up without the deleted
     * filter; if none matches, nothing changes apart from a log line.
     */
    internal fun writeAsyncReachable(accessoryUUID: String, retrofitResponseStatus: Int, newCharacteristicResponseStatus: Int) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync { asyncRealm ->

                val accessory = asyncRealm.where(Accessory::class.java).equalTo("uuid", accessoryUUID).findFirst()

                // Same rule as the read path: HTTP 204 or entry status 0 marks the accessory
                // reachable, a 207 with another entry status also marks it reachable, and anything
                // else leaves the flag unchanged.
                if (retrofitResponseStatus == 204 || newCharacteristicResponseStatus == SUCCESS_CODE) {
                    JalnerelLog.d(TAG, "Accessory reachable: " + accessory?.name + ", " + newCharacteristicResponseStatus)

                    accessory?.isReachable = true
                } else if (retrofitResponseStatus == 207) {
                    JalnerelLog.d(TAG, "Accessory reachable: " + accessory?.name + ", but received 207 response, " + newCharacteristicResponseStatus)
                    accessory?.isReachable = true
                } else {
                    JalnerelLog.d(TAG, "Accessory unreachable: " + accessory?.name + ", " + newCharacteristicResponseStatus)
                }
            }
        }
    }
}
