// Stand-in for io.realm.DynamicRealmObject (Realm Java migration API): a stored object seen through field names.
// Fields the model class lacks (added by the migration) are kept beside the object.
package io.realm;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

public class DynamicRealmObject {
    final Object obj;
    private final DynamicRealm realm;

    DynamicRealmObject(DynamicRealm realm, Object obj) {
        this.realm = realm;
        this.obj = obj;
    }

    public DynamicRealm getDynamicRealm() {
        return realm;
    }

    private Field field(String name) {
        return RealmStore.info(obj.getClass()).byName.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        Field f = field(name);
        return (T) (f != null ? RealmStore.read(f, obj) : realm.extra(obj).get(name));
    }

    public String getString(String name) {
        return get(name);
    }

    public void set(String name, Object value) {
        Object v = value instanceof DynamicRealmObject ? ((DynamicRealmObject) value).obj : value;
        Field f = field(name);
        if (f != null) {
            RealmStore.write(f, obj, v);
        } else {
            realm.extra(obj).put(name, v);
        }
    }

    public void setBoolean(String name, boolean value) {
        set(name, value);
    }

    public void setInt(String name, int value) {
        set(name, value);
    }

    public void setDate(String name, Date value) {
        set(name, value);
    }

    /** A copy of the linked objects of the list field, each seen as a DynamicRealmObject. */
    public RealmList<DynamicRealmObject> getList(String name) {
        RealmList<DynamicRealmObject> out = new RealmList<>();
        for (Object e : getList(name, Object.class)) {
            out.add(new DynamicRealmObject(realm, e));
        }
        return out;
    }

    /** The list field itself (values of a primitive list). */
    public <E> RealmList<E> getList(String name, Class<E> type) {
        List<E> list = get(name);
        if (list == null) {
            list = new RealmList<>();
            set(name, list);
        }
        return (RealmList<E>) list;
    }
}
