// Stand-in for the database library's dynamic object: one stored row during a migration.
package io.realm;

import java.util.Map;

public class DynamicRealmObject {

    private final Map<String, Object> row;

    DynamicRealmObject(Map<String, Object> row) {
        this.row = row;
    }

    /** Sets a field of the row. */
    public void set(String field, Object value) {
        // Adds unknown fields; Realm throws for them.
        row.put(field, value);
    }
}
