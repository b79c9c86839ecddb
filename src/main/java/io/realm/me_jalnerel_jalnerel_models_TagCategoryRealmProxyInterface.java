/*
 * Declares Realm accessor pairs for a tag category: a name and two separate RealmLists of Tag
 * links, tags and localizedTags.
 */
package io.realm;

import me.jalnerel.jalnerel.models.Tag;

public interface me_jalnerel_jalnerel_models_TagCategoryRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public RealmList<Tag> realmGet$tags();
    public void realmSet$tags(RealmList<Tag> value);
    public RealmList<Tag> realmGet$localizedTags();
    public void realmSet$localizedTags(RealmList<Tag> value);
}
