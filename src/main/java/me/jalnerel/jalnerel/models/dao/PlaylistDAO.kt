package me.jalnerel.jalnerel.models.dao

import android.content.Context

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Playlist

object PlaylistDAO {

    suspend fun savePlaylist(playlist: Playlist) {
        // A managed playlist is already stored, so nothing is written.
        if (playlist.isManaged) {
            return
        }
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine {
                it.copyToRealmOrUpdate(playlist)
            }
        }
    }

    // Replaces any stored playlist with the same name
    fun savePlaylistAsync(playlist: Playlist) {
        if (playlist.isManaged) {
            return
        }
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync {
                // Removes every stored playlist with this name, even one with a different uuid, so
                // the copy below leaves only one playlist under the name.
                it.where(Playlist::class.java)?.equalTo("name", playlist.name)?.findAll()?.deleteAllFromRealm()
                it.copyToRealmOrUpdate(playlist)
            }
        }
    }

    suspend fun deletePlaylist(uuid: String) {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionCoroutine {
                    // Deleting an unknown uuid does nothing.
                    it.where(Playlist::class.java).equalTo("uuid", uuid).findFirst()?.deleteFromRealm()
                }
            }
        }
    }

    /**
     * Heart toggle button
     * @param uuid uuid of playlist selected for favoriting
     * */
    suspend fun toggleFav(uuid: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine {
                // An unknown uuid leaves everything unchanged.
                it.where(Playlist::class.java).equalTo("uuid", uuid).findFirst()?.let { pl ->
                    pl.isFav = !pl.isFav
                }
            }
        }
    }



    /**
     * Find and returns a non-realm object copy of a Playlist with the specified UUID
     * @param uuid  UUID of playlist to find
     * @return a copy of the playlist or null if not found
     */
    fun findPlaylistCopyByUUID(uuid: String): Playlist? {
        Realm.getDefaultInstance().use { realm ->
            val playlist = realm.where(Playlist::class.java).equalTo("uuid", uuid).findFirst() ?: return null
            // A copy is returned because the managed object becomes invalid once `use` closes this
            // Realm instance.
            return realm.copyFromRealm(playlist)
        }
    }

    suspend fun renamePlaylist(uuid: String, newName: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine {
                // An unknown uuid leaves everything unchanged.
                it.where(Playlist::class.java).equalTo("uuid", uuid).findFirst()?.let { pl ->
                    pl.name = newName
                }
            }
        }
    }

    fun isNameUnique(name: String): Boolean {
        Realm.getDefaultInstance().use { realm ->
            return realm.where(Playlist::class.java).equalTo("name", name).count() <= 0L
        }

    }
    /**
     * Searches and returns playlist for realm results (does not make a copy)
     * CALLER NEEDS TO BE AWARE: returned RealmResult<Playlist> DIES WHEN REALM INSTANCE IN QUESTION DIES
     * @param realm instance of realm
     * @param searchString text matched case-insensitively against name or description, or null for all
     * @return RealmResults of playlists
     */
    fun getPlaylistRealmResults(realm: Realm, searchString: String? = null): RealmResults<Playlist> {
        // Cache playlists are excluded, with or without a search string.
        var realmQuery = realm.where(Playlist::class.java).equalTo("isCache", false)
        if (searchString != null) {
            // Only outer whitespace is removed: " chill mix " is searched as "chill mix".
            val cleansedQueryString = searchString.trimStart().trimEnd()
            realmQuery = realmQuery
                .beginGroup()
                .contains("name", cleansedQueryString, Case.INSENSITIVE)
                .or()
                .contains("description", cleansedQueryString, Case.INSENSITIVE)
                .endGroup()
        }

        return realmQuery.findAll()
    }

    fun createDefaultPlaylists(realm: Realm, context: Context) {
        realm.executeTransactionAsync {
            // Fewer than three defaults means all of them are rebuilt. For example, two found are
            // deleted and three fresh ones are written.
            if (it.where(Playlist::class.java).equalTo("isDefault", true).count() < 3) {
                it.where(Playlist::class.java).equalTo("isDefault", true).findAll().deleteAllFromRealm()
                val allPlaylist: Playlist? = Playlist.allList(context.getString(R.string.allScenes))
                val colorPlaylist: Playlist? = Playlist.colorList(context.getString(R.string.colorScenes))
                val rhythmPlaylist: Playlist? = Playlist.rhythmmList(context.getString(R.string.rhythmScenes))
                it.copyToRealmOrUpdate(allPlaylist)
                it.copyToRealmOrUpdate(colorPlaylist)
                it.copyToRealmOrUpdate(rhythmPlaylist)
            }
        }
    }


    fun validatePlaylistEffects(uuid: String?, deviceID:String): Boolean {
        Realm.getDefaultInstance().use { realm ->
            // Get playlist
            val playlist = realm.where(Playlist::class.java).equalTo("uuid", uuid).findFirst()?: return false
            // Get device
            val parentDevice = AccessoryRealmFinder.findAccessoryCopyFromUUID(deviceID) ?: return false
            // A playlist with no animation list counts as valid.
            val animNameList = playlist.animNameList ?: return true
            // Check if any anims do not exist in realm and return false
            animNameList.forEach {
                // The first animation not found for this device ends the check with false.
                if (AnimationDAO.getAnimationCopyFromName(it, parentDevice) == null) {
                    return false
                }
            }
            return true
        }
    }
}
