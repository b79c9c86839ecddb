/*
 * Reads and writes the rooms of the current home in Realm: it lists and looks up rooms, picks the
 * current room, and creates, renames, reorders and deletes rooms. Most methods open the default
 * Realm in a use block, which closes it on return, and hand back copyFromRealm copies that stay
 * usable after the close. Writes go through executeTransaction, executeTransactionAsync or the
 * executeTransactionCoroutine suspend helper. The current home comes from HomeDAO.currentHomeID().
 * A room is current when its isCurrentRoom flag is set, and deletion sets a flag instead of
 * removing the object.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import io.realm.Sort
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room

object RoomsDAO {


    /**
     * Returns detached copies of the current home's rooms, leaving out those flagged deleted.
     */
    fun roomCopiesForCurrentHome(): List<Room> {
        Realm.getDefaultInstance().use {
            val list = it.where(Room::class.java)
                .equalTo("home.uuid", HomeDAO.currentHomeID())
                .equalTo("deleted", false)
                .findAll() ?: return listOf()
            return it.copyFromRealm(list)
        }
    }

    /**
     * There is no deleted filter here, so a deleted room's name still counts as taken in the
     * current home.
     */
    fun isNameUnique(name: String): Boolean {
        Realm.getDefaultInstance().use {
            val rooms = it.where(Room::class.java)
                .equalTo("home.uuid", HomeDAO.currentHomeID())
                .equalTo("name", name)
                .findAll()

            return rooms.isNullOrEmpty()
        }
    }

    /**
     * Matches on home and flag only, so a room flagged deleted can still supply the name here.
     */
    fun currentDefaultRoomName(): String? {
        Realm.getDefaultInstance().use {
            val room = it.where(Room::class.java)
                .equalTo("home.uuid", HomeDAO.currentHomeID())
                .equalTo("isCurrentRoom", true)
                .findFirst()

            return room?.name
        }
    }

    /**
     * Returns the uuid of the current home's current room, or an empty string when none is set.
     */
    fun currentRoomID(): String {
        Realm.getDefaultInstance().use {
            val room =
                it.where(Room::class.java)
                    .equalTo("home.uuid", HomeDAO.currentHomeID())
                    .equalTo("isCurrentRoom", true)
                    .equalTo("deleted", false)
                    .findFirst()

            // The fallback write is asynchronous, so this call still returns an empty string. A
            // later call finds the first non-deleted room, which the write has flagged as current.
            if (room == null) {
                it.executeTransactionAsync {realm ->
                    realm.where(Room::class.java)
                        .equalTo("home.uuid", HomeDAO.currentHomeID())
                        .equalTo("deleted", false)
                        .findFirst()?.apply {
                            isCurrentRoom = true
                        }
                }
            }
            return room?.uuid ?: ""
        }
    }

    fun getRoom(roomUuid: String): Room? {
        Realm.getDefaultInstance().use {
            val room =
                it.where(Room::class.java)
                    .equalTo("uuid", roomUuid)
                    .findFirst()
            // The copy is needed because the managed object becomes invalid once use closes the
            // Realm.
            return if (room == null) null else it.copyFromRealm(room)
        }
    }


    /**
     * Tries three sources in order: the home's flagged current room, then any non-deleted room of
     * that home, then a newly created room. When home is null, the current home and its id come
     * from HomeDAO.
     */
    fun getCurrentRoom(defaultRoomName: String, home: Home? = null): Room? {
        Realm.getDefaultInstance().use { realm ->
            val homeCopy : Home? =if (home == null) HomeDAO.currentHomeCopy() else home
            val homeId= if (home != null)home.uuid else HomeDAO.currentHomeID()
            var room: Room?
            room =
                realm.where(Room::class.java)
                    .equalTo("home.uuid", homeId)
                    .equalTo("isCurrentRoom", true)
                    .equalTo("deleted", false)
                    .findFirst()

            if (room == null) {
                room =
                    realm.where(Room::class.java)
                        .equalTo("home.uuid", homeId)
                        .equalTo("deleted", false)
                        .findFirst()
            }

            var roomCopy: Room? = null

            // The transaction is required for copyToRealmOrUpdate. The existing-room branch only
            // copies the room out.
            realm.executeTransaction {
                if (room == null) {
                    // The room created when the home has none is its unpaired room, set at order 0
                    // and flagged current.
                    val newRoom = Room(defaultRoomName)
                    newRoom.home = homeCopy
                    newRoom.order = 0
                    newRoom.unpairedRoom = true
                    newRoom.isCurrentRoom = true

                    // Writes the new room and returns a detached copy of the managed result.
                    roomCopy = realm.copyFromRealm(realm.copyToRealmOrUpdate(newRoom))
                } else roomCopy = realm.copyFromRealm(room ?: return@executeTransaction)
            }
            return roomCopy
        }
    }

    /**
     * Returns accessories of the room that are flagged showOnDashboard, sorted by ascending order.
     * The Realm is not closed here, so the results stay live and tied to the calling thread's
     * instance.
     */
    fun getSortedAccessories(roomID: String): List<Accessory> {
        val accessories = Realm.getDefaultInstance().where(Accessory::class.java)
            .equalTo("room.uuid", roomID)
            .equalTo("showOnDashboard", true)
            .sort("order", Sort.ASCENDING)
            .findAll()
        return accessories
    }

    /**
     * Clears the flag on every non-deleted room of every home, then sets it on roomID, all in one
     * transaction. For example, if roomID matches nothing, no room is left current.
     */
    fun changeCurrentRoom(roomID: String) {
        Realm.getDefaultInstance().use {
            it.executeTransaction { realm ->
                val rooms =
                    realm.where(Room::class.java)
                        .equalTo("deleted", false)
                        .findAll()
                val newCurrentRoom =
                    realm.where(Room::class.java)
                        .equalTo("uuid", roomID)
                        .findFirst()

                rooms.forEach { room ->
                    room.isCurrentRoom = false
                }
                newCurrentRoom?.let { room ->
                    room.isCurrentRoom = true
                }
            }
        }
    }

    /**
     * Moves the room's non-deleted accessories to its home's unpaired room, then flags the room
     * deleted. All of this runs in one coroutine transaction.
     */
    suspend fun deleteRoom(roomUuid: String) {
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { aSyncRealm: Realm ->
                val room =
                    aSyncRealm.where(Room::class.java)
                        .equalTo("uuid", roomUuid)
                        .findFirst()
                val accessories =
                    aSyncRealm.where(Accessory::class.java)
                        .equalTo("room.uuid", room?.uuid)
                        .equalTo("deleted", false)
                        .findAll()
                val unpairedRoom =
                    aSyncRealm.where(Room::class.java)
                        .equalTo("home.uuid", room?.home?.uuid)
                        .equalTo("unpairedRoom", true)
                        .equalTo("deleted", false)
                        .findFirst()

                // If the home has no non-deleted unpaired room, unpairedRoom is null and these
                // accessories are left with no room.
                accessories.forEach { accessory ->
                    //move it to default room
                    accessory.room = unpairedRoom
                }
                room?.setDeleted(true,true)
            }
        }
    }

    /**
     * Only renames the room; it does not check uniqueness. An unknown uuid changes nothing.
     */
    suspend fun changeRoomName(roomUuid: String, newName: String) {
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { aSynRealm: Realm ->
                val room =
                    aSynRealm.where(Room::class.java)
                        .equalTo("uuid", roomUuid)
                        .findFirst()
                room?.name = newName
            }
        }
    }

    /**
     * Turns the async transaction callbacks into a suspend result. The Realm is closed by hand in
     * both callbacks because use cannot span the async work. The caller gets the room's uuid on
     * success, or an empty string on error.
     */
    suspend fun createRoomAndSave(roomName: String) = suspendCoroutine<String> { cont ->
        var roomUuid: String? = null
        Realm.getDefaultInstance().let { r ->
            r.executeTransactionAsync({ realm ->
                val unpairedAccessories = realm.where(Accessory::class.java)
                    .equalTo("deleted",false)
                    .equalTo("home.uuid",HomeDAO.currentHomeID())
                    .findAll()
                // A non-deleted room with the same name in the current home is reused, and no new
                // room is made.
                var unpairedRoom = realm.where(Room::class.java)
                        .equalTo("name", roomName)
                        .equalTo("home.uuid", HomeDAO.currentHomeID())
                        .equalTo("deleted", false)
                        .findFirst()

                if (unpairedRoom == null) {

                    unpairedRoom = Room(roomName)
                    unpairedRoom.home = HomeDAO.currentHomeCopy()
                    realm.copyToRealmOrUpdate(unpairedRoom)

                    // Only a newly created room takes in the home's accessories, and only those
                    // with no room.
                    unpairedAccessories.forEach { accessory ->
                        if(accessory.room == null) {
                            accessory.room = unpairedRoom
                        }
                    }

                }


                // This is set on the transaction's thread and read in the success callback, after
                // the commit.
                roomUuid = unpairedRoom.uuid!!
            }, {
                r.close()
                cont.resume(roomUuid!!)
            }, {
                r.close()
                cont.resume("")
            })
        }
    }

    /**
     * Only the given room's order changes; keeping the other rooms' orders consistent is left to
     * the caller.
     */
    suspend fun newRoomOrder(order: Int, roomUuid: String) {
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { aSynRealm: Realm ->
                val room =
                    aSynRealm.where(Room::class.java)
                        .equalTo("uuid", roomUuid)
                        .findFirst()
                room?.order = order
            }
        }
    }

    /**
     * The new room is at order 0 in the current home. It is not flagged current or unpaired.
     */
    suspend fun createRoom(newRoomName: String) {
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { aSyncRealm: Realm ->
                val newRoom = Room(newRoomName)
                newRoom.order = 0
                newRoom.home = HomeDAO.currentHomeCopy()
                aSyncRealm.copyToRealmOrUpdate(newRoom)
            }
        }
    }

    /**
     * A homesSize of 0 marks the new home as the first one, which makes it current. The new room
     * becomes that home's current unpaired room at order 0.
     */
    suspend fun createRoomAndHome(
        newRoomName: String,
        text: String,
        homesSize: Int
    ) {
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { aSyncRealm: Realm ->
                val unpairedHome = Home(text, homesSize == 0)
                if (homesSize == 0)
                    unpairedHome.isCurrentHome = true

                val unpairedRoom =
                    Room(newRoomName)

                unpairedRoom.order = 0
                unpairedRoom.unpairedRoom = true
                unpairedRoom.home = unpairedHome
                unpairedRoom.isCurrentRoom = true
                // The home is written before the room that refers to it.
                aSyncRealm.copyToRealmOrUpdate(unpairedHome)
                aSyncRealm.copyToRealmOrUpdate(unpairedRoom)
            }
        }
    }

}
