/*
 * Declares Realm accessor pairs for a simple scene. It holds a name, an int order and a Palette
 * link, plus segment, transit time, wait time, direction and background probability ints. It also
 * has a boxed sceneId, its own uuid, an accessory uuid string, favorite and loop flags and an
 * effect type string.
 */
package io.realm;

import me.jalnerel.jalnerel.models.Palette;

public interface me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public Palette realmGet$palette();
    public void realmSet$palette(Palette value);
    public int realmGet$segment();
    public void realmSet$segment(int value);
    public int realmGet$transitTime();
    public void realmSet$transitTime(int value);
    public int realmGet$waitTime();
    public void realmSet$waitTime(int value);
    public int realmGet$direction();
    public void realmSet$direction(int value);
    public int realmGet$backgroundProbability();
    public void realmSet$backgroundProbability(int value);
    /**
     * sceneId is a boxed Integer, the only number in this interface that may hold null, so callers
     * must check it before unboxing.
     */
    public Integer realmGet$sceneId();
    public void realmSet$sceneId(Integer value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public String realmGet$accessoryUuid();
    public void realmSet$accessoryUuid(String value);
    public boolean realmGet$isFavorite();
    public void realmSet$isFavorite(boolean value);
    public boolean realmGet$loop();
    public void realmSet$loop(boolean value);
    public String realmGet$effectType();
    public void realmSet$effectType(String value);
}
