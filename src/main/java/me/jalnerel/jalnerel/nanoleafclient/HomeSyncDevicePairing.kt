/*
 * Pairs accessories that the local database lists as unpaired, using the scan results a hub
 * connection service reports. The object registers as a scanner listener through
 * setHubConnectionService and keeps a map from pairing id to the latest scan result, so that
 * method must run before pairing can find any accessory. pairDevices runs pairWithDevice on each
 * unpaired copy, and pairWithDevice picks a path by scan-result type. A light-talk result pairs
 * with the stored authentication token. An IP result first fetches an f2 array over HTTP, derives
 * an eight-digit hub code from f1 and f2, and pairs with that code; both paths end in
 * pairWithAccessoryScanResult, whose connection callback merges the unpaired record into an
 * existing one.
 */
package me.jalnerel.jalnerel.nanoleafclient

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Locale
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScannerListener
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homekitclient.networking.ip.StringPairingRequest
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkScanResult
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.ActionSetDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO

/**
 * One shared instance is obtained through getInstance; the constructor is private.
 */
class HomeSyncDevicePairing : AccessoryScannerListener {
    // region Callback

    interface Callback<T> {
        /**
         * Each asynchronous step reports through success or failure; pairDevices finishes through
         * success even when individual accessories fail.
         */
        fun success(result: T)
        fun failure(errorMessage: String?)
    }

    // endregion

    private val context: Context

    /**
     * Set by setHubConnectionService; while it is null, pairWithAccessoryScanResult makes no
     * pairing request.
     */
    private var service: HubConnectionService? = null

    /**
     * Keyed by accessoryPairingId(); pairWithDevice looks up an accessory's unpaired pairing id
     * here, so entries must arrive through onScanResultFound before pairing.
     */
    private val accessoryScanResultsMap: MutableMap<String, AccessoryScanResult> = HashMap()

    /**
     * Guards pairDevices against a second run; a call made while this is true returns without
     * invoking its callback.
     */
    private var isPairingDevices = false
    /**
     * Count of unpaired copies in the current run, compared with the size of the per-run result
     * map to detect completion.
     */
    private var numberOfAccessoriesToPair = 0

    /**
     * Created lazily by requestF2 on first use and reused afterwards.
     */
    private var requestQueue: RequestQueue? = null

    // region Construction

    private constructor(context: Context) {
        // Keeps the application context, so the singleton holds no reference to an activity.
        this.context = context.applicationContext
    }

    // endregion


    fun pairDevices(callback: Callback<Any?>?) {
        // Each accessory's outcome, success or failure, is recorded under its uuid. When the map
        // holds as many entries as there are unpaired copies, action sets are paired and the
        // caller gets success(null). Example: with three unpaired accessories, the third reported
        // outcome finishes the run whether the first two succeeded or not.
        if (!isPairingDevices) {
            isPairingDevices = true
            /*
             * Get a copy of all unpaired accessories
             */
            val unpairedAccessories =
                AccessoryRealmFinder.findAllUnpairedCopy()

            numberOfAccessoriesToPair = unpairedAccessories.size
            if (unpairedAccessories.isNotEmpty()) {
                val accessoriesPairedMap: MutableMap<String, Boolean> =
                    HashMap()
                for (accessory in unpairedAccessories) {
                    val thisAccessoryUuid = accessory.uuid
                    if (thisAccessoryUuid != null) {
                        pairWithDevice(accessory, object : Callback<String?> {
                            override fun success(result: String?) {
                                accessoriesPairedMap[thisAccessoryUuid] = true
                                if (accessoriesPairedMap.size >= numberOfAccessoriesToPair) {
                                    isPairingDevices = false
                                    // Action sets are paired only once every recorded outcome is
                                    // in.
                                    ActionSetDAO.pairActionSets()
                                    callback?.success(null)
                                }
                            }

                            override fun failure(errorMessage: String?) {
                                JalnerelLog.d(
                                    TAG,
                                    "pairDevices pairWithDevice failed: $errorMessage"
                                )
                                accessoriesPairedMap[thisAccessoryUuid] = false
                                if (accessoriesPairedMap.size >= numberOfAccessoriesToPair) {
                                    isPairingDevices = false
                                    ActionSetDAO.pairActionSets()
                                    callback?.success(null)
                                }
                            }
                        })
                    }

                }
            } else {
                // With nothing to pair, the guard is cleared and success is reported at once.
                isPairingDevices = false
                callback?.success(null)
            }
        }
    }

