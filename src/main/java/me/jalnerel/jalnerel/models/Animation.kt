/*
 * Defines the Realm-persisted lighting animation model. It converts between the device's JSON
 * animation format (versions "1.0" and "2.0") and stored fields. Each instance's primary key
 * `uuid` is always built as "<accessoryUuid>-<name>", so the name setter and the constructors
 * recompute it whenever either part changes. Parsing a "1.0" dictionary maps its legacy fields
 * onto a stored Plugin's settings, and `formattedDictionary` reverses that mapping when uploading.
 * Both directions use the same pair of index-aligned type and uuid lists. Plugin-related queries
 * open the default Realm, look up the Plugin whose uuid equals `pluginUuid`, and close that Realm
 * before returning.
 */
package me.jalnerel.jalnerel.models

import android.graphics.drawable.Drawable
import android.util.Log

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.where

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.utils.Ordered

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A Realm entity that also acts as an `Ordered` dashboard item; its key fields and behaviour are
 * described on the members below.
 */
@Suppress("MemberVisibilityCanBePrivate", "ConstantConditionIf")
open class Animation : RealmObject, Ordered {

    companion object {
        const val ANIMATION_UUID_TAG = "ANIMATION_UUID_TAG"
        private const val TAG = "Animation.class"

        /**
         * Picks the animation format to use for the current home. If any light panel reports the
         * latest version, the latest version is returned. If panels exist but none supports it,
         * the minimum version is returned. With no panels at all, the invalid marker is returned.
         */
        fun latestAnimationSupportedOnDevices(): String {
            val panels = HomeDAO.lightPanelsForCurrentHome()
            if (panels.isNotEmpty()) {
                // If we have any 2.0 devices then use 2.0
                for (panel in panels) {
                    if (panel.latestSupportedAnimationVersion() == Constants.LATEST_ANIMATION_VERSION) {
                        return Constants.LATEST_ANIMATION_VERSION
                    }
                }
                // Reached only when the home has panels and none of them matched the latest
                // version.
                return Constants.MINIMUM_ANIMATION_VERSION
            }
            // An empty panel list lands here, so callers must handle the invalid-version marker.
            return Constants.INVALID_DEVICE_ANIMATION_VERSION
        }
    }

    /**
     * A derived primary key that is never set independently. For example, accessoryUuid "A1" and
     * name "Sunset" give "A1-Sunset".
     */
    @PrimaryKey
    var uuid: String? = null
    var description: String? = null
    var isFav = false
    var order = 0
    /**
     * An alias of `order` that satisfies the `Ordered` contract; reading or writing either one
     * changes the same stored value.
     */
    override var dashboardOrder: Int
        get() = order
        set(dashboardOrder) {
            this.order = dashboardOrder
        }

    /**
     * Setting the name also rewrites `uuid` from the current `accessoryUuid`. Any code that sets
     * `accessoryUuid` afterwards must recompute `uuid` itself.
     */
    var name: String = ""
        set(value) {
            // Renaming a managed object would change its primary key in place, so the setter
            // refuses it. Callers must create a new object and delete the old one.
            if (isManaged) throw IllegalArgumentException("Name for managed Animation cannot be changed. This operation changes the primary key. Create a new object and ic_delete existing one instead.")
            field = value
            // If `accessoryUuid` is still null here, the key becomes "null-<name>" until a later
            // step recomputes it.
            uuid = "$accessoryUuid-$field"
        }
    var windowSize = 0
    var maxDelayTime = 0
    var minDelayTime = 0
    var maxBrightness = 0
    var minBrightness = 0
    var maxTransitTime = 0
    var minTransitTime = 0
    var flowFactor = 0f
    var explodeFactor = 0f
    var version: String? = null
    var direction: String? = null
    var colorType: String? = null
    var animationData: String? = null
    var palette: Palette? = null
    var plugin: Plugin? = null
    var pluginUuid: String? = null
    var pluginType: String? = null
    var category: String? = null
    var pluginSettings: RealmList<PluginSetting>? = null
    var hasOverlay = false
    var secondaryPalette: Palette? = null
    /**
     * Holds the animation type as a free string. The enum constructor stores the upper-case enum
     * name, `setAnimationType(enum)` stores lower case, and JSON stores whatever the device sent.
     * Readers therefore compare it case-insensitively or upper-case it first.
     */
    private var animationType: String? = null
    var accessoryUuid: String? = null
        private set
    private var isInteractive = false
    /**
     * The raw stored flag. `isLoop` filters it by type, but `isSameAs` and the 1.0 upload read
     * this field directly.
     */
    private var loop = false

