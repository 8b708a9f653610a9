package br.com.draderex.tpnlibrary;

import com.naef.jnlua.LuaState;

/**
 * The engine's Lua runtime, as handed to TPNEnvironment.
 */
public class TPNRuntime {
    /**
     * Final, so a runtime always hands out the state it was built with.
     */
    private final LuaState luaState;

    public TPNRuntime(LuaState luaState) {
        this.luaState = luaState;
    }

    public LuaState getLuaState() {
        return luaState;
    }
}
