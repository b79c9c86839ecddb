package me.jalnerel.jalnerel.nanoleafclient.responsemodels

import com.google.gson.annotations.SerializedName

/**
 *
 * Model Layout response
 *
 */
class LayoutResponse (
        @SerializedName("orientation") val orientation: Int,
        @SerializedName("version") val version: String,
        @SerializedName("layout") val layoutString: String,
        @SerializedName("model") val model: String,
        @SerializedName("shopify_discount_code") val shopifyDiscountCode: String,
        @SerializedName("name") val name: String
)
