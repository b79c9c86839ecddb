/*
 * Stores a tag category in Realm, keyed by the name Gson reads from the "category" key, and holds
 * two Tag lists read from "tags" and "localized_tags".
 */
package me.jalnerel.jalnerel.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class TagCategory() : RealmObject() {

    constructor(name: String) : this() {
        this.name = name
    }

    @PrimaryKey
    @SerializedName("category")
    var name: String? = null

    @SerializedName("localized_tags")
    var localizedTags: RealmList<Tag>? = null

    @SerializedName("tags")
    var tags: RealmList<Tag>? = null
}
