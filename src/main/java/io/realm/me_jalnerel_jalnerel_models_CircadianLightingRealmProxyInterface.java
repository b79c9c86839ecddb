/*
 * Declares the realmGet$ and realmSet$ accessor pairs for a circadian lighting record stored in
 * Realm. The record has two CircadianTLV links, latitude and longitude, timezone and location
 * strings, an enabled flag, an int version, a uuid and a type string.
 */
package io.realm;

import me.jalnerel.jalnerel.models.CircadianTLV;

public interface me_jalnerel_jalnerel_models_CircadianLightingRealmProxyInterface {
    public CircadianTLV realmGet$explicitConfig();
    public void realmSet$explicitConfig(CircadianTLV value);
    public CircadianTLV realmGet$sunriseSunset();
    public void realmSet$sunriseSunset(CircadianTLV value);
    /**
     * Latitude and longitude are single-precision floats, so a stored coordinate keeps only about
     * seven significant digits.
     */
    public float realmGet$latitude();
    public void realmSet$latitude(float value);
    public float realmGet$longitude();
    public void realmSet$longitude(float value);
    public String realmGet$timezone();
    public void realmSet$timezone(String value);
    public String realmGet$location();
    public void realmSet$location(String value);
    public boolean realmGet$enabled();
    public void realmSet$enabled(boolean value);
    public int realmGet$version();
    public void realmSet$version(int value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public String realmGet$typeString();
    public void realmSet$typeString(String value);
}
