/*
 * Declares Realm accessor pairs for a color palette: name, uuid and image name strings, a float
 * main probability, a cameFromAurora flag, and five RealmList<Integer> sequences for colours,
 * brightness, cct, hue and saturation.
 */
package io.realm;

public interface me_jalnerel_jalnerel_models_PaletteRealmProxyInterface {
    public RealmList<Integer> realmGet$colours();
    public void realmSet$colours(RealmList<Integer> value);
    public float realmGet$mainProbability();
    public void realmSet$mainProbability(float value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public boolean realmGet$cameFromAurora();
    public void realmSet$cameFromAurora(boolean value);
    public String realmGet$imageName();
    public void realmSet$imageName(String value);
    /**
     * The integer lists are independent RealmLists and nothing here ties their lengths together,
     * so code that indexes one list by another list's position must check each size.
     */
    public RealmList<Integer> realmGet$brightness();
    public void realmSet$brightness(RealmList<Integer> value);
    public RealmList<Integer> realmGet$cct();
    public void realmSet$cct(RealmList<Integer> value);
    public RealmList<Integer> realmGet$hue();
    public void realmSet$hue(RealmList<Integer> value);
    public RealmList<Integer> realmGet$saturation();
    public void realmSet$saturation(RealmList<Integer> value);
}
