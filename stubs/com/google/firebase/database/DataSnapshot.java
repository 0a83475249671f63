/*
 * Stand-in for the Firebase Realtime Database snapshot: one value read from the in-memory database
 * of FirebaseDatabase (see there).
 */
package com.google.firebase.database;

import java.util.Arrays;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A Long, Double, String, Boolean, a Map for a node with children, or null for nothing. */
    public Object getValue() {
        return value;
    }

    /** Reads a number as the Long or Integer asked for; any other mismatch throws. */
    public <T> T getValue(Class<T> type) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class) {
                return type.cast(number.longValue());
            } else if (type == Integer.class) {
                return type.cast(number.intValue());
            }
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        throw new DatabaseException("Failed to convert a value of type "
                + value.getClass().getName() + " to " + type.getName());
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.at(value, Arrays.asList(path.split("/"))));
    }

    @Override
    public String toString() {
        return "DataSnapshot { value = " + value + " }";
    }
}
