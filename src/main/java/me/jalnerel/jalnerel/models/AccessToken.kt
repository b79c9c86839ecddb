/*
 * Holds an access token keyed by uuid.
 */
package me.jalnerel.jalnerel.models

/**
 * Only uuid is required; the other fields default to null or 0.
 */
data class AccessToken(
    val uuid: String,
    val value: String? = null,
    val expire_at: Int = 0,
    val token_type: String? = null
)
