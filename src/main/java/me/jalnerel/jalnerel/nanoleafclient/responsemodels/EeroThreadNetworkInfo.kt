/*
 * Describes a Thread network returned by the server: URL, enabled state, name, extended and
 * regular PAN IDs, channel and master key, with the credential read from the
 * commissioning_credential key.
 */
package me.jalnerel.jalnerel.nanoleafclient.responsemodels

import com.google.gson.annotations.SerializedName

data class EeroThreadNetworkInfo (
        @SerializedName("url") val url: String,
        @SerializedName("enabled") val enabled: Boolean,
        @SerializedName("name") val name: String,
        @SerializedName("xpan_id") val xpan_id: String,
        @SerializedName("pan_id") val pan_id: String,
        @SerializedName("channel") val channel: Int,
        @SerializedName("master_key") val master_key: String,
        @SerializedName("commissioning_credential") val credentials: String
)
