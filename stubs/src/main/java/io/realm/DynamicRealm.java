// Stand-in for the database library's dynamic realm: the stored data as rows, handed to the migration.
package io.realm;

import java.util.List;
import java.util.Map;

public class DynamicRealm {

    private final Map<String, List<Map<String, Object>>> tables;

    DynamicRealm(Map<String, List<Map<String, Object>>> tables) {
        this.tables = tables;
    }

    /** The schema of the stored data. */
    public RealmSchema getSchema() {
        return new RealmSchema(tables);
    }
}
