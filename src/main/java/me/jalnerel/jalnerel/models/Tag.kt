/*
 * Stores a tag in Realm, keyed by its unique name, while Gson maps the created_at and updated_at
 * JSON keys onto its timestamps.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Tag() : RealmObject() {

    constructor(name: String) : this() {
        this.name = name
    }

    @PrimaryKey
    var name: String? = null

    @SerializedName("created_at")
    var createdAt: Date? = null

    @SerializedName("updated_at")
    var updatedAt: Date? = null
}
