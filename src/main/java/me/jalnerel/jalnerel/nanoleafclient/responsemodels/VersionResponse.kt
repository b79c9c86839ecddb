/*
 * Carries a platform, a version string, a url and a required flag, each read by Gson from the JSON
 * key of the same name.
 */
package me.jalnerel.jalnerel.nanoleafclient.responsemodels

import com.google.gson.annotations.SerializedName

data class VersionResponse(
    @SerializedName("platform")
    val platform: String,
    @SerializedName("version")
    val version: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("required")
    val required: Boolean
)
