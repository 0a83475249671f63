/*
 * Stand-in for the Firebase Realtime Database (its client and its server), which no registry
 * serves: a small working database kept in memory for the life of the process. Whole numbers are
 * stored as Long, other numbers as Double, nodes with children as maps; empty nodes disappear.
 * Value listeners get the current value when attached, then every change at or below their path,
 * always on the main thread and after the call that caused them has returned.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Never changed in place: each write builds new maps along its path. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object read(List<String> path) {
        return at(root, path);
    }

    /** The value below node at path; empty keys are skipped. */
    static Object at(Object node, Iterable<String> path) {
        for (String key : path) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    /** Writes every value first, then tells the listeners once, as one update. */
    synchronized void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            root = put(root, entry.getKey(), 0, normalize(entry.getValue()));
        }
        dispatch();
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean once) {
        registrations.add(new Registration(path, listener, once));
        dispatch();
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    private void dispatch() {
        for (Registration registration : new ArrayList<>(registrations)) {
            Object value = read(registration.path);
            if (registration.delivered && Objects.equals(value, registration.last)) {
                continue;
            }
            registration.delivered = true;
            registration.last = value;
            if (registration.once) {
                registrations.remove(registration);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (registration.active) {
                    registration.active = !registration.once;
                    registration.listener.onDataChange(new DataSnapshot(value));
                }
            });
        }
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? new HashMap<>(castMap(node)) : new HashMap<>();
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Object node = null;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                node = put(node, Collections.singletonList(entry.getKey().toString()), 0, normalize(entry.getValue()));
            }
            return node;
        }
        throw new DatabaseException("Cannot store a value of type " + value.getClass().getName());
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true;
        boolean delivered;
        Object last;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
