package me.jalnerel.jalnerel.scenecreator.adapters

import me.jalnerel.jalnerel.models.Plugin

internal object GameSort : (Plugin, Plugin) -> Int {

    /**
     * Throws NullPointerException if either plugin's features is null; otherwise every pair
     * compares equal.
     */
    override fun invoke(p1: Plugin, p2: Plugin): Int {

        // both plugins must have features; the order is left unchanged
        p1.features!!.contains("game")
        p2.features!!.contains("game")
        return 0

    }
}
