// Stands in for io.realm.RealmQuery of Realm Java (see Realm.java): conditions on the Java fields of a model.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Conditions follow one another as AND; or() starts another alternative of the current group, so
 * AND binds tighter than OR, and beginGroup()/endGroup() bracket a group. Fields are named by
 * their Java field names.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    /** Each group is a list of alternatives (OR), each alternative a list of conditions (AND). */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object row) {
        for (List<Predicate<Object>> alternative : group) {
            if (alternative.stream().allMatch(p -> p.test(row))) return true;
        }
        return false;
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    /** A condition on the value of one field of the row. */
    private RealmQuery<E> on(String fieldName, Predicate<Object> test) {
        Field field = Realm.field(clazz, fieldName);
        return add(row -> {
            try {
                return test.test(field.get(row));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private RealmQuery<E> text(String fieldName, String value, Case casing, BiPredicate<String, String> test) {
        boolean insensitive = casing == Case.INSENSITIVE;
        String wanted = insensitive && value != null ? value.toLowerCase(Locale.ROOT) : value;
        return on(fieldName, x -> {
            if (x == null || wanted == null) return x == wanted;
            return test.test(insensitive ? ((String) x).toLowerCase(Locale.ROOT) : (String) x, wanted);
        });
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return on(fieldName, x -> same(x, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return on(fieldName, x -> same(x, value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::equals);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return on(fieldName, x -> !same(x, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return on(fieldName, x -> !same(x, value));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::contains);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::startsWith);
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::endsWith);
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        List<List<Predicate<Object>>> group = groups.pop();
        return add(row -> matches(group, row));
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = Realm.field(clazz, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAll() {
        if (groups.size() != 1) {
            throw new IllegalStateException("beginGroup() without endGroup()");
        }
        List<List<Predicate<Object>>> root = groups.peek();
        List<E> found = new ArrayList<>();
        for (Object row : realm.rows(clazz)) {
            if (matches(root, row)) found.add((E) row);
        }
        if (sortField != null) {
            Comparator<E> order = Comparator.comparing(row -> {
                try {
                    return (Comparable) sortField.get(row);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        // Results are a fixed list of the rows that matched when findAll() ran, unlike Realm Java,
        // whose RealmResults are live and follow later changes to the store.
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
