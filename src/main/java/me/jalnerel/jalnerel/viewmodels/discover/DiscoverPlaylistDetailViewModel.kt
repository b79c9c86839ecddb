/*
 * Holds a playlist, its effects and an alternate name as LiveData for a playlist detail screen.
 * setPlaylistUUID fills playlist and effects at once from the copy PlaylistDAO finds for the uuid,
 * then asks EffectRequest for the playlist details and replaces both values when that answer
 * arrives; on failure it logs the error and shows an error toast, keeping the earlier values.
 */
package me.jalnerel.jalnerel.viewmodels.discover

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.PlaylistDAO
import me.jalnerel.jalnerel.nanoleafclient.EffectRequest

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class DiscoverPlaylistDetailViewModel(application: Application) : AndroidViewModel(application) {


    var playlist = MutableLiveData<Playlist>()
    var effects = MutableLiveData<List<Effect>>()
    var alternateName = MutableLiveData<String>()

    fun setPlaylistUUID(context: Context, uuid: String) {
        this.playlist.value = PlaylistDAO.findPlaylistCopyByUUID(uuid)
        // Falls back to an empty list when no playlist is found or it has no effects, so observers
        // of effects never receive null.
        this.effects.value =  playlist.value?.effects ?: emptyList()
        // Get the details of the playlist  from the uuid
        EffectRequest().getPlaylistDetail(uuid, object : Callback<Playlist> {
            override fun success(aPlaylist: Playlist, response: Response) {
                Log.d(TAG, "getting playlist " + aPlaylist.animations?.size)
                // Assigns value rather than calling postValue, so this callback has to run on the
                // main thread.
                playlist.value = aPlaylist
                effects.value = playlist.value?.effects ?: emptyList()
            }

            override fun failure(error: RetrofitError) {
                Log.e(TAG, "There was an error getting playlist uuid: $uuid", error)
                Helpers.showErrorToast(R.string.playlistDetailFetchError)
            }
        })
    }

    companion object {
        const val TAG = "DiscoverPlaylistVM"
    }
}
