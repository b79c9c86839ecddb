/*
 * Checks a trimmed playlist name for uniqueness, then renames the playlist and refreshes the
 * animation list in a view-model coroutine. The refresh runs after the rename so the list shows
 * the new name.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.PlaylistDAO

class PlaylistRenameListener(private val model: AnimationSelectorViewModel, private val playlist: Playlist) : TextInputDialog.OnCompletionListener {
    override fun onComplete(text: String): Boolean {
        val trimmed = text.trim { it <= ' ' }
        Log.w("DashboardViewModel", "scene name: $trimmed")
        return if (PlaylistDAO.isNameUnique(trimmed)) {
            // The dialog gets true before the rename finishes; a playlist without a uuid skips the
            // rename but still refreshes.
            model.viewModelScope.launch {
                playlist.uuid?.let { PlaylistDAO.renamePlaylist(it, trimmed) }
                model.refreshAnimationList()
            }
            true
        } else {
            Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
            false
        }
    }

    override fun onCancel() {}
}
