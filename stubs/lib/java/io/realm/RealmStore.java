// Stand-in for Realm's native storage engine (Realm Java): an in-memory object store per Realm file path,
// shared by all Realm instances of that path. It keeps the managed model instances themselves; fields are
// read and written by reflection (persisted = non-static, non-transient, not @Ignore). Copies in and out are
// deep; links and lists of a deleted object are cleared as Realm does. Field changes made inside a
// cancelled transaction are not rolled back.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

final class RealmStore {
    /**
     * Stores are kept in memory by path for the life of the process and are never dropped, so
     * nothing reaches disk. Realm keeps the data in the file at that path.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final String path;
    long schemaVersion = -1;
    int openRealms;
    final ReentrantLock writeLock = new ReentrantLock();
    volatile long version;
    private final Map<Class<?>, Table> tables = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Looper, Long> shown = new ConcurrentHashMap<>();
    private long touches;

    private static final class Table {
        final List<Object> rows = new ArrayList<>();
        final Map<Object, Object> byKey = new HashMap<>();
    }

    private RealmStore(String path) {
        this.path = path;
    }

    /** Opens the store of the configuration's path, running its migration when the schema version went up. */
    static RealmStore open(RealmConfiguration config) {
        RealmStore s;
        synchronized (STORES) {
            s = STORES.computeIfAbsent(config.path, RealmStore::new);
        }
        synchronized (s) {
            if (s.schemaVersion < 0) {
                s.schemaVersion = config.schemaVersion;
            }
            // Opening with a lower schema version than the store's just returns the store here.
            // Realm refuses it with IllegalArgumentException.
            if (s.schemaVersion >= config.schemaVersion) {
                return s;
            }
        }
        s.writeLock.lock();
        try {
            if (s.schemaVersion < config.schemaVersion && config.migration != null) {
                config.migration.migrate(new DynamicRealm(s), s.schemaVersion, config.schemaVersion);
            }
            synchronized (s) {
                s.schemaVersion = Math.max(s.schemaVersion, config.schemaVersion);
                s.version++;
            }
        } finally {
            s.writeLock.unlock();
        }
        return s;
    }

    static RealmStore peek(RealmConfiguration config) {
        synchronized (STORES) {
            return STORES.get(config.path);
        }
    }

    /** The version a looper thread's Realm shows (within its own transaction, or with no looper: the latest). */
    long shownTo(Looper looper) {
        // A thread without a Looper always sees the latest version here. In Realm, such a thread's
        // Realm stays on its version until refresh() or beginTransaction().
        return looper == null || writeLock.isHeldByCurrentThread() ? version : shown.computeIfAbsent(looper, k -> version);
    }

