/*
 * Declares Realm accessor pairs for a named group of schedules. It holds an enabled flag, effects
 * name, time and repeat label strings, a repeat interval type, a device count label, a uuid, a
 * link to its Home, and RealmLists of Schedule and Accessory links.
 */
package io.realm;

import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Home;
import me.jalnerel.jalnerel.models.Schedule;

public interface me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public boolean realmGet$enabled();
    public void realmSet$enabled(boolean value);
    public String realmGet$effectsName();
    public void realmSet$effectsName(String value);
    public String realmGet$time();
    public void realmSet$time(String value);
    public int realmGet$repeatIntervalType();
    public void realmSet$repeatIntervalType(int value);
    public String realmGet$repeatLabel();
    public void realmSet$repeatLabel(String value);
    public RealmList<Schedule> realmGet$schedules();
    public void realmSet$schedules(RealmList<Schedule> value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public RealmList<Accessory> realmGet$accessories();
    public void realmSet$accessories(RealmList<Accessory> value);
    /**
     * deviceCountLabel is a stored string, so it does not follow changes to the accessories list
     * by itself and must be rewritten when that list changes.
     */
    public String realmGet$deviceCountLabel();
    public void realmSet$deviceCountLabel(String value);
    public Home realmGet$home();
    public void realmSet$home(Home value);
}
