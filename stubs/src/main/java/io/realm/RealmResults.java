// Stand-in for the database library's live results: a sorted query result that follows inserts and deletes.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> implements Iterable<E> {

    private final RealmQuery<E> query;
    private final String field;
    private final Sort order;
    private List<E> items;
    private int seenChanges;
    /** This result's change listeners as registered with the store. */
    private final List<Runnable> listeners = new ArrayList<>();

    RealmResults(RealmQuery<E> query, String field, Sort order) {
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
                        return order == Sort.DESCENDING ? -c : c;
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
    public E get(int index) {
        return items().get(index);
    }

    @Override
    public Iterator<E> iterator() {
        return items().iterator();
    }

    /**
     * Adds a change listener: after each commit to the store it runs on the looper of the thread
     * that added it (which must have one), as the database library delivers its notifications.
     */
    public void addChangeListener(final Runnable listener) {
        // On a thread with no looper this Handler throws NullPointerException, whereas the library
        // throws IllegalStateException.
        final Handler handler = new Handler(Looper.myLooper());
        Runnable poster = new Runnable() {
            @Override
            public void run() {
                handler.post(listener);
            }
        };
        synchronized (query.store) {
            listeners.add(poster);
            query.store.listeners.add(poster);
        }
    }

    /** Removes this result's change listeners. */
    public void removeAllChangeListeners() {
        synchronized (query.store) {
            query.store.listeners.removeAll(listeners);
            listeners.clear();
        }
    }
}
