// Stand-in for io.realm.DynamicRealm (Realm Java migration API): string-named access to the in-memory store,
// handed to RealmMigration.migrate while the store's write lock is held.
package io.realm;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class DynamicRealm {
    final RealmStore store;
    private final RealmSchema schema;
    /** Values of fields the migration added that the model classes of this build do not declare. */
    final Map<Object, Map<String, Object>> extra = new IdentityHashMap<>();

    DynamicRealm(RealmStore store) {
        this.store = store;
        this.schema = new RealmSchema(this);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(store, null, () -> store.rows(className), o -> new DynamicRealmObject(this, o));
    }

    Map<String, Object> extra(Object o) {
        return extra.computeIfAbsent(o, k -> new HashMap<>());
    }
}
