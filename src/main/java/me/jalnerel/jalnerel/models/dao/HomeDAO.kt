/*
 * Reads and writes Home records, plus the Room and Accessory records tied to the current home, in
 * the default Realm. Every method opens its own default Realm inside use, so that instance is
 * closed when the method returns. The current home is always the record with isCurrentHome true
 * and deleted false. Each room and accessory query filters on currentHomeID(), which runs its own
 * lookup first. Writes use suspend transactions, one blocking transaction or async transactions,
 * so callers must not assume that toggleDisplayAllDevices or setDisplayAllDevices has committed
 * when it returns. Accessory filters match model strings as substrings of the linked
 * characteristics' stringValue.
 */
package me.jalnerel.jalnerel.models.dao

import android.content.Context

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.User

/**
 * A stateless singleton: every query starts from the default Realm configuration, and nothing is
 * cached between calls.
 */
@Suppress("unused")
object HomeDAO {

    const val TAG = "Home.class"

    suspend fun delete(homeUuid: String, context: Context) {
        Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionCoroutine {
                    // Looks the home up by uuid alone, so an entry already flagged deleted is
                    // still found and handed to Home.delete.
                    val home: Home? = it.where(Home::class.java)
                        .equalTo("uuid", homeUuid)
                        .findFirst()
                    // isValid is false once the object has been removed from the Realm or its
                    // Realm is closed, so the delete is skipped for such an object instead of
                    // acting on it.
                    if (home != null && home.isValid) {
                        home.delete(it, context)
                    }
                }
            }
    }

    /**
     * Does not check for clashing names; pair it with isHomeNameUnique before calling. An unknown
     * uuid leaves the data unchanged and raises no error.
     */
    suspend fun changeNameAndSave(homeUuid: String, newName: String) {
        Realm.getDefaultInstance().use { realm ->



            realm.executeTransactionCoroutine { aSyncRealm ->
                val home: Home? =
                    aSyncRealm.where(Home::class.java).equalTo("uuid", homeUuid).findFirst()
                if (home != null){
                    home.name = newName
                }
            }
        }
    }

    suspend fun changeCurrentHome(homeUuid: String) {
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { aSyncRealm ->
                val homes: RealmResults<Home>? =
                    aSyncRealm.where(Home::class.java).equalTo("deleted", false).findAll()
                // The target is matched by uuid only, while the reset loop covers only non-deleted
                // homes.
                val newHome: Home? =
                    aSyncRealm.where(Home::class.java).equalTo("uuid", homeUuid).findFirst()
                // Clearing every flag before setting the target, all in one transaction, leaves at
                // most one non-deleted current home. Observers never see an in-between state with
                // none or two.
                if (homes != null && homes.isNotEmpty()) {
                    for (home in homes) {
                        home.isCurrentHome = false
                    }
                }
                // If the uuid matches nothing, the transaction still commits with every
                // non-deleted home cleared. Later current-home lookups then find nothing, until
                // currentHomeCopy creates a new home.
                if (newHome != null)
                    newHome.isCurrentHome = true
            }
        }
    }

    /**
     * Same clear-then-set pattern as changeCurrentHome, applied to isPrimary, so the primary flag
     * is independent of which home is current.
     */
    suspend fun changePrimaryHome(homeUuid: String) {
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { aSyncRealm ->
            val homes: RealmResults<Home>? = aSyncRealm.where(Home::class.java).equalTo("deleted", false).findAll()
            val homeToBePrimary: Home? = aSyncRealm.where(Home::class.java).equalTo("uuid", homeUuid).findFirst()
            if (homes != null && homes.isNotEmpty()) {
                for (home in homes) {
                    home.isPrimary = false
                }
            }
            if (homeToBePrimary != null) {
                homeToBePrimary.isPrimary = true
            }
        }
    }

    }

    fun toggleDisplayAllDevices() {
        Realm.getDefaultInstance().use {


            // executeTransactionAsync runs the block on a background Realm thread and returns at
            // once. A read made right after this call may still see the old value. With no current
            // home, the write does nothing.
            it.executeTransactionAsync { aSyncRealm ->
                aSyncRealm.where(Home::class.java)
                    .equalTo("isCurrentHome", true)
                    .equalTo("deleted", false)
                    .findFirst()?.apply { showAllDevices = !showAllDevices }
            }
        }
    }

    /**
     * Returns false when there is no non-deleted current home, the same as when the flag is off.
     */
    fun isCurrentHomeDisplayAllDevices(): Boolean {
        Realm.getDefaultInstance().use {
            return it.where(Home::class.java)
                .equalTo("isCurrentHome", true)
                .equalTo("deleted", false)
                .findFirst()?.showAllDevices?: false
        }
    }

    /**
     * Sets the flag to a given value rather than flipping it, so repeated calls give the same
     * result. It also commits asynchronously, like the toggle.
     */
    fun setDisplayAllDevices(on: Boolean) {
        Realm.getDefaultInstance().use {


            it.executeTransactionAsync { aSyncRealm ->
                aSyncRealm.where(Home::class.java)
                    .equalTo("isCurrentHome", true)
                    .equalTo("deleted", false)
                    .findFirst()?.apply { showAllDevices = on }
            }
        }
    }

    @JvmStatic
    fun currentHomeCopy(): Home {
        Realm.getDefaultInstance().use {
            var homeResult = it.where(Home::class.java).equalTo("isCurrentHome", true)
                .equalTo("deleted", false)
                .findFirst()
            if (homeResult == null) {
                // The second and third constructor arguments are passed as true; their meaning is
                // defined in Home.
                val home = Home("Home", true, true)
                it.executeTransaction { realm ->
                    homeResult = realm.copyToRealmOrUpdate(home)
                    // getContext().get()!! throws if the application context reference is empty,
                    // which also aborts the transaction.
                    val unpairedRoomName =
                        JalnerelApplication.getContext().get()!!.getString(R.string.unassignedDevices)
                    // Each newly created home gets one room with order 0 and unpairedRoom set to
                    // true, linked to the new managed home.
                    val unpairedRoom = Room(unpairedRoomName)
                    unpairedRoom.order = 0
                    unpairedRoom.unpairedRoom = true
                    unpairedRoom.home = homeResult
                    realm.copyToRealmOrUpdate(unpairedRoom)
                }
            }
            // homeResult is non-null here, either from the query or from copyToRealmOrUpdate
            // inside the transaction.
            return it.copyFromRealm(homeResult!!)
        }
    }


    /**
     * Returns "" when there is no current home; the room and accessory queries below then compare
     * home.uuid with that value.
     */
    fun currentHomeID(): String {
        Realm.getDefaultInstance().use {
            val home =
                it.where(Home::class.java).equalTo("isCurrentHome", true).equalTo("deleted", false)
                    .findFirst()
            return home?.uuid ?: ""
        }
    }

    /**
     * Unlike currentHomeID, this returns null when there is no current home.
     */
    fun currentHomeName(): String? {
        Realm.getDefaultInstance().use {
            return it.where(
                Home::class.java
            ).equalTo(
                "isCurrentHome", true
            ).equalTo(
                "deleted", false
            ).findFirst()?.name
        }
    }

    @JvmStatic
    fun currentHomeCloudID(): String {
        Realm.getDefaultInstance().use {
            val home = it.where(Home::class.java).equalTo("isCurrentHome", true)
                .equalTo("deleted", false).findFirst()
            return home?.cloudID ?: ""
        }
    }

    /**
     * The comparison ignores case, so "Attic" clashes with an existing "attic". Deleted homes and
     * records whose uuid is the empty string are not counted.
     */
    fun isHomeNameUnique(name: String): Boolean {
        Realm.getDefaultInstance().use {
            return it.where(Home::class.java)
                .notEqualTo("uuid", "")
                .equalTo("name", name, Case.INSENSITIVE)
                .equalTo("deleted", false)
                .findFirst() == null
        }
    }

    fun sortedRoomsCopy(): List<Room> {
        Realm.getDefaultInstance().use {
            // Sorts by order first. For ties, unpairedRoom ascending puts false before true, so a
            // normal room with order 0 comes before the unpaired room, which also has order 0.
            val unsortedResult = it.where(Room::class.java)
                .equalTo("home.uuid", currentHomeID())
                .equalTo("deleted", false)
                .sort("order", Sort.ASCENDING, "unpairedRoom", Sort.ASCENDING)
                .findAll()
            return it.copyFromRealm(unsortedResult)
        }
    }

    /**
     * Includes every non-deleted home, whatever its current or primary flags, in Realm's default
     * order.
     */
    fun allHomesCopy(): List<Home> {
        Realm.getDefaultInstance()
            .use {
                val unSortedResult = it.where(Home::class.java)
                    .equalTo("deleted", false)
                    .findAll()
                return it.copyFromRealm(unSortedResult)
            }
    }

    /**
     * Returns the list of interactive devices for the current home
     */
    @JvmStatic
    fun interactiveDevicesForCurrentHomeRealmResult(): RealmResults<Accessory> {
        // Same query as interactiveDevicesForCurrentHome; only this one is exposed to Java callers
        // as a static method.
        Realm.getDefaultInstance().use {
            return  it.where(Accessory::class.java)
                .equalTo("home.uuid", currentHomeID())
                .equalTo("deleted", false)
                .beginGroup()
                .contains("services.characteristics.stringValue", "NL29")
                .or()
                .contains("services.characteristics.stringValue", "NL42")
                .or()
                .contains("services.characteristics.stringValue", "NL52")
                .or()
                .contains("services.characteristics.stringValue", "NL42E")
                .endGroup()
                .findAll()
        }
    }

    /**
     * Returns the list of interactive devices for the current home
     */
     fun interactiveDevicesForCurrentHome(): RealmResults<Accessory> {
        Realm.getDefaultInstance().use {
            return    it.where(Accessory::class.java)
                .equalTo("home.uuid", currentHomeID())
                .equalTo("deleted", false)
                .beginGroup()
                .contains("services.characteristics.stringValue", "NL29")
                .or()
                .contains("services.characteristics.stringValue", "NL42")
                .or()
                .contains("services.characteristics.stringValue", "NL52")
                .or()
                .contains("services.characteristics.stringValue", "NL42E")
                .endGroup()
                .findAll()
        }
    }


    /**
     * Returns the list of light panels for the current home
     */
    @JvmStatic
    fun lightPanelsForCurrentHomeRealmResult(filterType: Accessory.TYPE = Accessory.TYPE.INCOMPATIBLE_DEVICE): RealmResults<Accessory> {
        Realm.getDefaultInstance().use {
            // The first group keeps accessories matching any listed model string, and also keeps
            // any unpaired accessory whatever its model.
            val query = it.where(Accessory::class.java)
                .equalTo("home.uuid", currentHomeID())
                .equalTo("deleted", false)
                .beginGroup()
                .contains("services.characteristics.stringValue", "NL22")
                .or()
                .contains("services.characteristics.stringValue", "NL29")
                .or()
                .contains("services.characteristics.stringValue", "NL42")
                .or()
                .contains("services.characteristics.stringValue", "NL52")
                .or()
                .contains("services.characteristics.stringValue", "NL42E")
                .or()
                .contains("services.characteristics.stringValue", "NL59")
                .or()
                .equalTo("isPaired", false)
                .endGroup()
            // The second group removes every model number that AccessoryDAO maps to filterType.
            // For two numbers A and B, it reads as NOT contains A AND NOT contains B, joined to
            // the first group by the implicit AND.
            query.beginGroup()
            for (modelNumber in AccessoryDAO.modelNumberFromType(filterType)) {
                query.not().contains("services.characteristics.stringValue", modelNumber)
                    .and()
            }
            return query.endGroup()
                .findAll()
        }
    }

    @JvmStatic
    fun aurorasForCurrentHome(): List<Accessory> {
        Realm.getDefaultInstance().use {
            // Wraps the live results in an ArrayList, which holds the same managed objects rather
            // than the detached copies copyFromRealm gives.
            return ArrayList(it
                .where(Accessory::class.java)
                .equalTo("home.uuid", currentHomeID())
                .equalTo("deleted", false)
                .contains("services.characteristics.stringValue", "NL22")
                .findAll())
        }
    }

    /**
     * Returns the list of Canvas for the current home
     */
    @JvmStatic
    fun canvasForCurrentHomeRealmResult(): RealmResults<Accessory> {
        Realm.getDefaultInstance().use {
            return it.where(Accessory::class.java)
                .equalTo("home.uuid", currentHomeID())
                .equalTo("deleted", false)
                .contains("services.characteristics.stringValue", "NL29")
                .findAll()

        }
    }

    /**
     * Returns the list of Canvas for the current home
     * @return List<Accessory>
     */
    @JvmStatic
    fun canvasForCurrentHome(): List<Accessory> {
        Realm.getDefaultInstance().use {
            // Same filter as canvasForCurrentHomeRealmResult, but detached through copyFromRealm.
            return it.copyFromRealm(
                it.where(Accessory::class.java)
                    .equalTo("home.uuid", currentHomeID())
                    .equalTo("deleted", false)
                    .contains("services.characteristics.stringValue", "NL29")
                    .findAll()
            )
        }
    }

    /**
     * Returns the list of light panels for the current home
     */
    fun lightPanelsForCurrentHome(): List<Accessory> {
        Realm.getDefaultInstance().use {
            // Reuses the query from lightPanelsForCurrentHomeRealmResult with its default
            // filterType, then detaches the results.
            return it.copyFromRealm(lightPanelsForCurrentHomeRealmResult())
        }
    }

    /**
     * Returns the list of light panels for the current room
     */
    fun lightPanelsForCurrentRoom(): List<Accessory> {
        // Read before opening this method's Realm; it does its own lookup.
        val currentHomeDisplayAll = isCurrentHomeDisplayAllDevices()
        Realm.getDefaultInstance().use {
            // In display-all mode the room filter is dropped, so every accessory of the home shown
            // on the dashboard is listed. Otherwise only those in RoomsDAO.currentRoomID() are
            // listed. Both lists are sorted by order.
            return if (currentHomeDisplayAll) {
                it.where(Accessory::class.java)
                    .equalTo("home.uuid", currentHomeID())
                    .equalTo("deleted", false)
                    .equalTo("showOnDashboard", true)
                    .sort("order")
                    .findAll()
            } else {
                it.where(Accessory::class.java)
                    .equalTo("home.uuid", currentHomeID())
                    .equalTo("room.uuid", RoomsDAO.currentRoomID())
                    .equalTo("deleted", false)
                    .equalTo("showOnDashboard", true)
                    .sort("order")
                    .findAll()
            }
        }
    }


    /**
     * Returns the list of accessories for the current home
     */
    @JvmStatic
    fun accessoriesForCurrentHome(): List<Accessory> {
        Realm.getDefaultInstance().use {
            // Logged-in users get every non-deleted accessory of the home; otherwise unpaired
            // accessories are left out.
            return if (User.isUserLoggedIn) {
                it.copyFromRealm(
                    it.where(Accessory::class.java)
                        .equalTo("home.uuid", currentHomeID())
                        .equalTo("deleted", false)
                        .findAll()
                )
            } else {
                it.copyFromRealm(
                    it.where(Accessory::class.java)
                        .equalTo("home.uuid", currentHomeID())
                        .equalTo("deleted", false)
                        .equalTo("isPaired", true)
                        .findAll()
                )
            }

        }
    }

    /**
     * Returns the list of essentials accessories for the current home
     */
    @JvmStatic
    fun essentialsForCurrentHomeRealmResult(): RealmResults<Accessory> {
        Realm.getDefaultInstance().use {
            // As in the light-panel query, unpaired accessories are included whatever their model
            // string.
            return it.where(Accessory::class.java)
                .equalTo("home.uuid", currentHomeID())
                .equalTo("deleted", false)
                .beginGroup()
                .contains("services.characteristics.stringValue", "NL45")
                .or()
                .contains("services.characteristics.stringValue", "NL55")
                .or()
                .equalTo("isPaired", false)
                .endGroup()
                .findAll()
        }
    }

    /**
     * Returns the list of border router accessories for the current home
     */
    @JvmStatic
    fun borderRouterAccessoriesForCurrentHome(): RealmResults<Accessory> {
        Realm.getDefaultInstance().use {
            // Unlike the light-panel and essentials queries, this one has no isPaired clause, so
            // only the model-string matches count.
            return it.where(Accessory::class.java)
                .equalTo("home.uuid", currentHomeID())
                .equalTo("deleted", false)
                .beginGroup()
                .contains("services.characteristics.stringValue", "NL42")
                .or()
                .contains("services.characteristics.stringValue", "NL52")
                .or()
                .contains("services.characteristics.stringValue", "NL42E")
                .or()
                .contains(
                "services.characteristics.stringValue",
                "NL46"
            )
                .or()
                .contains("services.characteristics.stringValue", "NL59")
                .endGroup()
                .findAll()
        }
    }

}
