// Stand-in for the database library's realm (io.realm.p): opens the store, queries it, and writes to it in transactions.
package io.realm;

import android.content.Context;

import java.io.File;

public class p extends a_2 {

    static File filesDir;
    private static s defaultConfig;

    private p(Store store) {
        super(store);
    }

    /** Init: remembers the app's files dir, where stores live. */
    public static void a(Context context) {
        filesDir = context.getFilesDir();
    }

    /** Sets the default configuration. */
    public static void c(s config) {
        defaultConfig = config;
    }

    /** Opens the default configuration. */
    public static p n() {
        if (defaultConfig == null) {
            throw new IllegalStateException("No default configuration: call p.c(s) first");
        }
        return b(defaultConfig);
    }

    /** Opens a configuration; every handle on the same file sees the same data. */
    public static p b(s config) {
        return new p(Store.open(config));
    }

    /** Starts a query over the stored objects of a class. */
    public <E extends RealmObject> RealmQuery<E> a(Class<E> type) {
        return new RealmQuery<>(store, type);
    }

    /** Begins a transaction. Changes apply to the shared data at once; c() writes them to the file. */
    public void b() {
    }

    /** Commits: writes the store, with every change made to its objects, to the file, then tells the change listeners. */
    public void c() {
        store.save();
        store.committed();
    }

    /** Copies object into the store, replacing the stored one with the same id; returns the stored object. */
    public <E extends RealmObject> E b(E object) {
        return store.copyOrUpdate(object);
    }
}
