/*
 * Describes one option that a custom plugin exposes: its name, its type tag, and the default,
 * minimum and maximum values that go with that type, read from a JSON dictionary. The type is
 * stored as one of the companion strings, and it decides which of the typed value fields the
 * private setters fill. The other fields keep their zero values. Choice lists are kept as one
 * comma-joined string and split again by stringsList. The lookup tables map option names and
 * choice strings to Android string and drawable resources, with a zero id meaning none exists.
 */
package me.jalnerel.jalnerel.models

import android.content.Context

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Arrays

import org.json.JSONObject

import me.jalnerel.jalnerel.R

/**
 * Realm needs model classes to be open and to have a no-argument constructor, which is why the
 * JSON constructor delegates to this().
 */
open class PluginOption() : RealmObject() {

    @PrimaryKey var uuid: String? = null
    var name: String? = null
    var type: String? = null
    var intDefaultValue: Int = 0
    var intMinValue: Int = 0
    var intMaxValue: Int = 0
    var doubleDefaultValue: Double = 0.0
    var doubleMinValue: Double = 0.0
    var doubleMaxValue: Double = 0.0
    var boolDefaultValue: Boolean = false
    var stringDefaultValue: String? = null

    var strings: String? = null

    /**
     * getString throws JSONException when "name" or "type" is missing. The uuid joins the plugin
     * uuid and the option name, so plugin "abc" with option "delayTime" gets "abc-delayTime".
     */
    constructor(customPluginUuid: String?, dictionary: JSONObject) : this() {
        name = dictionary.getString("name")
        uuid = "$customPluginUuid-$name"
        type = dictionary.getString("type")
        // This runs after type is assigned, because each setter branches on type. Reordering these
        // lines would leave every value at zero.
        if (dictionary.has("defaultValue")) setDefaultValue(dictionary)
        if (dictionary.has("maxValue")) setMaxValue(dictionary)
        if (dictionary.has("minValue")) setMinValue(dictionary)
        // If there are strings
        if (dictionary.has("strings")) {
            val optionStrings = dictionary.getJSONArray("strings")
            strings = ""
            // Joins the array entries with commas, with no trailing comma, so ["up","down"]
            // becomes "up,down". Non-string entries are appended in their string form.
            for (i in 0 until optionStrings.length()) {
                strings += optionStrings.get(i)
                if (i < optionStrings.length() - 1) strings += ","
            }
        }
    }

