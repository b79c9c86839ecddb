/*
 * Declares Retrofit suspend endpoints for a linked eero account: account info, a partner auth URL,
 * network settings, thread network info and disconnecting. Every call takes the full Authorization
 * header value. Only disconnectEero returns Response<Unit>, so its HTTP status can be read; the
 * others return the parsed body and throw on non-2xx replies.
 */
package me.jalnerel.jalnerel.nanoleafclient

import me.jalnerel.jalnerel.nanoleafclient.responsemodels.EeroAccountResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.EeroThreadNetworkInfo

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Keeps the generic Map parameter types free of wildcards in the JVM signatures that Retrofit
 * inspects.
 */
@JvmSuppressWildcards
interface EeroCalls {
    /**
     * Get info related to a users eero account.
     *
     * @param authorization 'Bearer [OAuthToken]'
     * @return [EeroAccountResponse]
     */
    @GET("v2/eero/account")
    suspend fun getEeroAccountInfo(
        @Header(value = "Authorization") authorization: String
    ): EeroAccountResponse

    /**
     * Get partner link to an eero.
     * @param authorization 'Bearer [OAuthToken]'
     * @return [Map]<[String], [String]>
     */
    @POST("v2/getPartnerAuthURL")
    suspend fun getPartnerAuthURL(
            @Header(value = "Authorization") authorization: String,
            @Body options: Map<String, Any?>
    ):  Map<String, String>

    /**
     * Returns the same model as the thread info call.
     */
    @POST("v2/eero/setNetworkSettings")
    suspend fun setEeroNetworkSettings(
            @Header(value = "Authorization") authorization: String,
            @Body options: Map<String, Any?>
    ): EeroThreadNetworkInfo

    /**
     * Uses POST with an Int-valued map body despite being a read.
     */
    @POST("v2/eero/threadnetworkinfo")
    suspend fun getEeroThreadNetworkInfo(
            @Header(value = "Authorization") authorization: String,
            @Body options: Map<String, Int>
    ): EeroThreadNetworkInfo

    /**
     * This is a GET with no body, and its reply is ignored beyond the status.
     */
    @GET("v2/eero/disconnect")
    suspend fun disconnectEero(
        @Header(value = "Authorization") authorization: String
    ): Response<Unit>
}
