/*
 * Holds one timed action for an accessory as a Realm record, built either empty or from a Gson
 * JsonObject, and written back out as an org.json JSONObject by formattedDictionary. Dates are
 * stored as separate integer fields with 1-based months, and setStartTime and getStartTime convert
 * between those fields and Calendar. Most setters return the same instance so calls can be
 * chained. isSameSchedule compares two records either loosely, ignoring times and the id, or
 * strictly, and copy duplicates every field under a new uuid.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.JsonObject

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Fields are private and are only read or written through the methods below and through copy in
 * the companion object, which can reach them because it is nested in the class.
 */
open class Schedule : RealmObject {
    /**
     * Primary key, set by each constructor: a random UUID, or the part after "--" in the JSON
     * "set_id". isSameSchedule returns false whenever two uuids differ.
     */
    @PrimaryKey
    private var uuid: String;
    /**
     * Holds UNSYNCED_SCHEDULE_PRIORITY_ID (-1) until the JSON "id" or setAuroraScheduleId replaces
     * it. Only the strict comparison checks it.
     */
    private var auroraScheduleId: Int = 0;
    /**
     * While this is null on either side, isSameSchedule returns false.
     */
    private var accessoryUuid: String? = null;

    /**
     * Months are 1-based: for March, Calendar.MONTH gives 2 and setStartTime stores 3, then
     * getStartTime subtracts 1 again.
     */
    private var startYear: Int = 0;
    private var startMonth: Int = 0;
    private var startDay: Int = 0;
    private var startHour: Int = 0;
    private var startMinute: Int = 0;
    /**
     * Only the JSON constructor and copy set the end fields, and formattedDictionary never writes
     * them. Only the strict comparison reads them.
     */
    private var endYear: Int = 0;
    private var endMonth: Int = 0;
    private var endDay: Int = 0;
    private var endHour: Int = 0;
    private var endMinute: Int = 0;
    /**
     * UTC offset in seconds, for example 7,200,000 ms / 1000 = 7200 for UTC+2. getStartTime does
     * not apply it, and isSameSchedule does not compare it.
     */
    private var timeZone: Int = 0;

    /**
     * Takes one of the REPEAT_* constants. With REPEAT_ONCE (-1), formattedDictionary leaves out
     * the interval value.
     */
    private var repeatIntervalType: Int = 0;
    private var repeatIntervalValue: Int = 0;

    private var scheduleEnabled: Boolean = true;

    /**
     * In formattedDictionary, random takes precedence over animationName, but getActionLabel
     * checks animationName first.
     */
    private var randomOn: Boolean = false;
    private var randomType: Int = 0;

    private var animationName: String? = null;

    /**
     * When this is false, the output action holds only "on": 0 and brightness, so random and
     * animation settings are not sent.
     */
    private var actionOn: Boolean = false;

    /**
     * Brightness is always written out. It is reset to zero when the JSON has no "brightness"
     * object.
     */
    private var brightnessValue: Int = 0;
    private var brightnessDuration: Int = 0;

    /**
     * Creates a new, unsynced schedule with a fresh random uuid. copy builds on this constructor.
     */
    constructor() {
        this.uuid = UUID.randomUUID().toString()
        auroraScheduleId = UNSYNCED_SCHEDULE_PRIORITY_ID
        scheduleEnabled = true
    }

