/*
 * Request body sending a single country code under the key country_code.
 */
package me.jalnerel.jalnerel.nanoleafclient.requestmodels

import com.google.gson.annotations.SerializedName

data class GetGeoLocationRequest(
    @SerializedName("country_code") val countryCode: String
)
