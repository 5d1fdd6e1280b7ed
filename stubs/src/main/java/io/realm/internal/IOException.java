// Stand-in for the database library's file exception, with the one constructor the app calls.
package io.realm.internal;

public class IOException extends RuntimeException {

    public IOException(String message, Throwable cause) {
        super(message, cause);
    }
}
