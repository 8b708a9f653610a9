package br.com.draderex.tpnlibrary;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import org.fenvedor.android.LuaCallback;

/**
 * A registrar: Lua calls it with a function, which later events are passed to on the Lua thread.
 */
public class CallbackFunction implements NamedJavaFunction {
    private final String name;
    private LuaCallback callback;

    public CallbackFunction(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int invoke(LuaState luaState) {
        // A later registration replaces the earlier function. Only one is ever held.
        callback = LuaCallback.fromLua(luaState, 1);
        return 0;
    }

    /**
     * Does nothing while no function is registered or after discard.
     */
    public void callFunctionWith(Object... args) {
        // Reads the field once, so a discard racing with this call cannot clear it between the
        // check and the call.
        LuaCallback current = callback;
        if (current != null)
            current.invokeWithArray(args);
    }

    public void discard() {
        callback = null;
    }
}
