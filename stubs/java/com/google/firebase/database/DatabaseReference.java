// Stand-in for the Firebase Realtime Database SDK (served only by Google's registry): an
// in-memory tree on this device, with the members plugin.firebase_database calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new key that sorts after every key pushed before. */
    public DatabaseReference push() {
        // A dash and 19 digits, not the SDK's 20-character push IDs.
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.set(path, value);
        database.post(() -> listener.onComplete(null, this));
    }

    public void addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
    }

    public void addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(listener);
    }
}
