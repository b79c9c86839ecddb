/*
 * Receives taps from playlist cells, on either the whole cell or its download icon.
 */
package me.jalnerel.jalnerel.customui.discover

import me.jalnerel.jalnerel.models.Playlist

interface DiscoverPlaylistCellCallback {
    fun playlistPressed(playlist: Playlist?)
    fun playlistDetailPressed(playlist: Playlist?)
}
