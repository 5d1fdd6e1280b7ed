// Stand-in for the database library's file exception (io.realm.internal.g), with the one constructor the app calls.
package io.realm.internal;

public class g extends RuntimeException {

    public g(String message, Throwable cause) {
        super(message, cause);
    }
}
