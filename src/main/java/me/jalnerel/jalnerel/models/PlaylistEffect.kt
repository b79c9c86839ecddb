/*
 * Holds one playlist entry: an effect ID and a duration that may be null.
 */
package me.jalnerel.jalnerel.models

data class PlaylistEffect(var effectId: String, var duration: Int?)
