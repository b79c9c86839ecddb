/*
 * Gathers the app's Realm operations on Accessory records. Fixed lookups map an accessory type to
 * model numbers, icon and name resources. The remaining methods open the default Realm, query by
 * uuid, name, serial or cloud id, and change or remove the matches inside a transaction. Most
 * writers queue work with executeTransactionAsync and return before it commits, while the suspend
 * variants resume their caller from the success or error callback. Deletion always goes through
 * executeDelete, which clears an accessory's dependent records and then deletes or flags the
 * accessory and any records that share its hardware serial.
 */
package me.jalnerel.jalnerel.models.dao

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.Schedule
import me.jalnerel.jalnerel.models.ScheduleSet
import me.jalnerel.jalnerel.models.SimpleScene

/**
 * Methods that touch the database open their own default Realm instance. The exceptions are
 * executeDelete and findAllWithSameHardware, which work inside a Realm and transaction that the
 * caller supplies.
 */
object AccessoryDAO {

    /**
     * Tag passed to JalnerelLog. qualifiedName is typed as a nullable String.
     */
    internal val TAG = AccessoryDAO::class.qualifiedName

    /**
     * A type can list several model numbers, and one model number can appear under more than one
     * type. For example, NL45 is listed under both ESSENTIALS and A19, and NL22 under both AURORA
     * and RHYTHM, so a lookup from model number back to type is not unique. A null or unlisted
     * type gives an empty list.
     */
    fun modelNumberFromType(type: Accessory.TYPE?): List<String> {

        return when (type) {
            Accessory.TYPE.AURORA -> listOf(
                    "NL22"
            )
            Accessory.TYPE.CANVAS -> listOf(
                    "NL29"
            )
            Accessory.TYPE.ULP -> listOf(
                    "NL42"
            )
            Accessory.TYPE.ELEMENTS -> listOf(
                    "NL42E",
                    "NL52"
            )
            Accessory.TYPE.ESSENTIALS -> listOf(
                    "NL45",
                    "NL55"
            )
            Accessory.TYPE.A19 -> listOf(
                    "NL45"
            )
            Accessory.TYPE.LIGHT_STRIPS -> listOf(
                    "NL55"
            )
            Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> listOf(
                "NL62"
            )
            Accessory.TYPE.LINES -> listOf(
                    "NL59"
            )
            Accessory.TYPE.RHYTHM -> listOf(
                    "NL22"
            )
            else -> listOf()
        }
    }

    /**
     * AURORA and RHYTHM share one icon. Any type not listed in this when returns null, so callers
     * need their own fallback.
     */
    @DrawableRes
    fun imageResFromType(type: Accessory.TYPE): Int? {
        return when (type) {
            Accessory.TYPE.AURORA, Accessory.TYPE.RHYTHM -> R.drawable.ic_light_panels
            Accessory.TYPE.CANVAS -> R.drawable.ic_canvas
            Accessory.TYPE.ULP -> R.drawable.ic_shapes
            Accessory.TYPE.ELEMENTS -> R.drawable.ic_elements
            Accessory.TYPE.A19 -> R.drawable.ic_a19
            Accessory.TYPE.LIGHT_STRIPS -> R.drawable.ic_light_strip
            Accessory.TYPE.REMOTE -> R.drawable.ic_remote
            Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> R.drawable.ic_secretlab_magrgb
            Accessory.TYPE.LINES -> R.drawable.ic_lines
            else -> null
        }
    }

    /**
     * Uses the same type grouping as imageResFromType. REMOTE gets a name here even though
     * modelNumberFromType returns an empty list for it.
     */
    @StringRes
    fun productNameFromType(type: Accessory.TYPE): Int? {
        return when (type) {
            Accessory.TYPE.AURORA, Accessory.TYPE.RHYTHM -> R.string.lightPanels
            Accessory.TYPE.CANVAS -> R.string.canvas
            Accessory.TYPE.ULP -> R.string.shapes
            Accessory.TYPE.ELEMENTS -> R.string.elements
            Accessory.TYPE.A19 -> R.string.a19
            Accessory.TYPE.LIGHT_STRIPS -> R.string.light_strip
            Accessory.TYPE.REMOTE -> R.string.remote
            Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> R.string.secretlab
            Accessory.TYPE.LINES -> R.string.lines
            else -> null
        }
    }

