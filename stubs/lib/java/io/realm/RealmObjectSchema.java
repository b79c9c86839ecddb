// Stand-in for io.realm.RealmObjectSchema (Realm Java migration API): the field names of one class. Adding an
// existing field or removing a missing one throws IllegalArgumentException, as in Realm; transform visits
// every stored object of the class.
package io.realm;

import java.util.Set;

/**
 * Only the name is recorded. The type and attributes are ignored, whereas Realm creates a column
 * of that type with those attributes.
 */
public class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final DynamicRealm realm;
    private final String className;
    private final Set<String> fields;

    RealmObjectSchema(DynamicRealm realm, String className, Set<String> fields) {
        this.realm = realm;
        this.className = className;
        this.fields = fields;
    }

    private RealmObjectSchema add(String name) {
        if (!fields.add(name)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + name);
        }
        return this;
    }

    private RealmObjectSchema require(String name) {
        if (!fields.contains(name)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + name);
        }
        return this;
    }

    public RealmObjectSchema addField(String name, Class<?> type, FieldAttribute... attributes) {
        return add(name);
    }

    public RealmObjectSchema addRealmObjectField(String name, RealmObjectSchema target) {
        return add(name);
    }

    public RealmObjectSchema addRealmListField(String name, RealmObjectSchema target) {
        return add(name);
    }

    public RealmObjectSchema addRealmListField(String name, Class<?> primitiveType) {
        return add(name);
    }

    /**
     * This only checks that the field exists; Realm also makes it the primary key.
     */
    public RealmObjectSchema addPrimaryKey(String name) {
        return require(name);
    }

    public RealmObjectSchema addIndex(String name) {
        return require(name);
    }

    public RealmObjectSchema removeField(String name) {
        require(name);
        fields.remove(name);
        return this;
    }

    public RealmObjectSchema renameField(String from, String to) {
        removeField(from);
        return add(to);
    }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject o : realm.where(className).findAll()) {
            function.apply(o);
        }
        return this;
    }
}
