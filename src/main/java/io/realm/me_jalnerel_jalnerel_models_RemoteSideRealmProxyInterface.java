/*
 * Declares Realm accessor pairs for one side of a remote: an int index, nickname and animation
 * name strings, a RealmList of RemoteSideAction links and a uuid.
 */
package io.realm;

import me.jalnerel.jalnerel.models.RemoteSideAction;

public interface me_jalnerel_jalnerel_models_RemoteSideRealmProxyInterface {
    public int realmGet$index();
    public void realmSet$index(int value);
    public String realmGet$nickname();
    public void realmSet$nickname(String value);
    public String realmGet$animName();
    public void realmSet$animName(String value);
    public RealmList<RemoteSideAction> realmGet$remoteSideActionsArray();
    public void realmSet$remoteSideActionsArray(RealmList<RemoteSideAction> value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
}
