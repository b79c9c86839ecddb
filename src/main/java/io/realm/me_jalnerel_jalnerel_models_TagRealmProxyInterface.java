/*
 * Declares Realm accessor pairs for a tag: a name and created and updated Date values.
 */
package io.realm;

import java.util.Date;

public interface me_jalnerel_jalnerel_models_TagRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
}
