package me.jalnerel.jalnerel.nanoleafclient.requestmodels

/**
 * Type is "color" or "music".
 */
data class EffectMetadata(
        val name: String?,
        val description: String?,
        val type: String,
        val tags: List<String>?
)
