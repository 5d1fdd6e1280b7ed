// Stand-in for the database library's migration interface.
package io.realm;

public interface RealmMigration {

    /** Upgrades the stored data seen through realm from oldVersion to newVersion. */
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