    /**
     * Reports false whenever there is no type or the type is "static", whatever the raw flag says.
     * The setter forces wheels to true and static types to false.
     */
    var isLoop: Boolean
        get() = if (animationType != null && animationType != "static") {
            loop
        } else false
        set(value) {
            // Wheel types are ORed in, so `isLoop = false` on a wheel still stores true.
            loop = value || (animationType != null && animationType.equals(Constants.ANIMATION_TYPE.WHEEL.name, true))
            if (loop) {
                // A static animation never loops
                if (animationType.equals(Constants.ANIMATION_TYPE.STATIC.name, true)) {
                    loop = false
                }
            }
        }

    /**
     * No-argument constructor used when Realm builds objects. It only guarantees that
     * `pluginSettings` is a non-null empty list, which the lookup helpers depend on.
     */
    constructor() {
        pluginSettings = RealmList()
    }

    /**
     * Copies under the same name and accessory, so the copy gets the same `uuid` primary key as
     * the source.
     */
    constructor(animation: Animation) : this(animation.name, animation)

    /**
     * Copies under a new name. The source palette must be non-null, or the `!!` throws. A fresh
     * Palette is built from its colours, so the copy does not share the stored palette object.
     * `isFav`, `order`, `category`, `hasOverlay`, `secondaryPalette` and `plugin` are not carried
     * over.
     */
    constructor(name: String, animation: Animation) : this(
        name,
        animation.isLoop,
        animation.windowSize,
        animation.maxDelayTime,
        animation.minDelayTime,
        animation.maxBrightness,
        animation.minBrightness,
        animation.maxTransitTime,
        animation.minTransitTime,
        animation.flowFactor,
        animation.explodeFactor,
        animation.getAnimationType(),
        animation.version,
        animation.direction,
        animation.colorType,
        animation.animationData,
        animation.pluginType,
        animation.pluginUuid,
        Palette(null, null, animation.palette!!.coloursArray, animation.palette!!.mainProbability, animation.palette!!.cameFromAurora),
        animation.pluginSettings,
        animation.accessoryUuid
    )

    /**
     * Full field constructor. `pluginSettings` ends up as a new list in every case: copies of the
     * given settings, or empty when null is passed.
     */
    constructor(name: String, loop: Boolean, windowSize: Int, maxDelayTime: Int, minDelayTime: Int,
                maxBrightness: Int, minBrightness: Int, maxTransitTime: Int, minTransitTime: Int,
                flowFactor: Float, explodeFactor: Float, animationType: Constants.ANIMATION_TYPE,
                version: String?, direction: String?, colorType: String?,
                animationData: String?, pluginType: String?, pluginUuid: String?,
                palette: Palette?, pluginSettings: RealmList<PluginSetting>?, accessoryUuid: String?) {
        // The name setter runs before `accessoryUuid` is assigned, so the key it writes is
        // provisional; the uuid assignment at the end corrects it.
        this.name = name
        // Same rule as the `isLoop` setter: a wheel loops regardless of the argument.
        this.loop = loop || animationType == Constants.ANIMATION_TYPE.WHEEL
        this.windowSize = windowSize
        this.maxDelayTime = maxDelayTime
        this.minDelayTime = minDelayTime
        this.maxBrightness = maxBrightness
        this.minBrightness = minBrightness
        this.maxTransitTime = maxTransitTime
        this.minTransitTime = minTransitTime
        this.flowFactor = flowFactor
        this.explodeFactor = explodeFactor
        this.animationData = animationData
        // Stores the upper-case enum name. `getAnimationType` upper-cases before `valueOf`, so
        // this round-trips.
        this.animationType = animationType.name
        this.version = version
        this.direction = direction
        this.colorType = colorType
        this.pluginType = pluginType
        this.pluginUuid = pluginUuid
        this.palette = palette
        this.accessoryUuid = accessoryUuid
        // Each setting is copied through `PluginSetting(pluginSetting)` rather than added
        // directly. The new animation's list therefore holds new objects, not the source list's
        // elements.
        if (pluginSettings != null) {
            this.pluginSettings = RealmList()
            for (pluginSetting in pluginSettings) {
                this.pluginSettings!!.add(PluginSetting(pluginSetting))
            }
        } else {
            this.pluginSettings = RealmList()
        }
        // Final, authoritative key, now that both `accessoryUuid` and `name` are set.
        this.uuid = "$accessoryUuid-$name"
    }

