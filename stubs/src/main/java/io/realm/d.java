// Stand-in for the database library's field attribute (io.realm.d); the store takes the field named "id" as primary key.
package io.realm;

public enum d {
    PRIMARY_KEY
}