    // region Pairing

    fun pairWithDevice(accessory: Accessory, callback: Callback<String?>?) {
        // The scan-result type decides the route. Light-talk results pair directly with a null hub
        // code, so the token branch is used, and IP results go through the f1/f2 exchange. A
        // missing scan result, including one caused by a null pairing id, fails immediately.
        val unpairedPairingID = accessory.getUnpairedPairingId()
        val scanResult = unpairedPairingID?.let { accessoryScanResultsMap[it] }
        JalnerelLog.d(
            TAG,
            "pairWithDevice " + accessoryScanResultsMap.size + " " + unpairedPairingID + " " + accessory.homeSyncAuthenticationToken + " " + scanResult
        )
        if (scanResult is LightTalkScanResult) {
            pairWithAccessoryScanResult(
                accessory,
                scanResult,
                null /* hubCode */,
                callback
            )
        } else if (scanResult is IPScanResult) {
            pairWithIPAccessory(accessory, scanResult, callback)
        } else {
            callback?.failure("Cannot find service: " + accessory.hkId)
        }
    }

    /**
     * Needs the accessory's stored f1 list: its hash is sent to the device, and the returned f2
     * array is combined with f1 into a numeric pairing code. That code, zero-padded to eight
     * digits and formatted, becomes the hub code. Success reports the uuid read before pairing
     * began, not the value the inner pairing returns.
     */
    fun pairWithIPAccessory(
        accessory: Accessory,
        accessoryScanResult: AccessoryScanResult,
        callback: Callback<String?>?
    ) {
        val f1: List<Int>? = accessory.f1
        if (f1 != null) {
            val f1Array = Helpers.generateF1Array(f1)
            val f1Hash = Helpers.generateHashFromF1(f1)
            val oldAccessoryUuid = accessory.uuid
            requestF2(accessoryScanResult, f1Hash, object : Callback<IntArray> {
                override fun success(f2Array: IntArray) {
                    /*
                 * Generate the pairing code to pair the accessory
                 */
                    val pairingCodeInt =
                        pairingCodeFromFragments(f1Array, f2Array)
                    // Example: a pairing code of 1234 becomes the string 00001234 before it is
                    // formatted as a hub code.
                    val pairingCodeString =
                        String.format(Locale.US, "%08d", pairingCodeInt)
                    val hubCode: String =
                        me.jalnerel.jalnerel.Helpers.formatHubCode(pairingCodeString)
                    pairWithAccessoryScanResult(
                        accessory,
                        accessoryScanResult,
                        hubCode,
                        object : Callback<String?> {
                            override fun success(result: String?) {
                                callback?.success(oldAccessoryUuid)
                            }

                            override fun failure(errorMessage: String?) {
                                callback?.failure(errorMessage)
                            }
                        })
                }

                override fun failure(errorMessage: String?) {
                    callback?.failure(errorMessage)
                }
            })
        } else {
            callback?.failure("No f1 for accessory: " + accessory.hkId)
        }
    }

    fun setHubConnectionService(hubConnectionService: HubConnectionService?) {
        JalnerelLog.d(
            TAG,
            "Added home sync device pairing $hubConnectionService"
        )
        // Current results are replayed into the map before registering, so accessories found
        // earlier can be paired without a new scan. Passing null only unregisters from the service
        // already held.
        if (hubConnectionService != null) {
            service = hubConnectionService
            /*
         * Add all current results as scan results
         */
            for (accessoryScanResult in service!!.accessoryScanResults) {
                onScanResultFound(accessoryScanResult)
            }
            /*
         * Add as a listener of the Service
         */service!!.addAccessoryScannerListener(this)
        } else if (service != null) {
            /*
         * Remove as a listener of the Service
         */
            service!!.removeAccessoryScannerListener(this)
        }
    }

