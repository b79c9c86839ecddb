/*
 * Reads and writes Thread network records and the accessories linked to them in the default Realm
 * database. Most lookups open the default instance with use, query it, and return unmanaged copies
 * made with copyFromRealm, so results stay readable after the instance closes.
 * findThreadNetworkWithExtPanId and findOrCreatePrimaryThreadNetwork hand back managed objects
 * instead. Writes run in a transaction on the instance the method opened.
 * setThreadNetworkAsPrimaryNetwork clears isPrimary on every other network, and the primary
 * lookups read that flag.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import io.realm.RealmResults
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.ThreadNetwork

@Suppress("UNUSED")
object ThreadNetworkDAO {

    /**
     * Tag passed to JalnerelLog when deleteEeroThreadNetworks logs each deletion.
     */
    const val TAG = "ThreadNetworkDAO"

    /**
     * Looks up a network by uuid and returns an unmanaged copy, or null when no network has that
     * uuid. The copy is taken before use closes the instance.
     */
    @JvmStatic
    fun findThreadNetwork(uuid: String): ThreadNetwork? {
        var threadNetwork: ThreadNetwork? = null
        Realm.getDefaultInstance().use { realm ->
            threadNetwork = realm.where(ThreadNetwork::class.java).equalTo("uuid", uuid).findFirst()
            threadNetwork = threadNetwork?.let { realm.copyFromRealm(it) }
        }
        return threadNetwork
    }

    @JvmStatic
    fun setThreadNetworkAsPrimaryNetwork(uuid: String): ThreadNetwork? {
        var threadNetwork: ThreadNetwork? = null
        Realm.getDefaultInstance().use { realm ->
            threadNetwork = realm.where(ThreadNetwork::class.java).equalTo("uuid", uuid).findFirst()
            threadNetwork?.let {
                // Only runs when the uuid matched. An unknown uuid leaves every network's flag
                // unchanged and returns null.
                realm.executeTransaction {
                    // Mark the thread network as primary
                    threadNetwork!!.isPrimary = true
                    // The found object is already managed, so setting isPrimary inside the
                    // transaction updates the stored row. After this step and the loop below, only
                    // this network has isPrimary true.
                    realm.copyToRealmOrUpdate(threadNetwork)

                    // Mark all other thread networks as not primary
                    realm.where(ThreadNetwork::class.java)
                        .notEqualTo("uuid", uuid)
                        .findAll()
                        .forEach { otherThreadNetwork ->
                            otherThreadNetwork.isPrimary = false
                            realm.copyToRealmOrUpdate(otherThreadNetwork)
                        }
                }

                // Note: Must make copy from realm, as the threadNetwork var references an object we use and inside a Realm.
                // So it is unsafe to return the reference from this method as it will be used outside of this Realm that created it.
                threadNetwork = realm.copyFromRealm(it)
            }
        }
        return threadNetwork
    }

    @JvmStatic
    fun getThreadNetworks(): List<ThreadNetwork> {
        // Returns every stored network as unmanaged copies; an empty table gives an empty list.
        Realm.getDefaultInstance().use { realm ->
            val resultList = realm.where(ThreadNetwork::class.java).findAll()
            return realm.copyFromRealm(resultList)
        }
    }

    @JvmStatic
    fun getRoomsForThreadNetwork(): List<Room> {
        Realm.getDefaultInstance().use { realm ->
            return mutableListOf<Room>().run {
                // The room list is the receiver of run, so contains, add and the final
                // copyFromRealm all act on that list.
                val allAccessories =
                    realm.where(Accessory::class.java).equalTo("deleted", false).findAll()
                val accessories =
                    allAccessories.filter { !isAccessoryInDisabledUnknownJoiningState(it) }
                accessories.forEach { accessory ->
                    accessory.room?.let {
                        // Skips a room already added. A room shared by several accessories appears
                        // once, at the position of its first accessory in the results.
                        if (!contains(it)) {
                            add(it)
                        }
                    }
                }
                realm.copyFromRealm(this)
            }
        }
    }

    @JvmStatic
    fun getAccessoriesInRoomForThreadNetwork(room: Room): List<Accessory> {
        // Matches accessories by the linked room's uuid taken from the given room. Unlike
        // getRoomsForThreadNetwork, no thread role filter is applied here.
        Realm.getDefaultInstance().use { realm ->
            val accessories = realm.where(Accessory::class.java)
                .equalTo("deleted", false)
                .equalTo("room.uuid", room.uuid)
                .findAll()
            return realm.copyFromRealm(accessories)
        }
    }

    @JvmStatic
    fun getAccessoriesInAThreadNetwork(): List<Accessory> {
        // An accessory counts as in a network when its threadNetwork link has a uuid. Deleted
        // accessories are not excluded here.
        Realm.getDefaultInstance().use { realm ->
            val accessories = realm.where(Accessory::class.java)
                .isNotNull("threadNetwork.uuid")
                .findAll()
            return realm.copyFromRealm(accessories)
        }
    }

    @JvmStatic
    fun findPrimaryThreadNetwork(): ThreadNetwork? {
        Realm.getDefaultInstance().use { realm ->
            return realm.where(ThreadNetwork::class.java)
                .equalTo("isPrimary", true)
                .findFirst()
                ?.let { realm.copyFromRealm(it) }

            // Note: Returns an unmanaged copy; the Realm instance is closed on return.
        }
    }

    /**
     * The caller owns the Realm and must keep it open, and stay on its thread, while using the
     * result.
     */
    @JvmStatic
    fun findThreadNetworkWithExtPanId(
        extPanId: ByteArray,
        realm: Realm
    ): ThreadNetwork? {
        return realm.where(ThreadNetwork::class.java).equalTo("extPanId", extPanId).findFirst()

        // Note: Returns the managed object without copying from the given Realm.
    }

    @JvmStatic
    fun getAccessoryThreadNetworkByUuid(accessoryUuid: String?): ThreadNetwork? {
        // A null id returns before any Realm is opened.
        if (accessoryUuid == null) {
            return null
        }

        Realm.getDefaultInstance().use { realm ->
            val query = realm.where(Accessory::class.java)
                .equalTo("uuid", accessoryUuid)
                .equalTo("deleted", false)

            val foundAccessories = query.findAll()
            return getAccessoryThreadNetwork(realm, foundAccessories)
        }
    }

    @JvmStatic
    private fun getAccessoryThreadNetwork(
        realm: Realm,
        accessories: RealmResults<Accessory>
    ): ThreadNetwork? {
        if (accessories.isEmpty()) {
            return null
        }

        // A network is returned only if every matching accessory has one. For example, two matches
        // where one lacks a network give null, even though the other has one.
        if (accessories.all { it.threadNetwork != null }) {
            // Several accessories may match; the thread network of the last one is used.
            val threadNetwork = accessories.last()?.threadNetwork
            // The all check above guarantees the last element has a network, which is what makes
            // the !! hold.
            return realm.copyFromRealm(threadNetwork!!)
        }

        return null
    }

    @JvmStatic
    fun getAccessoryThreadNetworkByPairingId(accessoryPairingId: String?): ThreadNetwork? {
        if (accessoryPairingId == null) {
            return null
        }

        Realm.getDefaultInstance().use { realm ->
            val query = realm.where(Accessory::class.java)
                .equalTo("accessoryPairingId", accessoryPairingId)
                .equalTo("deleted", false)

            val foundAccessories = query.findAll()
            return getAccessoryThreadNetwork(realm, foundAccessories)
        }
    }

    @JvmStatic
    fun getBorderRouterPrimaryThreadNetwork(): ThreadNetwork? {
        // Keeps non-deleted accessories on the primary network whose characteristic strings
        // contain any listed substring, or that are unpaired. The group limits the OR to those
        // alternatives, so the earlier conditions still apply to every match.
        Realm.getDefaultInstance().use { realm ->
            val query = realm.where(Accessory::class.java)
                .equalTo("deleted", false)
                .isNotNull("threadNetwork.uuid")
                .equalTo("threadNetwork.isPrimary", true)
                .beginGroup() // Begin group for OR conditions
                .contains("services.characteristics.stringValue", "NL42")
                .or()
                .contains("services.characteristics.stringValue", "NL52")
                .or()
                .contains("services.characteristics.stringValue", "NL42E")
                .or()
                .contains("services.characteristics.stringValue", "NL46")
                .or()
                .contains("services.characteristics.stringValue", "NL59")
                .or()
                .equalTo("isPaired", false)
                .endGroup() // End group for OR conditions

            val borderRouterAccessories = query.findAll()

            // The thread network of the last matching border router accessory is returned.
            if (borderRouterAccessories.isNotEmpty()) {
                borderRouterAccessories.last()?.threadNetwork?.let { threadNetwork ->
                    return realm.copyFromRealm(threadNetwork)
                }
            }
        }
        // Reached when no accessory matches the query.
        return null
    }

    /**
     * Relinks every accessory whose current network has the same extPanId to the given network,
     * deleted accessories included. Accessories with no network are not touched.
     */
    @JvmStatic
    fun updateAccessoriesThreadNetwork(threadNetwork: ThreadNetwork) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                realm.where(Accessory::class.java)
                    .equalTo("threadNetwork.extPanId", threadNetwork.extPanId)
                    .findAll()
                    .forEach { accessory ->
                        accessory.threadNetwork = threadNetwork
                    }
            }
        }
    }

    @JvmStatic
    fun findOrCreatePrimaryThreadNetwork(): ThreadNetwork {
        // Unlike the other lookups, the result is not copied: the returned network is managed by
        // this instance.
        val realm = Realm.getDefaultInstance()
        var primaryThreadNetwork = realm.where(ThreadNetwork::class.java)
            .equalTo("isPrimary", true)
            .findFirst()
        // Fresh credentials are generated only when no primary exists. No other flag needs
        // clearing here, since no network was primary.
        if (primaryThreadNetwork == null) {
            realm.beginTransaction()
            primaryThreadNetwork = ThreadNetwork.generateNetworkCredentials()
            primaryThreadNetwork.isPrimary = true
            primaryThreadNetwork = realm.copyToRealmOrUpdate(primaryThreadNetwork)
            realm.commitTransaction()
        }
        return primaryThreadNetwork!!
    }

    /**
     * Compares role names. A null accessory or a null role yields a null name and falls through to
     * false.
     */
    fun isAccessoryInDisabledUnknownJoiningState(accessory: Accessory?) =
        when (accessory?.getThreadRole()?.name) {
            Accessory.ThreadRole.Joining.name,
            Accessory.ThreadRole.Disabled.name,
            Accessory.ThreadRole.Unknown.name -> {
                true
            }
            else -> false
        }

    fun deleteEeroThreadNetworks() {
        // Runs both passes in one transaction. It first deletes networks flagged isEeroNetwork,
        // then clears the link on accessories whose network is flagged.
        Realm.getDefaultInstance().use { it.executeTransaction { realm ->
            realm.where(ThreadNetwork::class.java)
                .findAll()
                .filter { threadNetwork ->
                    if (threadNetwork.isEeroNetwork) { true } else { false }
                }
                .forEach { eeroNetwork ->
                    JalnerelLog.d(TAG, "Deleting ${eeroNetwork.networkName}")
                    eeroNetwork.deleteFromRealm()
                }

            realm.where(Accessory::class.java)
                .findAll()
                .filter { accessory ->
                    if (accessory.threadNetwork != null && accessory.threadNetwork!!.isEeroNetwork) { true } else { false }
                }
                .forEach { accessory ->
                    JalnerelLog.d(TAG, "Removing ${accessory.threadNetwork} from ${accessory.name}")
                    // Only the link is cleared; the accessory itself is kept.
                    accessory.threadNetwork = null
                }
        } }
    }
}
