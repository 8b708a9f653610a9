/*
 * Reports each value change at one Firebase location to a Lua callback with a leading status flag:
 * true and the snapshot value for data, false and the error text for a cancel. The constructor
 * starts the listener, and removeEventListener detaches it from the same reference.
 */
package plugin.firebase_database;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.fenvedor.android.LuaCallback;

class LuaValueEventListener implements ValueEventListener, LuaEventListener {

    private DatabaseReference reference;
    private LuaCallback callback;

    LuaValueEventListener(DatabaseReference ref, LuaCallback callback) {
        reference = ref;
        this.callback = callback;
        ref.addValueEventListener(this);
    }

    @Override
    public void onCancelled(DatabaseError error) {
        callback.invokeWith(false, error.getMessage());
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Firebase gives a null value when the location holds no data, so Lua then gets true and
        // nil.
        callback.invokeWith(true, dataSnapshot.getValue());
    }

    @Override
    public void removeEventListener() {
        reference.removeEventListener(this);
    }
}
