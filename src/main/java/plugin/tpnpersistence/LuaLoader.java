/*
 * Returns the same private preferences file, tpnpersistence, to every caller; TPNEnvironment.init
 * must have run first.
 */
package plugin.tpnpersistence;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.draderex.tpnlibrary.TPNEnvironment;

/**
 * The plug-ins' shared preferences.
 */
public class LuaLoader {
    public static SharedPreferences getPreferences() {
        return TPNEnvironment.getActivity().getSharedPreferences("tpnpersistence", Context.MODE_PRIVATE);
    }
}
