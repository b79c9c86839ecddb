/*
 * Syncs the schedule list reported for one accessory into Realm and offers small read and update
 * helpers for ScheduleSet and Schedule objects. parseScheduleString runs one async transaction. It
 * takes the sets and schedules already linked to the accessory as deletion candidates, upserts
 * each reported schedule and its set, and takes matched ones off the candidate lists. It then
 * deletes whatever is left and invokes the optional callback on success. The other methods open
 * the default Realm inside use, look objects up by uuid, and either return detached copies that
 * stay readable after the instance closes or change flags inside a transaction.
 */
package me.jalnerel.jalnerel.models.dao

import android.util.Log

import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import io.realm.Realm
import io.realm.RealmList

import java.util.Calendar

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Schedule
import me.jalnerel.jalnerel.models.ScheduleSet

object ScheduleDAO {

    /**
     * Parses the schedule list reported by a light panel and syncs it into Realm.
     */
    fun parseScheduleString(
        scheduleListString: String,
        accessoryUuid: String?,
        callback: (() -> Unit)? = null,
    ) {
        // Malformed JSON or a non-object root throws here, outside the try below, so the exception
        // reaches the caller and no transaction starts.
        val scheduleListJsonObject = JsonParser().parse(scheduleListString).asJsonObject

        // Without a "schedules" key nothing is read or deleted, and the callback is not invoked.
        if (!scheduleListJsonObject.has("schedules")) {
            JalnerelLog.d(
                "HubConnectionService",
                "loadSchedulesFromLightPanel read failed"
            )
            return
        }
        // use closes this instance once executeTransactionAsync has queued the work. The
        // transaction body gets its own instance as the shadowing realm parameter.
        val realm = Realm.getDefaultInstance()
        realm.use {
            // The arguments are the transaction, an onSuccess block that runs the callback, and a
            // null onError, so the callback runs only when the transaction commits.
            it.executeTransactionAsync({ realm ->
                JalnerelLog.d(
                    "HubConnectionService",
                    "loadSchedulesFromLightPanel read : $scheduleListString"
                )

                // Catching inside the transaction lets the body return normally. Writes made
                // before a NullPointerException or JsonParseException are committed, and the
                // callback still runs. Other exceptions escape the body, so nothing commits and
                // the callback is skipped.
                try {
                    // The JSON is parsed again because the background body has only the string.
                    val scheduleJSONArray = JsonParser()
                        .parse(scheduleListString)
                        .asJsonObject
                        .getAsJsonArray("schedules")

                    // The results are copied into a plain list so entries can be taken off without
                    // touching Realm. Every set linked to this accessory starts out marked for
                    // deletion.
                    val scheduleSetsToDelete = arrayListOf<ScheduleSet>().apply {
                        addAll(realm.where(ScheduleSet::class.java).equalTo("accessories.uuid", accessoryUuid).findAll())
                    }

                    // Every schedule stored for this accessory starts out marked for deletion
                    // until the payload reports it again.
                    val schedulesToDelete = arrayListOf<Schedule>().apply {
                        addAll(realm.where(Schedule::class.java).equalTo("accessoryUuid", accessoryUuid).findAll())
                    }
                    // This may be null. It is dereferenced with !! only when a new set must be
                    // created, and it is linked to an existing set only when present.
                    val accessory =
                        realm.where(Accessory::class.java).equalTo("uuid", accessoryUuid)
                            .equalTo("deleted", false).findFirst()


                    for (currentJsonElement in scheduleJSONArray) {
                        val currentJsonObject = currentJsonElement.asJsonObject
                        JalnerelLog.d(
                            "HubConnectionService",
                            "parsing $currentJsonObject"
                        )

                        // An entry counts only if set_id contains "--". Others are logged and
                        // skipped, so their stored schedules stay on the deletion list.
                        if (!currentJsonObject.has("set_id") || currentJsonObject.get("set_id").asString == null || !currentJsonObject.get("set_id").asString.contains("--")) {
                            Log.e(
                                "HubConnectionService",
                                "Invalid Schedule detected with uuid: ${currentJsonObject.get("set_id")}"
                            )
                            continue
                        }

                        // "S1--P9" gives ["S1","P9"]. "S1--" gives ["S1",""], and dropLastWhile
                        // trims that to ["S1"]. "A--B--C" gives three parts.
                        val setUUIDs =
                            currentJsonObject.get("set_id").asString.split("--".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()


                        var scheduleSet: ScheduleSet?

                        Log.e(
                            "HubConnectionService",
                            "Schedule with uuid: ${setUUIDs[0]} ${setUUIDs.getOrNull(1)}"
                        )

                        // The set is found by the first part alone, whichever accessory it already
                        // belongs to.
                        scheduleSet =
                            realm.where(ScheduleSet::class.java).equalTo("uuid", setUUIDs[0])
                                .findFirst()

                        if (scheduleSet == null) {
                            Log.e(
                                "HubConnectionService",
                                "Schedule with uuid: ${setUUIDs[0]} is null! Create new schedule set"
                            )
                            // If no undeleted accessory matches accessoryUuid, the !! throws a
                            // NullPointerException. The catch below then ends processing of the
                            // remaining entries.
                            scheduleSet = realm.copyToRealmOrUpdate(
                                ScheduleSet(
                                    accessory!!,
                                    currentJsonObject
                                )
                            )!!
                        } else {
                            Log.e(
                                "HubConnectionService",
                                "current Schedule Set: ${setUUIDs[0]} has ${scheduleSet.scheduleList?.size} schedules"
                            );
                            //update accessories if the the current one isnt in the list
                            if (accessory != null && scheduleSet.accessories?.any { existing -> existing.uuid == accessory.uuid } != true)
                                scheduleSet.accessories?.add(accessory)
                        }

                        //make sure we have an schedule id
                        if (setUUIDs.size == 2) {

                            // Only ids with exactly two parts store a schedule. Entries with one
                            // or three parts only create or link the set, and they leave that set
                            // on the deletion list.
                            var schedule = Schedule(accessoryUuid, currentJsonObject)

                            // A schedule already stored under this uuid is reported again, so it
                            // is taken off the deletion list before the upsert.
                            realm.where(Schedule::class.java).equalTo("uuid", schedule.getUuid()).findFirst()?.also {
                                JalnerelLog.d(
                                    "HubConnectionService",
                                    "Updating schedule: ${setUUIDs[1]}"
                                );
                                schedulesToDelete.remove(it)
                            } ?: JalnerelLog.d(
                                "HubConnectionService",
                                "Creating schedule: ${setUUIDs[1]}"
                            )

                            // Reassigning to the managed copy makes the list and the enabled
                            // checks below work on the stored object.
                            schedule = realm.copyToRealmOrUpdate(schedule)

                            if (scheduleSet.scheduleList == null) {
                                Log.e(
                                    "HubConnectionService",
                                    "create new scheduleList for scheduleSet ${scheduleSet.uuid}"
                                )
                                scheduleSet.scheduleList = RealmList()
                            }

                            // An enabled schedule turns the set on. The check below turns it off
                            // again when neither this schedule nor any in its list is enabled.
                            if (schedule.getScheduleEnabled() && !scheduleSet.getEnabled())
                                scheduleSet.setEnabled(true)
                            //update the enableStatus of the appearance set
                            //if all schedules are disabled, then the appearance set is also disabled
                            if (scheduleSet.getEnabled()) {

                                // For example, a set that is enabled, a list whose schedules are
                                // all disabled and an incoming disabled schedule together switch
                                // the set off.
                                scheduleSet.scheduleList?.let {deviceSchedule ->
                                    if (!deviceSchedule.any { it.getScheduleEnabled() } && !schedule.getScheduleEnabled())
                                        scheduleSet.setEnabled(false)

                                }

                            }
                            // Dropping any entry with the same accessory and aurora schedule id
                            // before adding keeps one entry per pair. A repeated report replaces
                            // the old entry instead of duplicating it.
                            scheduleSet.scheduleList?.removeAll {
                                it.getAccessoryUuid() == accessoryUuid && it.getAuroraScheduleId() == schedule.getAuroraScheduleId()
                            }
                            scheduleSet.scheduleList?.add(schedule)
                            // Labels are recomputed after the list and the enabled flag change, so
                            // they reflect both.
                            scheduleSet.updateLabels()

                            Log.e(
                                "HubConnectionService",
                                "scheduleSet ${scheduleSet.uuid} updated to a size of ${scheduleSet.scheduleList?.size}"
                            )

                            // The set is taken off the deletion list only after a schedule has
                            // been attached to it.
                            realm.copyToRealmOrUpdate(scheduleSet)
                            //remove the schedule set from removal list so that it is not deleted
                            scheduleSetsToDelete.removeAll { aScheduleSet -> aScheduleSet.uuid == scheduleSet.uuid }
                        }
                    }
                    // What remains is every schedule stored for this accessory that no valid
                    // two-part entry matched in this payload.
                    if (schedulesToDelete.size > 0) {
                        JalnerelLog.d(
                            "HubConnectionService",
                            "Removing Schedules no longer on Aurora"
                        )

                        for (schedule in schedulesToDelete) {
                            schedule.deleteFromRealm()
                        }
                    }
                    // These sets are deleted whole, even if other accessories are linked to them.
                    // Schedules in their lists are removed only through the schedule list above.
                    if (scheduleSetsToDelete.size > 0) {
                        JalnerelLog.d(
                            "HubConnectionService",
                            "Removing SchedulesSets no longer on Aurora"
                        )

                        for (scheduleSet in scheduleSetsToDelete) {
                            scheduleSet.deleteFromRealm()
                        }
                    }

                } catch (nullPointerException: NullPointerException) {
                    Log.e(
                        "HubConnectionService",
                        nullPointerException.toString()
                    )
                } catch (jsonException: JsonParseException) {
                    Log.e(
                        "HubConnectionService",
                        jsonException.toString()
                    )
                }
            }, {
                // Runs only after a successful commit, as onSuccess of the async transaction.
                callback?.invoke()
            }, null)
        }
    }

    /**
     * Returns a detached copy, so the result stays readable after use closes the instance. Returns
     * null when no set has this uuid.
     */
    fun findScheduleSetCopyFromUUID(uuid: String): ScheduleSet? {

        return Realm.getDefaultInstance().use { realm ->
            realm.where(ScheduleSet::class.java).equalTo("uuid", uuid).findFirst()?.let {
                realm.copyFromRealm(it)
            }
        }
    }

    /**
     * Synchronous. apply returns the managed set, so updateLabels runs after the flag change
     * within the same transaction. An unknown uuid changes nothing.
     */
    fun setScheduleSetEnabled(uuid: String, enabled: Boolean) {
        Realm.getDefaultInstance().use {
            it.executeTransaction { realm ->
                realm.where(ScheduleSet::class.java).equalTo("uuid", uuid).findFirst()?.apply {
                    this.setEnabled(enabled)
                }?.updateLabels()
            }
        }
    }

    /**
     * Same as setScheduleSetEnabled but queued. The call returns before the write, and no
     * completion is reported.
     */
    fun setScheduleSetEnabledAsync(uuid: String, enabled: Boolean) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync { realm ->
                realm.where(ScheduleSet::class.java).equalTo("uuid", uuid).findFirst()?.apply {
                    this.setEnabled(enabled)
                }?.updateLabels()
            }
        }
    }


    /**
     * Sets the start date, then the enabled flag, on one schedule in a single queued transaction.
     * An unknown uuid does nothing.
     */
    fun setScheduleTimeAndEnabled(uuid: String, calendar: Calendar, enabled: Boolean) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync { realm ->
                realm.where(Schedule::class.java).equalTo("uuid", uuid).findFirst()?.apply {
                    this.setStartDate(calendar)
                }?.apply {
                    this.setEnabled(enabled)
                }
            }
        }
    }

    /**
     * Changes only the schedule's flag. Its set's enabled state and labels are not recomputed
     * here.
     */
    fun setScheduleEnabled(uuid: String, enabled: Boolean) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync { realm ->
                realm.where(Schedule::class.java).equalTo("uuid", uuid).findFirst()?.apply {
                    this.setEnabled(enabled)
                }
            }
        }
    }

    /**
     * Filters sets by the home id HomeDAO.currentHomeID() returns and detaches the whole result,
     * so the list outlives the closed instance.
     */
    fun scheduleSetsCopyForCurrentHome(): List<ScheduleSet> = Realm.getDefaultInstance().use {
        realm ->
            realm.where(ScheduleSet::class.java).equalTo("home.uuid", HomeDAO.currentHomeID()).findAll()?.let {
                realm.copyFromRealm(it)
            } ?: listOf()
    }

    /**
     * Detaches the set with this uuid, or returns null if none. The return inside use still closes
     * the instance.
     */
    fun scheduleSetsCopyForUUID(uuid: String?):ScheduleSet? {
        Realm.getDefaultInstance().use { realm ->
            return realm.where(ScheduleSet::class.java).equalTo("uuid", uuid).findFirst()?.let {
                realm.copyFromRealm(it)
            }
        }
    }


    /**
     * The schedules in the set's list are deleted before the set itself, because deleting the set
     * alone would leave those Schedule objects stored. Both happen in one transaction call.
     */
    suspend fun deleteOldScheduleSet(uuid: String?) {
        Realm.getDefaultInstance().use {
            realm ->
            realm.executeTransactionCoroutine { realm ->
                realm.where(ScheduleSet::class.java).equalTo("uuid", uuid).findFirst()?.apply {
                    this.scheduleList?.deleteAllFromRealm()
                }?.deleteFromRealm()
            }
        }
    }

}