    /**
     * Required keys are enabled, id, start_time (with time_zone), action, and repeat with
     * interval_type, interval_value and end_time. A missing one makes the Gson accessor call fail
     * with an exception. The keys set_id, on, brightness, effects, random_type and effect are
     * optional.
     */
    constructor(accessoryUUID: String?, jsonObject: JsonObject) {
        // set_id has the form "<set uuid>--<schedule uuid>"
        var setId : String = UUID.randomUUID().toString();
        // For example, "S--U" splits into ["S", "U"] and index 1 gives "U". Without "--", or
        // without the key, the random UUID is kept.
        if (jsonObject.has("set_id")){
            if(jsonObject.get("set_id").asString.contains("--")){
                setId = jsonObject.get("set_id").asString.split(Regex("--")).dropLastWhile { it.isEmpty() }[1]
            }
        }
        uuid = setId
        if (accessoryUUID != null) {
            accessoryUuid = accessoryUUID
        }
        scheduleEnabled = jsonObject.get("enabled").asBoolean
        auroraScheduleId = jsonObject.get("id").asInt

        val startTime = jsonObject.getAsJsonObject("start_time")
        startYear = startTime.get("year").asInt
        startMonth = startTime.get("month").asInt
        startDay = startTime.get("day").asInt
        startHour = startTime.get("hour").asInt
        startMinute = startTime.get("minute").asInt
        timeZone = startTime.get("time_zone").asInt

        val action = jsonObject.getAsJsonObject("action")

        // Only the value 1 means on. Any other number gives false, and a missing key leaves the
        // default false.
        if (action.has("on")) actionOn = action.get("on").asInt == 1

        if (action.has("brightness")) {
            val brightness = action.getAsJsonObject("brightness")
            brightnessValue = brightness.get("value").asInt
            brightnessDuration = brightness.get("duration").asInt
        } else {
            brightnessValue = 0
            brightnessDuration = 0
        }
        if (action.has("effects")) {
            val effects = action.getAsJsonObject("effects")
            // Once "effects" is present, "random_on" is required inside it.
            randomOn = effects.get("random_on").asBoolean
            if (effects.has("random_type")) randomType = effects.get("random_type").asInt
            if (effects.has("effect")) {
                // animationName is only set when "effect" is an object that holds "animName".
                // Otherwise it stays null.
                if (effects.get("effect").isJsonObject) {
                    if (effects.get("effect").asJsonObject.has("animName")) {
                        animationName = effects.get("effect").asJsonObject.get("animName").asString
                    }
                }
            }

        }
        val repeat = jsonObject.get("repeat").asJsonObject
        repeatIntervalType = repeat.get("interval_type").asInt
        repeatIntervalValue = repeat.get("interval_value").asInt

        val endTime = repeat.get("end_time").asJsonObject
        endYear = endTime.get("year").asInt
        endMonth = endTime.get("month").asInt
        endDay = endTime.get("day").asInt
        endHour = endTime.get("hour").asInt
        endMinute = endTime.get("minute").asInt
    }

    fun getUuid(): String {
        return uuid
    }

    /**
     * The date and time fields come from the calendar's own zone. The offset comes from the
     * device's default zone at that instant, so daylight saving is included.
     */
    fun setStartTime(calendar: Calendar): Schedule{
        this.startYear = calendar.get(Calendar.YEAR)
        this.startMonth = calendar.get(Calendar.MONTH) + 1
        this.startDay = calendar.get(Calendar.DAY_OF_MONTH)
        this.startHour = calendar.get(Calendar.HOUR_OF_DAY)
        this.startMinute = calendar.get(Calendar.MINUTE)

        this.timeZone = TimeZone.getDefault().getOffset(calendar.time.time) / 1000

        return this
    }

    /**
     * Builds a Calendar in the default zone from the stored fields, with seconds and milliseconds
     * cleared. The stored timeZone offset is not used.
     */
    fun getStartTime(): Calendar {
        val start = Calendar.getInstance()
        start.set(startYear, startMonth - 1, startDay)
        start.set(Calendar.HOUR_OF_DAY, startHour)
        start.set(Calendar.MINUTE, startMinute)
        start.set(Calendar.SECOND, 0)
        start.set(Calendar.MILLISECOND, 0)
        return start
    }

    fun getAuroraScheduleId(): Int {
        return auroraScheduleId
    }

    fun setAuroraScheduleId(scheduleId: Int): Schedule {
        auroraScheduleId = scheduleId
        return this
    }
    fun setAccessoryUuid(accessoryUuid: String): Schedule{
        this.accessoryUuid = accessoryUuid
        return this
    }
    fun getAccessoryUuid(): String? {
        return accessoryUuid
    }
    /**
     * Changes only the date. Hour, minute and timeZone keep their previous values.
     */
    fun setStartDate(calendar: Calendar): Schedule{

        startYear = calendar.get(Calendar.YEAR)
        startMonth = calendar.get(Calendar.MONTH)+1
        startDay = calendar.get(Calendar.DAY_OF_MONTH)
        return this
    }
    fun setRepeatIntervalType(intervalType: Int): Schedule{
        repeatIntervalType = intervalType
        return this
    }
    fun getRepeatIntervalType() : Int{
        return repeatIntervalType
    }
    fun setRepeatIntervalValue(intervalValue: Int) : Schedule{
        repeatIntervalValue = intervalValue
        return this
    }
    fun getRepeatIntervalValue(): Int{
        return repeatIntervalValue
    }
    fun setAnimationName(animationName: String): Schedule
    {
        this.animationName = animationName
        return this
    }
    fun getAnimationName(): String?{
        return this.animationName
    }

