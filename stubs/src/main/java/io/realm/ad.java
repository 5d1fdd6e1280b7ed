// Stand-in for the database library's sort order (io.realm.ad).
package io.realm;

public enum ad {
    ASCENDING,
    DESCENDING
}
