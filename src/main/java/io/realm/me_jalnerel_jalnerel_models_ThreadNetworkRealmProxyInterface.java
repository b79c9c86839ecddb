/*
 * Declares Realm accessor pairs for a Thread network record. It holds a network name, four raw
 * byte-array fields (masterKey, pskc, panId, extPanId), an int channel, primary and deleted flags,
 * an update date, a uuid, a cloud ID and a link to its Home.
 */
package io.realm;

import java.util.Date;

import me.jalnerel.jalnerel.models.Home;

public interface me_jalnerel_jalnerel_models_ThreadNetworkRealmProxyInterface {
    public String realmGet$networkName();
    public void realmSet$networkName(String value);
    /**
     * The byte-array fields carry no separate length field, so readers must check each array's
     * size themselves before using it.
     */
    public byte[] realmGet$masterKey();
    public void realmSet$masterKey(byte[] value);
    public byte[] realmGet$pskc();
    public void realmSet$pskc(byte[] value);
    public byte[] realmGet$panId();
    public void realmSet$panId(byte[] value);
    public byte[] realmGet$extPanId();
    public void realmSet$extPanId(byte[] value);
    public int realmGet$channel();
    public void realmSet$channel(int value);
    public boolean realmGet$isPrimary();
    public void realmSet$isPrimary(boolean value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public Home realmGet$home();
    public void realmSet$home(Home value);
    public String realmGet$cloudId();
    public void realmSet$cloudId(String value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
}
