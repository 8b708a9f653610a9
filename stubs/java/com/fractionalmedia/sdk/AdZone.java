// Stand-in for the AdZone ad SDK (not served by any reachable registry): plain ads that show
// nothing, with the members plugin.tpnadzone calls.
package com.fractionalmedia.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdZone {
    public static void Start(Context context, InitializationListener listener, Object options) {
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    public static AdRequest Interstitial(Context context, String adUnitId, AdRequestListener listener) {
        return new AdRequest(adUnitId, listener);
    }

    public static AdRequest Rewarded(Context context, String adUnitId, RewardedAdRequestListener listener) {
        return new AdRequest(adUnitId, listener);
    }
}
