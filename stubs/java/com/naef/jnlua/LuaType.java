// Stand-in for jnlua's LuaType; the order follows Lua's type numbers, as LuaJ's do.
package com.naef.jnlua;

public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
