// Stand-in for the database library's object schema (io.realm.y): edits every stored row of one class during a migration.
package io.realm;

import java.util.List;
import java.util.Map;

public class y {

    /** Stand-in for the per-object transform callback (io.realm.y.b_2). */
    public interface b_2 {
        void a(c obj);
    }

    private final List<Map<String, Object>> rows;

    y(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** Adds a field; existing rows get null. Attributes are accepted and not needed by the store. */
    public y b(String field, Class<?> type, d... attributes) {
        for (Map<String, Object> row : rows) {
            if (!row.containsKey(field)) {
                row.put(field, null);
            }
        }
        return this;
    }

    /** Runs the transform over each row. */
    public y b(b_2 transform) {
        for (Map<String, Object> row : rows) {
            transform.a(new c(row));
        }
        return this;
    }

    /** Removes a field from every row. */
    public y c(String field) {
        for (Map<String, Object> row : rows) {
            row.remove(field);
        }
        return this;
    }
}
