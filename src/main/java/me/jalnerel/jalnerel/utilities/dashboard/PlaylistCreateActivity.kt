/*
 * Gives DynamicActivity the playlist create activity's class name and keeps five key constants on
 * the same object, not inside a nested holder.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object PlaylistCreateActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.playlist.activities.PlaylistCreateActivity"
    const val PLAYLIST_CREATE = "PLAYLIST_CREATE"
    const val PLAYLIST_NAME = "PLAYLIST_NAME"
    const val PLAYLIST_UUID = "PLAYLIST_UUID"
    const val DEVICE_UUID = "DEVICE_UUID"
    const val PLAYLIST_POSITION = "PLAYLIST_POSITION"

}
