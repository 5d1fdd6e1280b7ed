// Stand-in for the database library's base realm: an open handle on a shared store, with export and close.
package io.realm;

import java.io.File;

public abstract class BaseRealm {

    final Store store;
    private boolean closed;

    BaseRealm(Store store) {
        this.store = store;
    }

    /** Writes a copy of the store to file. Throws io.realm.internal.IOException when the file cannot be written. */
    public void writeCopyTo(File file) {
        store.writeTo(file);
    }

    /** Whether this handle is closed. */
    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (!closed) {
            closed = true;
            Store.release(store);
        }
    }
}
