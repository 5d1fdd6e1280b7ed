// Stand-in for the database library's dynamic realm (io.realm.b_2): the stored data as rows, handed to the migration.
package io.realm;

import java.util.List;
import java.util.Map;

public class b_2 {

    private final Map<String, List<Map<String, Object>>> tables;

    b_2(Map<String, List<Map<String, Object>>> tables) {
        this.tables = tables;
    }

    /** The schema of the stored data. */
    public ac l() {
        return new ac(tables);
    }
}