    /**
     * Builds an animation from a device JSON dictionary. Common keys are read first, then parsing
     * branches on the version. Anything other than "1.0" or "2.0" throws `JSONException` after the
     * common fields have already been assigned.
     */
    @Throws(JSONException::class)
    constructor(dictionary: JSONObject, accessoryUuid: String?) {
        // Assigned before the name so that the name setter already produces the right key.
        this.accessoryUuid = accessoryUuid
        this.name = ""
        // A dictionary without a "version" key is treated as the legacy "1.0" format.
        this.version = when {
            dictionary.has("version") -> dictionary.getString("version")
            else -> "1.0"
        }
        // "animName" wins. Without it, an "animType" of exactly "static" gets the static
        // controller name and any other type gets the dynamic one. With neither key, the name
        // stays "".
        if (dictionary.has("animName")) {
            this.name = dictionary.getString("animName")
        } else if (dictionary.has("animType")) {
            this.name = if (dictionary.getString("animType") == "static") Constants.CONTROLLER_STATIC_ANIMATION_NAME else Constants.CONTROLLER_DYNAMIC_ANIMATION_NAME
        }
        this.uuid = "$accessoryUuid-$name"

        if (dictionary.has("animType")) {
            this.animationType = dictionary.getString("animType")
        }
        if (dictionary.has("pluginType")) {
            this.pluginType = dictionary.getString("pluginType")
        }
        if (dictionary.has("pluginUuid")) {
            this.pluginUuid = dictionary.getString("pluginUuid")
        }

        this.pluginSettings = RealmList()
        if (dictionary.has("animData")) {
            this.animationData = dictionary.getString("animData")
        }
        // A missing "palette" key leaves `palette` null. An empty array falls back to the first
        // default palette instead.
        if (dictionary.has("palette")) {
            if (dictionary.getJSONArray("palette").length() > 0) {
                val palettes = dictionary.getJSONArray("palette")
                this.palette = Palette(palettes)
            } else {
                this.palette = Constants.DEFAULT_PALETTES[0] // Default Palette
            }
        }
        if (dictionary.has("hasOverlay")) {
            this.hasOverlay = dictionary.getBoolean("hasOverlay")
        }
        if (dictionary.has("overlayPalette")) {
            if (dictionary.getJSONArray("overlayPalette").length() > 0) {
                val secondaryPalettes = dictionary.getJSONArray("overlayPalette")
                this.secondaryPalette = Palette(secondaryPalettes)
            } else {
                this.secondaryPalette = Constants.DEFAULT_PALETTES[0] // Default Palette
            }
        }
        // Legacy branch: it reads the flat 1.0 fields and then mirrors them into the matching
        // plugin's settings.
        if (this.version == "1.0") {
            if (dictionary.has("loop")) {
                // org.json's `getBoolean` throws on a numeric value, so numeric payloads are
                // retried as integers. For example, 1 gives true and 0 gives false.
                try {
                    this.loop = dictionary.getBoolean("loop")
                } catch (exception: JSONException) {
                    Log.e(TAG, exception.message, exception)
                    this.loop = dictionary.getInt("loop") == 1
                }

            }
            if (dictionary.has("direction")) {
                this.direction = dictionary.getString("direction")
            }
            if (dictionary.has("flowFactor")) {
                this.flowFactor = dictionary.getDouble("flowFactor").toFloat()
            }
            when {
                // Both spellings are accepted; "colorType" takes precedence when both are present.
                dictionary.has("colorType") -> this.colorType = dictionary.getString("colorType")
                dictionary.has("colourType") -> this.colorType = dictionary.getString("colourType")
            }
            if (dictionary.has("windowSize")) {
                this.windowSize = dictionary.getInt("windowSize")
            }
            if (dictionary.has("explodeFactor")) {
                this.explodeFactor = dictionary.getDouble("explodeFactor").toFloat()
            }
            // Applied after the "loop" key is read, so a wheel loops even if the payload says
            // false.
            if (animationType.equals(Constants.ANIMATION_TYPE.WHEEL.name, ignoreCase = true)) {
                // Enforce a wheel to always loop
                this.loop = true
            }
            // A nested object supplies separate max and min values. A plain number sets both
            // bounds to that number, for example 300 gives max 300 and min 300. "brightnessRange"
            // and "transTime" below follow the same pattern.
            if (dictionary.has("delayTime")) {
                if (dictionary["delayTime"] is JSONObject) {
                    this.maxDelayTime = dictionary.getJSONObject("delayTime").getInt("maxValue")
                    this.minDelayTime = dictionary.getJSONObject("delayTime").getInt("minValue")
                } else {
                    this.maxDelayTime = dictionary.getInt("delayTime")
                    this.minDelayTime = dictionary.getInt("delayTime")
                }
            }
            if (dictionary.has("brightnessRange")) {
                if (dictionary["brightnessRange"] is JSONObject) {
                    this.maxBrightness = dictionary.getJSONObject("brightnessRange").getInt("maxValue")
                    this.minBrightness = dictionary.getJSONObject("brightnessRange").getInt("minValue")
                } else {
                    this.maxBrightness = dictionary.getInt("brightnessRange")
                    this.minBrightness = dictionary.getInt("brightnessRange")
                }
            }
            if (dictionary.has("transTime")) {
                if (dictionary["transTime"] is JSONObject) {
                    this.maxTransitTime = dictionary.getJSONObject("transTime").getInt("maxValue")
                    this.minTransitTime = dictionary.getJSONObject("transTime").getInt("minValue")
                } else {
                    this.maxTransitTime = dictionary.getInt("transTime")
                    this.minTransitTime = dictionary.getInt("transTime")
                }
            }
            // Read after "transTime", so when both keys are present an object-valued "transitTime"
            // overrides it. Only the object form is handled for this key.
            if (dictionary.has("transitTime")) {
                if (dictionary["transitTime"] is JSONObject) {
                    this.maxTransitTime = dictionary.getJSONObject("transitTime").getInt("maxValue")
                    this.minTransitTime = dictionary.getJSONObject("transitTime").getInt("minValue")
                }
            }

            pluginSettings = RealmList()
            // Add in the transitTime, etc from OS1
            val animTypes = "STATIC,RANDOM,FLOW,WHEEL,HIGHLIGHT,FADE,EXPLODE,PLUGIN,CUSTOM".split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            val uuids = "ERROR_STATIC_UNKNOWN,ba632d3e-9c2b-4413-a965-510c839b3f71,027842e4-e1d6-4a4c-a731-be74a1ebd4cf,6970681a-20b5-4c5e-8813-bdaebc4ee4fa,70b7c636-6bf8-491f-89c1-f4103508d642,b3fd723a-aae8-4c99-bf2b-087159e0ef53,713518c1-d560-47db-8991-de780af71d1e,ERROR_PLUGIN_UNKNOWN,ERROR_CUSTOM_UNKNOWN".split(",").dropLastWhile { it.isEmpty() }.toTypedArray()

            // The stored type is upper-cased and looked up in `animTypes`. For example, "flow"
            // becomes "FLOW" at index 2, so the third entry of `uuids` is used. An unlisted type
            // leaves this local null.
            var pluginUuid: String? = null
            this.animationType?.apply {
                this.uppercase().apply {
                    if (animTypes.contains(this)) {
                        pluginUuid = uuids[animTypes.indexOf(this)]
                    }
                }
            }

            // Look up plugin by this uuid
            Realm.getDefaultInstance().use {
                // Settings are filled only when a Plugin with the mapped uuid is stored. They are
                // rebuilt from that plugin against this animation's uuid and start from an empty
                // list, replacing the list set earlier.
                it.where<Plugin>().equalTo("uuid", pluginUuid).findFirst()?.apply {
                    this.getUpdatedPluginSettings(this@Animation.uuid!!, RealmList()).also { settings ->
                        this@Animation.pluginSettings = settings
                    }
                    this@Animation.pluginUuid = pluginUuid

                    // Each block copies a legacy field into the setting of the same option name,
                    // if the plugin defines that option. Transition and delay use the max bound
                    // only.
                    this@Animation.getPluginSettingForOptionName("transTime")?.apply {
                        intValue = maxTransitTime
                    }

                    this@Animation.getPluginSettingForOptionName("delayTime")?.apply {
                        intValue = maxDelayTime
                    }

                    this@Animation.getPluginSettingForOptionName("nColorsPerFrame")?.apply {
                        // The plugin option counts colours per frame, while `windowSize` is one
                        // less. For example, `windowSize` 2 gives 3.
                        intValue = windowSize + 1
                    }

                    this@Animation.getPluginSettingForOptionName("loop")?.apply {
                        boolValue = loop
                    }

                    this@Animation.getPluginSettingForOptionName("mainColorProb")?.apply {
                        // Requires `palette` to be non-null whenever the plugin has a
                        // "mainColorProb" option.
                        doubleValue = this@Animation.palette!!.mainProbability.toDouble()
                    }
                    this@Animation.getPluginSettingForOptionName("linDirection")?.apply {
                        stringValue = direction
                    }
                }
            }

        } else if (this.version == "2.0") {
            // Version 2.0 carries settings directly. Each element of "pluginOptions" becomes a
            // PluginSetting keyed to this animation's uuid, which was already set above, so the
            // `!!` holds.
            pluginSettings = RealmList()
            if (dictionary.has("pluginOptions")) {
                val pluginOptionsArray = dictionary.getJSONArray("pluginOptions")
                for (i in 0 until pluginOptionsArray.length()) {
                    pluginSettings!!.add(PluginSetting(uuid!!, pluginOptionsArray.getJSONObject(i)))
                }
            }
        } else {

            // Reached for any version string other than "1.0" or "2.0".
            Log.e(TAG, "Animation (Animation) - ERROR unsuported animation version: $version")
            throw JSONException("Error parsing Animation, unsupported version: $version")
        }
    }

