/*
 * Discovery response keeping each item as raw JSON, with the count defaulting to zero.
 */
package me.jalnerel.jalnerel.nanoleafclient.responsemodels

import com.google.gson.JsonObject
import java.util.ArrayList

data class DiscoverItemResponse(
    var data: ArrayList<JsonObject>? = null,
    var items: Int = 0
)
