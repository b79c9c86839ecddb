package me.jalnerel.jalnerel.nanoleafclient.responsemodels

import com.google.gson.annotations.SerializedName

/**
 * Simple model representing an eero network
 *
 */
data class EeroNetwork (
    @SerializedName("id") val id: Double
)
