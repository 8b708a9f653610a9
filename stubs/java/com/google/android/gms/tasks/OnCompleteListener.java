// Stand-in for Google Play services' Tasks (served only by Google's registry): a task that is
// already complete, whose listeners are called on the main thread.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
