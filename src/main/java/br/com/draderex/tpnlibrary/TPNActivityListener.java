package br.com.draderex.tpnlibrary;

import android.content.Intent;

/**
 * Receives the activity's lifecycle events and results, once registered with TPNEnvironment.
 */
public interface TPNActivityListener {
    /**
     * Every listener receives every forwarded result, so each must filter by its own requestCode.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onCreate();

    void onDestroy();

    void onPause();

    void onResume();

    void onStart();

    void onStop();
}
