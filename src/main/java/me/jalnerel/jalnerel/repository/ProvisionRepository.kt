/*
 * Wraps the Essential provisioning endpoints in suspend functions that each read
 * User.authorizationToken first and return an empty result when it is null. Each method builds a
 * request body, calls EssentialProvisioningCalls and pulls a map or list out of the response. The
 * class keeps no state of its own beyond the injected calls object. forwardChallengeResponse and
 * addProvisionedEssentialsToGateway catch any exception, send a logging event and return an empty
 * list. createChallenge and removeProvisionedEssentials let exceptions reach the caller.
 */
package me.jalnerel.jalnerel.repository

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.EssentialProvisioningCalls
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.ProvisionChallengeRequest
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.UnprovisionRequest

class ProvisionRepository(private val provisionCalls: EssentialProvisioningCalls) {

    companion object {
        private const val TAG = "ProvisionRepo"
    }

    /**
     * Takes a list of challenge EUIs and creates provisioning challenges for each of them
     * @return map of identifier mapped to challenge, may be empty
     */
    suspend fun createChallenge(euis: List<String>): Map<String, String> {
        // An empty EUI list returns before the token check, so no request is sent.
        if (euis.isEmpty()) return emptyMap()
        val user = User.authorizationToken ?: return emptyMap()

        val challengeRequest = ProvisionChallengeRequest(euis)
        val result = provisionCalls.createChallengeForProvision(user, challengeRequest)
        // Remove the "rejected" entry
        val filtered = result.filter { it.key != "rejected" }
        val resp = filtered.mapValues { it.value.toString() }
        JalnerelLog.d(TAG, "Challenge values ${resp.values.joinToString(", ")}")
        return resp
    }

    /**
     * Forwards the Essentials' challenge responses for the given gateways
     * @return list of accepted challenges
     */
    suspend fun forwardChallengeResponse(
        gateWaySerialNumbers: List<String>,
        deviceInfo: Map<Accessory, String>
    ): List<String> {
        val user = User.authorizationToken ?: return emptyList()

        // The body holds the gateway list under "gateway_ids" plus one entry per accessory keyed
        // by its EUI. Two accessories with the same EUI leave only the later entry. The !! calls
        // run outside the try, so a null EUI or provisionAuthToken throws to the caller.
        val body = mutableMapOf<String, Any>().apply {
            put("gateway_ids", gateWaySerialNumbers)
            deviceInfo.forEach {
                put(it.key.getEssentialEui()!!,
                    mapOf("response" to it.value, "auth_token" to it.key.provisionAuthToken!!) as Any)
            }
        }

        return try {
            val result = provisionCalls.forwardProvisionResponse(user, body)
            // A response without an "accepted" key gives an empty list, the same result as a
            // failed call.
            val accepted = result["accepted"] ?: emptyList()
            JalnerelLog.d(TAG, "Accepted: ${accepted.joinToString(",")}")
            accepted
        } catch (e: Exception) {
            // Any exception from the call is handled here, so the caller cannot tell a failure
            // from nothing being accepted.
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                "ESSENTIAL_PROVISIONING",
                "forwarding provisioning challenge"
            )
            JalnerelLog.wrapToBeTraceable(e).printStackTrace()
            emptyList()
        }
    }

    /**
     * Adds the newly provisioned EUIs to the given gateway
     * @return list of devices accepted
     */
    suspend fun addProvisionedEssentialsToGateway(gateWaySerialNumber: String, euis: List<String>): List<String> {
        val user = User.authorizationToken ?: return emptyList()
        val body = mutableMapOf<String, Any>().apply {
            put("gateway_id", gateWaySerialNumber)
            put("devices", euis)
        }

        return try {
            val result = provisionCalls.addProvisionedDevicesToGateway(user, body)
            val accepted = result["accepted"] ?: emptyList()
            JalnerelLog.d(TAG, "Added provisioned EUIs: ${accepted.joinToString(",")} to $gateWaySerialNumber")
            accepted
        } catch (e: Exception) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                "ESSENTIAL_PROVISIONING",
                "adding devices to gateway"
            )
            JalnerelLog.wrapToBeTraceable(e).printStackTrace()
            emptyList()
        }
    }

    /**
     * @return the list of devices confirmed to be removed
     */
    suspend fun removeProvisionedEssentials(gateWaySerialNumbers: List<String>, euis: List<String>): List<String> {
        val user = User.authorizationToken ?: return emptyList()

        val body = UnprovisionRequest(gateWaySerialNumbers, euis)
        // This call has no try, so network or parsing errors reach the caller.
        val response = provisionCalls.unprovisionEssentials(user, body)
        // A response without a "devices" key is reported as no devices removed.
        val devices = response["devices"] ?: emptyList()
        JalnerelLog.d(TAG, "Removed provisioning for devices ${devices.joinToString(", ")}")
        return devices
    }
}
