// Stand-in for the database library's base realm (io.realm.a_2): an open handle on a shared store, with export and close.
package io.realm;

import java.io.File;

public abstract class a_2 {

    final Store store;
    private boolean closed;

    a_2(Store store) {
        this.store = store;
    }

    /** Writes a copy of the store to file. Throws io.realm.internal.g when the file cannot be written. */
    public void a(File file) {
        store.writeTo(file);
    }

    /** Whether this handle is closed. */
    public boolean k() {
        return closed;
    }

    public void close() {
        if (!closed) {
            closed = true;
            Store.release(store);
        }
    }
}
