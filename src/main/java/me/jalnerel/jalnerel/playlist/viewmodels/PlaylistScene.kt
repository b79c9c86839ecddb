/*
 * One entry in the scene list, named by its animation or, failing that, by conflictedName.
 */
package me.jalnerel.jalnerel.playlist.viewmodels

import me.jalnerel.jalnerel.models.Animation

data class PlaylistScene(var animation : Animation? = null, var conflictedName : String? = null, var order : Int) {

    fun getName() : String? {
        return animation?.name ?: conflictedName
    }

}
