/*
 * Declares Realm accessor pairs for one remote side action: aurora name, accessory pairing ID and
 * animation name strings, and a uuid.
 */
package io.realm;

public interface me_jalnerel_jalnerel_models_RemoteSideActionRealmProxyInterface {
    public String realmGet$auroraName();
    public void realmSet$auroraName(String value);
    public String realmGet$accessoryPairingId();
    public void realmSet$accessoryPairingId(String value);
    public String realmGet$animationName();
    public void realmSet$animationName(String value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
}
