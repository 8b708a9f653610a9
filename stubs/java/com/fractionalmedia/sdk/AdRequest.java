// Stand-in for the AdZone ad SDK (not served by any reachable registry): plain ads that show
// nothing, with the members plugin.tpnadzone calls.
// A request with an ad unit id loads on the main thread; Show expands the ad, rewards a
// rewarded request, then collapses it.
package com.fractionalmedia.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public enum AdZoneAdRequestState {
        LOADING, READYTOSHOW, FAILED, SHOWN
    }

    private final AdRequestListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private AdZoneAdRequestState state = AdZoneAdRequestState.LOADING;

    AdRequest(final String adUnitId, AdRequestListener listener) {
        this.listener = listener;
        mainThread.post(() -> {
            if (adUnitId == null) {
                state = AdZoneAdRequestState.FAILED;
                listener.OnFailed(this, new AdZoneError("no ad unit id"));
            } else {
                state = AdZoneAdRequestState.READYTOSHOW;
                listener.OnLoaded(this);
            }
        });
    }

    public AdZoneAdRequestState getAdRequestState() {
        return state;
    }

    public void Show() {
        if (state != AdZoneAdRequestState.READYTOSHOW)
            return;
        state = AdZoneAdRequestState.SHOWN;
        listener.OnExpanded(this);
        if (listener instanceof RewardedAdRequestListener)
            ((RewardedAdRequestListener) listener).shouldRewardUser();
        mainThread.post(() -> listener.OnCollapsed(this));
    }
}
