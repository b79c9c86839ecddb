/*
 * Reads and writes Playlist objects in the default Realm, opening and closing an instance on each
 * call. Saving skips objects Realm already manages and upserts the rest inside a coroutine
 * transaction. Reading returns a detached copy, so it stays usable after the realm closes, and a
 * null or blank uuid gives null.
 */
package me.jalnerel.jalnerel.playlist.dao

import io.realm.Realm

import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Playlist

object PlaylistDAO {
    suspend fun saveUnmangedPlaylist(playlist: Playlist) {
        if (playlist.isManaged) {
            return
        }

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine { bgRealm ->
                bgRealm.copyToRealmOrUpdate(playlist)
            }
        }
    }

    fun getPlaylist(playlistUUID: String?): Playlist? {
        if (playlistUUID.isNullOrBlank()) {
            return null
        }

        return Realm.getDefaultInstance().use { realm ->
            realm.where(Playlist::class.java).equalTo("uuid", playlistUUID).findFirst()?.let { playlist ->
                realm.copyFromRealm(playlist)
            }
        }
    }
}