    /*
     ********************************************
     * Instance Functions and Getters/Setters
     ********************************************
     */
    fun setAnimationType(animationType: String?) {
        // Raw setter: unlike the enum overload it leaves `loop` untouched and keeps whatever case
        // it is given.
        this.animationType = animationType
    }

    /**
     * Stores the lower-case name and enforces the loop rule for the two types that have one; other
     * types keep their current flag.
     */
    fun setAnimationType(animationType: Constants.ANIMATION_TYPE) {
        this.animationType = animationType.name.lowercase()
        if (animationType == Constants.ANIMATION_TYPE.STATIC) {
            this.loop = false
        } else if (animationType == Constants.ANIMATION_TYPE.WHEEL) {
            this.loop = true // Wheel always needs to loop
        }
    }

    /**
     * Opens the default Realm, finds the Plugin matching `pluginUuid`, and returns true if any of
     * its feature strings equals `search.toString()`. When no plugin matches, the result is false.
     * A matching plugin with null `features` throws, because of the `!!`.
     */
    fun hasFeature(search: Effect.EffectFeature): Boolean {
        Realm.getDefaultInstance().use { realm ->
            realm.where<Plugin>().equalTo("uuid", pluginUuid).findFirst()?.apply {
                features!!.apply {
                    // The `return` inside the lambda leaves `hasFeature` itself, and `use` still
                    // closes the Realm on the way out.
                    return any {
                        return@any it == search.toString()
                    }
                }
            }
        }
        return false
    }

