package me.jalnerel.jalnerel.nanoleafclient.responsemodels

import com.google.gson.annotations.SerializedName

/**
 * Eero account return body
 *
 */
data class EeroAccountResponse (
    @SerializedName("networks") var networks: List<EeroNetwork>
)
