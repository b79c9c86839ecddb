/*
 * Defines a user record that is stored through Realm and mapped from JSON by Gson using the
 * SerializedName keys. The JsonObject constructor is a second, narrower way in: it copies only id,
 * user_name and display_name. The uploaded animations list lives in a single String column and is
 * converted to and from a List on each get and set.
 */
package me.jalnerel.jalnerel.models

import android.text.TextUtils

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Arrays

/**
 * Kept open because Realm model classes in Kotlin must be subclassable for the proxies Realm
 * generates.
 */
open class UserProfile : RealmObject {

    /**
     * Realm primary key, so two profiles with the same id resolve to one stored row.
     */
    @PrimaryKey
    @SerializedName("id")
    private var uuid: String? = null

    @SerializedName("first_name")
    private var firstName: String? = null
    @SerializedName("last_name")
    private var lastName: String? = null
    @SerializedName("avatar_url")
    private var avatarUrl: String? = null
    @SerializedName("user_name")
    private var username: String? = null
    @SerializedName("display_name")
    private var displayName: String? = null
    private var uploadedAnimations: String? = null

    /**
     * No-argument constructor that Realm uses when it creates instances.
     */
    constructor() : super()

    constructor(json: JsonObject?) {
        // A null json leaves every field null, and each key is copied only when present;
        // first_name, last_name and avatar_url are never read here.
        json?.let {
            if (json.has("id")) {
                this.uuid = json["id"].asString
            }
            if (json.has("user_name")) {
                this.username = json["user_name"].asString
            }
            if (json.has("display_name")) {
                this.displayName = json["display_name"].asString
            }
        }
    }

    fun getUuid(): String? {
        return uuid
    }

    fun setUuid(uuid: String?) {
        this.uuid = uuid
    }

    fun getFirstName(): String? {
        return firstName
    }

    fun setFirstName(firstName: String?) {
        this.firstName = firstName
    }

    fun getLastName(): String? {
        return lastName
    }

    fun setLastName(lastName: String?) {
        this.lastName = lastName
    }

    fun getAvatarUrl(): String? {
        return avatarUrl
    }

    fun setAvatarUrl(avatarUrl: String?) {
        this.avatarUrl = avatarUrl
    }

    fun getUsername(): String? {
        return username
    }

    fun setUsername(username: String?) {
        this.username = username
    }

    fun getDisplayName(): String? {
        return displayName
    }

    fun setDisplayName(displayName: String?) {
        this.displayName = displayName
    }

    // Stored as a comma-joined string; trailing empty entries are dropped
    fun getUploadedAnimations(): List<String> {
        // A column that was never set yields a new empty list rather than null.
        if (uploadedAnimations == null) {
            return ArrayList()
        }

        // Splitting "a,b,," gives [a, b, "", ""], and the trailing blanks are dropped to give [a,
        // b]; an empty stored string ends up as an empty list. Arrays.asList returns a fixed-size
        // list.
        return Arrays.asList(*uploadedAnimations!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
    }

    fun setUploadedAnimations(animations: List<String>) {
        // For example, [a, b] is stored as "a,b", and an empty list is stored as "".
        this.uploadedAnimations = TextUtils.join(",", animations)
    }
}
