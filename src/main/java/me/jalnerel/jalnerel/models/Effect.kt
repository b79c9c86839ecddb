/*
 * Models an effect record that Realm persists and that is built either by Gson, using the
 * SerializedName keys, or by hand from a JsonObject in one of two layouts. The companion reads
 * detached copies by uuid and upserts unmanaged instances. The JsonObject constructor fills fields
 * from a flat effect object or from a playlist entry that nests them under effectId. The type and
 * feature checks compare the stored strings with the string values of the nested enums.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.text.SimpleDateFormat
import java.util.Date

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.executeTransactionCoroutine

open class Effect: RealmObject {
    companion object {
        const val EFFECT_UUID = "EFFECT_UUID"

        /**
         * Looks up a stored effect and returns an unmanaged copy of it
         * @param uuid id of Effect
         * @return copy of the stored effect, or null if none matches
         */
        fun getEffectCopyFromUUID(uuid: String): Effect? {
            // use closes the Realm when the block ends, and copyFromRealm detaches the result so
            // the returned object stays readable after that close.
            Realm.getDefaultInstance().use { realm: Realm ->
                return (realm.where(Effect::class.java).equalTo("uuid", uuid).findFirst()) ?.let { realm.copyFromRealm(it) }
            }
        }

        // Stores an unmanaged effect in the default Realm; managed effects are left as they are
        suspend fun saveEffect(effect: Effect) {
            if (effect.isManaged) {
                return
            }
            // The upsert matches on the uuid primary key, so saving an effect whose uuid is
            // already stored overwrites that record's fields.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionCoroutine { asyncRealm ->
                    asyncRealm.copyToRealmOrUpdate(effect)
                }
            }
        }
    }

    /**
     * The key that both the companion lookup and the upsert match on.
     */
    @PrimaryKey
    var uuid: String? = null
    @SerializedName("effect_name")
    var effectName: String? = null
    @SerializedName("effect_description")
    var effectDescription: String? = null
    @SerializedName("effect_type")
    var effectType: String? = null
    /**
     * No SerializedName here, so Gson maps the JSON field by the property name; the same holds for
     * downloads, palette, creator, animation and tags.
     */
    var key: String? = null
    @SerializedName("created_at")
    var createdAt: Date? = null
    @SerializedName("updated_at")
    var updatedAt: Date? = null
    @SerializedName("featured")
    var isFeatured: Boolean = false
    @SerializedName("imageUrl")
    var imageUrl: String? = null
    @SerializedName("color_type")
    var colorType: String? = null
    var downloads: Int? = null

    var palette: Palette? = null

    var creator: UserProfile? = null

    /**
     * Holds feature names as raw strings. They are read only through hasFeature and written by the
     * JsonObject constructor, by setEffectFeatures or by Gson.
     */
    @SerializedName("effect_features")
    private var effectFeatures: RealmList<String>? = null

    /**
     * Neither JsonObject branch sets this, so it is filled only by Gson or by callers.
     */
    var animation: Animation? = null

    var tags: RealmList<Tag>? = null

    /**
     * Realm and Gson both build instances through a no-argument constructor.
     */
    constructor() {
    }

    fun hasFeature(feature: EffectFeature) : Boolean {
        // A null list acts as empty, giving false. Matching is exact on string form: a stored
        // "touch" matches TOUCH because its toString is "touch", but "Touch" does not.
        return (effectFeatures ?: listOf()).any { "$it" == "$feature" }
    }

    fun setEffectFeatures(effectFeatures: RealmList<String>) {
        this.effectFeatures = effectFeatures
    }

    /**
     * fromPlaylist picks the JSON layout. A missing key leaves its field at the default, null or
     * false.
     */
    constructor(json: JsonObject, fromPlaylist: Boolean = false) {
        // Construct a new effect from a JsonObject
        if (!fromPlaylist) {
            if (json.has("effect_name")) {
                effectName = json.get("effect_name").asString
            }
            if (json.has("effect_description")) {
                effectDescription = json.get("effect_description").asString
            }
            if (json.has("uuid")) {
                uuid = json.get("uuid").asString
            }
            if (json.has("effect_type")) {
                effectType = json.get("effect_type").asString
            }
            if (json.has("featured")) {
                isFeatured = json.get("featured").asBoolean
            }
            if (json.has("imageUrl")) {
                imageUrl = json.get("imageUrl").asString
            }
            if (json.has("color_type")) {
                colorType = json.get("color_type").asString
            }
            if (json.has("effect_features")) {
                // Each present array replaces the list with a fresh RealmList, and each element is
                // added as a string.
                effectFeatures = RealmList<String>()
                json.get("effect_features").asJsonArray.forEach { it ->
                    effectFeatures?.add(it.asString)
                }
            }
            if (json.has("tags")) {
                // Each tag string is wrapped in a new Tag.
                tags = RealmList<Tag>()
                json.get("tags").asJsonArray.forEach { it ->
                    tags?.add(Tag(it.asString))
                }
            }
            if (json.has("creator")) {
                creator = UserProfile(json.get("creator").asJsonObject)
            }
            if (json.has("key")) {
                key = json.get("key").asString
            }
            if (json.has("downloads")) {
                downloads = json.get("downloads").asInt
            }
            if (json.has("palette")) {
                palette = Palette(json.get("palette").asJsonArray)
            }
            if (json.has("created_at")){
                // The pattern has no zone, so the time is read in the device's default time zone.
                // parse(String) stops once the pattern is matched, so trailing text such as
                // fractional seconds or a zone suffix is ignored. Text that does not fit the
                // pattern throws ParseException.
                val simple = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                createdAt = simple.parse(json.get("created_at").asString)
            }
            if (json.has("updated_at")){
                val simple = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                updatedAt = simple.parse(json.get("updated_at").asString)
            }
        }
        else {
            // In the playlist layout, descriptive fields sit under effectId.metadata, downloads
            // under effectId.statistics, and the timestamps directly on effectId. key and palette
            // are not read in this branch.
            if (json.has("effectId")) {
                if (json.get("effectId").asJsonObject.has("metadata")) {
                    val metadata = json.get("effectId").asJsonObject.get("metadata").asJsonObject
                    if (metadata.has("effect_name")) {
                        effectName = metadata.get("effect_name").asString
                    }
                    if (metadata.has("effect_description")) {
                        effectDescription = metadata.get("effect_description").asString
                    }
                    if (metadata.has("uuid")) {
                        uuid = metadata.get("uuid").asString
                    }
                    if (metadata.has("effect_type")) {
                        effectType = metadata.get("effect_type").asString
                    }
                    if (metadata.has("featured")) {
                        isFeatured = metadata.get("featured").asBoolean
                    }
                    if (metadata.has("imageUrl")) {
                        imageUrl = metadata.get("imageUrl").asString
                    }
                    if (metadata.has("color_type")) {
                        colorType = metadata.get("color_type").asString
                    }
                    if (metadata.has("effect_features")) {
                        effectFeatures = RealmList<String>()
                        metadata.get("effect_features").asJsonArray.forEach { it ->
                            effectFeatures?.add(it.asString)
                        }
                    }
                    if (metadata.has("tags")) {
                        tags = RealmList<Tag>()
                        metadata.get("tags").asJsonArray.forEach { it ->
                            tags?.add(Tag(it.asString))
                        }
                    }
                    if (metadata.has("creator")) {
                        creator = UserProfile(metadata.get("creator").asJsonObject)
                    }
                }
                // downloads is read only from the statistics object, not from metadata.
                if (json.get("effectId").asJsonObject.has("statistics")) {
                    val stats = json.get("effectId").asJsonObject.get("statistics").asJsonObject
                    if (stats.has("downloads")) {
                        downloads = stats.get("downloads").asInt
                    }
                }

                // A fresh SimpleDateFormat is created for each timestamp, the same as in the flat
                // branch.
                if (json.get("effectId").asJsonObject.has("created_at")) {
                    val simple = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    createdAt = simple.parse(json.get("effectId").asJsonObject.get("created_at").asString)
                }
                if (json.get("effectId").asJsonObject.has("updated_at")) {
                    val simple = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    updatedAt = simple.parse(json.get("effectId").asJsonObject.get("updated_at").asString)
                }
            }
        }
    }

    fun isInteractive() : Boolean {
        // The effect counts as interactive through either its type or its feature list, so an
        // effect typed "color" with an "interactive" feature gives true. A null type becomes an
        // empty string, which matches no EffectType.
        return EffectType.INTERACTIVE.equalsName(effectType ?: "") || hasFeature(EffectFeature.INTERACTIVE)
    }

    fun isMusic() : Boolean {
        // Only the type string is checked; a "music" entry in the feature list does not count
        // here.
        return EffectType.MUSIC.equalsName(effectType ?: "")
    }

    /**
     * The type strings are the values compared against effectType; toString returns that same
     * string.
     */
    enum class EffectType(val type: String) {
        COLOR("color"),
        MUSIC("music"),
        INTERACTIVE("interactive"),
        NONE("none");

        fun equalsName(otherName: String) : Boolean {
            return type == otherName
        }

        override fun toString(): String {
            return type
        }
    }

    /**
     * colorType is kept as a plain String, so these values apply only where callers compare
     * against them.
     */
    enum class ColorType(val type: String) {
        HSB("HSB"),
        CCT("CCT");

        fun equalsName(otherName: String) : Boolean {
            return type == otherName
        }

        override fun toString(): String {
            return type
        }
    }

    /**
     * MOTION and GAME keep the default 0 for both iconId and descriptionId, while the other
     * features carry drawable and string resource IDs.
     */
    enum class EffectFeature(val feature: String, val iconId: Int = 0,val descriptionId: Int = 0) {
        TOUCH("touch", R.drawable.ic_finger_paint, R.string.touchDescription),
        MOTION("motion"),
        GAME("game"),
        INTERACTIVE("interactive", R.drawable.ic_puzzle, R.string.interactive),
        MUSIC("music", R.drawable.ic_music, R.string.musicDescription),
        COLOR("color", R.drawable.ic_colour, R.string.colorDescription);


        fun equalsName(otherName: String) : Boolean {
            return feature == otherName
        }

        /**
         * hasFeature depends on this returning the raw feature string, so changing it would break
         * feature matching.
         */
        override fun toString(): String {
            return feature
        }
    }

}
