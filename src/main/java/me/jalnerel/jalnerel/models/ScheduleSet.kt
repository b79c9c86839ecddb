/*
 * A Realm-persisted group of per-accessory schedules that appears as one schedule card, together
 * with the cached card labels for time, repeat, effect and device count. A set is built empty,
 * from an existing uuid, or from one accessory's JSON schedule entry. Assigning scheduleList
 * recomputes every label from the schedules and accessories. The set also turns its schedules into
 * JSON arrays per accessory, and it can drop an accessory or delete itself through asynchronous
 * Realm transactions that find the managed copy by uuid.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.DayOfWeekPicker
import me.jalnerel.jalnerel.models.dao.HomeDAO
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Represents a group of [Schedule]s displayed as a single schedule card.
 */
open class ScheduleSet : RealmObject {
    /**
     * The primary key is assigned only in the constructors; both Realm transactions below look the
     * set up by this value.
     */
    @PrimaryKey
    var uuid: String? = null
        private set
    private var home: Home? = null
    var name: String? = null
    var time: String? = null
        private set
    private var enabled: Boolean = false

    fun getEnabled() = enabled

    /**
     * Pushes the flag down to every schedule, so schedules must be non-null when this is called.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled

        schedules!!.forEach {
            it.setEnabled(enabled)
        }
    }

    private var schedules: RealmList<Schedule>? = null
    /**
     * Going through this setter rather than assigning schedules directly is what refreshes all
     * four labels.
     */
    var scheduleList: RealmList<Schedule>?
        get() = schedules
        set(value) {
            schedules = value
            updateLabels()
        }

    var accessories: RealmList<Accessory>? = null

    var repeatLabel: String? = null
        private set
    var deviceCountLabel: String? = null
        private set
    var effectsName: String? = null
        private set
    /**
     * This is not derived from the schedules; the JSON constructor, setRepeatLabel or a caller
     * sets it, and updateRepeatLabel reads it.
     */
    var repeatIntervalType: Int = 0

    /**
     * The earliest full timestamp across all schedules, so a date change counts too: Mon 06:30
     * comes before Tue 05:00.
     */
    val startTime: Calendar?
        get() {
            val list = schedules
            if (list == null || list.size == 0) {
                return null
            }
            val mappedList = list.map { it.getStartTime() }
            return mappedList.minWithOrNull(compareBy { it.time })
        }

    /**
     * The index is DAY_OF_WEEK minus 1, so Sunday maps to 0 and Saturday to 6; for example, a
     * Monday start (2) sets index 1. Repeat types other than 3 return null.
     */
    val daysSelected: BooleanArray?
        get() {
            var selected: BooleanArray? = null
            // 3: repeats on selected days of the week
            if (repeatIntervalType == 3) {
                selected = BooleanArray(7)
                for (schedule in schedules!!) {
                    selected[schedule.getStartTime().get(Calendar.DAY_OF_WEEK) - 1] = true
                }
            }
            return selected
        }

    constructor() {
        uuid = UUID.randomUUID().toString()
        enabled = true
        schedules = RealmList()
        accessories = RealmList()
        home = HomeDAO.currentHomeCopy()
    }

    constructor(uuid: String) {
        this.uuid = uuid
        enabled = true
        schedules = RealmList()
        accessories = RealmList()
        home = HomeDAO.currentHomeCopy()
    }

