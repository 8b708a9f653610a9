// Stand-in for the AdZone ad SDK (not served by any reachable registry): plain ads that show
// nothing, with the members plugin.tpnadzone calls.
package com.fractionalmedia.sdk;

public interface AdRequestListener {
    void OnLoaded(AdRequest adRequest);

    void OnExpanded(AdRequest adRequest);

    void OnCollapsed(AdRequest adRequest);

    void OnClicked(AdRequest adRequest);

    void OnFailed(AdRequest adRequest, AdZoneError error);
}
