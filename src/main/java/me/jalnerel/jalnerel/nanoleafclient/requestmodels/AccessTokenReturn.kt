package me.jalnerel.jalnerel.nanoleafclient.requestmodels

import com.google.gson.annotations.SerializedName

/**
 * Body of the token refresh reply; only the new access token is read.
 */
data class AccessTokenReturn(
        @SerializedName("access_token")
        val accessToken: String?
)