    /**
     * For a set_id of "abc--xyz" the uuid becomes "abc"; a missing set_id or one without "--"
     * throws. The schedules list stays empty, so only the time label is filled in here.
     */
    @Throws(IllegalStateException::class)
    constructor(accessory: Accessory, jsonObject: JsonObject) {
        if (jsonObject.has("set_id") &&
            jsonObject.get("set_id").asString.contains(SET_ID_DELIMITER_REGEX)) {
            val splitArray = jsonObject.get("set_id").asString.split(SET_ID_DELIMITER_REGEX.toRegex()).dropLastWhile(String::isEmpty)
            uuid = splitArray[0]
            home = HomeDAO.currentHomeCopy()
            schedules = RealmList()
            accessories = RealmList<Accessory>().apply {
                add(accessory)
            }

            if (jsonObject.has("enabled"))
                // If "enabled" is absent, the field keeps its false initializer, unlike the other
                // constructors, which set it to true.
                enabled = jsonObject.getAsJsonPrimitive("enabled").asBoolean

            // parse the schedule's start time
            val scheduleStart = jsonObject.get("start_time").asJsonObject
            // The calendar starts at the current moment, so seconds and milliseconds carry over
            // from now. The JSON month is 1-based, which is why 1 is subtracted for Calendar.
            val startTime = Calendar.getInstance().apply {
                set(Calendar.YEAR, scheduleStart.get("year").asInt)
                set(Calendar.MONTH, scheduleStart.get("month").asInt - 1)
                set(Calendar.DATE, scheduleStart.get("day").asInt)
                set(Calendar.HOUR_OF_DAY, scheduleStart.get("hour").asInt)
                set(Calendar.MINUTE, scheduleStart.get("minute").asInt)
            }
            setTimeString(startTime)

            // A missing "repeat" or "interval_type" throws here.
            repeatIntervalType = jsonObject.get("repeat").asJsonObject.get("interval_type").asInt
        } else {
            throw IllegalStateException("No delimiter in set_id field")
        }
    }

    /**
     * updateRepeatLabel uses repeatIntervalType as it is now and does not derive it, so set the
     * type before calling this.
     */
    fun updateLabels() {
        updateTimeLabel()
        updateRepeatLabel()
        updateEffectNamesLabel()
        updateDeviceCountLabel()
    }

    /**
     * The time label shown on the schedule card is the earliest time in the series of schedules.
     */
    private fun updateTimeLabel() {
        // Read once into a local because each read of the property maps the whole schedule list
        // again.
        val startTime = startTime

        if (startTime != null)
            setTimeString(startTime)
        else
            time = JalnerelApplication.getContext().get()!!.getString(R.string.notAvailable)
    }

