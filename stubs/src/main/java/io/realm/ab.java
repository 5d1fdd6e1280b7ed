// Stand-in for the database library's live results (io.realm.ab): a sorted query result that follows inserts and deletes.
package io.realm;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ab<E extends RealmObject> implements Iterable<E> {

    private final RealmQuery<E> query;
    private final String field;
    private final ad order;
    private List<E> items;
    private int seenChanges;

    ab(RealmQuery<E> query, String field, ad order) {
        this.query = query;
        this.field = field;
        this.order = order;
    }

    /** The current matches; the query runs again after any insert or delete in the store. */
    private List<E> items() {
        synchronized (query.store) {
            if (items == null || seenChanges != query.store.changes) {
                List<E> found = query.find();
                Collections.sort(found, new Comparator<E>() {
                    @Override
                    public int compare(E x, E y) {
                        int c = Store.compare(Store.get(x, field), Store.get(y, field));
                        return order == ad.DESCENDING ? -c : c;
                    }
                });
                items = Collections.unmodifiableList(found);
                seenChanges = query.store.changes;
            }
            return items;
        }
    }

    public int size() {
        return items().size();
    }

    /** The object at index. */
    public E a(int index) {
        return items().get(index);
    }

    @Override
    public Iterator<E> iterator() {
        return items().iterator();
    }

    /** Removes change listeners; the stand-in has none, so there is nothing to do. */
    public void e() {
    }
}
