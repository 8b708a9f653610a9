// Stand-in for jnlua's LuaState (the engine's Lua binding, not served anywhere), over LuaJ:
// a value stack for each call from Lua into Java, with only the members the plug-ins and the
// engine stand-in use. Java objects become Lua values as the engine converts them: strings,
// numbers, booleans, null, Maps and Lists as such, anything else as userdata.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * A Java exception thrown inside a pushed function reaches Lua as a LuaError holding the
 * exception's toString, and an error raised under call leaves as LuaJ's LuaError rather than
 * jnlua's LuaRuntimeException.
 */
public class LuaState {
    private Globals globals = new Globals();
    private ArrayList<LuaValue> stack = new ArrayList<>();

    public void openLibs() {
        // Replaces the globals with a new LuaJ set, so a module registered before this call is
        // lost to later code, unlike jnlua, which adds the libraries to the existing state.
        globals = JsePlatform.standardGlobals();
    }

    /** Pushes the compiled chunk as a function. */
    public void load(String source, String chunkName) {
        push(globals.load(source, chunkName));
    }

    public void pushJavaFunction(final JavaFunction function) {
        push(new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                ArrayList<LuaValue> caller = stack;
                stack = new ArrayList<>();
                for (int i = 1; i <= args.narg(); i++)
                    stack.add(args.arg(i));
                try {
                    int n = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e.toString());
                } finally {
                    stack = caller;
                }
            }
        });
    }

    public int getTop() {
        return stack.size();
    }

    public void setTop(int index) {
        while (stack.size() > index)
            pop(1);
        while (stack.size() < index)
            pushNil();
    }

    public int normalizeIndex(int index) {
        return index > 0 ? index : stack.size() + index + 1;
    }

    private LuaValue get(int index) {
        int i = normalizeIndex(index) - 1;
        return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    private void push(LuaValue value) {
        stack.add(value);
    }

    public void pop(int count) {
        for (int i = 0; i < count; i++)
            stack.remove(stack.size() - 1);
    }

    public LuaType type(int index) {
        return LuaType.values()[get(index).type()];
    }

    public String toString(int index) {
        return get(index).isstring() ? get(index).tojstring() : null;
    }

    public String checkString(int index) {
        return get(index).checkjstring();
    }

    public boolean toBoolean(int index) {
        return get(index).toboolean();
    }

    public boolean isTable(int index) {
        return get(index).istable();
    }

    public boolean isNil(int index) {
        return get(index).isnil();
    }

    public void getField(int index, String key) {
        push(get(index).get(key));
    }

    public void setField(int index, String key) {
        LuaValue table = get(index);
        table.set(key, get(-1));
        pop(1);
    }

    public void rawGet(int index, int key) {
        push(get(index).rawget(key));
    }

    public int tableSize(int index) {
        return get(index).checktable().length();
    }

    public void newTable() {
        push(new LuaTable());
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean value) {
        push(LuaValue.valueOf(value));
    }

    public void pushString(String value) {
        push(LuaValue.valueOf(value));
    }

    public void pushInteger(int value) {
        push(LuaValue.valueOf(value));
    }

    public void pushNumber(double value) {
        push(LuaValue.valueOf(value));
    }

    public void pushBytes(byte[] value) {
        push(LuaString.valueOf(value));
    }

    public void pushJavaObject(Object object) {
        push(toLua(object));
    }

    private static LuaValue toLua(Object object) {
        if (object == null)
            return LuaValue.NIL;
        if (object instanceof LuaValueProxy)
            return ((LuaValueProxy) object).value;
        if (object instanceof String)
            return LuaValue.valueOf((String) object);
        if (object instanceof Boolean)
            return LuaValue.valueOf((Boolean) object);
        if (object instanceof Number)
            return LuaValue.valueOf(((Number) object).doubleValue());
        if (object instanceof Map || object instanceof List) {
            LuaTable table = new LuaTable();
            if (object instanceof List) {
                int i = 1;
                for (Object element : (List<?>) object)
                    table.set(i++, toLua(element));
            } else {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
                    table.set(toLua(entry.getKey()), toLua(entry.getValue()));
            }
            return table;
        }
        return LuaValue.userdataOf(object);
    }

    /** Tables become Lists when they are sequences and HashMaps with string keys otherwise. */
    private static Object toJava(LuaValue value) {
        switch (value.type()) {
            case LuaValue.TNIL:
                return null;
            case LuaValue.TBOOLEAN:
                return value.toboolean();
            case LuaValue.TNUMBER:
                return value.isinttype() ? (Object) value.tolong() : (Object) value.todouble();
            case LuaValue.TSTRING:
                return value.tojstring();
            case LuaValue.TTABLE:
                LuaValue[] keys = ((LuaTable) value).keys();
                if (keys.length > 0 && keys.length == value.length()) {
                    ArrayList<Object> list = new ArrayList<>();
                    for (int i = 1; i <= keys.length; i++)
                        list.add(toJava(value.get(i)));
                    return list;
                }
                HashMap<String, Object> map = new HashMap<>();
                for (LuaValue key : keys)
                    map.put(key.tojstring(), toJava(value.get(key)));
                return map;
            default:
                return value.touserdata();
        }
    }

    public <T> T checkJavaObject(int index, Class<T> type) {
        Object object = toJava(get(index));
        if (object != null && !type.isInstance(object))
            throw new LuaError("bad argument #" + index + " (" + type.getSimpleName() + " expected, got " + get(index).typename() + ")");
        return type.cast(object);
    }

    public LuaValueProxy getProxy(int index) {
        return new LuaValueProxy(get(index));
    }

    /** Sets the table as the global (dotted) name and as package.loaded[name], and leaves it on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        pushModuleTable(functions);
        LuaValue scope = globals;
        String[] parts = moduleName.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!scope.get(parts[i]).istable())
                scope.set(parts[i], new LuaTable());
            scope = scope.get(parts[i]);
        }
        scope.set(parts[parts.length - 1], get(-1));
        LuaValue loaded = globals.get("package").get("loaded");
        if (loaded.istable())
            loaded.set(moduleName, get(-1));
    }

    public int pushModuleTable(NamedJavaFunction[] functions) {
        LuaTable table = new LuaTable();
        for (NamedJavaFunction function : functions) {
            pushJavaFunction(function);
            table.set(function.getName(), get(-1));
            pop(1);
        }
        push(table);
        return 1;
    }

    public void call(int argCount, int returnCount) {
        LuaValue[] args = stack.subList(stack.size() - argCount, stack.size()).toArray(new LuaValue[0]);
        pop(argCount);
        LuaValue function = get(-1);
        pop(1);
        Varargs results = function.invoke(args);
        // A negative returnCount, such as jnlua's MULTRET of -1, pushes no results here, where
        // jnlua pushes all of them.
        for (int i = 1; i <= returnCount; i++)
            push(results.arg(i));
    }
}
