/*
 * Declares Realm accessor pairs for one schedule entry. It holds an int auroraScheduleId and an
 * int time zone, the target accessory's uuid string, and start and end moments split into year,
 * month, day, hour and minute ints. It also has a repeat interval type and value, an animation
 * name with an on flag, a random type and flag, a brightness duration and value, an enabled flag
 * and its own uuid.
 */
package io.realm;

public interface me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface {
    public int realmGet$auroraScheduleId();
    public void realmSet$auroraScheduleId(int value);
    /**
     * timeZone is an int here, while CircadianLighting stores its timezone as a string, so values
     * cannot move between the two models without conversion.
     */
    public int realmGet$timeZone();
    public void realmSet$timeZone(int value);
    public String realmGet$accessoryUuid();
    public void realmSet$accessoryUuid(String value);
    /**
     * Each part of the start and end moments is a separate primitive int that cannot be null, so a
     * moment is only complete once all five of its parts have been written.
     */
    public int realmGet$startYear();
    public void realmSet$startYear(int value);
    public int realmGet$startMonth();
    public void realmSet$startMonth(int value);
    public int realmGet$startDay();
    public void realmSet$startDay(int value);
    public int realmGet$startHour();
    public void realmSet$startHour(int value);
    public int realmGet$startMinute();
    public void realmSet$startMinute(int value);
    public int realmGet$endYear();
    public void realmSet$endYear(int value);
    public int realmGet$endMonth();
    public void realmSet$endMonth(int value);
    public int realmGet$endDay();
    public void realmSet$endDay(int value);
    public int realmGet$endHour();
    public void realmSet$endHour(int value);
    public int realmGet$endMinute();
    public void realmSet$endMinute(int value);
    public int realmGet$repeatIntervalType();
    public void realmSet$repeatIntervalType(int value);
    public int realmGet$repeatIntervalValue();
    public void realmSet$repeatIntervalValue(int value);
    public String realmGet$animationName();
    public void realmSet$animationName(String value);
    public boolean realmGet$actionOn();
    public void realmSet$actionOn(boolean value);
    public int realmGet$randomType();
    public void realmSet$randomType(int value);
    public boolean realmGet$randomOn();
    public void realmSet$randomOn(boolean value);
    public int realmGet$brightnessDuration();
    public void realmSet$brightnessDuration(int value);
    public int realmGet$brightnessValue();
    public void realmSet$brightnessValue(int value);
    public boolean realmGet$scheduleEnabled();
    public void realmSet$scheduleEnabled(boolean value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
}
