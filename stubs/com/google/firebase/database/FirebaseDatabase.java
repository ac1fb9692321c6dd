package com.google.firebase.database;

import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database, client and server in one: an in-memory database for
 * this process, which is always connected (".info/connected" reads true). A write stores its value
 * at its path and gives every listener at that path, above it or below it a fresh snapshot.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Map<String, Object> data = new TreeMap<>();
    private final List<Map.Entry<Query, ValueEventListener>> listeners = new ArrayList<>();

    private FirebaseDatabase() {
        write(".info/connected", Boolean.TRUE);
    }

    /** The one instance. */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The root reference. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** A Map is stored as child nodes; null or an empty Map removes the value. */
    void write(String path, Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = data;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                node.put(keys[i], child);
            }
            node = asMap(child);
        }
        Object stored = copy(value);
        if (stored == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], stored);
        }
        // Every listener at, above or below the path is called even when nothing changed; Firebase
        // raises a value event only when the watched data changes.
        for (Map.Entry<Query, ValueEventListener> listener : new ArrayList<>(listeners)) {
            String at = listener.getKey().path;
            if (at.isEmpty() || at.equals(path) || path.startsWith(at + "/") || at.startsWith(path + "/")) {
                listener.getValue().onDataChange(listener.getKey().snapshot());
            }
        }
    }

    Object read(String path) {
        Object node = data;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? asMap(node).get(key) : null;
            }
        }
        return copy(node);
    }

    void addListener(Query query, ValueEventListener listener) {
        listeners.add(new AbstractMap.SimpleEntry<>(query, listener));
        listener.onDataChange(query.snapshot());
    }

    void removeListener(String path, ValueEventListener listener) {
        listeners.removeIf(l -> l.getKey().path.equals(path) && l.getValue() == listener);
    }

    /** Noted for when the connection drops, which it never does in one process. */
    void keepForDisconnect(String path, Object value) {
        // Only logs; Firebase's server makes this write when the client disconnects.
        Log.i("FirebaseDatabase", "kept for disconnect: " + path + " = " + value);
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null) {
                copy.put(String.valueOf(entry.getKey()), child);
            }
        }
        return copy.isEmpty() ? null : copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }
}
