/*
 * Keeps the current home's named, non-deleted ActionSets that pass a usability test, plus the
 * favorite subset taken from them. Both lists are plain vars rebuilt from a Realm instance opened
 * at construction and closed in onCleared. filterFavGroupScenes reads groupScenes, so it must run
 * after reloadGroupScenes. Delete refreshes both lists, but rename refreshes only groupScenes, so
 * favGroupScenes keeps its earlier contents until filterFavGroupScenes runs again.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import io.realm.Realm

import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.dao.ActionSetDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO

class GroupSceneListViewModel(application: Application) : AndroidViewModel(application) {

    private val realm = Realm.getDefaultInstance()
    var groupScenes: List<ActionSet> = emptyList()
    var favGroupScenes: List<ActionSet> = emptyList()

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    init {
        reloadGroupScenes()
        filterFavGroupScenes()
    }

    fun reloadGroupScenes() {
        val groupScenesResults =
            realm.where(ActionSet::class.java).equalTo("home.uuid", HomeDAO.currentHomeID())
                .equalTo("deleted", false).findAll() ?: emptyList()

        val actionSets: List<ActionSet> = groupScenesResults
        val filteredActionSets = mutableListOf<ActionSet>()

        actionSets.forEach {
            // Objects that are no longer valid are skipped, because reading their fields would
            // throw.
            if (it.isValid) {
                val name = it.name
                // Filter on
                // Name
                if (!name.isNullOrEmpty()) {
                    // Usable
                    if (it.getAccessories().size > 1 || it.hasNonAuroraLights(realm) || !it.isDefaultActionSet() || (!it.isAnimationSelectScene() && !it.getAccessories().isEmpty()
                                && it.isPaired)
                    ) {
                        // A scene is kept when any one of these holds: it has more than one
                        // accessory, it has non-Aurora lights, it is not the default set, or it is
                        // a non-animation-select scene that is paired and has at least one
                        // accessory. For example, an unpaired default set with one accessory and
                        // no non-Aurora lights is dropped.
                        filteredActionSets.add(it)
                    }
                }
            }
        }

        groupScenes = filteredActionSets
    }

    fun filterFavGroupScenes() {
        favGroupScenes =
            groupScenes.filter {
                it.isFavorite
            }
    }

    /**
     * position indexes groupScenes as it is when the coroutine runs. An out-of-range position
     * throws inside the coroutine, and then the callback is never called.
     */
    fun deleteGroupScene(position: Int, callback: (() -> Unit)?) {
        viewModelScope.launch {
            groupScenes[position].uuid?.let {
                ActionSetDAO.deleteActionSet(it)
            }

            // Both lists are rebuilt before the callback, so the caller sees the deletion in both
            // lists.
            reloadGroupScenes()
            filterFavGroupScenes()

            callback?.invoke()
        }
    }

    fun saveActionSetName(actionSet: ActionSet, name: String, callback: (() -> Unit)?) {
        // When the uuid is null, nothing is renamed and the callback is not invoked.
        actionSet.uuid?.let {
            viewModelScope.launch {
                ActionSetDAO.renameActionSet(it, name)
                reloadGroupScenes()

                callback?.invoke()
            }
        }
    }
}
