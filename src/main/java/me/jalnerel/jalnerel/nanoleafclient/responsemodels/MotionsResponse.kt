/*
 * Gson fills this record of one motion entry from JSON, taking each property from the key named in
 * its SerializedName annotation.
 */
package me.jalnerel.jalnerel.nanoleafclient.responsemodels

import com.google.gson.annotations.SerializedName

/**
 * The JSON key features fills the singular property feature, so renaming the property keeps the
 * mapping.
 */
data class MotionsResponse(
    @SerializedName("created_at")
    val created_at: String,
    @SerializedName("plugin_uuid")
    val plugin_uuid: String,
    @SerializedName("plugin_type")
    val plugin_type: String,
    @SerializedName("features")
    val feature: List<String>,
    @SerializedName("name")
    val name: String,
    @SerializedName("effect_creator")
    val effect_creator: String,
    @SerializedName("effect_id")
    val effect_id: String,
    @SerializedName("description")
    val description: String

)
