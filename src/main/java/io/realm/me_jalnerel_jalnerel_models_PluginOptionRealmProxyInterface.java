/*
 * Declares Realm accessor pairs for one configurable plugin option. It holds name, type and
 * strings fields, default values in int, string, boolean and double forms, int and double minimum
 * and maximum bounds, and a uuid.
 */
package io.realm;

public interface me_jalnerel_jalnerel_models_PluginOptionRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$strings();
    public void realmSet$strings(String value);
    /**
     * Each default and each bound lives in its own typed field. The primitive ones cannot be null,
     * so an unused int, double or boolean slot cannot be told apart from a zero or false value by
     * the field alone.
     */
    public int realmGet$intDefaultValue();
    public void realmSet$intDefaultValue(int value);
    public String realmGet$stringDefaultValue();
    public void realmSet$stringDefaultValue(String value);
    public boolean realmGet$boolDefaultValue();
    public void realmSet$boolDefaultValue(boolean value);
    public double realmGet$doubleDefaultValue();
    public void realmSet$doubleDefaultValue(double value);
    public int realmGet$intMinValue();
    public void realmSet$intMinValue(int value);
    public int realmGet$intMaxValue();
    public void realmSet$intMaxValue(int value);
    public double realmGet$doubleMinValue();
    public void realmSet$doubleMinValue(double value);
    public double realmGet$doubleMaxValue();
    public void realmSet$doubleMaxValue(double value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
}
