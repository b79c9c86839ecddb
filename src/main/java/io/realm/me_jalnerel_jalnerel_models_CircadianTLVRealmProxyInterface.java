/*
 * Declares paired Realm accessors for a block of int settings grouped by morning, daylight and
 * evening. These cover temperature and color values, ramp times, sunrise and sunset offsets, and
 * explicit rise and fall times, plus a uuid string.
 */
package io.realm;

public interface me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface {
    /**
     * Every field except uuid is a primitive int, so none of them can hold null, and an unused
     * setting cannot be told apart from 0 by the field alone.
     */
    public int realmGet$morningCCT();
    public void realmSet$morningCCT(int value);
    public int realmGet$morningRampTime();
    public void realmSet$morningRampTime(int value);
    /**
     * Each color is kept as one int rather than as separate channel fields.
     */
    public int realmGet$morningColor();
    public void realmSet$morningColor(int value);
    public int realmGet$daylightCCT();
    public void realmSet$daylightCCT(int value);
    public int realmGet$daylightColor();
    public void realmSet$daylightColor(int value);
    public int realmGet$riseRampTime();
    public void realmSet$riseRampTime(int value);
    public int realmGet$sunriseOffset();
    public void realmSet$sunriseOffset(int value);
    public int realmGet$explicitRiseTime();
    public void realmSet$explicitRiseTime(int value);
    public int realmGet$eveningCCT();
    public void realmSet$eveningCCT(int value);
    public int realmGet$eveningColor();
    public void realmSet$eveningColor(int value);
    public int realmGet$fallRampTime();
    public void realmSet$fallRampTime(int value);
    public int realmGet$sunsetOffset();
    public void realmSet$sunsetOffset(int value);
    public int realmGet$explicitFallTime();
    public void realmSet$explicitFallTime(int value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
}
