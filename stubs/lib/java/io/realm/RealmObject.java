// Stand-in for io.realm.RealmObject (Realm Java): base class of the models. A managed object is the instance
// kept by the in-memory store (RealmStore); deleting it makes it invalid.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    transient RealmStore store;
    transient boolean removed;
    transient long touched;

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    /** the Realm this object is kept in, or null when it is unmanaged */
    public Realm getRealm() {
        return store == null ? null : Realm.of(store);
    }

    public final boolean isValid() {
        return !removed;
    }

    public boolean isManaged() {
        return store != null;
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        @SuppressWarnings("unchecked")
        E self = (E) this;
        store.listen(this, listener, () -> RealmStore.state(this), () -> listener.onChange(self));
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        if (store != null) {
            store.unlisten(this, listener);
        }
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmObject o = (RealmObject) object;
        if (o.store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (o.removed) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        o.store.checkWrite();
        o.store.delete(Collections.singletonList(o));
    }
}
