// Stand-in for jnlua's JavaFunction (the engine's Lua binding, not served anywhere).
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState luaState);
}