    /**
     * Calls `hasFeature` up to twice, so it can open the Realm twice. INTERACTIVE is checked only
     * when GAME is absent.
     */
    val hasInteractiveFeature: Boolean
        get() = hasFeature(Effect.EffectFeature.GAME) || hasFeature(Effect.EffectFeature.INTERACTIVE)

    private fun isPluginAnimation(): Boolean {
        return animationType.equals(Constants.ANIMATION_TYPE.PLUGIN.name, true)
    }

    /**
     * True only for a plugin-type animation whose `pluginType` is "rhythm" in any case.
     */
    val isRhythmAnimation: Boolean
        get() = (pluginType.equals(PluginType.RHYTHM.name, true)
                && isPluginAnimation())

    /**
     * Maps the stored string to the enum case-insensitively. Both a null and an unrecognised value
     * yield STATIC, so callers cannot tell them apart from a real static animation.
     */
    fun getAnimationType(): Constants.ANIMATION_TYPE {
        if (animationType == null) {
            return Constants.ANIMATION_TYPE.STATIC // If no animType then always default to STATIC
        }

        return try {
            Constants.ANIMATION_TYPE.valueOf(animationType!!.uppercase())
        } catch (illegalArgumentException: IllegalArgumentException) {
            Log.e(TAG, "${illegalArgumentException.message}: Received animType:$animationType")
            // Unknown types fall back to STATIC
            Constants.ANIMATION_TYPE.STATIC
        }

    }

    /**
     * Builds a palette swatch drawable. When `palette` is null or no longer valid in Realm, the
     * drawable is created with an empty colour list instead of failing.
     */
    fun getDrawable(isSmarterPartner: Boolean): Drawable {
        val drawablePalette = ArrayList<Int>()

        if (palette != null && palette!!.isValid) {
            for (colour in palette!!.colours!!) {
                drawablePalette.add(colour)
            }
        }

        val drawable = ColourPaletteDrawable(drawablePalette)
        drawable.smarterPartner = isSmarterPartner
        return drawable
    }

