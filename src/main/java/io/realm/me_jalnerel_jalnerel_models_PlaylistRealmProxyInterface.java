/*
 * Declares Realm accessor pairs for a stored playlist. It holds descriptive strings, order and
 * type ints, loop, favorite, shuffle, default, featured and cache flags, content flags, a creation
 * date, a creator UserProfile and an Accessory link. Its contents are kept as RealmLists of
 * Animation and Effect links, alongside a list of animation names, a list of integer durations and
 * a defaultDuration int.
 */
package io.realm;

import java.util.Date;

import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Animation;
import me.jalnerel.jalnerel.models.Effect;
import me.jalnerel.jalnerel.models.UserProfile;

public interface me_jalnerel_jalnerel_models_PlaylistRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public int realmGet$type();
    public void realmSet$type(int value);
    public boolean realmGet$isLoop();
    public void realmSet$isLoop(boolean value);
    public boolean realmGet$isFav();
    public void realmSet$isFav(boolean value);
    /**
     * tags here is a RealmList of plain strings, while Effect keeps its tags as linked Tag
     * objects, so the two kinds of list cannot be assigned to each other directly.
     */
    public RealmList<String> realmGet$tags();
    public void realmSet$tags(RealmList<String> value);
    /**
     * downloads is a primitive int here, unlike the boxed Integer in Effect, so it can never be
     * null.
     */
    public int realmGet$downloads();
    public void realmSet$downloads(int value);
    public boolean realmGet$isFeatured();
    public void realmSet$isFeatured(boolean value);
    public RealmList<Animation> realmGet$animations();
    public void realmSet$animations(RealmList<Animation> value);
    public RealmList<Effect> realmGet$effects();
    public void realmSet$effects(RealmList<Effect> value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public UserProfile realmGet$creator();
    public void realmSet$creator(UserProfile value);
    public boolean realmGet$hasColor();
    public void realmSet$hasColor(boolean value);
    public boolean realmGet$hasRythmn();
    public void realmSet$hasRythmn(boolean value);
    public boolean realmGet$hasInteractive();
    public void realmSet$hasInteractive(boolean value);
    public boolean realmGet$isDefault();
    public void realmSet$isDefault(boolean value);
    public boolean realmGet$isShuffle();
    public void realmSet$isShuffle(boolean value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public Accessory realmGet$accessory();
    public void realmSet$accessory(Accessory value);
    /**
     * animNameList and durationList are separate lists, and nothing in this interface keeps their
     * sizes equal, so code that pairs them by index must check both lengths.
     */
    public RealmList<String> realmGet$animNameList();
    public void realmSet$animNameList(RealmList<String> value);
    public int realmGet$defaultDuration();
    public void realmSet$defaultDuration(int value);
    public RealmList<Integer> realmGet$durationList();
    public void realmSet$durationList(RealmList<Integer> value);
    public boolean realmGet$isCache();
    public void realmSet$isCache(boolean value);
}
