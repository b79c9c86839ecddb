/*
 * Pairs a nullable list of Playlist objects with an item count; both have defaults, so no
 * arguments are needed.
 */
package me.jalnerel.jalnerel.nanoleafclient.responsemodels

import java.util.ArrayList

import me.jalnerel.jalnerel.models.Playlist

data class PlaylistResponse(
    var data: ArrayList<Playlist>? = null,
    var items: Int = 0
)
