// Stand-in for io.realm.RealmQuery (Realm Java): conditions on fields read by reflection. Dotted paths follow
// links; a path through a list matches when any element matches; a null single link reads as null. Conditions
// are AND-ed, or() starts an alternative, not() negates the next condition or group, as in Realm.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

public class RealmQuery<E> {
    final RealmStore store;
    private final Class<?> clazz;
    private final Supplier<List<Object>> source;
    private final Function<Object, E> wrap;
    private final Deque<Group> groups = new ArrayDeque<>();
    private boolean negateNext;
    private final List<UnaryOperator<List<Object>>> order = new ArrayList<>();

    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> anyOf = new ArrayList<>();
        final boolean negated;

        Group(boolean negated) {
            this.negated = negated;
            anyOf.add(new ArrayList<>());
        }

        @Override
        public boolean test(Object o) {
            for (List<Predicate<Object>> all : anyOf) {
                if (all.isEmpty() && anyOf.size() > 1) {
                    continue;
                }
                if (all.stream().allMatch(p -> p.test(o))) {
                    return true;
                }
            }
            return false;
        }
    }

    RealmQuery(RealmStore store, Class<?> clazz, Supplier<List<Object>> source, Function<Object, E> wrap) {
        this.store = store;
        this.clazz = clazz;
        this.source = source;
        this.wrap = wrap;
        groups.push(new Group(false));
    }

    static Class<?> elementType(Field f) {
        Type t = f.getGenericType();
        if (List.class.isAssignableFrom(f.getType()) && t instanceof ParameterizedType) {
            Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
            return a instanceof Class ? (Class<?>) a : Object.class;
        }
        return f.getType();
    }

    RealmQuery<E> where(Predicate<Object> p) {
        if (negateNext) {
            p = p.negate();
            negateNext = false;
        }
        List<List<Predicate<Object>>> alternatives = groups.peek().anyOf;
        alternatives.get(alternatives.size() - 1).add(p);
        return this;
    }

    private RealmQuery<E> where(String path, Predicate<Object> valueTest) {
        String[] parts = path.split("\\.");
        // A query built with no class, as RealmList.where builds it, checks field names only when
        // it runs, where RealmStore.get throws. Realm rejects an unknown field as soon as the
        // condition is added.
        if (clazz != null) {
            Class<?> c = clazz;
            for (String part : parts) {
                Field f = RealmModel.class.isAssignableFrom(c) ? RealmStore.info(c).byName.get(part) : null;
                if (f == null) {
                    throw new IllegalArgumentException("Invalid query: field '" + part + "' in '" + path + "' not found in class '" + c.getSimpleName() + "'.");
                }
                c = elementType(f);
            }
        }
        return where(o -> values(o, parts).stream().anyMatch(valueTest));
    }

    private static List<Object> values(Object root, String[] parts) {
        List<Object> cur = Collections.singletonList(root);
        boolean single = true;
        for (String part : parts) {
            List<Object> next = new ArrayList<>();
            for (Object x : cur) {
                if (x == null) {
                    if (single) {
                        next.add(null);
                    }
                    continue;
                }
                Object v = RealmStore.get(x, part);
                if (v instanceof List) {
                    single = false;
                    next.addAll((List<?>) v);
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    /**
     * A value whose type differs from the field's simply fails to match here, so equalTo("age",
     * "5") on an int field finds nothing. Realm throws IllegalArgumentException for such a type
     * mismatch.
     */
    private static boolean same(Object a, Object b, Case casing) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        if (a instanceof String && b instanceof String && casing == Case.INSENSITIVE) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            boolean whole = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
            return whole ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        return ((Comparable) a).compareTo(b);
    }

    private RealmQuery<E> text(String path, String value, Predicate<String> test) {
        return where(path, v -> v instanceof String && value != null && test.test((String) v));
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return where(field, v -> same(v, value, casing));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return where(field, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return where(field, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return where(field, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String field, byte[] value) {
        return where(field, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return where(field, v -> !same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return where(field, v -> !same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> in(String field, String[] values) {
        return in(field, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String field, String[] values, Case casing) {
        // A null array matches no object here, and an empty one matches none either. Realm throws
        // IllegalArgumentException when the values are null or empty.
        return where(field, v -> values != null && Arrays.stream(values).anyMatch(x -> same(v, x, casing)));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return text(field, value, s -> casing == Case.INSENSITIVE ? s.toLowerCase().contains(value.toLowerCase()) : s.contains(value));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return text(field, value, s -> s.startsWith(value));
    }

    /** Wildcards: '*' any run of characters, '?' one character. */
    public RealmQuery<E> like(String field, String value, Case casing) {
        Pattern p = Pattern.compile(("\\Q" + value + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
                Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return text(field, value, s -> p.matcher(s).matches());
    }

    public RealmQuery<E> between(String field, float from, float to) {
        return where(field, v -> v != null && compare(v, from) >= 0 && compare(v, to) <= 0);
    }

    public RealmQuery<E> greaterThan(String field, Date value) {
        return where(field, v -> v != null && value != null && compare(v, value) > 0);
    }

    public RealmQuery<E> isNull(String field) {
        return where(field, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String field) {
        return where(field, v -> v != null);
    }

    public RealmQuery<E> isNotEmpty(String field) {
        // On a field that is not a string, byte array or list, any non-null value counts as
        // non-empty here. Realm accepts only those field types and throws for others.
        return where(field, v -> v != null && !(v instanceof String ? ((String) v).isEmpty()
                : v instanceof byte[] ? ((byte[]) v).length == 0 : v instanceof List && ((List<?>) v).isEmpty()));
    }

    public RealmQuery<E> or() {
        groups.peek().anyOf.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group g = groups.pop();
        return where(g.negated ? g.negate() : g);
    }

    public RealmQuery<E> sort(String field) {
        return sort(new String[]{field}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String field, Sort sortOrder) {
        return sort(new String[]{field}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String field1, Sort sortOrder1, String field2, Sort sortOrder2) {
        return sort(new String[]{field1, field2}, new Sort[]{sortOrder1, sortOrder2});
    }

    private RealmQuery<E> sort(String[] fields, Sort[] sortOrders) {
        Comparator<Object> by = (a, b) -> 0;
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].split("\\.");
            Comparator<Object> c = (a, b) -> compare(first(a, parts), first(b, parts));
            by = by.thenComparing(sortOrders[i] == Sort.DESCENDING ? c.reversed() : c);
        }
        Comparator<Object> sorter = by;
        order.add(rows -> {
            List<Object> sorted = new ArrayList<>(rows);
            sorted.sort(sorter);
            return sorted;
        });
        return this;
    }

    public RealmQuery<E> distinct(String field, String... more) {
        List<String[]> paths = new ArrayList<>();
        paths.add(field.split("\\."));
        for (String m : more) {
            paths.add(m.split("\\."));
        }
        order.add(rows -> {
            Set<List<Object>> seen = new HashSet<>();
            List<Object> kept = new ArrayList<>();
            for (Object o : rows) {
                List<Object> key = new ArrayList<>();
                for (String[] p : paths) {
                    Object v = first(o, p);
                    key.add(v instanceof byte[] ? Arrays.toString((byte[]) v) : v);
                }
                if (seen.add(key)) {
                    kept.add(o);
                }
            }
            return kept;
        });
        return this;
    }

    private static Object first(Object o, String[] parts) {
        List<Object> v = values(o, parts);
        return v.isEmpty() ? null : v.get(0);
    }

    List<E> run() {
        Group root = groups.getLast();
        List<Object> rows = new ArrayList<>();
        for (Object o : source.get()) {
            if (root.test(o)) {
                rows.add(o);
            }
        }
        for (UnaryOperator<List<Object>> op : order) {
            rows = op.apply(rows);
        }
        List<E> out = new ArrayList<>(rows.size());
        for (Object o : rows) {
            out.add(wrap.apply(o));
        }
        return out;
    }

    RealmQuery<E> over(Supplier<List<Object>> rows) {
        return new RealmQuery<>(store, clazz, rows, wrap);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** The in-memory store answers at once; the results are already loaded. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> all = run();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return run().size();
    }
}
