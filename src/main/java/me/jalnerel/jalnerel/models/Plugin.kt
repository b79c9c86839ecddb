/*
 * Keeps plugin descriptions in Realm and builds them from JSON. parsePluginstring reads a
 * {"plugins": [...]} string and hands the array to pluginsFromList, which builds each Plugin and
 * merges it with any stored row of the same uuid; the results are then written with
 * copyToRealmOrUpdate inside an async transaction. The read helpers open the default Realm, query
 * by type or uuid, and return detached copies that stay usable after the Realm is closed.
 * getUpdatedPluginSettings brings an animation's settings in line with the plugin's current
 * options.
 */
package me.jalnerel.jalnerel.models

import android.util.Log

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.dao.AnimationDAO

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Plugin : RealmObject {
    @PrimaryKey var uuid: String? = null
    var name: String? = null
    var description: String? = null
    var author: String? = null
    var type: String? = null
    var features: RealmList<String>? = null
    var isDefault = false

    var pluginConfig: RealmList<PluginOption>? = null
    var tags: RealmList<Tag>? = null

    /**
     * Starts with empty lists so that code calling !! on features, tags or pluginConfig does not
     * throw on a freshly made plugin.
     */
    constructor() : super() {
        this.isDefault = true
        this.tags = RealmList()
        this.pluginConfig = RealmList()
        this.features = RealmList()
    }

    /**
     * Copies the given lists into new RealmLists and always marks the plugin as default; tags stay
     * null here.
     */
    constructor(uuid: String, name: String, pluginConfig: List<PluginOption>, features: List<String>) : super() {
        this.isDefault = true
        this.uuid = uuid
        this.name = name
        this.pluginConfig = RealmList()
        this.pluginConfig!!.addAll(pluginConfig)
        this.features = RealmList()
        this.features!!.addAll(features)
    }

    /**
     * name, uuid, description, author and type are required, and a missing key throws
     * JSONException; tags, pluginConfig and features are optional. The isDefault set on the first
     * line is overwritten by the argument further down.
     */
    @Throws(JSONException::class)
    constructor(dictionary: JSONObject, isDefault: Boolean) : super() {
        this.isDefault = true
        this.name = dictionary.getString("name")
        this.uuid = dictionary.getString("uuid")
        this.description = dictionary.getString("description")
        this.author = dictionary.getString("author")
        this.type = dictionary.getString("type")
        this.tags = RealmList()
        this.features = RealmList()
        this.isDefault = isDefault

        if (dictionary.has("tags")) {
            val tags = dictionary.getJSONArray("tags")
            for (i in 0 until tags.length()) {
                val tag = tags.getString(i)
                this.tags!!.add(Tag(tag))
            }
        }

        // Each option is given this.uuid, which is why uuid must be read before this loop runs.
        this.pluginConfig = RealmList()
        if (dictionary.has("pluginConfig")) {
            val pluginOptions = dictionary.getJSONArray("pluginConfig")
            for (i in 0 until pluginOptions.length()) {
                this.pluginConfig!!.add(PluginOption(this.uuid,pluginOptions.getJSONObject(i)))
            }
        }

        if (dictionary.has("features")) {
            val features = dictionary.getJSONArray("features")
            for (i in 0 until features.length()) {
                this.features!!.add(features.getString(i))
            }
        }
    }

    /**
     * Settings are matched to options by name. For example, existing {speed, color} with config
     * {speed, brightness} keeps speed, adds a new brightness setting, drops color, and returns
     * {speed, brightness}. Existing settings come first in their original order, followed by new
     * ones in config order. Throws if pluginConfig is null.
     */
    fun getUpdatedPluginSettings(animationUuid: String, realmExistingSettings: RealmList<PluginSetting>?): RealmList<PluginSetting> {
        val pluginSettings = RealmList<PluginSetting>()
        realmExistingSettings?.let { pluginSettings.addAll(it) }
        pluginConfig!!.forEach { pluginOption ->
            val existingPluginSetting = pluginSettings.find { it.name == pluginOption.name }

            if (existingPluginSetting == null) {
                pluginSettings.add(PluginSetting(animationUuid, pluginOption))
            }
        }

        // Drop settings whose option no longer exists in the plugin config
        val toRemove = pluginSettings.filter { pluginSetting ->
            pluginConfig!!.find { it.name == pluginSetting.name } == null
        }
        pluginSettings.removeAll(toRemove)
        return pluginSettings
    }

    /**
     * Replaces any stored plugin that has the same uuid with this object's full state.
     */
    fun save() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                realm.copyToRealmOrUpdate(this)
            }
        }
    }

    /**
     * False when type is null.
     */
    val isColor: Boolean get() {
        return type == PLUGIN_TYPE_COLOR
    }

    fun isRhythm(): Boolean {
        return type == PLUGIN_TYPE_RHYTHM
    }

    companion object {
        const val PLUGIN_TYPE_COLOR = "color"

        const val PLUGIN_TYPE_RHYTHM = "rhythm"

        /**
         * Returns before the write completes because the transaction runs asynchronously. A
         * JSONException is logged and swallowed, so a malformed string changes nothing. Passing
         * false for isDefault still keeps stored defaults as defaults, because pluginsFromList ORs
         * in the stored flag.
         */
        fun parsePluginstring(pluginJsonString: String) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { transactionRealm ->
                    try {
                        JalnerelLog.d("HubConnectionService", "### plugin JSON String: $pluginJsonString")
                        val pluginsJsonObject = JSONObject(pluginJsonString)
                        val pluginsJsonArray = pluginsJsonObject.getJSONArray("plugins")

                        transactionRealm.copyToRealmOrUpdate(pluginsFromList(pluginsJsonArray, false))

                        AnimationDAO.updateInteractiveFilter()
                    } catch (e: JSONException) {
                        Log.e("HubConnectionService", "Error getting json for plugins: " + e.message, e)
                    }
                }
            }
        }

        /**
         * Returns null when no plugin with this uuid is stored; otherwise returns an unmanaged
         * copy.
         */
        @JvmStatic
        fun getPluginCopyFromUUID(uuid: String): Plugin? {
            Realm.getDefaultInstance().use { realm ->
                val plugin = realm.where(Plugin::class.java).equalTo("uuid", uuid).findFirst() ?: return null
                return realm.copyFromRealm(plugin)
            }
        }

        /**
         * With isDefault true, only default color plugins are returned; with false, every color
         * plugin is returned whatever its flag.
         */
        fun getColorPluginCopy(isDefault: Boolean, isCanvas: Boolean): List<Plugin> {
            Realm.getDefaultInstance().use { realm ->

                val plugins = if (isDefault) {
                    realm.copyFromRealm(
                        realm.where(Plugin::class.java).equalTo("type", PLUGIN_TYPE_COLOR)
                            .equalTo("isDefault", true)
                            .findAll()
                    )
                } else {
                    realm.copyFromRealm(
                        realm.where(Plugin::class.java).equalTo("type", PLUGIN_TYPE_COLOR)
                            .findAll()
                    )
                }

                // Outside canvas, game and interactive plugins are left out
                return when(isCanvas) {
                    true -> plugins
                    // A plugin is kept when it has no features list, or when the list contains
                    // neither "game" nor "interactive".
                    false -> plugins.filter {
                        if (it.features == null) {
                            true
                        } else {
                            !it.features!!.contains("game") && !it.features!!.contains("interactive")
                        }
                    }
                }
            }
        }

        /**
         * Uses the same canvas filter as the color query but has no default-only option.
         */
        fun getRhythmPluginCopy(isCanvas: Boolean): List<Plugin> {
            Realm.getDefaultInstance().use { realm ->
                val plugins = realm.copyFromRealm(realm.where(Plugin::class.java).equalTo("type", PLUGIN_TYPE_RHYTHM).findAll())

                return when(isCanvas) {
                    true -> plugins
                    false -> plugins.filter {
                        if (it.features == null) {
                            true
                        } else {
                            !it.features!!.contains("game") && !it.features!!.contains("interactive")
                        }
                    }
                }
            }
        }

        /**
         * Returns plugins of every type, including those with a null type, filtered in the same
         * way when not on canvas.
         */
        fun getPluginCopy(isCanvas: Boolean): List<Plugin> {
            Realm.getDefaultInstance().use { realm ->
                val plugins = realm.copyFromRealm(realm.where(Plugin::class.java).findAll())

                return when(isCanvas) {
                    true -> plugins
                    false -> plugins.filter {
                        if (it.features == null) {
                            true
                        } else {
                            !it.features!!.contains("game") && !it.features!!.contains("interactive")
                        }
                    }
                }
            }
        }

        /**
         * Opens and closes a separate default Realm for each array element so it can read the
         * stored row. When called from parsePluginstring, this runs on the async transaction's
         * thread.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun pluginsFromList(jsonArray: JSONArray, isDefault: Boolean): List<Plugin> {
            val plugins = ArrayList<Plugin>(jsonArray.length())
            for (i  in 0 until jsonArray.length()) {
                val pluginJson = jsonArray.getJSONObject(i)

                val uuid = pluginJson.getString("uuid")
                Realm.getDefaultInstance().use { realm ->
                    val existingPlugin = realm.where(Plugin::class.java).equalTo("uuid", uuid).findFirst()
                    // && binds tighter than ||, so the result is (stored and stored.isDefault) ||
                    // isDefault. For example, a stored default plugin with isDefault false gives
                    // true, and a new plugin with false gives false.
                    val isDefault = existingPlugin != null && existingPlugin.isDefault || isDefault
                    val plugin = Plugin(pluginJson, isDefault)

                    // Keep features already stored for this plugin
                    if (existingPlugin?.features != null) {
                        // Features become the union of the JSON features and the stored ones, JSON
                        // order first, without duplicates. Tags and pluginConfig come only from
                        // the JSON.
                        existingPlugin.features!!.forEach {
                            if (!plugin.features!!.contains(it)) {
                                plugin.features!!.add(it)
                            }
                        }
                    }

                    plugins.add(plugin)
                }
            }
            return plugins
        }
    }
}
