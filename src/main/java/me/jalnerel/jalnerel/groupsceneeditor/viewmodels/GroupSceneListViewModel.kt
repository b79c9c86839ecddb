package me.jalnerel.jalnerel.groupsceneeditor.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.realm.Realm
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.dao.ActionSetDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO

/**
 * GroupSceneListViewModel
 * =======================
 *
 * This View Model lists all the user's Group Scenes of the current home and lets them
 * rename or delete them.
 *
 */
class GroupSceneListViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This instance stays open for the ViewModel's lifetime and is closed in onCleared. Realm
     * instances are thread-confined, so reloads must run on the thread that opened it.
     */
    private val realm: Realm = Realm.getDefaultInstance()

    var groupScenes: List<ActionSet> = listOf()

    init {
        reloadGroupScenes()
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    /**
     * reloadGroupScenes - Queries the local database and updates the 'groupScenes' variable
     */
    fun reloadGroupScenes() {
        realm.apply {
            this@GroupSceneListViewModel.groupScenes = where(ActionSet::class.java)
                .equalTo("home.uuid", HomeDAO.currentHomeID())
                .equalTo("deleted", false)
                .findAll()

                // Keep valid, named action sets; drop default scenes with at most one accessory and no
                // non-Aurora lights that are animation select scenes, have no accessories or are unpaired.
                .filter {
                    // isValid is checked first so no other field is read from an invalidated
                    // object. Any valid, named scene with more than one accessory, or with
                    // non-Aurora lights, is kept even if it is a default scene. 'this' here is the
                    // Realm.
                    it.isValid && !it.name.isNullOrEmpty() && (it.getAccessories().size > 1 || it.hasNonAuroraLights(
                        this
                    ) || !(it.isDefaultActionSet() && (it.isAnimationSelectScene() || it.getAccessories().isEmpty() || !it.isPaired)))
                }
        }
    }

    /**
     * deleteGroupScene - Deletes an Action Set through ActionSetDAO
     * @param position The Index of the Group Scene to delete
     * @param callback Callback to call once it finishes
     */
    fun deleteGroupScene(position: Int, callback: (() -> Unit)?) {
        viewModelScope.launch {
            // The position must index the current groupScenes list, which is replaced on every
            // reload.
            groupScenes[position].uuid?.let { ActionSetDAO.deleteActionSet(it) }
            reloadGroupScenes()
            callback?.invoke()
        }
    }

    /**
     * saveActionSetName - Renames an Action Set through ActionSetDAO
     * @param actionSet The Action Set to rename
     * @param name The name of the Group Scene to set
     * @param callback Callback to call after it finishes
     */
    fun saveActionSetName(actionSet: ActionSet, name: String, callback: (() -> Unit)?) {
        actionSet.uuid?.let {
            viewModelScope.launch {
                ActionSetDAO.renameActionSet(it, name)
                reloadGroupScenes()
                callback?.invoke()
            }
        }
    }

}
