// Stand-in for the database library's dynamic object (io.realm.c): one stored row during a migration.
package io.realm;

import java.util.Map;

public class c {

    private final Map<String, Object> row;

    c(Map<String, Object> row) {
        this.row = row;
    }

    /** Sets a field of the row. */
    public void a(String field, Object value) {
        row.put(field, value);
    }
}
