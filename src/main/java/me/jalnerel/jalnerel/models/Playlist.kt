/*
 * A Realm-stored playlist that can be built from a Gson JsonObject and turned into org.json
 * "displayPlaylist" command payloads. The JSON constructor starts from the same defaults as the
 * no-argument constructor, then overwrites only the keys present in the dictionary. Each "effects"
 * entry becomes one Animation, one Effect and one duration, appended to three index-aligned lists.
 * displayJson chooses the serializer by type: TYPE_ONLINE playlists send full animation
 * dictionaries through getOnlineJson, and all other types send name and duration pairs from
 * animNameList through getJson.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import me.jalnerel.jalnerel.models.utils.Ordered

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Playlist : RealmObject, Ordered {

    //MARK: Properties
    @PrimaryKey
    @SerializedName("uuid")
    var uuid: String? = null

    @SerializedName("playlist_name")
    var name: String? = null

    var accessory: Accessory? = null

    @SerializedName("loop")
    var isLoop: Boolean = false

    @SerializedName("shuffle")
    var isShuffle: Boolean = false

    /**
     * Holds one of the TYPE_ constants below. The no-argument constructor sets TYPE_USER, and only
     * TYPE_ONLINE changes which serializer displayJson uses.
     */
    var type: Int = 0

    /**
     * The no-argument constructor sets -1 and the factory presets set 10. The serializers write
     * this value for an entry only when durationList is null.
     */
    var defaultDuration: Int = 0

    var isFav: Boolean = false

    var order: Int = 0

    @SerializedName("featured")
    var isFeatured: Boolean = false

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    @SerializedName("created_at")
    var createdAt: Date? = null

    @SerializedName("downloads")
    var downloads: Int = 0

    @SerializedName("description")
    var description: String? = null

    @SerializedName("creator")
    var creator: UserProfile? = null

    @SerializedName("effects")
    var effects: RealmList<Effect>? = null

    @SerializedName("tags")
    var tags: RealmList<String>? = null

    var hasColor: Boolean = false

    var hasRythmn: Boolean = false

    var hasInteractive: Boolean = false

    var animations: RealmList<Animation>? = null

    /**
     * getJson pairs entry i here with durationList[i], so durationList must hold at least as many
     * entries whenever it is non-null. A missing index throws; it does not fall back to
     * defaultDuration.
     */
    var animNameList: RealmList<String>? = null

    var durationList: RealmList<Int>? = null

    var isDefault: Boolean = false

    var isCache: Boolean = false

    /**
     * Exposes the persisted order field to the Ordered interface without storing a second column.
     */
    override var dashboardOrder: Int
        get() = this.order
        set(value) {
            this.order = value
        }

    companion object {

        const val PLAYLIST_UUID = "PLAYLIST_UUID"

        const val TYPE_ALL = 1
        const val TYPE_COLOR = 2
        const val TYPE_MUSIC = 3
        const val TYPE_USER = 4
        const val TYPE_ONLINE = 5

        /**
         * Each preset is built through the no-argument constructor, so it gets a fresh random
         * uuid. The presets differ only in hasColor, hasRythmn and type, and each marks itself
         * isDefault with a duration of 10.
         */
        fun allList(name: String) : Playlist {
            return Playlist().apply {
                this.name = name
                this.isLoop = true
                this.isDefault = true
                this.isShuffle = true
                this.hasColor = true
                this.hasRythmn = true
                this.type = TYPE_ALL
                this.defaultDuration = 10
            }
        }

        fun colorList(name: String) : Playlist {
            return Playlist().apply {
                this.name = name
                this.isLoop = true
                this.isDefault = true
                this.isShuffle = true
                this.hasColor = true
                this.hasRythmn = false
                this.type = TYPE_COLOR
                this.defaultDuration = 10
            }
        }

        fun rhythmmList(name: String) : Playlist {
            return Playlist().apply {
                this.name = name
                this.isLoop = true
                this.isDefault = true
                this.isShuffle = true
                this.hasColor = false
                this.hasRythmn = true
                this.type = TYPE_MUSIC
                this.defaultDuration = 10
            }
        }
    }

    //MARK: Constructors
    constructor() {
        this.isLoop = true
        this.type = TYPE_USER
        this.defaultDuration = -1
        this.uuid = UUID.randomUUID().toString()
    }

    /**
     * Defaults are set first so that any key missing from the dictionary keeps them. A "uuid" key
     * replaces the random one. This constructor never fills animNameList, so getJson writes an
     * empty animations array for such an object, while getOnlineJson uses animations.
     */
    constructor(dictionary: JsonObject) {
        this.isLoop = true
        this.type = TYPE_USER
        this.defaultDuration = -1
        this.uuid = UUID.randomUUID().toString()

        if(dictionary.has("uuid")) this.uuid = dictionary.get("uuid").asString
        if(dictionary.has("playlist_name")) this.name = dictionary.get("playlist_name").asString
        if(dictionary.has("imageUrl")) this.imageUrl = dictionary.get("imageUrl").asString
        if(dictionary.has("creator")) this.creator = UserProfile(dictionary.get("creator").asJsonObject)
        // The server's "updated_at" value is stored in createdAt. The pattern has no zone, so the
        // default time zone applies, and parse throws ParseException if the text does not match.
        if(dictionary.has("updated_at")) this.createdAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dictionary.get("updated_at").asString)
        if(dictionary.has("downloads")) this.downloads = dictionary.get("downloads").asInt
        if(dictionary.has("description")) this.description = dictionary.get("description").asString
        if(dictionary.has("loop")) this.isLoop = dictionary.get("loop").asBoolean
        if(dictionary.has("shuffle")) this.isShuffle = dictionary.get("shuffle").asBoolean
        if(dictionary.has("hasInteractive")) this.hasInteractive =  dictionary.get("hasInteractive").asBoolean
        if(dictionary.has("hasRythmn")) this.hasRythmn = dictionary.get("hasRythmn").asBoolean
        if(dictionary.has("hasColor")) this.hasColor = dictionary.get("hasColor").asBoolean
        if(dictionary.has("type")) this.type = dictionary.get("type").asInt
        if(dictionary.has("defaultDuration")) this.defaultDuration = dictionary.get("defaultDuration").asInt
        if(dictionary.has("featured")) this.isFeatured = dictionary.get("featured").asBoolean
        // A present "tags" key replaces any existing list. Each element must be a JSON string.
        if (dictionary.has("tags")) {
            tags = RealmList()

            for (tagObj in dictionary.getAsJsonArray("tags")) {
                tags?.add(tagObj.asString)
            }
        }


        if (dictionary.has("effects")) {
            this.animations = RealmList<Animation>()
            this.durationList = RealmList<Int>()

            this.effects = RealmList<Effect>()
            // Entries without "animName" are skipped entirely, which keeps animations, effects and
            // durationList the same length. The uuid passed to Animation is already the
            // dictionary's value because it was assigned at the top of this constructor.
            for (anim in dictionary.getAsJsonArray("effects").filter {it.asJsonObject.has("animName")}) {
                val effect = Animation(JSONObject(anim.toString()), this.uuid)
                this.animations?.add(effect)
                // The Effect shares the same Animation instance and that animation's palette,
                // instead of building its own.
                this.effects?.add(Effect(anim.asJsonObject, true).apply {
                    this.animation = effect
                    this.palette = effect.palette
                })
                // An entry that has "animName" but no "duration" makes get return null, so asInt
                // throws.
                this.durationList?.add(anim.asJsonObject["duration"].asInt)

            }
        }
    }

    @Throws(JSONException::class)
    fun getJson(): JSONObject {
        val obj = JSONObject()

        this.uuid?.let {
            // A blank uuid aborts serialization, while a null uuid just omits the key.
            if (it.isBlank()) throw JSONException("uuid null")
            obj.put("uuid", this.uuid)
        }

        this.name?.let {
            // The output key is "name", not the "playlist_name" read on parsing. A null name omits
            // the key, and a blank name is replaced by a fixed placeholder.
            if (!it.isBlank()) obj.put("name", this.name) else obj.put("name", "unnamed playlist")
        }

        obj.put("loop", this.isLoop)
        obj.put("shuffle", this.isShuffle)
        obj.put("type", this.type)
        obj.put("defaultDuration", this.defaultDuration)

        val effectsArray = JSONArray()

        this.animNameList?.let {
            it.forEachIndexed { index, s ->
                effectsArray.put(JSONObject().apply {
                    this.put("animName", s)
                    this.put("duration", this@Playlist.durationList?.get(index) ?: this@Playlist.defaultDuration)
                })
            }
        }
        obj.put("animations", effectsArray)

        return obj
    }

    /**
     * Writes the same header fields as getJson, but builds each entry from the stored Animation
     * objects instead of animNameList.
     */
    @Throws(JSONException::class)
    private fun getOnlineJson(): JSONObject {
        val obj = JSONObject()

        this.uuid?.let {
            if (it.isBlank()) throw JSONException("uuid null")
            obj.put("uuid", this.uuid)
        }

        this.name?.let {
            if (!it.isBlank()) obj.put("name", this.name) else obj.put("name", "unnamed playlist")
        }

        obj.put("loop", this.isLoop)
        obj.put("shuffle", this.isShuffle)
        obj.put("type", this.type)
        obj.put("defaultDuration", this.defaultDuration)

        val effectsArray = JSONArray()

        this.animations?.let {
            it.forEachIndexed { index, animation ->
                effectsArray.put(animation.formattedDictionary("2.0", false).apply {
                    // This call adds or overwrites "duration" in the dictionary returned by
                    // formattedDictionary. It uses the same index alignment with durationList as
                    // getJson.
                    this.put("duration", this@Playlist.durationList?.get(index) ?: this@Playlist.defaultDuration)
                })
            }
        }
        obj.put("animations", effectsArray)

        return obj
    }

    @get:Throws(JSONException::class)
    val displayJson: JSONObject get() {
        var obj : JSONObject
        // Only TYPE_ONLINE takes the online form. For example, a preset with TYPE_COLOR (2) is
        // sent through getJson.
        if (type == TYPE_ONLINE) obj = displayFromOnlineJson else {
            obj = JSONObject()
            obj.put("command", "displayPlaylist")
            obj.put("playlist", getJson())
        }

        return obj
    }

    @get:Throws(JSONException::class)
    val displayFromOnlineJson: JSONObject get() {
        val obj = JSONObject()
        obj.put("command", "displayPlaylist")
        obj.put("playlist", getOnlineJson())

        return obj
    }

}
