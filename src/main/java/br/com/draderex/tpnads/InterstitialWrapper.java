/*
 * Exposes an interstitial ad network to Lua as three functions that each take a placement string,
 * plus three registrars whose stored Lua functions receive the network's events. The owner passes
 * addFunctions the list it builds its module from. It calls the notify methods when the network
 * reports availability, a click or a close. Each notify does nothing until Lua has registered a
 * function, and after discardReferences it does nothing again.
 */
package br.com.draderex.tpnads;

import android.support.annotation.NonNull;

import br.com.draderex.tpnlibrary.CallbackFunction;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

/**
 * Bridges an interstitial ad network to Lua: exposes cache, show and ready calls plus three
 * callback registrars, and forwards network events to whatever Lua function each registrar holds.
 */
public final class InterstitialWrapper implements WrapperBase {

    /**
     * Each registrar joins the module under this string, so Lua installs a handler by calling, for
     * example, registerInterstitialClosed(fn).
     */
    private CallbackFunction closedCallback = new CallbackFunction("registerInterstitialClosed");
    private CallbackFunction clickedCallback = new CallbackFunction("registerInterstitialClicked");
    private CallbackFunction availabilityChangedCallback = new CallbackFunction("registerInterstitialAvailabilityChanged");
    private TPNInterstitialNetwork network;

    public InterstitialWrapper(TPNInterstitialNetwork network) {
        this.network = network;
    }

    @Override
    public void addFunctions(ArrayList<NamedJavaFunction> list) {
        list.add(new cacheInterstitialFunction());
        list.add(new showInterstitialFunction());
        list.add(new hasInterstitialReadyFunction());

        list.add(closedCallback);
        list.add(clickedCallback);
        list.add(availabilityChangedCallback);
    }

    @Override
    public void discardReferences() {
        closedCallback.discard();
        clickedCallback.discard();
        availabilityChangedCallback.discard();
    }

    /**
     * Lua's handler gets the placement and the new flag, for example ('main', true) once 'main' is
     * cached, as AdsTest records.
     */
    public void notifyAvailabilityChanged(@NonNull String placement, boolean available) {
        availabilityChangedCallback.callFunctionWith(placement, available);
    }

    /**
     * The click handler gets no arguments, unlike the closed handler, which gets the placement.
     */
    public void notifyClicked() {
        clickedCallback.callFunctionWith();
    }

    public void notifyClosed(@NonNull String placement) {
        closedCallback.callFunctionWith(placement);
    }

    private class cacheInterstitialFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "cacheInterstitial";
        }

        @Override
        public int invoke(LuaState luaState) {
            // checkString raises a Lua error unless argument 1 is a string, so the network never
            // sees a missing placement; 0 means nothing is returned to Lua.
            network.cacheInterstitial(luaState.checkString(1));
            return 0;
        }
    }

    private class showInterstitialFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showInterstitial";
        }

        @Override
        public int invoke(LuaState luaState) {
            network.showInterstitial(luaState.checkString(1));
            return 0;
        }
    }

    private class hasInterstitialReadyFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "hasInterstitialReady";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Pushes the one boolean result, and return 1 tells Lua how many values were pushed.
            luaState.pushBoolean(network.hasInterstitialReady(luaState.checkString(1)));
            return 1;
        }
    }
}
