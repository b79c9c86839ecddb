/*
 * Maps each effect kind to a fixed byte code, one through six.
 */
package me.jalnerel.jalnerel.models

enum class EffectType (val type: kotlin.Byte) {
    FADE(1),
    RANDOM(2),
    HIGHLIGHT(3),
    STREAM_CONTROL(4),
    FLOW(5),
    STRIPES(6)
}
