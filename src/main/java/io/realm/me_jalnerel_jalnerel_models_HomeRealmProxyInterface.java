/*
 * Declares Realm accessor pairs for a home: name, uuid and cloud ID strings, created and updated
 * dates, a RealmList of User links, and flags for primary, current, show-all-devices and deleted.
 */
package io.realm;

import java.util.Date;

import me.jalnerel.jalnerel.models.User;

public interface me_jalnerel_jalnerel_models_HomeRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    /**
     * users holds links in a RealmList, so the same User object can appear in the lists of several
     * homes.
     */
    public RealmList<User> realmGet$users();
    public void realmSet$users(RealmList<User> value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public boolean realmGet$isPrimary();
    public void realmSet$isPrimary(boolean value);
    public boolean realmGet$isCurrentHome();
    public void realmSet$isCurrentHome(boolean value);
    public boolean realmGet$showAllDevices();
    public void realmSet$showAllDevices(boolean value);
    public String realmGet$cloudID();
    public void realmSet$cloudID(String value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
}
