package com.google.firebase.database;

/**
 * Stand-in for Firebase's OnDisconnect: keeps a write for when the connection drops.
 */
public class OnDisconnect {

    private final FirebaseDatabase database;
    private final String path;

    OnDisconnect(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Returns void; Firebase's OnDisconnect.setValue returns a Task.
     */
    public void setValue(Object value) {
        database.keepForDisconnect(path, value);
    }
}
