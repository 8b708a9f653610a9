/*
 * Keeps, in static fields, the engine's activity, its Lua runtime and a Handler on the thread that
 * called init. init must run before any other method, because getActivity, runOnUiThread and
 * dispatchTask use those fields. Registered listeners receive each activity lifecycle event
 * through the callbacks init installs, and onActivityResult fans results out the same way. The
 * listener list is guarded by its own lock, and every fan-out iterates a copy.
 */
package br.com.draderex.tpnlibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The plug-ins' hold on the engine: its activity, its Lua runtime and the thread Lua runs on.
 * Activity events and results are forwarded to every registered listener.
 */
public final class TPNEnvironment {
    private static Activity activity;
    private static TPNRuntime runtime;
    private static Handler luaThread;
    /**
     * Guarded by synchronizing on itself. It is iterated only through copies made by listeners(),
     * so a listener may register another one during a callback without disturbing the loop.
     */
    private static final ArrayList<TPNActivityListener> listeners = new ArrayList<>();

    private TPNEnvironment() {}

    /**
     * The engine calls this on its Lua thread once its activity and Lua runtime exist.
     */
    public static void init(Activity engineActivity, TPNRuntime engineRuntime) {
        activity = engineActivity;
        runtime = engineRuntime;
        // Looper.myLooper() is the calling thread's looper, which is why init must run on the Lua
        // thread; dispatchTask posts to it.
        luaThread = new Handler(Looper.myLooper());
        synchronized (listeners) {
            // Clearing here also drops any listener registered before this init call.
            listeners.clear();
        }
        // These callbacks are registered on the activity itself, so they report only that
        // activity's events.
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                for (TPNActivityListener listener : listeners())
                    listener.onCreate();
            }

            @Override
            public void onActivityStarted(Activity a) {
                for (TPNActivityListener listener : listeners())
                    listener.onStart();
            }

            @Override
            public void onActivityResumed(Activity a) {
                for (TPNActivityListener listener : listeners())
                    listener.onResume();
            }

            @Override
            public void onActivityPaused(Activity a) {
                for (TPNActivityListener listener : listeners())
                    listener.onPause();
            }

            @Override
            public void onActivityStopped(Activity a) {
                for (TPNActivityListener listener : listeners())
                    listener.onStop();
            }

            // TPNActivityListener has no matching method, so this event is not forwarded.
            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity a) {
                for (TPNActivityListener listener : listeners())
                    listener.onDestroy();
            }
        });
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    public static void registerActivityListeners(TPNActivityListener... newListeners) {
        synchronized (listeners) {
            for (TPNActivityListener listener : newListeners)
                listeners.add(listener);
        }
    }

    /**
     * The engine's activity forwards its results here.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (TPNActivityListener listener : listeners())
            listener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the task on the Lua thread, from any thread.
     */
    public static void dispatchTask(final TPNRuntimeTask task) {
        // post queues the runnable, so the task runs later even when dispatched from the Lua
        // thread itself. runtime is read when the task runs, not when it is posted.
        luaThread.post(new Runnable() {
            @Override
            public void run() {
                task.executeUsing(runtime);
            }
        });
    }

    private static ArrayList<TPNActivityListener> listeners() {
        synchronized (listeners) {
            // The copy is taken under the lock and the caller loops without it, so no listener
            // callback runs while the lock is held.
            return new ArrayList<>(listeners);
        }
    }
}
