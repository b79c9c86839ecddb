package me.jalnerel.jalnerel.scenecreator.adapters

import me.jalnerel.jalnerel.models.Plugin

internal object GameSort : (Plugin, Plugin) -> Int {

    /**
     * Throws NullPointerException if either plugin's features is null; otherwise plugins with the
     * game feature sort before those without, and plugins alike compare equal.
     */
    override fun invoke(p1: Plugin, p2: Plugin): Int {

        // both plugins must have features; a game plugin comes first
        val isGame1 = p1.features!!.contains("game")
        val isGame2 = p2.features!!.contains("game")
        return isGame2.compareTo(isGame1)

    }
}
