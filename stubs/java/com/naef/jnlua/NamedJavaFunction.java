// Stand-in for jnlua's NamedJavaFunction (the engine's Lua binding, not served anywhere).
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
