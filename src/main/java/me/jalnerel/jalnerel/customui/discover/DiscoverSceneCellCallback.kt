/*
 * Declares the two tap events a scene row reports, each passing its effect.
 */
package me.jalnerel.jalnerel.customui.discover

import me.jalnerel.jalnerel.models.Effect

/**
 * Receives taps from DiscoverSceneCell.
 */
interface DiscoverSceneCellCallback {
    fun effectPressed(effect: Effect?)

    fun effectDetailPressed(effect: Effect?)
}
