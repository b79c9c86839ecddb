/*
 * Declares Realm accessor pairs for one named plugin setting. It has separate slots for an int, a
 * string, a boolean and a double value, plus a suggested type string and a uuid.
 */
package io.realm;

public interface me_jalnerel_jalnerel_models_PluginSettingRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$suggestedType();
    public void realmSet$suggestedType(String value);
    public int realmGet$intValue();
    public void realmSet$intValue(int value);
    public String realmGet$stringValue();
    public void realmSet$stringValue(String value);
    public boolean realmGet$boolValue();
    public void realmSet$boolValue(boolean value);
    public double realmGet$doubleValue();
    public void realmSet$doubleValue(double value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
}
