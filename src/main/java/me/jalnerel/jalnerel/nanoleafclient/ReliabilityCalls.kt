/*
 * Retrofit interface that POSTs a reliability entry as a JSON body to a Parse REST class, sending
 * the key and application-ID headers.
 */
package me.jalnerel.jalnerel.nanoleafclient

import java.util.HashMap
import retrofit.Callback
import retrofit.http.Body
import retrofit.http.Header
import retrofit.http.POST

interface ReliabilityCalls {
    @POST("/classes/androidReliability")
    fun logReliability(@Header("X-Parse-REST-API-Key") clientAPIKey: String,
                       @Header("X-Parse-Application-Id") clientAppID: String,
                       @Body params: HashMap<String, Any>, callback: Callback<Any>)
}
