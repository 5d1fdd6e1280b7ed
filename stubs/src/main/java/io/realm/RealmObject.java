// Stand-in for the database library's model base class: stored models extend it; deleteFromRealm() deletes the object from its store.
package io.realm;

public abstract class RealmObject {

    /** The store holding this object, or null while it is not stored. */
    Store store;

    /** The name this class is stored under: the simple class name unless a model overrides it. */
    protected String schemaName() {
        return getClass().getSimpleName();
    }

    /** Deletes this stored object (inside a transaction; the commit writes the change). */
    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("This object is not stored");
        }
        store.delete(this);
    }
}
