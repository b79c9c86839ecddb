/*
 * Declares the Realm accessor pairs for a stored effect. It holds name, description, image URL and
 * type strings, created and updated dates, a download count and a featured flag. It also links to
 * an Animation, a Palette and a creator UserProfile, and keeps a RealmList of Tag objects and a
 * RealmList of feature strings.
 */
package io.realm;

import java.util.Date;

import me.jalnerel.jalnerel.models.Animation;
import me.jalnerel.jalnerel.models.Palette;
import me.jalnerel.jalnerel.models.Tag;
import me.jalnerel.jalnerel.models.UserProfile;

public interface me_jalnerel_jalnerel_models_EffectRealmProxyInterface {
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public String realmGet$effectDescription();
    public void realmSet$effectDescription(String value);
    public String realmGet$effectName();
    public void realmSet$effectName(String value);
    /**
     * downloads is a boxed Integer, unlike the primitive int counters in the other models, so it
     * may hold null and callers must check it before unboxing.
     */
    public Integer realmGet$downloads();
    public void realmSet$downloads(Integer value);
    public boolean realmGet$isFeatured();
    public void realmSet$isFeatured(boolean value);
    public Animation realmGet$animation();
    public void realmSet$animation(Animation value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public String realmGet$key();
    public void realmSet$key(String value);
    public RealmList<Tag> realmGet$tags();
    public void realmSet$tags(RealmList<Tag> value);
    public Palette realmGet$palette();
    public void realmSet$palette(Palette value);
    public UserProfile realmGet$creator();
    public void realmSet$creator(UserProfile value);
    public String realmGet$effectType();
    public void realmSet$effectType(String value);
    public String realmGet$colorType();
    public void realmSet$colorType(String value);
    public RealmList<String> realmGet$effectFeatures();
    public void realmSet$effectFeatures(RealmList<String> value);
}
