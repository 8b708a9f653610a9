package br.com.draderex.tpnads;

/**
 * An ad network that serves interstitial ads, driven by InterstitialWrapper.
 */
public interface TPNInterstitialNetwork {
    void cacheInterstitial(String placement);

    void showInterstitial(String placement);

    /**
     * Becomes the sole boolean result of hasInterstitialReady in Lua.
     */
    boolean hasInterstitialReady(String placement);
}
