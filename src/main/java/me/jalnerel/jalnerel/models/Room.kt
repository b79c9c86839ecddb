/*
 * Persists a room in Realm. The setters for home, name, current-room flag and order restamp
 * updatedAt, so each edit made through them marks the record as changed. The room does not hold
 * its accessories. They are queried by matching each accessory's room link to this room's uuid,
 * either as live results on a caller's Realm or as detached copies read from the default Realm.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID
import kotlin.io.use

open class Room : RealmObject {

    /**
     * Leaves uuid null, so a room built this way has no primary key until one is assigned.
     */
    constructor() {
        updatedAt = Date()
    }

    constructor(name: String) {
        this.name = name
        this.uuid = UUID.randomUUID().toString()
        this.updatedAt = Date()
    }

    @PrimaryKey
    var uuid: String? = null
    var cloudID: String? = null
    var home: Home? = null
        set(value) {
            field = value
            this.updatedAt = Date()
        }
    @Ignore
    private var homeCloudID: String? = null

    @Ignore
    private var nonHubAccessories: MutableList<Accessory>? = null

    var name: String? = null
        set(value) {
            field = value
            this.updatedAt = Date()
        }

    var isCurrentRoom: Boolean = false
        set(currentRoom) {
            field = currentRoom
            this.updatedAt = Date()
        }

    @SerializedName("created_at")
    var createdAt: Date? = null

    @SerializedName("updated_at")
    var updatedAt: Date? = null
    private var deleted: Boolean = false
    var order: Int = 0
        set(order) {
            field = order
            this.updatedAt = Date()
        }
    var unpairedRoom: Boolean = false

    fun getHomeCloudID(): String? {
        return homeCloudID
    }

    fun setHomeCloudID(homeCloudID: String) {
        this.homeCloudID = homeCloudID
    }

    fun isDeleted(): Boolean {
        return deleted
    }

    /**
     * Changing and deleting a managed room needs an open write transaction, while an unmanaged
     * room only gets the flag and the timestamp.
     */
    fun setDeleted(deleted: Boolean, isRealmManagedObject: Boolean) {
        this.deleted = deleted
        this.updatedAt = Date()
        if (deleted && isRealmManagedObject) {
            // Rooms known to the cloud stay in the database while a user is signed in
            if (cloudID == null || cloudID!!.isEmpty() || User.currentUser == null) {
                deleteFromRealm()
            }
        }
    }

    /**
     * Returns live results on the given Realm, leaving out soft-deleted accessories, and they stay
     * valid only while that Realm is open.
     */
    fun getAccessories(realm: Realm): RealmResults<Accessory> {
        return realm.where(Accessory::class.java).equalTo("room.uuid", uuid).equalTo("deleted", false).findAll()
    }

    /**
     * Also requires isPaired, and copies the results out before use closes the default Realm, so
     * the returned list is detached.
     */
    val accessoryCopies: List<Accessory> get() {
        Realm.getDefaultInstance().use { realm ->
            val accessories = realm.where(Accessory::class.java).equalTo("room.uuid", uuid).equalTo("deleted", false).equalTo("isPaired", true).findAll() ?: return listOf()
            return realm.copyFromRealm(accessories)
        }
    }

    /**
     * Excludes hubs and sorts by order ascending. Unlike the no-argument variant, it keeps
     * unpaired accessories and returns managed objects, and each call replaces the cached list.
     */
    fun nonHubAccessories(realm: Realm): List<Accessory> {
        nonHubAccessories = ArrayList()
        val accessories = getAccessories(realm).where().sort("order", Sort.ASCENDING).findAll()
        for (accessory in accessories) {
            if (!accessory.isHub) {
                nonHubAccessories!!.add(accessory)
            }
        }
        return nonHubAccessories as ArrayList<Accessory>
    }

    fun nonHubAccessories(): List<Accessory> {
        Realm.getDefaultInstance().use { realm ->
            nonHubAccessories = ArrayList()
            val accessories = getAccessories(realm).where().sort("order", Sort.ASCENDING).findAll()
            for (accessory in accessories) {
                if (!accessory.isHub && accessory.isPaired()) {
                    nonHubAccessories?.add(realm.copyFromRealm(accessory))
                }
            }

            return nonHubAccessories!!
        }
    }

    companion object {

        const val ROOM_UUID_TAG = "ROOM_UUID_TAG"
    }
}
