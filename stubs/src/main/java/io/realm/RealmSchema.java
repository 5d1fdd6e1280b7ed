// Stand-in for the database library's schema: the stored classes by name during a migration.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RealmSchema {

    private final Map<String, List<Map<String, Object>>> tables;

    RealmSchema(Map<String, List<Map<String, Object>>> tables) {
        this.tables = tables;
    }

    /** Gets a stored class (an absent class reads as an empty one). */
    public RealmObjectSchema get(String name) {
        // An absent class is created here, whereas the library's get returns null.
        return create(name);
    }

    /** Creates a stored class, or returns it when it already exists. */
    public RealmObjectSchema create(String name) {
        List<Map<String, Object>> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return new RealmObjectSchema(rows);
    }
}