    /**
     * Only one type has a secondary name, and every other type returns null.
     */
    @StringRes
    fun productSubNameFromType(type: Accessory.TYPE): Int? {
        return when (type) {
            Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> R.string.magrgb
            else -> null
        }
    }

    /**
     * True when no accessory has exactly this name. The match is case-sensitive and covers every
     * home, including records flagged deleted, since the query has no home or deleted filter.
     */
    fun isNameUnique(name: String): Boolean {
        Realm.getDefaultInstance().use {
            val list = it.where(Accessory::class.java)
                .equalTo("name", name).findAll()
            // findAll returns a result list rather than null, so in practice this is the emptiness
            // check.
            return list.isNullOrEmpty()
        }
    }

    /**
     * Looks only at the current home, and only at records shown on the dashboard and not flagged
     * deleted. With no sort applied, "first" follows Realm's result order. Returns null when
     * nothing matches.
     */
    fun getLastDashboardDeviceCopy(): Accessory? {
        Realm.getDefaultInstance().use {
            val accessory = it.where(Accessory::class.java)
                .equalTo("home.uuid", HomeDAO.currentHomeID())
                .equalTo("showOnDashboard", true)
                .equalTo("deleted", false)
                .findFirst() ?: return null

            // copyFromRealm detaches the object so it stays readable after the use block closes
            // this Realm instance. A managed object would be invalid once the instance closes.
            return it.copyFromRealm(accessory)
        }
    }

