/*
 * Declares Realm accessor pairs for a service: a type string, a RealmList of Characteristic links,
 * a uuid, a long server instance ID, created and updated dates, and a link to one Accessory.
 */
package io.realm;

import java.util.Date;

import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;

public interface me_jalnerel_jalnerel_models_ServiceRealmProxyInterface {
    public String realmGet$type();
    public void realmSet$type(String value);
    public RealmList<Characteristic> realmGet$characteristics();
    public void realmSet$characteristics(RealmList<Characteristic> value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public long realmGet$accessoryServerInstanceId();
    public void realmSet$accessoryServerInstanceId(long value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public Accessory realmGet$accessory();
    public void realmSet$accessory(Accessory value);
    /**
     * accessories is a RealmResults with only a getter, so it is read as a query result and cannot
     * be assigned through this interface.
     */
    public RealmResults<Accessory> realmGet$accessories();
}
