/*
 * Holds a minimum, maximum and mean temperature as one value.
 */
package me.jalnerel.jalnerel.colorpicker.models

data class Temperature(val min: Float, val max: Float, val mean: Float)
