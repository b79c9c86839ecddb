/*
 * Holds the adjustable settings of one effect and maps its EffectType to a description string
 * resource and to the list of option keys it offers. getOptionName and getOptionDescription turn
 * each of those keys into a string resource id. resetToDefault copies the default constants back
 * into the mutable settings.
 */
package me.jalnerel.jalnerel.scenecreator.models

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.EffectType

class Effect (val type: EffectType) {

    /**
     * Each mutable setting starts at the same value as its default counterpart below, so a new
     * Effect already matches its reset state.
     */
    var transitionTime : Int = 24
    var waitTime : Int = 0
    var loop = true
    var backgroundProbability = 80
    var direction: Int = 0
    val defaultLoop = true
    val defaultTransTime = 24
    val defaultWaitTime = 0
    val defaultDirection = 0
    val defaultBackgroundProbability = 80
    var segment: Int = 100
    val defaultSegment = 100

    val description : Int
        get() {

            // This when has no else branch and is used as a value, so it must cover every
            // EffectType constant. A newly added type will not compile until a description is
            // mapped here.
            return when (this.type) {
                EffectType.FADE -> R.string.fade_effect_description
                EffectType.RANDOM -> R.string.random_effect_description
                EffectType.HIGHLIGHT -> R.string.highlight_effect_description
                EffectType.STREAM_CONTROL -> R.string.stream_control_effect_description
                EffectType.FLOW -> R.string.flow_effect_description
                EffectType.STRIPES -> R.string.stripes_effect_description
            }
        }

    val options : List<String>
        get() {

            return when (this.type) {
                EffectType.FADE -> listOf("TransitionTime", "WaitTime", "Loop", "Reset")
                EffectType.RANDOM -> listOf("TransitionTime", "WaitTime", "Reset")
                EffectType.HIGHLIGHT -> listOf("TransitionTime", "WaitTime", "Probability", "Reset")
                // STREAM_CONTROL offers no options at all, not even Reset.
                EffectType.STREAM_CONTROL -> listOf()
                EffectType.FLOW -> listOf("TransitionTime", "WaitTime", "Direction", "Loop", "Reset")
                EffectType.STRIPES -> listOf("TransitionTime", "Direction", "Segment", "Reset")
            }
        }

    /**
     * Returns null for any key not listed, including "Reset", which the options lists contain but
     * which has no name resource here.
     */
    fun getOptionName(option: String) : Int? {

        return when (option) {
            "TransitionTime"    -> R.string.pluginOptionName_transTime
            "Loop"              -> R.string.pluginOptionName_loop
            "WaitTime"          -> R.string.pluginOptionName_delayTime
            "Probability"       -> R.string.pluginOptionName_mainColorProb
            "Direction"         -> R.string.pluginOptionName_linDirection
            "Segment"           -> R.string.pluginOptionName_segment
            else                -> null
        }
    }

    fun getOptionDescription(option: String) : Int? {

        return when (option) {
            "TransitionTime"    -> R.string.pluginOptionDescription_transTime
            "Loop"              -> R.string.pluginOptionDescription_loop
            "WaitTime"          -> R.string.pluginOptionDescription_delayTime
            "Probability"       -> R.string.pluginOptionDescription_mainColorProb
            "Direction"         -> R.string.pluginOptionDescription_linDirection
            "Segment"           -> R.string.pluginOptionDescription_segment
            else                -> null
        }
    }

    /**
     * Restores every setting, including ones the current type does not list in options. For
     * example, segment is reset for FADE even though FADE does not offer Segment.
     */
    fun resetToDefault() {
        this.transitionTime = defaultTransTime
        this.waitTime = defaultWaitTime
        this.loop = defaultLoop
        this.backgroundProbability = defaultBackgroundProbability
        this.direction = defaultDirection
        this.segment = defaultSegment
    }
}
