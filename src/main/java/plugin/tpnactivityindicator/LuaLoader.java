/*
 * Gives Lua one function that shows or hides a progress dialog over the current activity and keeps
 * it right across activity lifecycle changes. currentStatus records Lua's last request. Pause and
 * stop dismiss the dialog without changing it, resume shows it again if it should be visible, and
 * destroy drops it so the next use builds it from the current activity.
 */
package plugin.tpnactivityindicator;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, TPNActivityListener {

    /**
     * Built lazily, and null after onDestroy.
     */
    private AlertDialog dialog = null;
    /**
     * The visibility Lua last asked for, which lifecycle callbacks read but never change.
     */
    private boolean currentStatus = false;

    public LuaLoader() {
        // Registering in the constructor lets lifecycle events reach this instance from the moment
        // it is created.
        TPNEnvironment.registerActivityListeners(this);
    }

    public void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TPNEnvironment.getActivity());
        LayoutInflater inflater = TPNEnvironment.getActivity().getLayoutInflater();
        // A non-cancelable dialog can't be closed by the user, so only Lua or lifecycle events
        // hide it.
        builder.setView(inflater.inflate(R.layout.progressbar_dialogue, null))
                .setCancelable(false);
        dialog = builder.create();
    }

    @Override
    public int invoke(LuaState L) {

        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{new setActivityIndicatorFunction()};
        // The function table is registered under the module name that Lua passes as argument 1.
        L.register(L.toString(1), luaFunctions);

        return 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        dialog = null;
    }

    @Override
    public void onPause() {
        // The dialog is dismissed but currentStatus is kept, so onResume can show it again.
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onResume() {
        if (currentStatus) {
            // The dialog is dropped in onDestroy, so it may need rebuilding here
            if (dialog == null)
                createDialog();
            dialog.show();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        if (dialog != null)
            dialog.dismiss();
    }

    private class setActivityIndicatorFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setActivityIndicator";
        }

        @Override
        public int invoke(LuaState luaState) {
            // toBoolean treats nil and false as false and every other value as true.
            final boolean shouldShow = luaState.toBoolean(1);

            TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Running on the UI thread makes reading and writing currentStatus and dialog
                    // happen in order with the lifecycle callbacks. A request that matches the
                    // current state is ignored.
                    if (shouldShow != currentStatus) {
                        currentStatus = shouldShow;
                        if (dialog == null)
                            createDialog();

                        if (shouldShow)
                            dialog.show();
                        else
                            dialog.dismiss();
                    }
                }
            });

            return 0;
        }
    }
}
