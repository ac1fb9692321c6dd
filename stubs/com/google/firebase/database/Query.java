package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase's Query: a location, optionally limited to its first children in key
 * order, that listeners watch.
 */
public class Query {

    final FirebaseDatabase database;
    final String path;
    private final int limit;

    Query(FirebaseDatabase database, String path, int limit) {
        this.database = database;
        this.path = path;
        this.limit = limit;
    }

    /** The same location limited to its first n children in key order. */
    public Query limitToFirst(int n) {
        // Zero or less means no limit here; Firebase throws IllegalArgumentException.
        return new Query(database, path, n);
    }

    /** Adds a listener, which gets the current snapshot at once. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    /** Removes the listener from this location, however limited it was added. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    DataSnapshot snapshot() {
        Object value = database.read(path);
        if (limit > 0 && value instanceof Map) {
            // Keys sort as plain strings, so "10" comes before "9"; Firebase puts integer-like
            // keys first, in numeric order.
            Map<String, Object> limited = new TreeMap<>();
            for (Map.Entry<String, Object> child : FirebaseDatabase.asMap(value).entrySet()) {
                if (limited.size() == limit) {
                    break;
                }
                limited.put(child.getKey(), child.getValue());
            }
            value = limited;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), value);
    }
}