    fun setBrightness(brightness: Int): Schedule{
        this.brightnessValue = brightness;
        return this
    }

    fun getBrightness(): Int
    {
        return brightnessValue
    }

    fun setBrightnessDuration(duration: Int): Schedule {
        this.brightnessDuration = duration
        return this
    }

    fun getBrightnessDuration(): Int
    {
        return this.brightnessDuration
    }

    fun setRandomOn(randomOn: Boolean): Schedule{
        this.randomOn = randomOn
        return this
    }
    fun getRandomOn(): Boolean{
        return this.randomOn
    }
    fun setRandomType(randomType: Int): Schedule{
        this.randomType = randomType
        return this
    }
    fun getRandomType(): Int{
        return randomType
    }
    fun setActionOn(actionOn: Boolean): Schedule{
        this.actionOn = actionOn
        return this
    }
    /**
     * Unlike the other setters, this one returns nothing, so it cannot be chained.
     */
    fun setEnabled(enabled: Boolean){
        this.scheduleEnabled = enabled
    }
    fun getScheduleEnabled(): Boolean
    {
        return this.scheduleEnabled
    }
    fun getActionOn(): Boolean
    {
        return this.actionOn
    }
    /**
     * Gives the animation name if set, otherwise the localized "random" string, otherwise "on" or
     * "off". The application context must be available, or the `!!` throws.
     */
    fun getActionLabel(): String
    {
        if(animationName != null) return animationName!!
        if(randomOn){
            return JalnerelApplication.getContext().get()!!.resources.getString(R.string.random)
        }else{
            return JalnerelApplication.getContext().get()!!.resources.getString(if (actionOn) R.string.on else R.string.off)
        }

    }
    /**
     * set_id is scheduleSetUuid + "--" + uuid, for example "S--U", which the JSON constructor
     * splits back to "U". The method returns the inner schedule object. It does not write id,
     * enabled or the end time.
     */
    @Throws(JSONException::class)
    fun formattedDictionary(scheduleSetUuid: String): JSONObject {

        val scheduleJson = JSONObject()
        val schedule = JSONObject()
        schedule.put("set_id", String.format("%s%s%s", scheduleSetUuid, "--", uuid))

        val start = JSONObject()
        start.put("year", startYear)
        start.put("month", startMonth)
        start.put("day", startDay)
        start.put("hour", startHour)
        start.put("minute", startMinute)
        start.put("time_zone", timeZone)
        schedule.put("start_time", start)

        val action = JSONObject()


        if(!actionOn){
            action.put("on", 0)
        }else{
            action.put("on", 1)
            // Effects are only added when the action is on and there is something to send. With
            // randomOn true and animationName "X", the result is {random_on: true, random_type: n}
            // with no effect object.
            if(randomOn || (animationName != null && !animationName!!.isEmpty())){
                val effects = JSONObject()
                effects.put("random_on", randomOn)
                if (randomOn) {
                    effects.put("random_type", randomType)
                }
                else if(animationName != null && !animationName!!.isEmpty()) {
                    val effect = JSONObject()
                    effect.put("animName", animationName)
                    effects.put("effect", effect)
                }
                action.put("effects", effects)
            }
        }

        val brightness = JSONObject()
        brightness.put("value", brightnessValue)
        brightness.put("duration", brightnessDuration)
        action.put("brightness", brightness)
        schedule.put("action", action)

        val repeat = JSONObject()
        repeat.put("interval_type", repeatIntervalType)
        // A REPEAT_ONCE schedule produces {"interval_type": -1} only.
        if (repeatIntervalType > -1) {
            repeat.put("interval_value", repeatIntervalValue)
        }
        schedule.put("repeat", repeat)
        scheduleJson.put("schedule", schedule)
        return schedule
    }

    /**
     * strictCheck true compares the start and end times and the id. strictCheck false ignores
     * both, so a record whose time was changed still matches.
     */
    fun isSameSchedule(schedule: Schedule, strictCheck: Boolean): Boolean {
        return isSameSchedule(schedule, !strictCheck, strictCheck)
    }

