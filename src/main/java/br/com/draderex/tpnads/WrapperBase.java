package br.com.draderex.tpnads;

import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

/**
 * One kind of ad, as seen from Lua: the functions it adds to the module and the Lua callbacks it
 * holds.
 */
public interface WrapperBase {
    /**
     * Appends to list and must leave the entries already in it.
     */
    void addFunctions(ArrayList<NamedJavaFunction> list);

    void discardReferences();
}
