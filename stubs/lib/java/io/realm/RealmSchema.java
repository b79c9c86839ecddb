// Stand-in for io.realm.RealmSchema (Realm Java migration API): the classes of the in-memory store by simple
// name; classes created by a migration are recorded here.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class RealmSchema {
    private final DynamicRealm realm;
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
        for (Class<?> c : realm.store.classes()) {
            classes.put(c.getSimpleName(), new RealmObjectSchema(realm, c.getSimpleName(),
                    new LinkedHashSet<>(RealmStore.info(c).byName.keySet())));
        }
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema s = new RealmObjectSchema(realm, className, new LinkedHashSet<>());
        classes.put(className, s);
        return s;
    }

    /** Drops the class and its objects. */
    public void remove(String className) {
        classes.remove(className);
        realm.store.delete(new ArrayList<>(realm.store.rows(className)));
    }
}
