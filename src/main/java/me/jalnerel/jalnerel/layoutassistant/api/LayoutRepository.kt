/*
 * Fetches a layout by id through the API client and returns it converted into the model.
 */
package me.jalnerel.jalnerel.layoutassistant.api

import me.jalnerel.jalnerel.layoutassistant.model.Layout

class LayoutRepository(private val apiClient: LayoutAssistantClient) {
    suspend fun getLayout(layoutId: String): Layout {
        return apiClient.getLayout(layoutId).toModel()
    }
}
