package br.com.draderex.tpnlibrary;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.ModuleFunction;

/**
 * A Java function under the name it is registered with.
 */
public class JF extends ModuleFunction {
    /**
     * Adds nothing to ModuleFunction: name and function pass straight through.
     */
    public JF(String name, JavaFunction function) {
        super(name, function);
    }
}
