/*
 * Request body naming gateways, under the key gateway_ids, and devices to unprovision together.
 */
package me.jalnerel.jalnerel.nanoleafclient.requestmodels

import com.google.gson.annotations.SerializedName

data class UnprovisionRequest(
        @SerializedName("gateway_ids") val gatewayIds: List<String>,
        val devices: List<String>
)
