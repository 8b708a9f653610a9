// Stand-in for the Firebase Realtime Database SDK (served only by Google's registry): an
// in-memory tree on this device, with the members plugin.firebase_database calls.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Strings, Longs, Doubles, Booleans, or Maps of them; null where nothing is stored. */
    public Object getValue() {
        return value;
    }
}