    /**
     * Only the IPv4 address of an IP scan result is used. Any other result type, or a missing IPv4
     * address, fails with "No addresses found!" and makes no network call.
     */
    private fun requestF2(
        service: AccessoryScanResult,
        f1Hash: String,
        callback: Callback<IntArray>
    ) {
        val addresses: MutableList<InetAddress> =
            ArrayList(2)
        val queue = requestQueue ?: Volley.newRequestQueue(context).also { requestQueue = it }

        /*
         * Get the most appropriate address
         */
        if (service is IPScanResult) {
            val ipScanResult: IPScanResult = service
            if (ipScanResult.inet4Address != null) {
                addresses.add(ipScanResult.inet4Address)
            }
        }
        if (addresses.size > 0) {
            val address = addresses[0]

            /*
             * Request f2 for the given f1
             */
            val requestCommand = JsonObject()
            // Sent as a PUT to port 16021 at /api/v1/cap, with a JSON body carrying the command
            // name and the f1 hash.
            requestCommand.addProperty("command", "requestF2")
            requestCommand.addProperty("hashF1", f1Hash)
            val endPoint =
                "http://" + me.jalnerel.jalnerel.Helpers.getHostString(address) + ":16021" + "/api/v1/cap"
            val requestBody = requestCommand.toString()
            val stringRequest =
                StringPairingRequest(endPoint, requestBody, Request.Method.PUT, {
                    /*
                     * Parse the response
                     */
                    val jsonElement: JsonElement = JsonParser().parse(it)
                    // The response must be a JSON object holding an array named f2 whose elements
                    // are read as integers, in order; any other shape is reported as failure.
                    if (jsonElement.isJsonObject) {
                        val jsonObject = jsonElement.asJsonObject
                        val jsonArray = jsonObject.getAsJsonArray("f2")
                        if (jsonArray != null) {
                            /*
                     * Parse the f2 array
                     */
                            val f2Array = IntArray(jsonArray.size())
                            run {
                                var i = 0
                                val c = jsonArray.size()
                                while (i < c) {
                                    val value: JsonElement = jsonArray[i]
                                    f2Array[i] = value.asInt
                                    i++
                                }
                            }
                            /*
                     * Call with the f2 array
                     */callback?.success(f2Array)
                        } else {
                            callback?.failure("no f2 array")
                        }
                    } else {
                        callback?.failure("not json object")
                    }
                }, {
                    // On an HTTP error the status code is only logged. The caller receives the
                    // response body as the message, which is empty when there is no network
                    // response.
                    var code = ""
                    var body = ""
                    if (it.networkResponse != null) {
                        code = it.networkResponse.statusCode.toString() + ""
                        body = if (it.networkResponse.data != null) {
                            String(it.networkResponse.data)
                        } else {
                            ""
                        }
                    }
                    JalnerelLog.d(
                        TAG,
                        "f2 request failed: $code response: $body"
                    )
                    callback?.failure(body)
                })
            queue.add(stringRequest)
        } else {
            Log.e(TAG, "No addresses found!")
            callback.failure("No addresses found!")
        }
    }