    /**
     * The only public way to change `accessoryUuid`. It rebuilds the key from the current name,
     * for example "B2" and "Sunset" give "B2-Sunset".
     */
    fun setUuidAndAccessoryUuid(accessoryUuid: String) {
        this.accessoryUuid = accessoryUuid
        this.uuid = "$accessoryUuid-$name"
    }

    fun setIsInteractive(isInteractive: Boolean) {
        this.isInteractive = isInteractive
    }

    fun getIsInteractive(): Boolean {
        return isInteractive
    }

    /**
     * Retrieve the plugin setting for the given PluginOption
     */
    fun getPluginSettingForOption(pluginOption: PluginOption): PluginSetting? {
        // The option must have a non-null name, or the `!!` throws.
        return this.getPluginSettingForOptionName(pluginOption.name!!)
    }

    /**
     * Linear search that returns the first setting with the given name, or null. Every constructor
     * sets `pluginSettings`, which the `!!` relies on.
     */
    fun getPluginSettingForOptionName(pluginOptionName: String): PluginSetting? {
        for (savedSetting in pluginSettings!!) {
            if (savedSetting.name == pluginOptionName) {
                return savedSetting
            }
        }
        return null
    }

    /**
     * Checks if this animation is a duplicate of the given alternative
     * This is extensive.
     */
    fun isSameAs(alternative: Animation?): Boolean {
        // Field-by-field duplicate check. A null alternative is never the same.
        if (alternative == null) {
            return false
        }

        // The palette is compared only when this side has one. If this palette is null, any
        // alternative palette passes, so the check is not symmetric. The same applies to
        // `secondaryPalette` below.
        var isSame = (this.name == alternative.name
                && this.loop == alternative.loop
                && (this.palette == null || this.palette!!.hasSamePaletteContent(alternative.palette)))

        // `isFav`, `order`, `uuid`, `isInteractive` and the plugin settings themselves are not
        // part of the comparison.
        isSame = isSame && (this.version == alternative.version
                && this.direction == alternative.direction
                && this.colorType == alternative.colorType
                && this.flowFactor == alternative.flowFactor
                && this.windowSize == alternative.windowSize
                && this.maxDelayTime == alternative.maxDelayTime
                && this.minDelayTime == alternative.minDelayTime
                && this.pluginType == alternative.pluginType
                && this.pluginUuid == alternative.pluginUuid
                && this.animationData == alternative.animationData
                && this.animationType == alternative.animationType
                && this.explodeFactor == alternative.explodeFactor
                && this.maxBrightness == alternative.maxBrightness
                && this.minBrightness == alternative.minBrightness
                && this.maxTransitTime == alternative.maxTransitTime
                && this.minTransitTime == alternative.minTransitTime
                && this.accessoryUuid == alternative.accessoryUuid
                && this.category == alternative.category
                && this.hasOverlay == alternative.hasOverlay
                && (this.secondaryPalette == null || this.secondaryPalette!!.hasSamePaletteContent(alternative.secondaryPalette)))

        isSame = isSame && this.animationData == alternative.animationData

        return isSame
    }

    /*
     ********************************************
     * Formatted Animation Methods for Upload
     ********************************************
     */
    @Throws(JSONException::class)
    fun formattedStaticTemplate(animationVersion: String): JSONObject {
        val dictionary = JSONObject()

        if (this.palette != null) {
            dictionary.put("palette", this.palette!!.formattedArray(animationVersion))
        }

        dictionary.put("version", animationVersion)

        dictionary.put("animType", Constants.ANIMATION_TYPE.STATIC.name.lowercase())

        // A null or empty colour type is sent as "HSB".
        if (this.colorType != null && this.colorType != "") {
            dictionary.put("colorType", this.colorType)
        } else {
            dictionary.put("colorType", "HSB")
        }
        return dictionary
    }

