/*
 * Pulls the signed-in user's eero networks from the cloud and stores each as a ThreadNetwork in
 * Realm. checkEeroOnCloud gets the current user's authorization token and fetches account info,
 * then hands the networks and token to createEeroThreadNetworks. That method fetches thread
 * details per network, saves new ones, may mark one primary, and then calls sendEeroState to
 * enable it on the cloud. getEeroUrl and disconnectEero use the same user token for their own
 * cloud calls.
 */
package me.jalnerel.jalnerel.repository

import io.realm.Realm
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.authorizationToken
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO
import me.jalnerel.jalnerel.nanoleafclient.EeroCalls
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.EeroNetwork

class EeroNetworkRepository(private val eeroCalls: EeroCalls){
    /**
     * Returns an empty list when there is no user, no token or no networks, but null when the
     * cloud call throws, so callers can tell "none found" from "request failed".
     */
    suspend fun checkEeroOnCloud(): List<ThreadNetwork>? {
        //Check if eero is on jalnerel cloud
        val user = User.currentUser ?: return listOf()
        val token = user.authorizationToken() ?: return listOf()
        try {
            val accountInfo = eeroCalls.getEeroAccountInfo(token)
            if(accountInfo.networks.isNotEmpty()){
                JalnerelLog.d(TAG, "Found ${accountInfo.networks.size} eero thread networks")
                //Get info about all the eero networks
                //This saves EeroNetwork as ThreadNetworks
                return createEeroThreadNetworks(accountInfo.networks, token)
            }else{
                JalnerelLog.d(TAG, "No Eero Networks on cloud")
            }
        } catch (e: Exception) {
            JalnerelLog.e(TAG, "Error checking eero on jalnerel cloud: ${e.message}")
            return null
        }
        return listOf()
    }

    private suspend fun createEeroThreadNetworks(networks: List<EeroNetwork>, token : String) : List<ThreadNetwork> {
        val eeroNetworks = mutableListOf<ThreadNetwork>()
        // A failure for one network is logged and that network skipped, so the result holds only
        // networks that got through every step.
        for((index, cloudNetwork) in networks.withIndex()){
            // toInt throws on a non-numeric id, which skips this network.
            val networkId = cloudNetwork.id.toInt()
            try {
                val threadInfo = eeroCalls.getEeroThreadNetworkInfo(token, mapOf("networkId" to networkId))
                JalnerelLog.d(TAG, "Found eero network $networkId in cloud")
                val threadNetwork = ThreadNetwork.generateEeroNetwork(threadInfo)
                // use closes the Realm instance afterwards, and the insert is skipped when a
                // stored network already has an equal external pan id, so repeated checks add no
                // duplicates.
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { transactionRealm ->
                        //Only add the network if its external pan id is not already in the DB
                        if (ThreadNetworkDAO.findThreadNetworkWithExtPanId(threadNetwork.extPanId, realm) == null) {
                            JalnerelLog.d(TAG, "Created new eero thread network $threadNetwork")
                            transactionRealm.copyToRealmOrUpdate(threadNetwork)
                        }
                    }
                }
                //Check if the device has a primary thread network
                var addAsPrimary = true
                // addAsPrimary stays true only for the first network when no primary exists yet,
                // or for a network whose ext pan id matches the stored primary. For example, the
                // first network with no primary becomes primary, and a second one then stays
                // non-primary unless its ext pan id equals the first's.
                if(index != 0 || ThreadNetworkDAO.findPrimaryThreadNetwork() != null) {
                    //Check if the primary thread network has the same ext pan id as the current network
                    if(ThreadNetworkDAO.findPrimaryThreadNetwork()?.extPanId?.contentEquals(threadNetwork.extPanId) != true){
                        addAsPrimary = false
                    }
                }
                //If the first network finds no primary thread network, or the ext pan id matches, mark this as primary
                //Send thread enable state to cloud as well since this will have enabled it
                if(addAsPrimary){
                    JalnerelLog.d(TAG, "Making ${threadNetwork.uuid} as primary thread network")
                    ThreadNetworkDAO.setThreadNetworkAsPrimaryNetwork(threadNetwork.uuid)
                    // The cloud enable runs after the local primary flag is set, and a failure in
                    // it is only logged.
                    sendEeroState(token, networkId, true)
                }
                eeroNetworks.add(threadNetwork)
            } catch (e: Exception) {
                JalnerelLog.e(TAG, "Error getting Eero Network Info for network $networkId: ${e.message}")
            }
        }
        return eeroNetworks
    }

    /**
     * Sends {"networkId": id, "requestBody": {"enabled": state}}, and errors are logged, not
     * rethrown, so callers get no failure signal.
     */
    suspend fun sendEeroState(token: String, networkId: Int, state: Boolean){
        try {
            val body = mutableMapOf<String, Any?>().apply {
                put("enabled", state)
            }
            val data = mutableMapOf<String, Any?>().apply {
                put("networkId", networkId)
                put("requestBody", body)
            }
            val eeroState = eeroCalls.setEeroNetworkSettings(token, data)
            JalnerelLog.d(TAG, "$networkId thread setting was ${eeroState.enabled}")
        } catch (e: Exception) {
            JalnerelLog.e(TAG, "Error sending network $networkId eero setting $state to cloud: ${e.message}")
        }
    }

    companion object {
        const val TAG = "EeroNetworkRepo"
    }

    /**
     * Null when there is no user or token, when the call throws, or when the response has no "url"
     * entry.
     */
    suspend fun getEeroUrl() : String? {
        val user = User.currentUser ?: return null
        val token = user.authorizationToken() ?: return null
        val params = mapOf<String, Any?>(
            "appId" to "eero"
        )
        try {
            val response = eeroCalls.getPartnerAuthURL(token, params)
            return response["url"]
        } catch (e: Exception) {
            JalnerelLog.e(TAG, "Error getting eero auth url: ${e.message}")
        }
        return null
    }

    /**
     * True only when the disconnect call returns without throwing.
     */
    suspend fun disconnectEero() : Boolean{
        val user = User.currentUser ?: return false
        val token = user.authorizationToken() ?: return false
        try {
            eeroCalls.disconnectEero(token)
            return true
        } catch (e: Exception) {
            JalnerelLog.e(TAG, "Error getting eero auth url: ${e.message}")
        }
        return false
    }
}
