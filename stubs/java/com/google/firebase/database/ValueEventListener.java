// Stand-in for the Firebase Realtime Database SDK (served only by Google's registry): an
// in-memory tree on this device, with the members plugin.firebase_database calls.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
