/*
 * Declares Realm accessor pairs for a room: name, uuid and cloud ID strings, created and updated
 * dates, an int order, a link to its Home, and flags for unpaired, current and deleted.
 */
package io.realm;

import java.util.Date;

import me.jalnerel.jalnerel.models.Home;

public interface me_jalnerel_jalnerel_models_RoomRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public String realmGet$cloudID();
    public void realmSet$cloudID(String value);
    public boolean realmGet$unpairedRoom();
    public void realmSet$unpairedRoom(boolean value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
    public boolean realmGet$isCurrentRoom();
    public void realmSet$isCurrentRoom(boolean value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    /**
     * This is a link from the room to its Home, and Home declares no list of rooms, so the rooms
     * of a home can only be reached through this field.
     */
    public Home realmGet$home();
    public void realmSet$home(Home value);
}
