// Stand-in for io.realm.Realm (Realm Java): a per-thread, reference-counted handle on the in-memory store of
// its configuration (RealmStore). Write transactions hold the store's write lock, so writers run one at a time;
// listeners are told after each commit. Async transactions started within a message of a Looper run as a later
// message there, else on a background thread; they report back on the calling thread's Looper (directly when none).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Any thread may call any method here, while the library throws IllegalStateException when a Realm
 * is used or closed from a thread other than the one that opened it, or after it is closed.
 */
public class Realm implements Closeable {
    static Context context;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<RealmStore, Realm>> LOCAL = ThreadLocal.withInitial(HashMap::new);
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async-transaction");
        t.setDaemon(true);
        return t;
    });

    private final RealmConfiguration configuration;
    final RealmStore store;
    private final Thread owner = Thread.currentThread();
    private int refs;
    private boolean async;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    static Realm of(RealmStore store) {
        return new Realm(defaultConfiguration, store);
    }

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration c;
        synchronized (Realm.class) {
            c = defaultConfiguration;
        }
        if (c == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(c);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        RealmStore s = RealmStore.open(configuration);
        Map<RealmStore, Realm> mine = LOCAL.get();
        Realm r = mine.get(s);
        if (r == null || r.refs == 0) {
            r = new Realm(configuration, s);
            mine.put(s, r);
            synchronized (s) {
                s.openRealms++;
            }
        }
        r.refs++;
        return r;
    }

    /** Nothing to compact in memory; like Realm, refuses while instances of the file are open. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        RealmStore s = RealmStore.peek(configuration);
        if (s == null) {
            return true;
        }
        synchronized (s) {
            return s.openRealms == 0;
        }
    }

    public String getPath() {
        return configuration.path;
    }

    @Override
    public void close() {
        if (refs == 0 || --refs > 0) {
            return;
        }
        if (store.writeLock.isHeldByCurrentThread()) {
            cancelTransaction();
        }
        if (Thread.currentThread() == owner) {
            LOCAL.get().remove(store);
        }
        synchronized (store) {
            store.openRealms--;
        }
    }

    public boolean isClosed() {
        return refs == 0;
    }

    public void refresh() {
        store.refresh();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz, () -> store.rows(clazz), clazz::cast);
    }

    public void beginTransaction() {
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        }
        store.writeLock.lock();
        if (!async) {
            store.refresh();
        }
    }

    public void commitTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        try {
            store.adoptUnmanaged();
            synchronized (store) {
                store.version++;
            }
            if (!async) {
                store.refresh();
            }
        } finally {
            store.writeLock.unlock();
        }
        store.notifyListeners(async ? null : Looper.myLooper());
    }

    public void cancelTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        // Only the write lock is released, while the library also rolls back every change made
        // since beginTransaction.
        store.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Returns nothing, while the library returns a RealmAsyncTask that can cancel the work, always
     * runs the transaction on a background thread rather than as a message on the caller's Looper,
     * and refuses callbacks on a thread without a Looper.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Looper looper = Looper.myLooper();
        Handler caller = looper == null ? null : new Handler(looper);
        // started within a message of a looper, it runs as a later message there: the current message never sees it
        // half done (managed objects are shared here, not versioned); else on the background thread at once
        boolean later = caller != null && Arrays.stream(Thread.currentThread().getStackTrace())
                .anyMatch(e -> e.getClassName().equals("android.os.Handler") && e.getMethodName().equals("dispatchMessage"));
        Runnable work = () -> {
            Throwable failure = null;
            try (Realm bg = getInstance(configuration)) {
                // its commit reaches this looper's results as another thread's does: with the listeners
                bg.async = later;
                try {
                    bg.executeTransaction(transaction);
                } finally {
                    bg.async = false;
                }
            } catch (Throwable e) {
                failure = e;
            }
            Runnable report = null;
            if (failure == null && onSuccess != null) {
                report = onSuccess::onSuccess;
            } else if (failure != null && onError != null) {
                Throwable error = failure;
                report = () -> onError.onError(error);
            } else if (failure != null) {
                Log.e("Realm", "Async transaction failed", failure);
            }
            if (report != null && caller != null) {
                caller.post(report);
            } else if (report != null) {
                report.run();
            }
        };
        if (later) {
            caller.post(work);
        } else {
            ASYNC.execute(work);
        }
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        store.checkWrite();
        if (RealmStore.info(object.getClass()).pk == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store.adopt(object);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E o : objects) {
            out.add(copyToRealmOrUpdate(o));
        }
        return out;
    }

    public void insertOrUpdate(RealmModel object) {
        // The library inserts an object whose class has no primary key, while this throws
        // IllegalArgumentException through copyToRealmOrUpdate.
        copyToRealmOrUpdate(object);
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        return RealmStore.detach(checkDetachable(object), new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects) {
            out.add(RealmStore.detach(checkDetachable(o), done));
        }
        return out;
    }

    private <E> E checkDetachable(E o) {
        if (!store.owns(o) || ((RealmObject) o).removed) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return o;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.checkWrite();
        store.deleteAll(clazz);
    }
}
