/*
 * Holds minimum and maximum X and Y extents as float bounds.
 */
package me.jalnerel.jalnerel.models

data class EntirePanelsCoordinates(
    val minimumX: Float,
    val maximumX: Float,
    val minimumY: Float,
    val maximumY: Float
)
