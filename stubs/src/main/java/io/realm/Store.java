// Stand-in for the database library's storage: the shared data of one store file, kept as model objects and written with Java serialization.
package io.realm;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The file holds the schema version and, per class name, a list of rows (field name to value).
 * Rows become model objects when their class is first used; the field named "id" is the primary key.
 */
final class Store {

    private static final Map<String, Store> OPEN = new HashMap<>();

    private final File file;
    private long version;
    private int handles;
    /** Counts inserts and deletes, so live results know when to query again. */
    int changes;
    /** Told after each commit (the live results' change listeners). */
    final List<Runnable> listeners = new ArrayList<>();
    /** Stored rows of the classes not used yet. */
    private final Map<String, List<Map<String, Object>>> rows;
    private final Map<String, List<RealmObject>> objects = new LinkedHashMap<>();

    /** Opens the store of config's file, shared with every open handle on it. */
    static synchronized Store open(RealmConfiguration config) {
        String key = config.file.getAbsolutePath();
        Store store = OPEN.get(key);
        if (store == null) {
            store = new Store(config);
            OPEN.put(key, store);
        }
        store.handles++;
        return store;
    }

    /** Closes one handle; after the last one the next open reads the file again. */
    static synchronized void release(Store store) {
        if (--store.handles == 0) {
            OPEN.remove(store.file.getAbsolutePath());
        }
    }

    @SuppressWarnings("unchecked")
    private Store(RealmConfiguration config) {
        file = config.file;
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                version = in.readLong();
                rows = (Map<String, List<Map<String, Object>>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new io.realm.internal.IOException("Cannot read " + file, e);
            }
        } else {
            version = config.version;
            rows = new LinkedHashMap<>();
        }
        // A stored version above the configured one is kept without error, and a missing migration
        // only raises the version. The library throws in both cases, with a migration-needed
        // exception in the second.
        if (version < config.version) {
            if (config.migration != null) {
                config.migration.migrate(new DynamicRealm(rows), version, config.version);
            }
            version = config.version;
            save();
        }
    }

    /** The stored objects of a class, made from the stored rows on first use. */
    synchronized List<RealmObject> table(Class<?> type) {
        String name = newObject(type).schemaName();
        List<RealmObject> list = objects.get(name);
        if (list == null) {
            list = new ArrayList<>();
            List<Map<String, Object>> stored = rows.remove(name);
            if (stored != null) {
                for (Map<String, Object> row : stored) {
                    RealmObject object = newObject(type);
                    for (Field field : fields(type)) {
                        set(field, object, convert(row.get(field.getName()), field.getType()));
                    }
                    object.store = this;
                    list.add(object);
                }
            }
            objects.put(name, list);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E copyOrUpdate(E object) {
        if (object.store == this) {
            return object;
        }
        Object id = get(object, "id");
        E target = null;
        List<RealmObject> list = table(object.getClass());
        for (RealmObject stored : list) {
            if (compare(get(stored, "id"), id) == 0) {
                target = (E) stored;
                break;
            }
        }
        if (target == null) {
            target = (E) newObject(object.getClass());
            target.store = this;
            list.add(target);
        }
        for (Field field : fields(object.getClass())) {
            set(field, target, get(field, object));
        }
        changes++;
        return target;
    }

    synchronized void delete(RealmObject object) {
        objects.get(object.schemaName()).remove(object);
        object.store = null;
        changes++;
    }

    /** Writes the store file. */
    void save() {
        writeTo(file);
    }

    /** Tells the change listeners of a commit. */
    synchronized void committed() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    /** Writes the version and all rows, including unsaved changes to stored objects, to target. */
    synchronized void writeTo(File target) {
        Map<String, List<Map<String, Object>>> all = new LinkedHashMap<>(rows);
        for (Map.Entry<String, List<RealmObject>> table : objects.entrySet()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (RealmObject object : table.getValue()) {
                Map<String, Object> row = new HashMap<>();
                for (Field field : fields(object.getClass())) {
                    row.put(field.getName(), get(field, object));
                }
                list.add(row);
            }
            all.put(table.getKey(), list);
        }
        File temp = new File(target.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeLong(version);
            out.writeObject(all);
        } catch (IOException e) {
            throw new io.realm.internal.IOException("Cannot write " + target, e);
        }
        if (!temp.renameTo(target)) {
            throw new io.realm.internal.IOException("Cannot write " + target, null);
        }
    }

    /** The stored fields of a model class: its own fields that are neither static nor transient. */
    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    static Object get(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getName(), e);
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newObject(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    /** A stored number in the field's number type (a migration may have stored an Integer for a Long field). */
    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number) || type.isInstance(value)) {
            return value;
        }
        Number number = (Number) value;
        if (type == Long.class) {
            return number.longValue();
        } else if (type == Integer.class) {
            return number.intValue();
        } else if (type == Float.class) {
            return number.floatValue();
        } else if (type == Double.class) {
            return number.doubleValue();
        }
        return value;
    }

    /** Orders values with null first; numbers of different types by value. */
    @SuppressWarnings("unchecked")
    static int compare(Object x, Object y) {
        if (x == null || y == null) {
            return x == y ? 0 : (x == null ? -1 : 1);
        }
        if (x instanceof Number && y instanceof Number && x.getClass() != y.getClass()) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        return ((Comparable<Object>) x).compareTo(y);
    }
}
