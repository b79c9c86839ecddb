/*
 * Holds the JSON body of a layout response; Gson matches each key named in SerializedName to its
 * field, e.g. shopify_discount_code to shopifyDiscountCode.
 */
package me.jalnerel.jalnerel.layoutassistant.api

import com.google.gson.annotations.SerializedName

data class LayoutResponse(
        @SerializedName("orientation") val orientation: Int,
        @SerializedName("version") val version: String,
        @SerializedName("layout") val layoutString: String,
        @SerializedName("model") val model: String,
        @SerializedName("shopify_discount_code") val shopifyDiscountCode: String,
        @SerializedName("name") val name: String
)
