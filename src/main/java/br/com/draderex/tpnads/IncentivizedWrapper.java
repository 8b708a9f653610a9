/*
 * Connects a rewarded-ad network object to Lua. Two Lua functions pass a placement string to the
 * network's cache and show methods. Four callback functions let Lua register handlers for load,
 * close, click and availability events. The Java side fires those handlers through the notify
 * methods, and a failure is reported through the close handler.
 */
package br.com.draderex.tpnads;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import br.com.draderex.tpnlibrary.CallbackFunction;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnpersistence.LuaLoader;

public final class IncentivizedWrapper implements WrapperBase {

    /**
     * Each CallbackFunction is built with the name Lua uses to register its handler and is also
     * the object the notify methods call through.
     */
    private CallbackFunction loadedCallback = new CallbackFunction("registerIncentivizedLoaded");
    private CallbackFunction closedCallback = new CallbackFunction("registerIncentivizedClosed");
    private CallbackFunction clickedCallback = new CallbackFunction("registerIncentivizedClicked");
    private CallbackFunction availabilityChangedCallback = new CallbackFunction("registerIncentivizedAvailabilityChanged");
    private TPNIncentivizedNetwork network;

    public IncentivizedWrapper(TPNIncentivizedNetwork network) {
        this.network = network;
    }

    @Override
    public void addFunctions(ArrayList<NamedJavaFunction> list) {
        list.add(new cacheIncentivizedFunction());
        list.add(new showIncentivizedFunction());

        // Adding the callbacks to the exported list is what makes the register functions callable
        // from Lua, so a notify method can only reach Lua code registered through them.
        list.add(loadedCallback);
        list.add(closedCallback);
        list.add(clickedCallback);
        list.add(availabilityChangedCallback);
    }

    @Override
    public void discardReferences() {
        // Lets go of every stored Lua handler, so later notify calls no longer reach the old
        // handlers.
        loadedCallback.discard();
        closedCallback.discard();
        clickedCallback.discard();
        availabilityChangedCallback.discard();
    }

    public void notifyAvailabilityChanged(@NonNull String placement, boolean available) {
        availabilityChangedCallback.callFunctionWith(placement, available);
    }

    public void notifyClicked(@NonNull String placement) {
        SharedPreferences.Editor editor = LuaLoader.getPreferences().edit();
        // The click is persisted with apply, which writes in the background, before the Lua
        // handler runs.
        editor.putBoolean("impressionClicked", true);
        editor.apply();
        clickedCallback.callFunctionWith(placement);
    }

    public void notifyClosed(@NonNull String placement, boolean rewarded) {
        // The third argument is true for a normal close and false in notifyFailed, so one Lua
        // handler can tell a close from a failure.
        closedCallback.callFunctionWith(placement, rewarded, true);
    }

    public void notifyFailed(@NonNull String placement) {
        // A failure is reported as a close with no reward and the third argument false.
        closedCallback.callFunctionWith(placement, false, false);
    }

    public void notifyLoaded(@NonNull String placement, boolean b) {
        loadedCallback.callFunctionWith(placement, b);
    }

    private class showIncentivizedFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showIncentivized";
        }

        @Override
        public int invoke(LuaState luaState) {
            // checkString raises a Lua error if argument 1 can't be read as a string, and
            // returning 0 gives Lua no results.
            network.showIncentivized(luaState.checkString(1));
            return 0;
        }
    }

    private class cacheIncentivizedFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "cacheIncentivized";
        }

        @Override
        public int invoke(LuaState luaState) {
            network.cacheIncentivized(luaState.checkString(1));
            return 0;
        }
    }
}
