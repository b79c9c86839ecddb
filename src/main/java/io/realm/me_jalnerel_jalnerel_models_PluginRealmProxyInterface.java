/*
 * Declares Realm accessor pairs for a plugin: name, type, description and author strings, a
 * RealmList of feature strings, a RealmList of Tag links, a RealmList of PluginOption links as its
 * configuration, a uuid and an isDefault flag.
 */
package io.realm;

import me.jalnerel.jalnerel.models.PluginOption;
import me.jalnerel.jalnerel.models.Tag;

public interface me_jalnerel_jalnerel_models_PluginRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$author();
    public void realmSet$author(String value);
    public RealmList<String> realmGet$features();
    public void realmSet$features(RealmList<String> value);
    public RealmList<Tag> realmGet$tags();
    public void realmSet$tags(RealmList<Tag> value);
    /**
     * Each linked PluginOption is a separate Realm object with its own uuid.
     */
    public RealmList<PluginOption> realmGet$pluginConfig();
    public void realmSet$pluginConfig(RealmList<PluginOption> value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public boolean realmGet$isDefault();
    public void realmSet$isDefault(boolean value);
}
