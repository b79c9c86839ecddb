/*
 * Turns an animation, a basic animation, a scene or a plain label into one display record with a
 * name, uuid, palette and feature flags. Each secondary constructor also accepts null and then
 * falls back to an empty name and uuid and a null palette.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO

data class AnimationDisplay(val name: String, val uuid: String, var palette: Palette?, val isRhythm: Boolean?, val isGame: Boolean?, val isSecretLabs: Boolean? = false) {
    constructor(animation: Animation?): this(animation?.name ?: "",
            animation?.uuid ?: "",
            animation?.palette,
            animation?.isRhythmAnimation,
            animation?.hasFeature(Effect.EffectFeature.GAME) == true,
            false)
    constructor(animation: BasicAnimation?): this(animation?.name ?: "", animation?.uuid ?: "", animation?.palette, false, false, false)
    /**
     * Falls back to the scene id as text; with no scene at all this gives the string "null".
     */
    constructor(scene: SimpleScene?): this(scene?.name ?: scene?.sceneId.toString(),
            scene?.uuid ?: "",
            scene?.palette,
            false,
            false,
            SimpleSceneDAO.simpleSceneIsCustomSecretLabsDefault(scene?.sceneId ?: 0, scene?.name ?: ""))
    /**
     * Used for a plain label: the uuid is empty and every flag is false.
     */
    constructor(other: String, palette: Palette? = null): this(other, "", palette, false, false, false)
}