    /**
     * Clears isReachable on every accessory in every home. The method returns before the
     * background transaction commits.
     */
    fun setAllUnreachable() {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync {
                it.where(Accessory::class.java).findAll().forEach {
                    it.isReachable = false
                }
            }
        }
    }

    /**
     * Limited to accessories that have a cloudDeviceID. Accessories without one keep their current
     * isMQTTConnected value.
     */
    fun setAllMQTTUnreachable() {
        JalnerelLog.d(TAG,"setAllMQTTUnreachable")
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync {
                realm ->

                    realm.where(Accessory::class.java)
                        .isNotNull("cloudDeviceID")
                        .findAll()
                        .forEach {
                            it.isMQTTConnected = false
                        }

            }
        }
    }

    /**
     * Unlike the neighbouring setters, this runs synchronously and blocks the calling thread until
     * SetAllReachableTransaction finishes. Note that the arguments reach its constructor in the
     * order id, reachable.
     */
    fun setAllReachable(reachable: Boolean, accessoryId: String) {
        Realm.getDefaultInstance().use {
            it.executeTransaction(SetAllReachableTransaction(accessoryId, reachable))
        }
    }

    /**
     * The uuid is matched ignoring case, so records whose uuids differ only in case are all
     * updated.
     */
    fun setMQTTConnected(connected: Boolean, accessoryUUID: String) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync {
                it.where(Accessory::class.java)
                    .equalTo("uuid", accessoryUUID, Case.INSENSITIVE)
                    .findAll()
                    .forEach {
                        it.isMQTTConnected = connected
                    }
            }
        }
    }

    /**
     * An accessory matches if any characteristic in any of its services has a string value equal
     * to the serial, ignoring case. The match is not limited to one kind of characteristic, and
     * every matching accessory is marked provisioned.
     */
    fun setAccessoryProvisioned(mSerialNumber: String) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync {
                it.where(Accessory::class.java)
                        .equalTo("services.characteristics.stringValue", mSerialNumber, Case.INSENSITIVE)
                        .findAll()
                        .forEach {
                            it.isProvisioned = true
                        }
            }
        }
    }

    /**
     * Both limits are written in the same transaction, so a reader never sees one updated without
     * the other.
     */
    fun setMaxMinBrightness(deviceUUID: String?, min: Int, max: Int) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync {
                it.where(Accessory::class.java).equalTo("uuid", deviceUUID, Case.INSENSITIVE).findAll().forEach {
                    it.userMaxBrightness = max
                    it.userMinBrightness = min
                }
            }
        }
    }

    /**
     * Keeps the record with accessoryUUID and queues a hard delete of every other accessory whose
     * characteristic value equals the serial (case-sensitive). Returns the number of matches
     * including the kept one. For example, two records with serial X, one of them accessoryUUID,
     * give 2 and queue one delete. A null serial returns 0 without querying.
     */
    fun checkAndDeleteDuplicate(serialNumCharacteristic: Characteristic, accessoryUUID: String, context: Context): Int {
        Realm.getDefaultInstance().use {
            if (serialNumCharacteristic.stringValue == null) {
                return 0
            }
            val accessoriesRealmResults: RealmResults<Accessory> = it.where(Accessory::class.java)
                .equalTo("services.characteristics.stringValue", serialNumCharacteristic.stringValue)
                .findAll()

            for (accessory in accessoriesRealmResults) {
                if(accessoryUUID != accessory.uuid) {
                    // Each delete runs in its own queued async transaction, so none of them has
                    // committed when the count below is read.
                    deleteAsync(accessory.uuid ?: "", context, true)
                }
            }
            return accessoriesRealmResults.size

        }
    }

    /**
     * Recomputes showOnDashboard for every accessory: it is true exactly for essentials or
     * light-panel devices, and is written only when it differs. The callback runs only on success.
     * On failure the error is logged and the callback is never called.
     */
    fun updateShowOnDashboard(callback: (() -> Unit)? = null) {

        Realm.getDefaultInstance().use {

            it.executeTransactionAsync(
                { realm ->

                    val accessoryRealmResults: RealmResults<Accessory> = realm.where(Accessory::class.java)
                        .findAll()

                    for (accessory in accessoryRealmResults) {

                        // A device that is neither essentials nor a light panel ends up hidden,
                        // even if it was shown before.
                        val accessoryShouldShow = accessory.isEssentials || accessory.isLightPanel
                        if (accessory.showOnDashboard != accessoryShouldShow) {
                            accessory.showOnDashboard = accessoryShouldShow
                        }
                    }
                }
                ,{
                    callback?.invoke()
                }
                ,{
                    error->
                        JalnerelLog.d(TAG, "ERROR UPDATING DASHBOARD - ${error.message}")
                        error.printStackTrace()
                }
            )
        }
    }

    /**
     * Room fixing for the current home is handed to AccessoryUtils inside the background
     * transaction, with defaultRoomName passed through unchanged.
     */
    fun updateRooms(defaultRoomName: String, callback: (() -> Unit)? = null) {

        Realm.getDefaultInstance().use {

            it.executeTransactionAsync(

                { realm ->

                    val homeUuid = HomeDAO.currentHomeID()

                    // Returning early only ends the transaction body. The empty transaction still
                    // commits, so the success callback fires even though nothing changed.
                    if (homeUuid.isNullOrEmpty()) {
                        JalnerelLog.d(TAG, "NO HOME UUID TO PATCH ROOMS.")
                        return@executeTransactionAsync
                    }

                    AccessoryUtils.updateAccessoriesForHome(homeUuid, defaultRoomName, realm)
                },
                {
                    callback?.invoke()
                },
                {
                    error ->
                    JalnerelLog.d(TAG, "ERROR UPDATING ROOMS - ${error.message}")
                    error.printStackTrace()
                }
            )
        }
    }

    /**
     * Exact, case-sensitive uuid match. Every match is renamed.
     */
    suspend fun renameAndSave(uuid: String, name: String) {

        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { realm ->
                realm.where(Accessory::class.java).equalTo("uuid", uuid).findAll().forEach { accessory ->
                    accessory.name = name
                }
            }
        }
    }

    /**
     * Fire-and-forget version of renameAndSave with the same exact uuid match. It returns before
     * the rename commits, so a read straight afterwards may still see the old name.
     */
    fun renameAndSaveAsync(uuid: String, name: String) {

        Realm.getDefaultInstance().use {

            it.executeTransactionAsync { realm ->
                realm.where(Accessory::class.java).equalTo("uuid",uuid).findAll().forEach {
                    accessory->
                    accessory.name = name
                }
            }
        }
    }

    /**
     * Suspends until the room change commits or fails, then resumes with true or false. The
     * continuation is also handed to ChangeRoomTransaction. Resuming a continuation twice throws
     * IllegalStateException, so each call must resume exactly once.
     */
    suspend fun changeRoomAndSave(uuid: String, newRoomUUID: String) = suspendCoroutine<Boolean> {
        continuation ->
            Realm.getDefaultInstance().use {

                it.executeTransactionAsync (

                    {
                        ChangeRoomTransaction(continuation, newRoomUUID, uuid).execute(it)
                    },
                    {
                        // Realm delivers this callback on the thread that started the transaction,
                        // after the commit.
                        continuation.resume(true)
                    },
                    { error ->
                        error.printStackTrace()
                        continuation.resume(false)
                    })
            }
        }

    /**
     * Queues executeDelete in a background transaction and returns at once. The given context is
     * captured by that background work.
     */
    fun deleteAsync(accessoryUUID: String, context: Context?, hardDelete: Boolean) {

        Realm.getDefaultInstance().use {

            it.executeTransactionAsync {
                executeDelete(it, accessoryUUID, context, hardDelete)
            }
        }
    }

    /**
     * When the context is a ServiceBoundActivity, two steps happen before the database delete. The
     * device's MQTT subscription is dropped, and the write controller is asked to write the paired
     * state as false. Both steps use detached copies of the record. Any other context, or null,
     * skips straight to the database delete.
     */
    suspend fun delete(accessoryUUID: String, context: Context?, hardDelete: Boolean) {

        if (context is ServiceBoundActivity) {
            val liveAccessoryCopyWrapper = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUUID)
            liveAccessoryCopyWrapper?.let {
                liveAccessoryCopy ->
                context.service?.mqttController?.unSubscribeToMQTTForDevice(liveAccessoryCopy)
            }

            // A second lookup supplies the copy for the paired-state write. Both steps are skipped
            // when no accessory has this uuid, because the finder then gives null.
            val liveAccessoryCopy = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUUID)
            liveAccessoryCopy?.let { accessory ->
                context.service?.writeController?.writeAccessoryPaired(accessory, false)
            }
        }

        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine(
                    { realm ->
                        executeDelete(realm, accessoryUUID, context, hardDelete)
                    },
                    {
                    })
            }
    }

    /**
     * Removes one accessory and the records that depend on it, using the Realm and transaction the
     * caller already has open; it writes, so it needs that transaction. The uuid match is
     * case-sensitive and only the first match is handled. A missing uuid returns without any
     * change. hardDelete chooses between removing the accessory and flagging it deleted.
     */
    internal fun executeDelete(realm: Realm, accessoryUUID: String, context: Context?, hardDelete: Boolean) {

        // Counts the cleanup branches taken below. Any value above zero triggers the action-set
        // pass near the end.
        var i = 0
        val accessory = realm.where(Accessory::class.java).equalTo("uuid", accessoryUUID).findFirst() ?: return

        // For hubs, and for light panels with a pairing id, the stored long-term public key is
        // removed. It is keyed by the pairing id's UTF-8 bytes. Without a context the key is left
        // in place.
        if (accessory.isHub || (accessory.isLightPanel && accessory.accessoryPairingId != null)) {
            accessory.accessoryPairingId?.let { accessoryAPID ->
                context?.let {
                    HomekitUtils.removeAccessoryLongTermPublicKey(accessoryAPID.toByteArray(), context)
                }
            }
        }

        val accessoryPaired = accessory.isPaired()
        val cloudDeviceIDForPair = accessory.cloudDeviceID
        // For an unpaired accessory with a cloud id, the text before the first ':' is treated as
        // the serial, and actions saved under that unpaired serial are deleted.
        if(!accessoryPaired && cloudDeviceIDForPair != null) {

            // dropLastWhile removes trailing empty pieces. For example, "AB:9" gives ["AB","9"],
            // so the serial is "AB", while ":9" gives an empty first piece, so the check below
            // skips the action delete.
            val cloudDeviceIdArray = cloudDeviceIDForPair.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val actionUnpairedSerialNumberToDelete = cloudDeviceIdArray[0]

            if(actionUnpairedSerialNumberToDelete.isNotEmpty()) {
                realm.where(Action::class.java)
                    .equalTo("unpairedSerial",actionUnpairedSerialNumberToDelete).findAll().deleteAllFromRealm()
                i++
            }
        }

        // Light panels lose their animations, basic animations, actions and schedules. Their
        // schedule sets and paired remotes are then adjusted.
        if (accessory.isLightPanel) {

            val animationKitRealmResults = realm.where(Animation::class.java)
                .equalTo("accessoryUuid", accessoryUUID)
                .findAll()

            // Palettes and their colours are deleted first because Realm does not cascade deletes
            // to linked objects. Deleting only the animations would leave those objects behind.
            for (animation in animationKitRealmResults) {
                animation.palette?.colours?.deleteAllFromRealm()
                animation.palette?.deleteFromRealm()
            }
            animationKitRealmResults.deleteAllFromRealm()

            // BasicAnimation links to the accessory through a field named uuid, not accessoryUuid.
            val basicAnimationKitRealmResults = realm.where(BasicAnimation::class.java)
                .equalTo("uuid", accessoryUUID)
                .findAll()

            for (animation in basicAnimationKitRealmResults) {
                animation.palette?.colours?.deleteAllFromRealm()
                animation.palette?.deleteFromRealm()
            }
            basicAnimationKitRealmResults.deleteAllFromRealm()


            ActionDAO.deleteAllFromAccessory(accessory, realm)

            val scheduledRealmResults = realm.where(Schedule::class.java)
                .equalTo("accessoryUuid", accessoryUUID)
                .findAll()

            scheduledRealmResults.deleteAllFromRealm()

            // Schedule sets that include this accessory are checked after its schedules are gone.
            // A set with no schedules left is deleted and the others get their labels recomputed.
            // A null scheduleList compares unequal to 0, so that set takes the updateLabels path.
            val scheduledSetRealmResults = realm.where(ScheduleSet::class.java)
                .equalTo("accessories.uuid", accessoryUUID)
                .findAll()

            for (scheduledSet in scheduledSetRealmResults) {
                if (scheduledSet.scheduleList?.size == 0) {
                    scheduledSet.deleteFromRealm()
                } else {
                    scheduledSet.updateLabels()
                }
            }

            // Unpair all paired remotes.
            for (remoteUuid in accessory.pairedRemoteUuids?.toList() ?: listOf()) {

                // The loop runs over a copy of pairedRemoteUuids because removeRemote acts on the
                // same accessory while the loop runs. A remote is deleted only when no pairing ids
                // remain on it, so a remote still paired to another accessory is kept.
                realm.where(Remote::class.java).equalTo("uuid", remoteUuid).findFirst()?.let {

                    accessory.removeRemote(it)

                    if (it.pairedAccessoryPairingIdsList.size == 0 ) {
                        it.deleteFromRealm()
                    }
                }
            }

            i++

            if (context != null && context is ServiceBoundActivity) {
                // The cached animation entry for this device is removed. The queue clears that
                // follow take no device argument, so they are not scoped to this accessory.
                val service = context.service
                service?.aurorasGottenAnimations?.remove(accessoryUUID)
                context.service?.writeController?.clearQueuedWrites()
                context.service?.writeController?.clearQueuedReads()
            }

        } else if (accessory.isEssentials) {

            // Essentials devices lose their simple scenes and basic animations, each with its
            // palette and colours first, and then their actions.
            val simpleSceneRealmResults = realm.where(SimpleScene::class.java)
                    .equalTo("accessoryUuid", accessoryUUID)
                    .findAll()

            for (scene in simpleSceneRealmResults) {
                scene.palette?.colours?.deleteAllFromRealm()
                scene.palette?.deleteFromRealm()
            }
            simpleSceneRealmResults.deleteAllFromRealm()

            val basicAnimationKitRealmResults = realm.where(BasicAnimation::class.java)
                    .equalTo("uuid", accessoryUUID)
                    .findAll()

            for (animation in basicAnimationKitRealmResults) {
                animation.palette?.colours?.deleteAllFromRealm()
                animation.palette?.deleteFromRealm()
            }
            basicAnimationKitRealmResults.deleteAllFromRealm()

            ActionDAO.deleteAllFromAccessory(accessory, realm)
            i++

        }

        // Services are removed for every accessory type. Each service deletes its characteristics
        // first, and the list's objects are removed only when the list is managed, because an
        // unmanaged list holds no stored rows.
        val serviceRealmResults = accessory.services
        serviceRealmResults?.let {
            for (service in serviceRealmResults) {
                service.deleteCharacterstics()
            }
            if (serviceRealmResults.isManaged()) {
                serviceRealmResults.deleteAllFromRealm()
            }
        }

        // clean up actionssets that have no actions
        if (i > 0) {
            // Only action sets not already flagged deleted are checked. A set with no actions left
            // is flagged deleted, and every other set gets its paired flag recomputed from its
            // remaining actions.
            val actionSets = realm.where(ActionSet::class.java).equalTo("deleted", false).findAll()
            for (actionSet in actionSets) {
                val actions = actionSet.actions
                if (actions.isNullOrEmpty()) {
                    actionSet.setDeleted(true, true)
                } else {
                    // an action set counts as paired only if none of its actions is unpaired
                    val numberOfPairedActions = actions.where().equalTo("isPaired", false).findFirst()
                    // null here means no action has isPaired false. For example, three paired
                    // actions give true, while one unpaired action among them gives false.
                    val wasActionSetPaired = numberOfPairedActions == null;
                    actionSet.setIsPaired(wasActionSetPaired);
                }
            }
        }
        // Both values are read before the delete below, because a removed Realm object can no
        // longer be read. For example, a cloud id of "AB:9" gives "AB", and a null cloud id gives
        // null.
        val cloudDeviceIDComponent = accessory.cloudDeviceID?.split(":".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(0)
        // This is the same condition as the earlier action cleanup: the accessory is unpaired and
        // has a cloud id.
        val hardwareWasDeleted = !accessory.isPaired() && accessory.cloudDeviceID != null

        if (hardDelete) {
            accessory.deleteFromRealm()

            // Accessories whose cloudDeviceID equals the serial or starts with the serial and ':'
            // are removed. For example, serial "AB" matches "AB:9" but not "XAB:9".
            if (hardwareWasDeleted && !cloudDeviceIDComponent.isNullOrEmpty()) {
                //Find all the accessories with the same Cloud Device ID and Delete them
                val findAllHardwareWithSameCloudDeviceID = findAllWithSameHardware(realm, cloudDeviceIDComponent)
                findAllHardwareWithSameCloudDeviceID.deleteAllFromRealm()
            }
        } else {
            // The same match is used here, but the matching accessories are only flagged
            // deleted instead of removed.
            accessory.setDeleted(true, true)
            //Find all the accessories with the same Cloud Device ID and Delete them
            if (hardwareWasDeleted && !cloudDeviceIDComponent.isNullOrEmpty()) {
                val findAllHardwareWithSameCloudDeviceID = findAllWithSameHardware(realm, cloudDeviceIDComponent)
                for (accessoryCopy in findAllHardwareWithSameCloudDeviceID) {
                    accessoryCopy.setDeleted(true, true)
                }
            }
        }
    }

    /** Accessories whose cloudDeviceID is the serial, or the serial, ':' and an instance id. */
    private fun findAllWithSameHardware(realm: Realm, serial: String) = realm.where(Accessory::class.java)
            .beginGroup()
            .equalTo("cloudDeviceID", serial)
            .or()
            .beginsWith("cloudDeviceID", "$serial:")
            .endGroup()
            .findAll()

    /**
     * Suspends until MergeUnpairedAsyncTransaction commits or fails. It resumes with the same uuid
     * in both cases, so the result does not tell the caller which happened. The instance is kept
     * open until one of the callbacks runs, and both the success and the error path close it.
     */
    suspend fun mergeUnpaired(accessoryUUID: String) = suspendCoroutine<String> { continuation ->
        Realm.getDefaultInstance().let { r ->
            r.executeTransactionAsync({ realm ->
                MergeUnpairedAsyncTransaction(accessoryUUID).execute(realm)
            }, {
                r.close()
                // The caller resumes only after the commit has happened.
                continuation.resume(accessoryUUID)
            }, { error ->
                r.close()
                // On failure the error is only logged, and the caller continues as if the merge
                // had finished.
                JalnerelLog.e(TAG, "Merge unpaired failed: $error")
                continuation.resume(accessoryUUID)
            })
        }
    }

    /**
     * Same merge as mergeUnpaired, without waiting. It returns as soon as the transaction is
     * queued.
     */
    fun mergeUnpairedAsync(accessoryUUID: String) {
        Realm.getDefaultInstance().use { realm->
            realm.executeTransactionAsync {
                MergeUnpairedAsyncTransaction(accessoryUUID).execute(it)
            }
        }

    }

    /**
     * Stores the layout text on the first accessory whose uuid matches ignoring case. If nothing
     * matches, nothing is written.
     */
    fun saveLayoutCache(uuid: String, layout: String) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync {
                realm ->
                realm.where(Accessory::class.java).equalTo("uuid", uuid, Case.INSENSITIVE).findFirst()?.run {
                    cachedLayoutData = layout
                }
            }
        }
    }

    /**
     * Same lookup as saveLayoutCache, but it stores the rotation value.
     */
    fun saveLayoutRotation(uuid: String, rotation: Int) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync {
                realm ->
                realm.where(Accessory::class.java).equalTo("uuid", uuid, Case.INSENSITIVE).findFirst()?.run {
                    cachedLayoutRotation = rotation
                }
            }
        }
    }

    fun logAndClearSession() {
        // This instance is closed by hand rather than through use. The queued transaction logs and
        // resets every accessory's session counters on its own background Realm.
        val realm = Realm.getDefaultInstance()

        realm.executeTransactionAsync(LogAndClearSessionTransaction)

        realm.close()
    }

    /**
     * Unlike most lookups here, the uuid match is case-sensitive. The flag stays off for devices
     * without the sensor feature.
     */
    fun writeBrightnessSensorEnabled(uuid: String?, enabled: Boolean) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync {
                realm ->
                realm.where(Accessory::class.java)
                        .equalTo("uuid",uuid)
                        .findAll()
                        .forEach {
                            it.setIsBrightnessSensorEnabled(enabled)
                }
            }
        }
    }

    /**
     * Synchronous, unlike most setters here, so every accessory's isUpdating flag is already false
     * when the call returns.
     */
    fun markAllAsNotUpdating() {
        Realm.getDefaultInstance().use {
            it.executeTransaction {realm ->
                realm.where(Accessory::class.java).findAll().forEach {
                    it.isUpdating = false
                }
            }
        }
    }
}
