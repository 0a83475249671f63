/*
 * Stand-in for the Firebase Realtime Database exception: thrown for an invalid path and for a
 * stored value that does not fit the class asked for.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
