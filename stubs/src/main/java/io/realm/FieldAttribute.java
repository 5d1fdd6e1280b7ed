// Stand-in for the database library's field attribute; the store takes the field named "id" as primary key.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
