package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseReference: a location in the in-memory database.
 */
public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, 0);
    }

    /** The child at a path, which may hold several keys split by '/'. */
    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /** Writes a value. */
    public void setValue(Object value) {
        database.write(path, value);
    }

    /** Writes a value, then reports its completion. */
    public void setValue(Object value, CompletionListener listener) {
        // Completion comes at once with no error; Firebase reports it after the server has the
        // write.
        database.write(path, value);
        listener.onComplete(null, this);
    }

    /** The writes to make at this location when the connection drops. */
    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }
}
