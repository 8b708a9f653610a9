package br.com.draderex.tpnlibrary;

import android.os.Bundle;

import com.naef.jnlua.LuaState;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads Lua tables into Java containers.
 */
public final class LuaTools {
    /**
     * Static helpers only; never instantiated.
     */
    private LuaTools() {}

    /**
     * Strings, booleans and numbers keep their types; nested tables become HashMaps (ArrayLists
     * for sequences), as LuaState converts them.
     */
    public static Bundle checkBundle(LuaState L, int index) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : checkStringKeysMap(L, index, Object.class).entrySet()) {
            Object value = entry.getValue();
            // Anything not handled below must be Serializable. HashMap and ArrayList are; any
            // other type throws ClassCastException.
            if (value instanceof String)
                bundle.putString(entry.getKey(), (String) value);
            else if (value instanceof Boolean)
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Long)
                bundle.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Double)
                bundle.putDouble(entry.getKey(), (Double) value);
            else
                bundle.putSerializable(entry.getKey(), (Serializable) value);
        }
        return bundle;
    }

    /**
     * Raises a Lua error unless the value at index is a table whose values are all of valueClass.
     */
    @SuppressWarnings("unchecked")
    public static <T> HashMap<String, T> checkStringKeysMap(LuaState L, int index, Class<T> valueClass) {
        // A null result is reported in Lua's bad-argument wording, for example "bad argument #1
        // (table expected, got nil)".
        HashMap<String, Object> map = L.checkJavaObject(index, HashMap.class);
        if (map == null)
            throw new IllegalArgumentException("bad argument #" + index + " (table expected, got nil)");
        // An empty table passes, since there are no values to check. Only values are checked, not
        // keys.
        for (Object value : map.values()) {
            if (!valueClass.isInstance(value))
                throw new IllegalArgumentException("bad argument #" + index + " (table of " + valueClass.getSimpleName() + " expected)");
        }
        // The cast is unchecked, but the loop above has verified every value against valueClass.
        return (HashMap<String, T>) map;
    }
}