    /**
     * Both branches need equal uuids and equal non-null accessoryUuids. animationName must be null
     * on both sides or equal on both.
     */
    private fun isSameSchedule(schedule: Schedule, acceptRescheduled: Boolean, checkPriorityId: Boolean): Boolean {
        var isSame = uuid == schedule.uuid

        if (isSame) {
            val checkStartTime = schedule.getStartTime()
            checkStartTime.timeZone = Calendar.getInstance().timeZone
            // The loose branch compares every action, repeat and enabled field, but no date or
            // time field.
            if (acceptRescheduled) {
                isSame = accessoryUuid != null
                        && schedule.accessoryUuid != null
                        && accessoryUuid == schedule.accessoryUuid
                        && (!checkPriorityId || auroraScheduleId == schedule.auroraScheduleId)
                        && repeatIntervalType == schedule.repeatIntervalType
                        && repeatIntervalValue == schedule.repeatIntervalValue
                        && scheduleEnabled == schedule.scheduleEnabled
                        && randomOn == schedule.randomOn
                        && randomType == schedule.randomType
                        && (animationName ==null && schedule.animationName == null || animationName != null && schedule.animationName != null && animationName == schedule.animationName)
                        && actionOn == schedule.actionOn
                        && brightnessValue == schedule.brightnessValue
                        && brightnessDuration == schedule.brightnessDuration
            } else {
                // The strict branch also compares start and end date and time field by field, but
                // not timeZone.
                isSame = accessoryUuid != null
                        && schedule.accessoryUuid != null
                        && accessoryUuid == schedule.accessoryUuid
                        && (!checkPriorityId || auroraScheduleId == schedule.auroraScheduleId)

                        && startYear == schedule.startYear
                        && startMonth == schedule.startMonth
                        && startDay == schedule.startDay
                        && startHour == schedule.startHour
                        && startMinute == schedule.startMinute

                        && endYear == schedule.endYear
                        && endMonth == schedule.endMonth
                        && endDay == schedule.endDay
                        && endHour == schedule.endHour
                        && endMinute == schedule.endMinute

                        && repeatIntervalType == schedule.repeatIntervalType
                        && repeatIntervalValue == schedule.repeatIntervalValue
                        && scheduleEnabled == schedule.scheduleEnabled
                        && randomOn == schedule.randomOn
                        && randomType == schedule.randomType
                        && (animationName ==null && schedule.animationName == null || animationName != null && schedule.animationName != null && animationName == schedule.animationName)
                        && actionOn == schedule.actionOn
                        && brightnessValue == schedule.brightnessValue
                        && brightnessDuration == schedule.brightnessDuration
            }

            return isSame
        }

        return false
    }

    companion object {

        const val SCHEDULE_UUID_TAG = "SCHEDULE_UUID_TAG"
        const val UNSYNCED_SCHEDULE_PRIORITY_ID = -1

        /**
         * Values for randomType. They are written as "random_type" when random is on.
         */
        const val RANDOM_TYPE_ALL = 0
        const val RANDOM_TYPE_COLOUR = 1
        const val RANDOM_TYPE_RHYTHM = 2


        /**
         * Values for repeatIntervalType. Only REPEAT_ONCE changes what formattedDictionary writes.
         */
        const val REPEAT_ONCE = -1
        const val REPEAT_MINUTE = 0
        const val REPEAT_HOURLY = 1
        const val REPEAT_DAILY = 2
        const val REPEAT_WEEKLY = 3
        const val REPEAT_MONTHLY = 4
        /**
         * Copies every field except uuid, which comes fresh from the no-arg constructor. So a copy
         * is stored as a separate record, and isSameSchedule between the copy and its source
         * returns false.
         */
        fun copy(schedule: Schedule) : Schedule {
            val copy = Schedule()

            copy.accessoryUuid = schedule.accessoryUuid
            copy.auroraScheduleId = schedule.auroraScheduleId

            copy.startYear = schedule.startYear
            copy.startMonth = schedule.startMonth
            copy.startDay = schedule.startDay
            copy.startHour = schedule.startHour
            copy.startMinute = schedule.startMinute
            copy.timeZone = schedule.timeZone
            copy.endYear = schedule.endYear
            copy.endMonth = schedule.endMonth
            copy.endDay = schedule.endDay
            copy.endHour = schedule.endHour
            copy.endMinute = schedule.endMinute
            copy.timeZone = schedule.timeZone
            copy.repeatIntervalType = schedule.repeatIntervalType
            copy.repeatIntervalValue = schedule.repeatIntervalValue
            copy.scheduleEnabled = schedule.scheduleEnabled
            copy.animationName = schedule.animationName
            copy.brightnessValue = schedule.brightnessValue
            copy.brightnessDuration = schedule.brightnessDuration
            copy.randomOn = schedule.randomOn
            copy.randomType = schedule.randomType
            copy.actionOn = schedule.actionOn


            return copy;
        }
    }
}
