/*
 * Holds the editing state for one playlist and turns it into a saved Playlist. initializedPlaylist
 * loads an existing playlist's fields and its selected names. updatePlaylistScenes then rebuilds
 * playlistSceneList from selectedNames. itemMoved and updatePlaylistOrder rearrange the scenes,
 * and savePlaylist checks the state and stores it. The duration is kept in milliseconds in
 * LiveData but stored in whole seconds.
 */
package me.jalnerel.jalnerel.playlist.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import io.realm.RealmList

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.playlist.dao.PlaylistDAO

class PlaylistCreateViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "PlaylistCreateVM"
        /**
         * This is 10 000 ms, which savePlaylist stores as a defaultDuration of 10.
         */
        const val INITIAL_DEFAULT_DURATION = 10 * 1000L
        const val PAGE_SETTING = 0
        const val PAGE_SCENE = 1
        /**
         * deleteAnimation posts this to pageAction so observers redraw. pageAction starts with no
         * value.
         */
        const val REFRESH = 10
    }

    var isCreate = false
    var playlistPosition = 0
    var playlistUUID : String? = null
    var playlistName: String = ""
    var playlistSceneList = mutableListOf<PlaylistScene>()
    var deviceUUID: String = ""
    var playlistLoop = true
    var isFav = false
    var isDefault = false
    var dragToggled = false
    /**
     * savePlaylist attaches an accessory only for type 4, looked up by deviceUUID.
     */
    var playlistType = 4
    /**
     * This must be assigned before updatePlaylistScenes handles a name for any type other than 5.
     * Otherwise reading the lateinit field throws.
     */
    lateinit var accessoryCopy : Accessory
    val playlistDuration : MutableLiveData<Long> = MutableLiveData<Long>().apply { value = INITIAL_DEFAULT_DURATION }
    val currentPage: MutableLiveData<Int> = MutableLiveData<Int>().apply { value = PAGE_SETTING }
    val pageAction : MutableLiveData<Int> = MutableLiveData()
    val showConflictedName : MutableLiveData<String> = MutableLiveData()

    /**
     * updatePlaylistScenes treats this set as the authority on which scenes the list should
     * contain.
     */
    var selectedNames = mutableSetOf<String>()
    var playlistShuffle: Boolean = false

    /**
     * Sorts in place and returns the same list object, so callers share and see later changes.
     * Lists of 0 or 1 items are left as they are.
     */
    fun getSortedSceneList(): MutableList<PlaylistScene> {
        if (playlistSceneList.size > 1) {
            playlistSceneList.sortBy {
                it.order
            }
        }
        return playlistSceneList
    }

    fun setTimeDuration(duration : Long) {
        playlistDuration.value = duration
    }

    /**
     * A null name removes nothing but still posts REFRESH. Every scene whose animation name or
     * conflicted name matches is removed.
     */
    fun deleteAnimation(name : String?) {
        name?.let {
            playlistSceneList.removeAll {
                it.getName() == name
            }
            selectedNames.remove(name)
        }

        pageAction.value = REFRESH
    }

    fun updatePlaylistScenes() {
        val updatedlist = mutableListOf<PlaylistScene>()
        // Keeps only scenes whose name is in selectedNames. Scenes with no name at all are
        // dropped.
        playlistSceneList.filterTo(updatedlist) {
            it.getName()?.let { name ->
                selectedNames.contains(name)
            } ?: false
        }
        // The field now points at a new list, so lists taken earlier from getSortedSceneList no
        // longer track it.
        playlistSceneList = updatedlist

        // Adds a scene for each selected name not yet in the list, always with order 0. Adding two
        // names therefore gives two scenes with order 0 until updatePlaylistOrder renumbers them.
        selectedNames.forEach {
            if (!playlistSceneList.any { scene ->  it == scene.getName() }) {
                if (playlistType == 5) {
                    // Type 5 looks the name up inside the stored playlist given by playlistUUID.
                    // Other types look it up on accessoryCopy.
                    val animation = AnimationDAO.getAnimationCopyFromPlaylist(it, playlistUUID) //find in playlist
                    animation?.let {
                        playlistSceneList.add(PlaylistScene(animation, null, 0))
                    } ?: run {
                        // When the lookup fails, the name is kept as conflictedName so the scene
                        // still has a name.
                        playlistSceneList.add(PlaylistScene(null, it, 0))
                    }
                } else {
                    val animation = AnimationDAO.getAnimationCopyFromName(it, accessoryCopy)
                    animation?.let {
                        playlistSceneList.add(PlaylistScene(animation, null, 0))
                    } ?: run {
                        playlistSceneList.add(PlaylistScene(null, it, 0))
                    }
                }
            }
        }

    }

    suspend fun savePlaylist() {
        // Saves nothing unless the name is not blank, there is a scene or isDefault is set, and
        // the duration is not 0. A null duration passes this check and becomes 1000 ms, that is 1
        // second.
        if (playlistName.isNotBlank() && (getSortedSceneList().isNotEmpty() || isDefault) && (playlistDuration.value != 0L)) {
            val playlist = Playlist()

            // The uuid is set only when one was loaded; otherwise Playlist keeps its own default.
            playlistUUID?.let {
                playlist.uuid = it
            }

            playlist.name = playlistName
            playlist.isLoop = playlistLoop
            playlist.isShuffle = playlistShuffle
            playlist.isFav = isFav
            playlist.hasColor = false
            playlist.hasRythmn = false
            playlist.hasInteractive = false
            playlist.isDefault = isDefault
            playlist.accessory = if (playlistType == 4) AccessoryRealmFinder.findAccessoryCopyFromUUID(deviceUUID) else null
            playlist.type = playlistType
            // Integer division truncates, so 90 500 ms becomes 90.
            playlist.defaultDuration = ((playlistDuration.value ?: 1000L) / 1000).toInt()

            // For default playlists the type alone sets the color and rhythm flags. The scene
            // loops below can only turn flags on, never off.
            if (playlist.isDefault) {
                when (playlistType) {
                    1 -> {
                        playlist.hasRythmn = true
                        playlist.hasColor = true
                    }
                    2 -> {
                        playlist.hasColor = true
                    }
                    3 -> {
                        playlist.hasRythmn = true
                    }
                    else -> {}
                }
            }

            // Each saved scene adds one name and one duration, always equal to defaultDuration, so
            // both lists stay the same length.
            playlist.animNameList = RealmList()
            playlist.durationList = RealmList()

            // Type 5 also stores the animation objects and skips any scene without an animation.
            // The other branch stores every named scene, conflicted ones included, and checks
            // flags only when an animation is present.
            if (playlistType == 5) {
                playlist.animations = RealmList()

                getSortedSceneList().forEach {
                    JalnerelLog.d(TAG, "saving ${it.getName()}")
                    it.animation?.let { animation ->
                        if (animation.pluginType == Animation.PluginType.COLOR.toString().lowercase()) {
                            playlist.hasColor = true
                        }
                        if (animation.isRhythmAnimation) {
                            playlist.hasRythmn = true
                        }
                        if (animation.getIsInteractive()) {
                            playlist.hasInteractive = true
                        }
                        playlist.animations?.add(animation)
                        playlist.animNameList?.add(animation.name)
                        playlist.durationList?.add(playlist.defaultDuration)
                    }
                }
            } else {
                getSortedSceneList().forEach {
                    it.getName()?.let { name ->
                        if (it.animation?.pluginType == Animation.PluginType.COLOR.toString().lowercase()) {
                            playlist.hasColor = true
                        }
                        if (it.animation?.isRhythmAnimation == true) {
                            playlist.hasRythmn = true
                        }
                        if (it.animation?.getIsInteractive() == true) {
                            playlist.hasInteractive = true
                        }
                        playlist.animNameList?.add(name)
                        playlist.durationList?.add(playlist.defaultDuration)
                    }
                }
            }

            // Saving goes through playlist.dao.PlaylistDAO, while loading in initializedPlaylist
            // uses models.dao.PlaylistDAO.
            PlaylistDAO.saveUnmangedPlaylist(playlist)
        }
    }

    /**
     * The argument is a playlist UUID; if no playlist matches, no field changes. The stored
     * seconds become milliseconds, so 10 becomes 10 000.
     */
    fun initializedPlaylist(it: String) {
        me.jalnerel.jalnerel.models.dao.PlaylistDAO.findPlaylistCopyByUUID(it)?.let { playlist ->
            playlistName = playlist.name ?: "Unnamed"
            playlistLoop = playlist.isLoop
            playlistUUID = playlist.uuid
            isDefault = playlist.isDefault
            isFav = playlist.isFav
            playlistType = playlist.type
            playlistShuffle = playlist.isShuffle
            playlistDuration.value = playlist.defaultDuration * 1000L
            val namelist = mutableSetOf<String>()
            // Type 5 takes names from the animations and skips null names; other types take
            // animNameList. The set collapses duplicate names.
            if (playlistType == 5) {
                playlist.animations?.forEach {
                    it.name?.let { it2 ->
                        namelist.add(it2)
                    }
                }
            } else {
                playlist.animNameList?.forEach {
                    namelist.add(it)
                }
            }
            // Only selectedNames is set here. playlistSceneList is rebuilt only when
            // updatePlaylistScenes runs afterwards.
            selectedNames = namelist
            JalnerelLog.d(TAG, "initialized playlist to $selectedNames")
        }
    }

    // Swaps the order values of the scenes at the two positions
    fun itemMoved(oldPosition: Int, newPosition: Int) {
        // If several scenes share an order, only the first match moves. If a position has no
        // scene, only the other scene changes.
        val oldscene = playlistSceneList.firstOrNull { it.order == oldPosition }
        val newscene = playlistSceneList.firstOrNull { it.order == newPosition }

        oldscene?.order = newPosition
        newscene?.order = oldPosition
    }

    /**
     * Sorts by order and renumbers from 0. Because sortBy is stable, orders [0, 0, 3] become [0,
     * 1, 2] with equal items keeping their current order.
     */
    fun updatePlaylistOrder() {
        var index = 0

        playlistSceneList.let {
            if (it.size > 1) {
                it.sortBy { scene ->
                    scene.order
                }
            }

            it.forEach {
                it.order = index
                index++
            }
        }
    }
}
