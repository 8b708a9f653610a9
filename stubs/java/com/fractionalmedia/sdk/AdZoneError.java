// Stand-in for the AdZone ad SDK (not served by any reachable registry): plain ads that show
// nothing, with the members plugin.tpnadzone calls.
package com.fractionalmedia.sdk;

public class AdZoneError {
    private final String message;

    AdZoneError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
