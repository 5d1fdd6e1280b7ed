// Stand-in for the database library's object schema: edits every stored row of one class during a migration.
package io.realm;

import java.util.List;
import java.util.Map;

public class RealmObjectSchema {

    /** Stand-in for the per-object transform callback. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final List<Map<String, Object>> rows;

    RealmObjectSchema(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** Adds a field; existing rows get null. Attributes are accepted and not needed by the store. */
    public RealmObjectSchema addField(String field, Class<?> type, FieldAttribute... attributes) {
        for (Map<String, Object> row : rows) {
            // An existing field keeps its values here; Realm throws IllegalArgumentException when
            // the field already exists.
            if (!row.containsKey(field)) {
                row.put(field, null);
            }
        }
        return this;
    }

    /** Runs the transform over each row. */
    public RealmObjectSchema transform(Function transform) {
        for (Map<String, Object> row : rows) {
            transform.apply(new DynamicRealmObject(row));
        }
        return this;
    }

    /** Removes a field from every row. */
    public RealmObjectSchema removeField(String field) {
        for (Map<String, Object> row : rows) {
            row.remove(field);
        }
        return this;
    }
}