    fun setTimeString(calendar: Calendar) {
        // Uses the locale's short time style, for example "6:30 PM" in a US locale.
        time = DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.time)
    }

    /**
     * Any type outside -1 to 3 stores the type and leaves repeatLabel unchanged. For type 2 with
     * value 3, the template gets 3 and the days unit.
     */
    fun setRepeatLabel(repeatIntervalType: Int, repeatIntervalValue: Int, daysSelected: BooleanArray?) {
        this.repeatIntervalType = repeatIntervalType
        val context = JalnerelApplication.getContext().get()!!
        val resources = context.resources

        // -1: no repeat, 1: every n hours, 2: every n days, 3: selected days of the week
        if (repeatIntervalType == -1) {
            repeatLabel = resources.getString(R.string.schedulesDoNotRepeat)
        } else if (repeatIntervalType == 1) {
            val repeatFormatString = resources.getString(R.string.repeatEveryTemplate)
            repeatLabel = String.format(repeatFormatString,
                    repeatIntervalValue,
                    resources.getString(R.string.hoursUnit))
        } else if (repeatIntervalType == 2) {
            val repeatFormatString = resources.getString(R.string.repeatEveryTemplate)
            repeatLabel = String.format(repeatFormatString,
                    repeatIntervalValue,
                    resources.getString(R.string.daysUnit))
        } else if (repeatIntervalType == 3) {
            // The preset arrays are compared by content. If daysSelected is null, none of them
            // match, and the !! below throws.
            if (daysSelected.contentEquals(DayOfWeekPicker.WEEKDAYS_SELECTED)) {
                repeatLabel = resources.getString(R.string.weekdays)
            } else if (daysSelected.contentEquals(DayOfWeekPicker.WEEKENDS_SELECTED)) {
                repeatLabel = resources.getString(R.string.weekends)
            } else if (daysSelected.contentEquals(DayOfWeekPicker.EVERYDAY_SELECTED)) {
                repeatLabel = resources.getString(R.string.everyday)
            } else {
                val abbreviations = resources.getStringArray(R.array.days_of_week_abbr_options)!!
                val stringBuilder = StringBuilder()

                for (i in daysSelected!!.indices)
                    if (daysSelected[i]) stringBuilder.append(abbreviations[i]).append(", ")

                val labelWithPossibleTrailingComma = stringBuilder.toString()
                // Cuts off the final ", "; for example, Mon and Wed give "Mon, Wed, " and then
                // "Mon, Wed".
                repeatLabel = labelWithPossibleTrailingComma.substring(0, labelWithPossibleTrailingComma.length - 2)
            }
        }
    }

    /**
     * We format this label based on [schedules].get(0)'s data.
     */
    private fun updateRepeatLabel() {
        val scheduleList = schedules
        // An empty or missing list shows the literal "Error" rather than a resource string.
        if (scheduleList == null || scheduleList.size <= 0 || scheduleList[0] == null) {
            repeatLabel = "Error"
            return
        }

        // A non-repeating set shows the first schedule's date, so the "do not repeat" branch of
        // setRepeatLabel is never reached from here. Types not handled below keep the old label.
        if (repeatIntervalType == -1) {
            val formatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
            repeatLabel = formatter.format(schedules!![0].getStartTime().time)
        } else if (repeatIntervalType == 1 ||
                repeatIntervalType == 2) {
            // Day flags are irrelevant to hourly or daily repeats, so an empty selection is
            // passed.
            setRepeatLabel(repeatIntervalType, schedules!![0].getRepeatIntervalValue(), DayOfWeekPicker.NO_DAYS_SELECTED)
        } else if (repeatIntervalType == 3) {
            setRepeatLabel(repeatIntervalType, schedules!![0].getRepeatIntervalValue(), daysSelected)
        }
    }

    /**
     * With no accessories this shows "not available". A null accessories list skips that check,
     * the loop does nothing and effectsName keeps its old value.
     */
    private fun updateEffectNamesLabel() {
        val context = JalnerelApplication.getContext().get()
        val accessories = accessories

        if (accessories != null && accessories.size == 0) {
            context?.let { effectsName = it.getString(R.string.notAvailable) }
            return
        }

        // if >1 panel is selected, then we collect all the names of the scheduled effects.
        // if all the effects are identical, then we display that effect's name,
        // if not, we display "Multiple selections"
        val effectNames = ArrayList<String>()
        accessories?.forEach { accessory ->
            // find the schedule for this accessory within this schedule set
            val schedule = (if (isManaged)
                schedules!!.where().equalTo("accessoryUuid", accessory.uuid).findFirst()
            else if (accessory.isValid)
                (schedules ?: emptyList()).firstOrNull { schedule -> schedule.getAccessoryUuid() != null && schedule.getAccessoryUuid() == accessory.uuid }
            else null) ?: return@forEach

            val scheduleName = schedule.getAnimationName()
            if (!scheduleName.isNullOrEmpty()) {
                effectNames.apply { add(scheduleName) }
            } else {
                // A schedule counts as off when its action is off or its brightness is 0.
                if (!schedule.getActionOn() || (schedule.getActionOn() && schedule.getBrightness() == 0)) {
                    context?.let { effectNames.add(it.getString(R.string.off)) }
                } else {
                    if (schedule.getRandomOn()) {
                        context?.let { context ->
                            val randomSelectionTemplate = context.getString(R.string.randomSelectionTemplate)
                            // Random type 0 shows "all", 1 shows "color" and any other value shows
                            // "rhythm".
                            val randomOptionName = when (schedule.getRandomType()) {
                                0 -> context.getString(R.string.all)
                                1 -> context.getString(R.string.color)
                                else -> context.getString(R.string.rhythm)
                            }

                            effectNames += java.lang.String.format(randomSelectionTemplate, randomOptionName)
                        }
                    } else {
                        context?.let { effectNames.add(it.getString(R.string.on)) }
                    }
                }
            }
        }

        // ["Off", "Off"] gives "Off", while ["Off", "On"] gives the multiple-selections text. If
        // no names were collected, the label is unchanged.
        if (effectNames.size > 1) {
            context?.let {
                val singularEffectName = if (Collections.frequency(effectNames, effectNames[0]) == effectNames.size) {
                    effectNames[0]
                } else {
                    it.getString(R.string.multipleSelections)
                }

                effectsName = singularEffectName
            }
        } else if (effectNames.size == 1) {
            effectsName = effectNames[0]
        }
    }

    private fun updateDeviceCountLabel() {
        val context = JalnerelApplication.getContext().get()
        val accessories = accessories

        // With a null context the label is left as it was, even when there are no accessories.
        if (accessories != null && accessories.size == 0) {
            if (context != null) deviceCountLabel = ""
            return
        }

        // For 3 accessories the plural resource is formatted with 3; a null context stores null.
        val panelCount = if (context != null) context.getString(R.string.nDevices, this.accessories?.size) else null
        deviceCountLabel = panelCount
    }

    @Throws(JSONException::class)
    fun getSchedulesArray(accessory: Accessory): JSONArray {
        val result = JSONArray()
        val schedulesForAccessory = if (isManaged) {
            schedules!!.where().equalTo("accessoryUuid", accessory.uuid).findAll()
        } else {
            // An accessory without a uuid is matched as "", which only matches schedules that
            // store "" as their accessory uuid.
            getSchedulesFromAccessory(accessory.uuid ?: "")
        }

        schedulesForAccessory.forEach { schedule ->
            result.put(schedule.formattedDictionary(this.uuid!!))
        }

        return result
    }

    @Throws(JSONException::class)
    fun getIdsArray(accessory: Accessory): JSONArray {
        val result = JSONArray()
        val schedulesForAccessory = if (isManaged)
            schedules!!.where().equalTo("accessoryUuid", accessory.uuid).findAll()
        else
            getSchedulesFromAccessory(accessory.uuid ?: "")

        schedulesForAccessory.forEach { schedule ->
            result.put(JSONObject().put("id", schedule.getAuroraScheduleId()))
        }
        return result
    }

    /**
     * Suspends until the async transaction finishes. The transaction removes matching accessories
     * from the stored set's list and returns a detached copy of the set. On error the continuation
     * still resumes, with null or with whatever copy was made before the failure.
     */
    suspend fun removeAccessoryAndSave(accessory: Accessory): ScheduleSet? = suspendCoroutine { continuation ->
        var result: ScheduleSet? = null
        val accessoryUuid = accessory.uuid
        val scheduleSetUuid = uuid

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    val managedScheduleSet = realm.where(ScheduleSet::class.java).equalTo("uuid", scheduleSetUuid).findFirst()
                    managedScheduleSet?.accessories?.removeAll { managedAccessory ->
                        val managedAccessoryUuid = managedAccessory.uuid
                        managedAccessoryUuid == accessoryUuid
                    }
                    // copyFromRealm detaches the result so it can be used after the transaction's
                    // Realm closes.
                    result = managedScheduleSet?.let { realm.copyFromRealm(it) }
                }
            }, object : Realm.Transaction.OnSuccess {
                override fun onSuccess() {
                    continuation.resume(result)
                }
            }, object : Realm.Transaction.OnError {
                override fun onError(error: Throwable) {
                    continuation.resume(result)
                }
            })
        }
    }

    /**
     * Returns null when the list is null or no schedule belongs to the accessory.
     */
    fun getScheduleFromAccessory(accessoryUuid: String) = scheduleList?.firstOrNull { it.getAccessoryUuid() == accessoryUuid }

    /**
     * Used for unmanaged objects only; managed ones query [schedules] directly.
     */
    private fun getSchedulesFromAccessory(accessoryUuid: String) = schedules?.filter { it.getAccessoryUuid() == accessoryUuid } ?: emptyList<Schedule>()

    /**
     * An invalid object returns at once, and neither callback runs.
     */
    fun deleteIfValid(success: () -> Unit, failure: () -> Unit) {
        if (!isValid) return
        val scheduleSetUuid = uuid
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    val managedThis = realm.where(ScheduleSet::class.java).equalTo("uuid", scheduleSetUuid).findFirst()
                    // The schedules are deleted first, because the list cannot be read once the
                    // set itself has been deleted.
                    managedThis?.scheduleList?.deleteAllFromRealm()
                    managedThis?.deleteFromRealm()
                }
            }, object : Realm.Transaction.OnSuccess {
                override fun onSuccess() {
                    success()
                }
            }, object : Realm.Transaction.OnError {
                override fun onError(error: Throwable) {
                    failure()
                }
            })
        }
    }

    companion object {
        /**
         * Separates the schedule set's uuid from the rest of a remote set_id.
         */
        const val SET_ID_DELIMITER_REGEX = "--"
        const val SCHEDULE_SET_UUID_TAG = "UUID"

        /**
         * A medium date with a short time, fixed to the locale in effect when the class loads.
         */
        val DATE_TIME_FORMAT: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        val TIME_FORMAT: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    }
}
