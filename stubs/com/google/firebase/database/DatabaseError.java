/*
 * Stand-in for the Firebase Realtime Database error. The in-memory database of FirebaseDatabase
 * never refuses a read, so no listener is ever cancelled with one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String details;

    DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + details;
    }
}