    /**
     * Splits on commas and drops trailing empty pieces, so "up,down" gives [up, down] and an empty
     * joined string gives an empty list. It throws when strings is null, which is the case when
     * the JSON had no "strings" key. The result is fixed-size.
     */
    val stringsList: List<String>
        get() {
            return Arrays.asList(*strings!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
        }

    /**
     * An unrecognised type sets nothing, leaving all defaults at zero, false or null.
     */
    private fun setDefaultValue(dictionary: JSONObject) {
        when {
            type ==
                TYPE_INT -> intDefaultValue = dictionary.getInt("defaultValue")
            type == TYPE_DOUBLE -> doubleDefaultValue = dictionary.getDouble("defaultValue")
            type == TYPE_STRING -> stringDefaultValue = dictionary.getString("defaultValue")
            type == TYPE_BOOL -> boolDefaultValue = dictionary.getBoolean("defaultValue")
        }
    }

    /**
     * Only int and double options have bounds. A "maxValue" on string or bool options is ignored,
     * and the same holds for setMinValue.
     */
    private fun setMaxValue(dictionary: JSONObject) {
        when {
            type ==
                TYPE_INT -> intMaxValue = dictionary.getInt("maxValue")
            type == TYPE_DOUBLE -> doubleMaxValue = dictionary.getDouble("maxValue")
        }
    }

    private fun setMinValue(dictionary: JSONObject) {
        when {
            type ==
                TYPE_INT -> intMinValue = dictionary.getInt("minValue")
            type == TYPE_DOUBLE -> doubleMinValue = dictionary.getDouble("minValue")
        }
    }

    /**
     * Uses the resource string when the name has one, otherwise the raw option name.
     */
    fun getLocalizedName(context: Context): String? = if (getLocalizedStringIdForStringOptionName(name) != 0) {
        context.getString(getLocalizedStringIdForStringOptionName(name))
    } else {
        name
    }

    /**
     * Gives "" for names without a description resource. Some names, such as "none", "stretch",
     * "scale" and "evolutionSpeed", have a localized name but no description.
     */
    fun getLocalizedDescription(context: Context): String = if (getLocalizedStringIdForDescription(name) != 0) {
        context.getString(getLocalizedStringIdForDescription(name))
    } else {
        ""
    }

    /**
     * Returns 0 for strings without an image, so callers must check before using the id.
     */
    fun getImageResourceForString(stringOption: String): Int = when (stringOption) {
        "up" -> R.drawable.plugin_option_image_up
        "down" -> R.drawable.plugin_option_image_down
        "left" -> R.drawable.plugin_option_image_left
        "right" -> R.drawable.plugin_option_image_right
        "in" -> R.drawable.plugin_option_image_in
        "out" -> R.drawable.plugin_option_image_out
        "cw" -> R.drawable.plugin_option_image_cw
        "ccw" -> R.drawable.plugin_option_image_ccw
        else -> 0
    }

    /**
     * "auto" maps to the shared motionInfoText resource, not to a pluginOptionDescription entry.
     */
    private fun getLocalizedStringIdForDescription(stringOption: String?): Int = when (stringOption) {
        "delayTime" -> R.string.pluginOptionDescription_delayTime
        "transTime" -> R.string.pluginOptionDescription_transTime
        "auto" -> R.string.motionInfoText
        "loop" -> R.string.pluginOptionDescription_loop
        "linDirection" -> R.string.pluginOptionDescription_linDirection
        "radDirection" -> R.string.pluginOptionDescription_radDirection
        "rotDirection" -> R.string.pluginOptionDescription_rotDirection
        "gameMoves" -> R.string.pluginOptionDescription_gameMoves
        "gamePlayTime" -> R.string.pluginOptionDescription_gamePlayTime
        "mainColorProb" -> R.string.pluginOptionDescription_mainColorProb
        "nColorsPerFrame" -> R.string.pluginOptionDescription_nColorsPerFrame
        "sensitivity" -> R.string.pluginOptionDescription_sensitivity
        else -> 0
    }

    fun getLocalizedStringIdForStringOptionName(stringOption: String?): Int = when (stringOption) {
        "delayTime" -> R.string.pluginOptionName_delayTime
        "transTime" -> R.string.pluginOptionName_transTime
        "auto" -> R.string.pluginOptionName_auto
        "loop" -> R.string.pluginOptionName_loop
        "linDirection" -> R.string.pluginOptionName_linDirection
        "radDirection" -> R.string.pluginOptionName_radDirection
        "rotDirection" -> R.string.pluginOptionName_rotDirection
        "none" -> R.string.pluginOptionName_none
        "stretch" -> R.string.pluginOptionName_stretch
        "scale" -> R.string.pluginOptionName_scale
        "gameMoves" -> R.string.pluginOptionName_gameMoves
        "gamePlayTime" -> R.string.pluginOptionName_gamePlayTime
        "mainColorProb" -> R.string.pluginOptionName_mainColorProb
        "nColorsPerFrame" -> R.string.pluginOptionName_nColorsPerFrame
        "sensitivity" -> R.string.pluginOptionName_sensitivity
        "evolutionSpeed" -> R.string.pluginOptionName_evolution
        else -> 0
    }

    companion object {
        /**
         * The JSON "type" value is compared to these exact strings. PluginSetting also uses them
         * for suggestedType and formattedDictionary.
         */
        const val TYPE_INT = "int"
        const val TYPE_DOUBLE = "double"
        const val TYPE_STRING = "string"
        const val TYPE_BOOL = "bool"
    }
}