    /** The calling thread's Realm moves on to the latest version. */
    void refresh() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            shown.put(looper, version);
        }
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- model reflection ----

    static final class Info {
        final List<Field> persisted = new ArrayList<>();
        final List<Field> linking = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field pk;
    }

    private static final Map<Class<?>, Info> INFO = new ConcurrentHashMap<>();

    static Info info(Class<?> c) {
        return INFO.computeIfAbsent(c, RealmStore::scan);
    }

    private static Info scan(Class<?> c) {
        Info in = new Info();
        for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                f.setAccessible(true);
                in.byName.putIfAbsent(f.getName(), f);
                (f.isAnnotationPresent(LinkingObjects.class) ? in.linking : in.persisted).add(f);
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    in.pk = f;
                }
            }
        }
        return in;
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Value of a persisted or linking field by name. */
    static Object get(Object o, String name) {
        Field f = info(o.getClass()).byName.get(name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + o.getClass().getSimpleName() + "'.");
        }
        return read(f, o);
    }

    static Object newInstance(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + c.getName() + " needs a no-argument constructor", e);
        }
    }

    private static Object keyOf(Object v) {
        return v instanceof Number ? (Object) ((Number) v).longValue() : v;
    }

    static Object raw(Object e) {
        return e instanceof DynamicRealmObject ? ((DynamicRealmObject) e).obj : e;
    }

    private static boolean isList(Field f) {
        return List.class.isAssignableFrom(f.getType());
    }

    // ---- rows ----

    private Table table(Class<?> c) {
        return tables.computeIfAbsent(c, k -> new Table());
    }

    synchronized List<Object> rows(Class<?> c) {
        Table t = tables.get(c);
        return t == null ? new ArrayList<>() : new ArrayList<>(t.rows);
    }

    synchronized List<Object> rows(String simpleName) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Class<?>, Table> e : tables.entrySet()) {
            if (e.getKey().getSimpleName().equals(simpleName)) {
                out.addAll(e.getValue().rows);
            }
        }
        return out;
    }

    synchronized List<Class<?>> classes() {
        return new ArrayList<>(tables.keySet());
    }

    boolean owns(Object o) {
        return o instanceof RealmObject && ((RealmObject) o).store == this;
    }

    /** copyToRealmOrUpdate: stores a deep copy, updating the stored object with the same primary key in place. */
    synchronized <E> E adopt(E obj) {
        E r = copyIn(obj, new IdentityHashMap<>());
        version++;
        return r;
    }

    @SuppressWarnings("unchecked")
    private <E> E copyIn(E obj, Map<Object, Object> done) {
        if (owns(obj)) {
            return obj;
        }
        Object hit = done.get(obj);
        if (hit != null) {
            return (E) hit;
        }
        Class<?> c = obj.getClass();
        Info info = info(c);
        Table t = table(c);
        Object key = info.pk == null ? null : keyOf(read(info.pk, obj));
        Object target = info.pk == null ? null : t.byKey.get(key);
        boolean fresh = target == null;
        if (fresh) {
            target = newInstance(c);
        }
        done.put(obj, target);
        ((RealmObject) target).touched = ++touches;
        for (Field f : info.persisted) {
            write(f, target, managedValue(f, read(f, obj), fresh ? null : read(f, target), done));
        }
        if (fresh) {
            RealmObject ro = (RealmObject) target;
            ro.store = this;
            ro.removed = false;
            for (Field f : info.linking) {
                write(f, target, backlinks(f, target));
            }
            t.rows.add(target);
            if (info.pk != null) {
                t.byKey.put(key, target);
            }
        }
        return (E) target;
    }

    private Object managedValue(Field f, Object v, Object existing, Map<Object, Object> done) {
        if (isList(f)) {
            List<Object> items = new ArrayList<>();
            if (v != null) {
                for (Object e : (List<?>) v) {
                    items.add(e instanceof RealmModel ? copyIn(e, done) : plain(e));
                }
            }
            @SuppressWarnings("unchecked")
            RealmList<Object> list = existing instanceof RealmList && ((RealmList<?>) existing).store == this
                    ? (RealmList<Object>) existing : new RealmList<>();
            list.items.clear();
            list.items.addAll(items);
            list.store = this;
            return list;
        }
        return v instanceof RealmModel ? copyIn(v, done) : plain(v);
    }

    private static Object plain(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v instanceof byte[] ? ((byte[]) v).clone() : v;
    }

    private RealmResults<Object> backlinks(Field f, Object target) {
        Class<?> source = RealmQuery.elementType(f);
        String via = f.getAnnotation(LinkingObjects.class).value();
        RealmQuery<Object> q = new RealmQuery<>(this, source, () -> rows(source), o -> o);
        q.where(o -> {
            Object v = get(o, via);
            return v == target || (v instanceof List && ((List<?>) v).stream().anyMatch(e -> e == target));
        });
        return new RealmResults<>(q);
    }

    /** Links set on managed objects by plain field writes are brought into the store at commit, as Realm's setters do. */
    synchronized void adoptUnmanaged() {
        Map<Object, Object> done = new IdentityHashMap<>();
        for (Table t : new ArrayList<>(tables.values())) {
            for (Object row : new ArrayList<>(t.rows)) {
                for (Field f : info(row.getClass()).persisted) {
                    Object v = read(f, row);
                    boolean stray = isList(f) ? !(v instanceof RealmList && ((RealmList<?>) v).store == this)
                            : v instanceof RealmModel && !owns(v);
                    if (stray) {
                        write(f, row, managedValue(f, v, null, done));
                    }
                }
            }
        }
    }

    /** Detached deep copy, as copyFromRealm returns. */
    @SuppressWarnings("unchecked")
    static <E> E detach(E obj, Map<Object, Object> done) {
        Object hit = done.get(obj);
        if (hit != null) {
            return (E) hit;
        }
        Object copy = newInstance(obj.getClass());
        done.put(obj, copy);
        for (Field f : info(obj.getClass()).persisted) {
            Object v = read(f, obj);
            if (isList(f)) {
                RealmList<Object> list = new RealmList<>();
                if (v != null) {
                    // a copy of the list as it is now: another thread's transaction may change it meanwhile
                    for (Object e : (v instanceof RealmList ? ((RealmList<?>) v).items : (List<?>) v).toArray()) {
                        list.items.add(e instanceof RealmModel ? detach(e, done) : plain(e));
                    }
                }
                v = list;
            } else {
                v = v instanceof RealmModel ? detach(v, done) : plain(v);
            }
            write(f, copy, v);
        }
        return (E) copy;
    }

    synchronized void delete(Collection<?> objs) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : objs) {
            if (owns(o) && !((RealmObject) o).removed) {
                ((RealmObject) o).removed = true;
                gone.add(o);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        for (Table t : tables.values()) {
            t.rows.removeIf(gone::contains);
            t.byKey.values().removeIf(gone::contains);
            for (Object row : t.rows) {
                for (Field f : info(row.getClass()).persisted) {
                    Object v = read(f, row);
                    if (v instanceof RealmList) {
                        ((RealmList<?>) v).items.removeIf(gone::contains);
                    } else if (v != null && gone.contains(v)) {
                        write(f, row, null);
                    }
                }
            }
        }
        version++;
    }

    synchronized void deleteAll(Class<?> c) {
        delete(rows(c));
    }

    // ---- change listeners ----

    private static final class Listener {
        Object target;
        Object key;
        Supplier<Object> state;
        Runnable fire;
        Handler handler;
        Object last;
    }

    private static final class Ident {
        final Object o;

        Ident(Object o) {
            this.o = o;
        }

        @Override
        public boolean equals(Object x) {
            return x instanceof Ident && ((Ident) x).o == o;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(o);
        }
    }

    /**
     * Field values of an object, and of the objects it links to up to four links deep (as far as Realm looks
     * for changes): what a listener compares between commits. An object copied over by copyToRealmOrUpdate
     * counts as changed even with the same values, as Realm sets each field.
     */
    static Object state(Object o) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.add(o);
        return state(o, 4, seen);
    }

    private static Object state(Object o, int depth, Set<Object> seen) {
        if (o instanceof RealmObject && ((RealmObject) o).removed) {
            return "deleted";
        }
        List<Object> s = new ArrayList<>();
        s.add(o instanceof RealmObject ? ((RealmObject) o).touched : null);
        for (Field f : info(o.getClass()).persisted) {
            s.add(snap(read(f, o), depth, seen));
        }
        return s;
    }

    static Object stateOfAll(List<?> list) {
        List<Object> s = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object e : list) {
            s.add(snap(raw(e), 4, seen));
        }
        return s;
    }

    private static Object snap(Object v, int depth, Set<Object> seen) {
        if (v instanceof RealmModel) {
            return depth == 0 || !seen.add(v) ? new Ident(v) : Arrays.asList(new Ident(v), state(v, depth - 1, seen));
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<?>) v) {
                l.add(snap(e, depth, seen));
            }
            return l;
        }
        if (v instanceof byte[]) {
            return ByteBuffer.wrap(((byte[]) v).clone());
        }
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    /** Registers a listener; it is called on the registering thread's Looper, or directly when that thread has none. */
    void listen(Object target, Object key, Supplier<Object> state, Runnable fire) {
        Listener x = new Listener();
        x.target = target;
        x.key = key;
        x.state = state;
        x.fire = fire;
        Looper looper = Looper.myLooper();
        // With no Looper the listener is still registered, and it later runs directly on the
        // committing thread. Realm refuses listeners on such threads with IllegalStateException.
        x.handler = looper == null ? null : new Handler(looper);
        x.last = state.get();
        // Registering the same listener twice adds a second entry that also fires. Realm ignores a
        // listener that is already added for that object.
        listeners.add(x);
    }

    void unlisten(Object target, Object key) {
        listeners.removeIf(x -> x.target == target && x.key == key);
    }

    /**
     * After a commit: each looper thread's Realm moves on and its due listeners are called in one later message
     * (the committing looper's own Realm already moved on, unless `own` is null).
     */
    void notifyListeners(Looper own) {
        List<Listener> due = new ArrayList<>();
        synchronized (listeners) {
            for (Listener x : listeners) {
                Object now = x.state.get();
                if (!Objects.equals(now, x.last)) {
                    x.last = now;
                    due.add(x);
                }
            }
        }
        Set<Looper> loopers = new java.util.HashSet<>(shown.keySet());
        for (Listener x : due) {
            if (x.handler != null) {
                loopers.add(x.handler.getLooper());
            } else if (listeners.contains(x)) {
                x.fire.run();
            }
        }
        for (Looper looper : loopers) {
            boolean posted = new Handler(looper).post(() -> {
                if (looper != own) {
                    shown.put(looper, version);
                }
                for (Listener x : due) {
                    if (x.handler != null && x.handler.getLooper() == looper && listeners.contains(x)) {
                        x.fire.run();
                    }
                }
            });
            if (!posted) {
                shown.remove(looper);
            }
        }
    }
}
