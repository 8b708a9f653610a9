/*
 * Forwards the child events of one Firebase database location to a Lua callback, putting an event
 * name first. The constructor registers the listener on the reference, so events can arrive as
 * soon as it is built, and removeEventListener detaches it from the same reference. A snapshot
 * value that pushes as userdata makes invokeWith throw.
 */
package plugin.firebase_database;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import org.fenvedor.android.LuaCallback;

class LuaChildEventListener implements ChildEventListener, LuaEventListener {

    private DatabaseReference reference;
    private LuaCallback callback;

    LuaChildEventListener(DatabaseReference ref, LuaCallback callback) {
        reference = ref;
        this.callback = callback;
        // Registering here means callers only need to construct the object to start watching.
        ref.addChildEventListener(this);
    }

    @Override
    public void onCancelled(DatabaseError error) {
        // On cancel the callback gets "cancelled" and the error text in place of a key and value.
        callback.invokeWith("cancelled", error.getMessage());
    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        // Arguments are the event name, the child key, its value and the key of the preceding
        // sibling, which Firebase gives as null for the first child.
        callback.invokeWith("added", snapshot.getKey(), snapshot.getValue(), previousChildName);
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        callback.invokeWith("changed", snapshot.getKey(),
                snapshot.getValue(), previousChildName);
    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        callback.invokeWith("moved", snapshot.getKey(), snapshot.getValue(), previousChildName);
    }

    @Override
    public void onChildRemoved(DataSnapshot snapshot) {
        // A removed child has no preceding sibling argument, so this event sends only three
        // values.
        callback.invokeWith("removed", snapshot.getKey(), snapshot.getValue());
    }

    @Override
    public void removeEventListener() {
        reference.removeEventListener(this);
    }
}
