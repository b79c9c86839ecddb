package me.jalnerel.jalnerel.nanoleafclient.requestmodels

/**
 * Body of the effect and playlist searches. Null fields are left out of the JSON.
 */
data class SearchRequest(
        val page: Int,
        val query: String?,
        val tags: List<String>?,
        val sort: String,
        val filter: String,
        val nonInteractive: String?,
        val interactive: String?,
        val effectSize: Int,
        val colorTypes: List<String>?
)
