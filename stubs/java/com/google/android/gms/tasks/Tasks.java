// Stand-in for Google Play services' Tasks (served only by Google's registry): a task that is
// already complete, whose listeners are called on the main thread.
package com.google.android.gms.tasks;

public final class Tasks {
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}
