package me.jalnerel.jalnerel.nanoleafclient

import me.jalnerel.jalnerel.models.DeviceConnectionState
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.ProvisionChallengeRequest
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.UnprovisionRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * These calls use two styles. isUsingThread returns a Call, which the caller must execute or
 * enqueue. The others are suspend functions that throw on non-2xx responses or network errors.
 * Each authorization argument is the full 'Bearer' header value.
 */
@JvmSuppressWildcards
interface EssentialProvisioningCalls {
    /**
     * Nothing is sent until the returned Call is executed or enqueued. The same
     * DeviceConnectionState type is sent and returned.
     */
    @POST("v2/essentials/isUsingThread")
    fun isUsingThread(
        @Header(value = "Authorization") authorization: String?,
        @Body isUsingThread: DeviceConnectionState
    ): Call<DeviceConnectionState>

    /**
     * Requests a provisioning challenge from the server.
     *
     * @param authorization 'Bearer [OAuthToken]'
     * @param requestBody Container of the data required to create the challenge
     * @return A [Map]<[String], [Any]> with the server's response.
     */
    @POST("v2/provision/request")
    suspend fun createChallengeForProvision(@Header(value = "Authorization") authorization: String,
                                            @Body requestBody: ProvisionChallengeRequest
    ): Map<String, Any>

    /**
     * Forwards a provisioning response to the server.
     *
     * @param authorization 'Bearer [OAuthToken]'
     * @param body Container of the provisioning response data
     * @return A [Map]<[String], [List]<[String]>> with the server's response.
     */
    @POST("v2/provision/response")
    suspend fun forwardProvisionResponse(
            @Header(value = "Authorization") authorization: String,
            @Body body: Map<String, Any>
    ): Map<String, List<String>>

    /**
     * Adds provisioned devices to the gateway.
     *
     * @param authorization 'Bearer [OAuthToken]'
     * @param body Container of the devices to add
     * @return A [Map]<[String], [List]<[String]>> with the status of the add device command.
     */
    @POST("v2/provision/subdevices")
    suspend fun addProvisionedDevicesToGateway(
        @Header(value = "Authorization") authorization: String,
        @Body body: Map<String, Any>
    ): Map<String, List<String>>

    /**
     * Unprovisions a device.
     *
     * @param authorization 'Bearer [OAuthToken]'
     * @param body The [UnprovisionRequest] describing the target
     * @return A [Map]<[String], [List]<[String]>> with the status of the remove device command.
     */
    @POST("v2/unprovision")
    suspend fun unprovisionEssentials(
        @Header(value = "Authorization") authorization: String,
        @Body body: UnprovisionRequest
    ): Map<String, List<String>>
}
