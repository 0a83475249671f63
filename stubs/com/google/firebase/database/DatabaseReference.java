/*
 * Stand-in for the Firebase Realtime Database reference: a path into the in-memory database of
 * FirebaseDatabase (see there).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** Empty segments are skipped; a key holding '.', '#', '$', '[' or ']' is refused. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + pathString);
            }
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    public void setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
    }

    /**
     * In this stub the listener always gets a null error, posted to the main thread right after
     * the in-memory write; the real client reports the write's success or failure once the server
     * answers.
     */
    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }

    public void updateChildren(Map<String, Object> children) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            values.put(child(entry.getKey()).path, entry.getValue());
        }
        database.write(values);
    }

    public void removeValue() {
        setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
