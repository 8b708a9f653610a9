// Stand-in for jnlua's LuaValueProxy: keeps a Lua value so that Java can push it again later.
package com.naef.jnlua;

import org.luaj.vm2.LuaValue;

public final class LuaValueProxy {
    final LuaValue value;

    LuaValueProxy(LuaValue value) {
        this.value = value;
    }
}
