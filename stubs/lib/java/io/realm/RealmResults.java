// Stand-in for io.realm.RealmResults (Realm Java): live, read-only results of a query; re-run whenever the
// version their thread's Realm shows moved on (on a looper thread: at its own transactions and refresh, and
// after another thread's commit when the looper gets to it, as Realm does). Iteration walks a snapshot.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private List<E> cache;
    private long seen;
    private final Looper looper = Looper.myLooper();

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    RealmStore store() {
        return query.store;
    }

    synchronized List<E> current() {
        long v = query.store.shownTo(looper);
        if (cache == null || v != seen) {
            seen = v;
            cache = query.run();
        }
        return cache;
    }

    /** The results at the store's latest version, as listeners compare them. */
    Object latestState() {
        return RealmStore.stateOfAll(query.run());
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(current()).iterator();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public boolean deleteAllFromRealm() {
        query.store.checkWrite();
        List<Object> rows = rows();
        query.store.delete(rows);
        return !rows.isEmpty();
    }

    private List<Object> rows() {
        List<Object> rows = new ArrayList<>();
        for (E e : current()) {
            rows.add(RealmStore.raw(e));
        }
        return rows;
    }

    public RealmQuery<E> where() {
        return query.over(this::rows);
    }

    public RealmResults<E> sort(String field) {
        return where().sort(field).findAll();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.store.listen(this, listener, this::latestState, () -> listener.onChange(this));
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.store.unlisten(this, listener);
    }
}
