/*
 * Holds a native reference to a Lua function so Java code can call it with plain values. fromLua
 * is the only way to build one, and the native reference is released when the object's guardian is
 * finalized.
 */
package org.fenvedor.android;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public class LuaCallback implements Callback {

    /**
     * Native handle to the Lua function, 0 until setLuaCallbackFromLua fills it.
     */
    private long loveLuaCallback = 0;
    /**
     * The guardian is finalized once its LuaCallback becomes unreachable and frees the native
     * reference under the outer object's lock.
     */
    private final Object finalizeGuardian = new Object() {
        @Override
        public void finalize() {
            synchronized (LuaCallback.this) {
                releaseLuaCallback();
            }
        }
    };

    private LuaCallback() {}

    public static LuaCallback fromLua(LuaState luaState, int index) {
        LuaCallback result = new LuaCallback();
        result.setLuaCallbackFromLua(luaState, index);
        return result;
    }

    private native void setLuaCallbackFromLua(LuaState luaState, int index);
    private native void releaseLuaCallback();
    private native void internalLuaInvokeWith(LuaState s);

    @Override
    public void invokeWith(Object... args) {
        invokeWithArray(args);
    }

    @Override
    public void invokeWithArray(Object[] args) {
        LuaState s = new LuaState();

        // Each argument is pushed onto a new LuaState. A value that comes out as userdata has no
        // plain Lua form, so the call throws before any native invoke.
        for (Object o: args) {
            s.pushJavaObject(o);
            if (s.type(-1) == LuaType.USERDATA)
                throw new RuntimeException("Trying invoke LuaCallback with a non-convertible Object.");
        }

        internalLuaInvokeWith(s);
    }
}
