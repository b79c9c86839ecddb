/*
 * Deletes a playlist once the user confirms. It first clears the view model's current playlist
 * name if that name belongs to the deleted playlist. It then removes the record by uuid in a
 * coroutine and refreshes the list before confirming with a snackbar. Invalid Realm objects are
 * skipped.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.content.Context
import android.content.DialogInterface

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.dashboard.DashboardLPControlViewActivity
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.PlaylistDAO

internal class DeletePlaylistListener(
    private val viewModel: AnimationSelectorViewModel,
    private val playlist: Playlist,
    private val context: Context
) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        JalnerelLog.d("DashboardViewModel", "Dashboard: Playlist Deleted")
        if (playlist.isValid) {
            // Clear the current playlist if it is the one being deleted
            if (playlist.name == viewModel.currentPlaylistName) {
                viewModel.currentPlaylistName = ""
            }

            // Delete from Realm DB
            viewModel.viewModelScope.launch {
                // Runs in viewModelScope, which uses the main dispatcher by default; a null uuid
                // is passed as an empty string.
                PlaylistDAO.deletePlaylist(
                    playlist.uuid ?: ""
                )
                viewModel.refreshAnimationList()
                (context as DashboardLPControlViewActivity).showSceneDeleteResultSnackbar(
                    context.getString(R.string.playlistDeleted)
                )
            }
        }
    }
}
