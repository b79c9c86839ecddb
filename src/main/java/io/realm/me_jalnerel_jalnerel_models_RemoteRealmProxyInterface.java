/*
 * Declares Realm accessor pairs for a stored remote. It holds identity strings for pairing ID,
 * model, serial number and name, hardware, firmware and available firmware versions, a float
 * battery percentage, and flags for name prompt, primary, update available and failed update. It
 * also has a uuid, a link to one Home, a primary pairing ID string and a RealmList of paired
 * pairing ID strings. Its sides are held in a RealmList of RemoteSide objects, with an int
 * currentSide.
 */
package io.realm;

import me.jalnerel.jalnerel.models.Home;
import me.jalnerel.jalnerel.models.RemoteSide;

public interface me_jalnerel_jalnerel_models_RemoteRealmProxyInterface {
    public String realmGet$accessoryPairingId();
    public void realmSet$accessoryPairingId(String value);
    public String realmGet$modelName();
    public void realmSet$modelName(String value);
    public String realmGet$serialNumber();
    public void realmSet$serialNumber(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public boolean realmGet$promptNameRemote();
    public void realmSet$promptNameRemote(boolean value);
    public String realmGet$primaryAuroraPairingId();
    public void realmSet$primaryAuroraPairingId(String value);
    public RealmList<String> realmGet$pairedAccessoryPairingIdsList();
    public void realmSet$pairedAccessoryPairingIdsList(RealmList<String> value);
    /**
     * currentSide is a plain int with no link to remoteSidesArray or to any RemoteSide index, so
     * code that uses it to pick a side must check it against the list itself.
     */
    public int realmGet$currentSide();
    public void realmSet$currentSide(int value);
    public RealmList<RemoteSide> realmGet$remoteSidesArray();
    public void realmSet$remoteSidesArray(RealmList<RemoteSide> value);
    public String realmGet$hardwareVersion();
    public void realmSet$hardwareVersion(String value);
    public String realmGet$firmwareVersion();
    public void realmSet$firmwareVersion(String value);
    public String realmGet$availableFirmwareVersion();
    public void realmSet$availableFirmwareVersion(String value);
    public float realmGet$batteryPercentage();
    public void realmSet$batteryPercentage(float value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public Home realmGet$home();
    public void realmSet$home(Home value);
    public boolean realmGet$isPrimary();
    public void realmSet$isPrimary(boolean value);
    public boolean realmGet$firmwareUpdateFailed();
    public void realmSet$firmwareUpdateFailed(boolean value);
    public boolean realmGet$isUpdateAvailable();
    public void realmSet$isUpdateAvailable(boolean value);
}
