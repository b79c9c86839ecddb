/*
 * Holds the value chosen for one plugin option within one animation, keyed by
 * "animationUuid-name". It can be built from an option's defaults, copied from another setting, or
 * parsed from JSON, and save upserts it into the default Realm. formattedDictionary writes it back
 * out as a name/value JSON object, picking the field that matches the given option type.
 */
package me.jalnerel.jalnerel.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import org.json.JSONObject

open class PluginSetting() : RealmObject() {

    @PrimaryKey var uuid: String? = null
    var name: String? = null
    var intValue: Int = 0
    var doubleValue: Double = 0.toDouble()
    var boolValue: Boolean = false
    var stringValue: String? = null
    var suggestedType: String? = null

    /**
     * Copies the identity and the four value fields. suggestedType is not copied and stays null.
     */
    constructor(pluginSetting: PluginSetting) : this() {
        name = pluginSetting.name
        uuid = pluginSetting.uuid
        intValue = pluginSetting.intValue
        doubleValue = pluginSetting.doubleValue
        boolValue = pluginSetting.boolValue
        stringValue = pluginSetting.stringValue
    }

    constructor(animationUuid: String?, option: PluginOption) : this() {
        name = option.name
        // Uses the same key shape as the JSON constructor, so both forms address the same stored
        // row for a given animation and option.
        uuid = "$animationUuid-$name"
        intValue = option.intDefaultValue
        doubleValue = option.doubleDefaultValue
        boolValue = option.boolDefaultValue
        stringValue = option.stringDefaultValue
        suggestedType = option.type
    }

    /**
     * All four typed fields are read from the one "value" key. For value 3 this gives intValue 3,
     * doubleValue 3.0, boolValue false, stringValue "3" and suggestedType "int". When the key is
     * missing, the fields become 0, NaN, false and null.
     */
    constructor(animationUuid: String, pluginSettingDictionary: JSONObject) : this() {
        name = pluginSettingDictionary.getString("name")
        uuid = "$animationUuid-$name"
        intValue = pluginSettingDictionary.optInt("value")
        doubleValue = pluginSettingDictionary.optDouble("value")
        boolValue = pluginSettingDictionary.optBoolean("value")
        stringValue = pluginSettingDictionary.optString("value", null)
        // Value kinds other than the four listed leave suggestedType null.
        val `object` = pluginSettingDictionary.opt("value")
        when (`object`) {
            is String -> suggestedType = PluginOption.TYPE_STRING
            is Int -> suggestedType = PluginOption.TYPE_INT
            is Double -> suggestedType = PluginOption.TYPE_DOUBLE
            is Boolean -> suggestedType = PluginOption.TYPE_BOOL
        }
    }

    /**
     * The Realm instance is closed by use. copyToRealmOrUpdate replaces any stored setting with
     * the same uuid.
     */
    fun save() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { realm.copyToRealmOrUpdate(this@PluginSetting) }
        }
    }

    /**
     * For an unrecognised optionType, only "name" is written. For a double of 0.5 the sent value
     * is 0.49, and for 0.005 it is 0.0.
     */
    fun formattedDictionary(optionType: String): JSONObject {
        val setting = JSONObject()
        setting.put("name", name)
        when (optionType) {
            PluginOption.TYPE_INT -> setting.put("value", intValue)
            // Sent 0.01 below the stored value, never below zero
            PluginOption.TYPE_DOUBLE -> setting.put(
                "value",
                Math.max(
                    doubleValue - 0.01,
                    0.0
                )
            )
            PluginOption.TYPE_STRING -> setting.put("value", stringValue)
            PluginOption.TYPE_BOOL -> setting.put("value", boolValue)
        }
        return setting
    }
}
