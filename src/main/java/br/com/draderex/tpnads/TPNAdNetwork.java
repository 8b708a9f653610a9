/*
 * Base for an ad plug-in loaded as a Lua module. When Lua calls the loader, invoke asks the
 * subclass to fill wrappers. It then registers init, two video registrars and each wrapper's
 * functions under the module name given as argument 1. The constructor registers the instance for
 * activity events, so onDestroy drops every Lua function the registrars hold, and later notifies
 * do nothing.
 */
package br.com.draderex.tpnads;

import android.content.Intent;
import android.os.Bundle;

import br.com.draderex.tpnlibrary.CallbackFunction;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

/**
 * Base of an ad network plug-in: its module holds init, the video callback registrars and the
 * functions of every wrapper that addWrappers puts in wrappers. The wrappers' Lua callbacks are
 * discarded when the activity is destroyed.
 */
public abstract class TPNAdNetwork implements JavaFunction, TPNActivityListener {

    /**
     * Filled by addWrappers during invoke, and read again in onDestroy to discard each wrapper's
     * callbacks.
     */
    protected ArrayList<WrapperBase> wrappers = new ArrayList<>();
    private CallbackFunction videoStartedCallback = new CallbackFunction("registerVideoStarted");
    private CallbackFunction videoEndedCallback = new CallbackFunction("registerVideoEnded");

    public TPNAdNetwork() {
        TPNEnvironment.registerActivityListeners(this);
    }

    protected abstract void addWrappers();

    /**
     * Receives the table Lua passes to init.
     */
    protected abstract void init(Bundle bundle);

    @Override
    public int invoke(LuaState L) {
        // The wrappers must exist before their functions are collected below.
        addWrappers();
        ArrayList<NamedJavaFunction> functions = new ArrayList<>();
        functions.add(new initFunction());
        functions.add(videoStartedCallback);
        functions.add(videoEndedCallback);
        for (WrapperBase wrapper : wrappers)
            wrapper.addFunctions(functions);
        // L.toString(1) is the module name the loader is called with, such as 'plugin.tpnadzone'
        // in AdsTest. Returning 1 hands Lua the module table that register leaves on the stack,
        // which AdsTest's setup assigns to ads.
        L.register(L.toString(1), functions.toArray(new NamedJavaFunction[0]));
        return 1;
    }

    protected void notifyVideoStarted() {
        videoStartedCallback.callFunctionWith();
    }

    protected void notifyVideoEnded() {
        videoEndedCallback.callFunctionWith();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        // After these discards, every notify from the wrappers and the video methods is a no-op,
        // as AdsTest's last test shows.
        for (WrapperBase wrapper : wrappers)
            wrapper.discardReferences();
        videoStartedCallback.discard();
        videoEndedCallback.discard();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    private class initFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            // checkBundle raises a Lua error unless argument 1 is a table with string keys, so
            // init always receives a Bundle.
            init(LuaTools.checkBundle(L, 1));
            return 0;
        }
    }
}
