// Stand-in for the database library's realm: opens the store, queries it, and writes to it in transactions.
package io.realm;

import android.content.Context;

import java.io.File;

public class Realm extends BaseRealm {

    static File filesDir;
    private static RealmConfiguration defaultConfig;

    private Realm(Store store) {
        super(store);
    }

    /** Init: remembers the app's files dir, where stores live. */
    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    /** Sets the default configuration. */
    public static void setDefaultConfiguration(RealmConfiguration config) {
        defaultConfig = config;
    }

    /** Opens the default configuration. */
    public static Realm getDefaultInstance() {
        // Throws until setDefaultConfiguration runs, unlike Realm, where init already sets a
        // default configuration for default.realm.
        if (defaultConfig == null) {
            throw new IllegalStateException("No default configuration: call Realm.setDefaultConfiguration first");
        }
        return getInstance(defaultConfig);
    }

    /** Opens a configuration; every handle on the same file sees the same data. */
    public static Realm getInstance(RealmConfiguration config) {
        return new Realm(Store.open(config));
    }

    /** Starts a query over the stored objects of a class. */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(store, type);
    }

    /** Begins a transaction. Changes apply to the shared data at once; commitTransaction() writes them to the file. */
    public void beginTransaction() {
    }

    /** Commits: writes the store, with every change made to its objects, to the file, then tells the change listeners. */
    public void commitTransaction() {
        // Runs with no check that beginTransaction ran, unlike Realm, which throws when committing
        // outside a transaction.
        store.save();
        store.committed();
    }

    /** Copies object into the store, replacing the stored one with the same id; returns the stored object. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.copyOrUpdate(object);
    }
}
