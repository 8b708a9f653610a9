package br.com.draderex.tpnads;

/**
 * An ad network that serves incentivized ads, driven by IncentivizedWrapper.
 */
public interface TPNIncentivizedNetwork {
    /**
     * Both calls take the placement string Lua passed and return nothing.
     */
    void cacheIncentivized(String placement);

    void showIncentivized(String placement);
}