    fun pairWithAccessoryScanResult(
        accessory: Accessory,
        accessoryScanResult: AccessoryScanResult?,
        hubCode: String?,
        callback: Callback<String?>?
    ) {
        // A null scan result returns without calling the callback.
        if (accessoryScanResult == null) {
            return
        }
        // The current home copy and the model, with a fixed label used when the accessory has no
        // model, are passed to the service.
        val home = HomeDAO.currentHomeCopy()

        val unpairedModel = accessory.unpairedModel
        val model = unpairedModel ?: "unknown from cloud"
        val callbackk: AccessoryConnectionCallback =
            object : AccessoryConnectionCallback {
                // Success depends on finding a valid stored accessory whose uuid is the
                // connection's pairing id plus "-1", so a pairing id P looks up P-1. That
                // accessory's uuid is returned, and the unpaired record is merged into it
                // asynchronously. A null connection, no match, or an invalid record reports
                // failure.
                override fun onConnected(accessoryConnection: AccessoryConnection?) {
                    if (accessoryConnection != null) {
                        /* Merge the unpaired with an existing one */
                        val existingUnpaired: Accessory? =
                            AccessoryRealmFinder.findAccessoryCopyFromUUID(
                                accessoryConnection.accessoryPairingId() + "-1"
                            )
                        if (existingUnpaired != null) {
                            if (existingUnpaired.isValid()) {
                                val existingUuid = existingUnpaired.uuid
                                AccessoryDAO.mergeUnpairedAsync(existingUuid!!)
                                if (callback != null) {
                                    callback.success(existingUuid)
                                }
                                return
                            }
                        }
                    }
                    callback?.failure("No unpaired accessory found")
                }

                // A disconnect passes the exception message, which may be null, as the failure.
                override fun onDisconnected(e: Exception?) {
                    if (callback != null) {
                        callback.failure(e?.message)
                    }
                }
            }
        // With a hub code (the IP path) the code goes to the service. Without one (the light-talk
        // path) the service gets an empty code plus the accessory's sync authentication token.
        if (hubCode != null) {
            if (service != null) {
                service!!.pairWithService(
                    home,
                    accessoryScanResult,
                    hubCode,
                    model,
                    callbackk
                )
            }
        } else {
            if (service != null) {
                service!!.pairWithService(
                    home,
                    accessoryScanResult,
                    "",
                    model,
                    callbackk,
                    accessory.homeSyncAuthenticationToken
                )
            }
        }
    }

    // endregion

    // region AccessoryScannerListener

    override fun onScanResultFound(accessoryScanResult: AccessoryScanResult?) {
        // A later result with the same pairing id replaces the earlier one.
        if (accessoryScanResult != null) {
            JalnerelLog.d(
                TAG,
                "Found accessoryScanResult: " + accessoryScanResult.accessoryPairingId()
            )
            accessoryScanResultsMap[accessoryScanResult.accessoryPairingId()] =
                accessoryScanResult
        }
    }

    /**
     * Once removed, the accessory is unavailable to pairWithDevice until it is found again.
     */
    override fun onScanResultRemoved(accessoryScanResult: AccessoryScanResult?) {
        if (accessoryScanResult != null) {
            accessoryScanResultsMap.remove(accessoryScanResult.accessoryPairingId())
        }
    }

    /**
     * Errors are only logged; the map is left unchanged.
     */
    override fun onScanError(errorMessage: String?) {
        JalnerelLog.d(
            TAG,
            "Failed to scan: $errorMessage"
        )
    }

    // endregion

    companion object {
        const val TAG = "HomeSyncDevicePairing"

        @Volatile
        private var instance: HomeSyncDevicePairing? = null

        /**
         * Lookup and creation happen under the class lock, so concurrent callers share one
         * instance; the context from the first call is the one kept.
         */
        fun getInstance(context: Context): HomeSyncDevicePairing {
            JalnerelLog.d(TAG, "HomeSyncDevicePairingGET")
            synchronized(HomeSyncDevicePairing::class.java) {
                return instance ?: HomeSyncDevicePairing(context).also { instance = it }
            }
        }

        /**
         * Generate the pairing code based on the given Arrays.
         * The algorithm is: (F1 * 2 - F2) % 299792458
         *
         * @param f1Array An Array of the f1 values
         * @param f2Array An Array of the f2 values
         * @return The pairing code
         */
        fun pairingCodeFromFragments(f1Array: IntArray?, f2Array: IntArray?): Int {
            var pairingCode = 0
            if (f1Array != null && f2Array != null && f1Array.size == f2Array.size) {
                val fragmentStringBuilder = StringBuilder()
                for (i in f1Array.indices) {
                    val f1 = f1Array[i]
                    val f2 = f2Array[i]
                    val fragment1 = (f1 * 2 - f2) % 299792458
                    val fragmentCharacter = fragment1.toChar()
                    fragmentStringBuilder.append(fragmentCharacter)
                }
                val setupPayload =
                    "x-hm://" + fragmentStringBuilder.toString()
                pairingCode =
                    me.jalnerel.jalnerel.Helpers.pairingCodeFromSetupPayload(setupPayload)
                JalnerelLog.d(TAG, "Generated pairing code $pairingCode")
            } else {
                Log.e(
                    TAG,
                    "Error: pairingCodeFromFragments fragment arrays don't match length"
                )
            }
            return pairingCode
        }
    }
}