    /**
     * Serialises this animation for upload in the requested format. For "1.0" it first writes the
     * plugin settings back into this object's legacy fields. Calling it therefore changes the
     * instance and is not a read-only operation. Any other version except "2.0" throws.
     */
    @Throws(JSONException::class)
    fun formattedDictionary(animationVersion: String, includeAnimData: Boolean): JSONObject {
        val dictionary = JSONObject()

        // A blank name, for example "   ", is sent as "UnNamed Anim".
        if (this.name != null && !this.name.isBlank()) {
            dictionary.put("animName", this.name)
        } else {
            dictionary.put("animName", "UnNamed Anim")
        }

        if (this.palette != null) {
            dictionary.put("palette", this.palette!!.formattedArray(animationVersion))
        }

        dictionary.put("version", animationVersion)

        // Animation data is normally included only for static types.
        if (this.animationData != null && getAnimationType() == Constants.ANIMATION_TYPE.STATIC) {
            dictionary.put("animData", this.animationData)
        }

        if (this.colorType != null && this.colorType != "") {
            dictionary.put("colorType", this.colorType)
        } else {
            dictionary.put("colorType", "HSB")
        }

        // With an overlay and `includeAnimData` true, the data is sent for any type, together with
        // the overlay palette. org.json's `put` with a null value removes the key, so a null
        // `secondaryPalette` sends no "overlayPalette".
        if (this.hasOverlay && includeAnimData) {
            dictionary.put("animData", this.animationData)
            dictionary.put("hasOverlay", true)
            dictionary.put("overlayPalette", this.secondaryPalette?.formattedArray(animationVersion))
        }

        // Reverses the mapping done by the JSON constructor. Transition and delay settings fill
        // both bounds with the same value.
        if (animationVersion == "1.0") {
            // Copy plugin settings back into the 1.0 fields
            this.getPluginSettingForOptionName("transTime")?.apply {
                maxTransitTime = intValue
                minTransitTime = intValue
            }

            this.getPluginSettingForOptionName("delayTime")?.apply {
                maxDelayTime = intValue
                minDelayTime = intValue
            }

            this.getPluginSettingForOptionName("nColorsPerFrame")?.apply {
                // For example, an "nColorsPerFrame" of 3 gives `windowSize` 2.
                windowSize = intValue - 1
            }

            // When there are plugin settings, a missing loop option means no loop, and a missing
            // linDirection means "left". Both factors are always reset to 0.5.
            this.getPluginSettingForOptionName("loop")?.apply {
                loop = boolValue
            } ?: kotlin.run {
                if (!pluginSettings.isNullOrEmpty()) loop = false
            }

            this.getPluginSettingForOptionName("linDirection")?.apply {
                direction = stringValue
            } ?: kotlin.run {
                if (!pluginSettings.isNullOrEmpty()) direction = "left"
            }

            // Both factors are overwritten on the object itself, not just in the payload.
            this.flowFactor = 0.5f

            this.explodeFactor = 0.5f

            val animTypes = "STATIC,RANDOM,FLOW,WHEEL,HIGHLIGHT,FADE,EXPLODE,PLUGIN,CUSTOM".split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            val uuids = "ERROR_STATIC_UNKNOWN,ba632d3e-9c2b-4413-a965-510c839b3f71,027842e4-e1d6-4a4c-a731-be74a1ebd4cf,6970681a-20b5-4c5e-8813-bdaebc4ee4fa,70b7c636-6bf8-491f-89c1-f4103508d642,b3fd723a-aae8-4c99-bf2b-087159e0ef53,713518c1-d560-47db-8991-de780af71d1e,ERROR_PLUGIN_UNKNOWN,ERROR_CUSTOM_UNKNOWN".split(",").dropLastWhile { it.isEmpty() }.toTypedArray()

            // Map non-rhythm plugin animations to their matching 1.0 animType
            if (this.isPluginAnimation() && !pluginType.equals(PluginType.RHYTHM.name, true)) {
                // Non-rhythm plugin animations are sent under a legacy type. The plugin uuid is
                // looked up in `uuids`, and the type at the same index is used. For example, a
                // match at index 2 sends "flow", and an unmatched uuid sends "static".
                var animType = Constants.ANIMATION_TYPE.STATIC.name
                if (uuids.contains(this.pluginUuid)) {
                    animType = animTypes[uuids.indexOf(this.pluginUuid)]
                }
                dictionary.put("animType", animType.lowercase())
            } else {
                if (pluginType != null) {
                    dictionary.put("pluginType", pluginType)
                }
                if (pluginUuid != null) {
                    dictionary.put("pluginUuid", pluginUuid)
                }
                // With a null `animationType`, `put` receives null and the "animType" key is left
                // out.
                dictionary.put("animType", animationType?.lowercase())
            }

            if (this.direction != null) {
                dictionary.put("direction", this.direction)
            }
            dictionary.put("windowSize", this.windowSize)
            dictionary.put("flowFactor", this.flowFactor.toDouble())
            dictionary.put("explodeFactor", this.explodeFactor.toDouble())

            val delayTime = JSONObject()
            delayTime.put("maxValue", this.maxDelayTime)
            delayTime.put("minValue", this.minDelayTime)
            dictionary.put("delayTime", delayTime)

            val brightnessRange = JSONObject()
            brightnessRange.put("maxValue", this.maxBrightness)
            brightnessRange.put("minValue", this.minBrightness)
            dictionary.put("brightnessRange", brightnessRange)

            val transitTime = JSONObject()
            transitTime.put("maxValue", this.maxTransitTime)
            transitTime.put("minValue", this.minTransitTime)
            dictionary.put("transTime", transitTime)

            // Wheels are always sent as looping, whatever the stored flag says.
            dictionary.put("loop", this.loop || this.animationType.equals(Constants.ANIMATION_TYPE.WHEEL.name, ignoreCase = true))
        } else if (animationVersion == "2.0") {
            // If the plugin still exists, get the latest types and use those
            if (this.pluginUuid != null) {
                dictionary.put("pluginUuid", this.pluginUuid)
            }

            // Static, null or unrecognised types all take this branch, because `getAnimationType`
            // maps them to STATIC. The stored string is sent lower-cased when present.
            if (getAnimationType() == Constants.ANIMATION_TYPE.STATIC) {
                dictionary.put("animType",
                    if (this.animationType != null) this.animationType!!.lowercase() else "static")
            } else {
                dictionary.put("animType", "plugin")
                val pluginOptionsArray = JSONArray()
                // Every other type is sent as "plugin", and each setting's type is resolved
                // against the stored Plugin if one still exists.
                Realm.getDefaultInstance().use<Realm, Unit> { realm ->
                    val plugin = realm.where<Plugin>().equalTo("uuid", pluginUuid).findFirst()
                    // Check to see if the plugin still exists
                    if (plugin != null && this.pluginSettings != null) {
                        for (setting in (this.pluginSettings
                            ?: emptyList())) { // Look for option with same name
                            // Looks up the plugin's option with the same name. If found, its
                            // current type is used; otherwise the setting's own suggested type is.
                            // A setting for which neither gives a type is left out of the array.
                            val pluginOption = plugin.pluginConfig?.where()?.equalTo("name", setting.name)?.findFirst()
                            if (pluginOption == null) { // Can't find plugin option, send with suggested type
                                Log.e(TAG, "Animation (formattedDictionary) - ERROR pluginOption for animation unavaiable: " + setting.name + ", using suggested type")
                                val suggestedType = setting.suggestedType
                                if (suggestedType != null) {
                                    pluginOptionsArray.put(setting.formattedDictionary(suggestedType))
                                }
                            } else { // Find plugin option, send up latest type
                                val pluginOptionType = pluginOption.type
                                if (pluginOptionType != null) {
                                    pluginOptionsArray.put(setting.formattedDictionary(pluginOptionType))
                                }
                            }
                        }
                        dictionary.put("pluginOptions", pluginOptionsArray)
                        dictionary.put("pluginType", plugin.type?.lowercase())
                    } else { // Plugin settings or plugin do not exist, send up with suggested type
                        // Without a stored plugin, every setting uses its suggested type, and
                        // `pluginType` is sent as stored rather than lower-cased.
                        for (setting in (this.pluginSettings
                            ?: emptyList())) {
                            Log.e(TAG, "Animation (formattedDictionary) - ERROR pluginOption for animation unavaiable: " + setting.name + ", using suggested type")
                            val suggestedType = setting.suggestedType
                            if (suggestedType != null) {
                                pluginOptionsArray.put(setting.formattedDictionary(suggestedType))
                            }
                        }
                        dictionary.put("pluginOptions", pluginOptionsArray)
                        if (pluginType != null) {
                            dictionary.put("pluginType", pluginType)
                        }
                    }
                }
            }
        } else {
            // Unsupported anim version
            Log.e(TAG, "Animation (formattedDictionary) - ERROR unsuported animation version: $animationVersion")
            // Thrown for any requested version other than "1.0" or "2.0". The caller gets no
            // partial dictionary.
            throw JSONException("Error parsing Animation, unsupported version: $animationVersion")
        }

        return dictionary
    }

    /*
     ********************************************
     * Helper Classes and Enums
     ********************************************
     */

    enum class PluginType {
        /**
         * Plugin categories; code elsewhere in this class compares them with stored strings
         * case-insensitively through `name`.
         */
        COLOR,
        RHYTHM,
        INTERACTIVE,
        ALL;

        /**
         * Returns the bare constant name, such as "RHYTHM", so string building gives the same text
         * as `name`.
         */
        override fun toString(): String {
            return this.name
        }

    }
}
