/*
 * Stores a home as a Realm object whose name, primary and current-home setters stamp updatedAt.
 * Deletion is soft: setDeleted sets the flag, and it removes the record from Realm only when there
 * is no cloud ID or User.currentUser is null. delete applies this to the home's non-deleted rooms,
 * accessories and action sets before the home itself. homeHasMissingDevices checks for unpaired
 * accessories.
 */
package me.jalnerel.jalnerel.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import java.util.Date
import java.util.UUID

/**
 * Represents a physical home.
 */
open class Home : RealmObject {

    /**
     * Read through isDeleted; change it only via setDeleted so that updatedAt is refreshed.
     */
    private var deleted = false

    @SerializedName("created_at")
    var createdAt: Date? = null
    @SerializedName("updated_at")
    var updatedAt: Date? = null

    @PrimaryKey
    var uuid: String? = null
    var cloudID: String? = null
    var users: RealmList<User>? = null
    var showAllDevices = false
    var name: String? = null
        set(name) {
            field = name
            this.updatedAt = Date()
        }
    var isCurrentHome = false
        set(isCurrentHome) {
            field = isCurrentHome
            this.updatedAt = Date()
        }
    var isPrimary = false
        set(isPrimary) {
            field = isPrimary
            this.updatedAt = Date()
        }

    val isDeleted: Boolean
        get() = deleted

    /**
     * Realm needs a no-argument constructor; this one sets no uuid.
     */
    constructor() : super() {
        updatedAt = Date()
    }

    /**
     * A random UUID becomes the primary key, so each home built this way is distinct.
     */
    constructor(name: String, isPrimary: Boolean) : super() {
        this.name = name
        this.isPrimary = isPrimary

        this.uuid = UUID.randomUUID().toString()

        updatedAt = Date()
    }

    constructor(name: String, isPrimary: Boolean, isCurrentHome: Boolean) : super() {
        this.name = name
        this.isPrimary = isPrimary
        this.isCurrentHome = isCurrentHome
        this.uuid = UUID.randomUUID().toString()
        updatedAt = Date()
    }

    /**
     * The home is flagged last because deleteFromRealm may remove it, and the queries above need
     * its uuid.
     */
    fun delete(realm: Realm, context: Context?) {
        //delete rooms
        val rooms = ArrayList<Room>()
        // Copied into a plain list so the loop walks a fixed set while the deleted flags change.
        rooms.addAll(realm.where(Room::class.java).equalTo("home.uuid", uuid).equalTo("deleted", false).findAll())

        for (room in rooms) {
            room.setDeleted(true, true)
        }

        //delete accessories
        val accessories = ArrayList<Accessory>()
        accessories.addAll(realm.where(Accessory::class.java).equalTo("home.uuid", uuid).equalTo("deleted", false).findAll())

        for (accessory in accessories) {
            AccessoryDAO.deleteAsync(accessory.uuid ?: "", context, false)
        }

        // delete action sets
        val actionSets = ArrayList<ActionSet>()
        actionSets.addAll(realm.where(ActionSet::class.java).equalTo("home.uuid", uuid).equalTo("deleted", false).findAll())

        for (actionSet in actionSets) {
            actionSet.setDeleted(true, true)
        }

        //delete home
        this.setDeleted(true, true)
    }

    fun setDeleted(deleted: Boolean, isRealmManagedObject: Boolean) {
        this.deleted = deleted
        updatedAt = Date()

        // Unmanaged objects, and homes that have a cloud ID while a user is set, are only flagged,
        // not removed.
        if (deleted && isRealmManagedObject) {
            if (cloudID == null || cloudID!!.isEmpty() || User.currentUser == null) {
                deleteFromRealm()
            }
        }
    }

    fun homeHasMissingDevices(): Boolean {
        var hasMissingDevice: Boolean = false

        // Opens and closes its own default Realm; the result is true when at least one non-deleted
        // accessory in this home has isPaired false.
        Realm.getDefaultInstance().use { realm ->
            hasMissingDevice = realm.where(Accessory::class.java)
                .equalTo("deleted", false)
                .equalTo("home.uuid", uuid)
                .equalTo("isPaired", false)
                .count() > 0
        }

        return hasMissingDevice
    }
}
