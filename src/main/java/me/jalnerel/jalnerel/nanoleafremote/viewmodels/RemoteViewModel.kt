/*
 * Exposes the current home's remotes as live data and finds the accessory that belongs to each
 * remote. On creation it cleans up remotes through RemoteDAO, then copies the non-deleted
 * accessories into a list that all lookups scan. Removal runs on viewModelScope and calls the
 * optional callback once the delete has finished.
 */
package me.jalnerel.jalnerel.nanoleafremote.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.realm.Realm
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.RealmLiveData
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RemoteDAO

class RemoteViewModel(application: Application): AndroidViewModel(application) {
    /**
     * Held for the ViewModel's lifetime because remotesArray and remoteAccessoriesArray read from it;
     * closed in onCleared.
     */
    private val realm = Realm.getDefaultInstance()
    /**
     * The current home ID is read only once, at construction. Later changes to the remotes in that
     * home still reach observers, but switching homes does not.
     */
    val remotesArray: RealmLiveData<Remote> = realm.where(Remote::class.java).equalTo("home.uuid", HomeDAO.currentHomeID()).findAll().asLiveData()
    private val remoteAccessoriesArray = mutableListOf<Accessory>()

    init {
        RemoteDAO.cleanUpRemotes()
        // The list is filled once, after cleanup, so accessories added later are not seen by
        // accessoryForRemote.
        remoteAccessoriesArray.addAll(realm.where(Accessory::class.java).equalTo("deleted", false).findAll())
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    fun accessoryForRemote(remote:Remote?) : Accessory? {
        var remoteAccessory: Accessory? = null
        for (accessory in remoteAccessoriesArray){
            // The accessory stores the numeric ID of its remote in this characteristic
            val currentVal = (accessory.getCharacteristic("3E","A18E9901-CFA1-4D37-A10F-0071CEEEEEBD")
                    ?: continue).longValue
            // The remote's uuid is parsed as a Long. For example, uuid "42" matches the first
            // accessory whose characteristic holds 42. A non-numeric uuid makes toLong throw.
            if (currentVal == remote?.uuid?.toLong()) {
                remoteAccessory = accessory
                break
            }
        }
        // Null when no accessory in the list matches.
        return remoteAccessory
    }

    fun removeRemote(accessory:Accessory, remote: Remote, callback: (() -> Unit)?) {
        // If either uuid is null, the method returns without deleting anything or calling the
        // callback.
        val remoteUUID = remote.uuid ?: return
        val accessoryUUID = accessory.uuid ?: return
        viewModelScope.launch {
            RemoteDAO.deleteRemote(remoteUUID, accessoryUUID)
            if (callback != null) {
                // Runs only after deleteRemote has returned. If the ViewModel is cleared first,
                // the coroutine is cancelled and the callback may never run.
                callback()
            }
        }
    }
}
