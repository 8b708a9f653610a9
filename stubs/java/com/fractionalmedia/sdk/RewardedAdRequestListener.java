// Stand-in for the AdZone ad SDK (not served by any reachable registry): plain ads that show
// nothing, with the members plugin.tpnadzone calls.
package com.fractionalmedia.sdk;

public interface RewardedAdRequestListener extends AdRequestListener {
    void shouldRewardUser();
}
