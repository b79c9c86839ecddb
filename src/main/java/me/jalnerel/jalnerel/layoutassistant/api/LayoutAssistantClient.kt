package me.jalnerel.jalnerel.layoutassistant.api

import retrofit2.http.GET
import retrofit2.http.Path

/**
 * API available via cloud2 api, retrofit instance is available as `named("cloud2")`
 */
interface LayoutAssistantClient {
    /**
     * Retrofit URL-encodes the id into the path segment since encoded is false.
     */
    @GET("v2/layouts/{id}")
    suspend fun getLayout(
            @Path("id") uniqueId: String
    ): LayoutResponse
}
