package me.jalnerel.jalnerel.nanoleafclient

import me.jalnerel.jalnerel.models.FirmwareUpdate
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.FirmwareRequest
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.GetGeoLocationRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The check path starts with '/', so it resolves from the host root and drops any path in the base
 * URL. 'geotime' is appended to that path.
 */
interface FirmwareCalls {
    /**
     * Checks the Jalnerel servers to see if a newer firmware version is available.
     *
     * @return [Call]<[FirmwareUpdate]>
     */
    @POST("/download/remote")
    fun checkIfRemoteFirmwareUpdateIsAvailable(@Body firmwareRequest: FirmwareRequest): Call<FirmwareUpdate>

    @GET("geotime")
    suspend fun getGeoTime(): GetGeoLocationRequest
}
