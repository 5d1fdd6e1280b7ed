// Stand-in for the database library's migration interface (io.realm.u).
package io.realm;

public interface u {

    /** Upgrades the stored data seen through realm from oldVersion to newVersion. */
    void a(b_2 realm, long oldVersion, long newVersion);
}
