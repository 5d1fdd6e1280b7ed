// Stand-in for the database library's query: equal-to filters, first, max and sorted live results.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    final Store store;
    private final Class<E> type;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Store store, Class<E> type) {
        this.store = store;
        this.type = type;
    }

    /** Equal-to filter. */
    public RealmQuery<E> equalTo(String field, Long value) {
        // An unknown field name is not checked here and only fails once a stored object is
        // compared, whereas the library rejects it at once with IllegalArgumentException.
        fields.add(field);
        values.add(value);
        return this;
    }

    /** The first match, or null. */
    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The largest value of a numeric field over the matches, or null when there is none. */
    public Number max(String field) {
        Number max = null;
        for (E object : find()) {
            // A non-numeric field gives a ClassCastException here, and only when something
            // matches, whereas the library rejects it with IllegalArgumentException.
            Number value = (Number) Store.get(object, field);
            if (value != null && (max == null || Store.compare(value, max) > 0)) {
                max = value;
            }
        }
        return max;
    }

    /** All matches sorted by field, as live results. */
    public RealmResults<E> findAllSorted(String field, Sort order) {
        return new RealmResults<>(this, field, order);
    }

    List<E> find() {
        synchronized (store) {
            List<E> found = new ArrayList<>();
            for (RealmObject object : store.table(type)) {
                if (matches(object)) {
                    found.add(type.cast(object));
                }
            }
            return found;
        }
    }

    private boolean matches(RealmObject object) {
        for (int i = 0; i < fields.size(); i++) {
            if (Store.compare(Store.get(object, fields.get(i)), values.get(i)) != 0) {
                return false;
            }
        }
        return true;
    }
}
