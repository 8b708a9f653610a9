/*
 * Exposes Firebase Realtime Database to Lua as a module table. invoke gets the default database
 * and returns five functions. Lua gives paths as array tables of key strings, which become
 * references by chaining child calls from the root. Watches are stored under a random UUID string
 * returned to Lua and later passed to removeWatch. Writes report completion through a Lua
 * callback. Every module function reads the database field, so invoke must run before any of them.
 */
package plugin.firebase_database;

import android.support.annotation.NonNull;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.fenvedor.android.LuaCallback;

public class LuaLoader implements JavaFunction {

    /**
     * Set by invoke and read by getReference.
     */
    private FirebaseDatabase database;
    /**
     * Maps each watch id handed to Lua to its listener, and the entry stays until removeWatch.
     */
    private HashMap<String, LuaEventListener> eventListeners = new HashMap<>();

    private int addChildWatch(LuaState luaState) {
        return saveEventListener(luaState, createEventListener(luaState, true));
    }

    private int addValueWatch(LuaState luaState) {
        return saveEventListener(luaState, createEventListener(luaState, false));
    }

    @NonNull
    private LuaEventListener createEventListener(LuaState luaState, boolean byChild) {

        // setTop(2) drops extra arguments or fills missing ones with nil, so slot 2 is always the
        // callback position.
        luaState.setTop(2);
        List<String> literalPath = getPathFromLua(luaState, 1);
        DatabaseReference reference = getReference(literalPath);
        LuaCallback callback = LuaCallback.fromLua(luaState, 2);

        return byChild ? new LuaChildEventListener(reference, callback) :
                new LuaValueEventListener(reference, callback);
    }

    private List<String> getPathFromLua(LuaState luaState, int index) {
        // Reads entries 1..n in order: the table {"users", "u1"} becomes the list [users, u1].
        int n = luaState.tableSize(index);
        // An absolute index stays valid while rawGet pushes values that would shift a negative
        // one.
        index = luaState.normalizeIndex(index);
        ArrayList<String> result = new ArrayList<>();

        for (int i = 1; i <= n; i++) {
            luaState.rawGet(index, i);
            // checkString raises a Lua error when an entry can't be read as a string.
            result.add(luaState.checkString(-1));
            // Popping each entry keeps the stack the same size after the loop.
            luaState.pop(1);
        }

        return result;
    }

    private DatabaseReference getReference(List<String> literalPath) {
        // An empty path leaves the root reference, so a write with {} targets the whole database.
        DatabaseReference reference = database.getReference();

        for (String s : literalPath)
            reference = reference.child(s);

        return reference;
    }

    private int pushAndWriteValue(LuaState luaState) {
        luaState.setTop(3);
        List<String> literalPath = getPathFromLua(luaState, 1);
        // Argument 2 is converted to a Java object, and that object is what Firebase stores.
        Object value = luaState.checkJavaObject(2, Object.class);
        final LuaCallback callback = LuaCallback.fromLua(luaState, 3);
        // push() adds a child under the path with a Firebase-generated unique key, and the
        // callback later gets that key.
        final DatabaseReference reference = getReference(literalPath).push();

        reference.setValue(value, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // A successful write sends nil as the error to Lua.
                String err = (error != null) ? error.getMessage() : null;
                callback.invokeWith(reference.getKey(), err);
            }
        });

        return 0;
    }

    private int removeWatch(LuaState luaState) {
        String id = luaState.checkString(1);

        // Removing the map entry and detaching the Firebase listener together means the id can't
        // be used again.
        LuaEventListener listener = eventListeners.remove(id);
        listener.removeEventListener();
        return 0;
    }

    private int saveEventListener(LuaState luaState, LuaEventListener listener) {
        // A random UUID keeps ids distinct without any counter state.
        String key = UUID.randomUUID().toString();
        eventListeners.put(key, listener);
        luaState.pushString(key);
        // Returning 1 tells Lua that the pushed id string is the single result.
        return 1;
    }

    private int writeValue(LuaState luaState) {
        luaState.setTop(3);
        List<String> literalPath = getPathFromLua(luaState, 1);
        Object value = luaState.checkJavaObject(2, Object.class);
        final LuaCallback callback = LuaCallback.fromLua(luaState, 3);
        DatabaseReference reference = getReference(literalPath);

        reference.setValue(value, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                String err = (error != null) ? error.getMessage() : null;
                // Unlike pushAndWriteValue, this callback gets only the error text or nil.
                callback.invokeWith(err);
            }
        });

        return 0;
    }

    @Override
    public int invoke(LuaState luaState) {

        // Every require of the module fetches the default instance again and replaces the field.
        database = FirebaseDatabase.getInstance();

        // pushModuleTable returns the number of values it left for Lua.
        return luaState.pushModuleTable(new ModuleFunction[]{
            new ModuleFunction("addValueWatch", new JavaFunction() {
                @Override
                public int invoke(LuaState luaState) {
                    return addValueWatch(luaState);
                }
            }),
            new ModuleFunction("addChildWatch", new JavaFunction() {
                @Override
                public int invoke(LuaState luaState) {
                    return addChildWatch(luaState);
                }
            }),
            new ModuleFunction("removeWatch", new JavaFunction() {
                @Override
                public int invoke(LuaState luaState) {
                    return removeWatch(luaState);
                }
            }),
            new ModuleFunction("writeValue", new JavaFunction() {
                @Override
                public int invoke(LuaState luaState) {
                    return writeValue(luaState);
                }
            }),
            new ModuleFunction("pushAndWriteValue", new JavaFunction() {
                @Override
                public int invoke(LuaState luaState) {
                    return pushAndWriteValue(luaState);
                }
            })
        });
    }
}
