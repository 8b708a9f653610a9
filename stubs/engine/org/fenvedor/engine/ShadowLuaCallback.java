// Engine stand-in: the native side of LuaCallback, as a Robolectric shadow. The Lua function is
// kept when the callback is made and called on the Lua thread with the staged arguments.
package org.fenvedor.engine;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;

import org.fenvedor.android.LuaCallback;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LuaCallback.class)
public class ShadowLuaCallback {
    private LuaValueProxy function;

    @Implementation
    protected void setLuaCallbackFromLua(LuaState luaState, int index) {
        function = luaState.getProxy(index);
    }

    @Implementation
    protected void releaseLuaCallback() {
        function = null;
    }

    @Implementation
    protected void internalLuaInvokeWith(LuaState staged) {
        LuaValueProxy target = function;
        LuaValueProxy[] args = new LuaValueProxy[staged.getTop()];
        for (int i = 0; i < args.length; i++)
            args[i] = staged.getProxy(i + 1);
        TPNEnvironment.dispatchTask(runtime -> {
            LuaState L = runtime.getLuaState();
            L.pushJavaObject(target);
            for (LuaValueProxy arg : args)
                L.pushJavaObject(arg);
            L.call(args.length, 0);
        });
    }
}
