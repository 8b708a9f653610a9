/*
 * Drives an ad plug-in from Lua under Robolectric. setUp loads the plugin.tpnadzone loader as a
 * module named ads and registers a recorder for every callback. Each test then calls module
 * functions and compares the recorded events. Events arrive asynchronously, so log() runs the
 * engine loop before reading the record.
 */
package br.com.draderex.tpnads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.fenvedor.engine.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.tpnadzone.LuaLoader;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private LuaLoader loader;

    @Before
    public void setUp() {
        Engine.start();
        loader = new LuaLoader();
        // The chunk receives the loader as its vararg and calls it with the module name, so the
        // returned module table becomes ads. Each record joins one callback's name and arguments
        // with spaces.
        Engine.L.load("ads = (...)('plugin.tpnadzone'); log = {}; function record(...) local s = {}"
                + " for i = 1, select('#', ...) do s[i] = tostring((select(i, ...))) end log[#log + 1] = table.concat(s, ' ') end"
                + " for _, n in ipairs{'InterstitialAvailabilityChanged', 'InterstitialClosed', 'InterstitialClicked', 'IncentivizedLoaded',"
                + " 'IncentivizedClosed', 'IncentivizedClicked', 'IncentivizedAvailabilityChanged', 'VideoStarted', 'VideoEnded'} do"
                + " ads['register' .. n](function(...) record(n, ...) end) end", "=setup");
        Engine.L.pushJavaFunction(loader);
        Engine.L.call(1, 0);
    }

    private static String log() {
        // The condition never holds, so the loop always runs for the full 200 and lets every
        // pending callback through.
        Engine.loopUntil(() -> false, 200);
        return Engine.eval("table.concat(log, ', ')");
    }

    private static void init() {
        Engine.run("ads.init{interstitialIds = {main = 'i1', other = 'i2'}, incentivizedIds = {reward = 'r1'}, incentivizedScreen = 'reward'}", "=init");
    }

    @Test
    public void interstitialIsCachedShownAndClosed() {
        init();
        Engine.run("before = ads.hasInterstitialReady('main'); ads.cacheInterstitial('main')", "=cache");
        log();
        // Caching alone makes the placement ready: false before, true after the loop has run.
        assertEquals("false true", Engine.eval("tostring(before) .. ' ' .. tostring(ads.hasInterstitialReady('main'))"));
        Engine.run("ads.showInterstitial('main')", "=show");
        // A show reports VideoStarted and VideoEnded around the close, and uses up the cached ad,
        // as the next assertion checks.
        assertEquals("InterstitialAvailabilityChanged main true, VideoStarted, InterstitialClosed main, VideoEnded", log());
        assertEquals("false", Engine.eval("ads.hasInterstitialReady('main')"));
    }

    @Test
    public void incentivizedIsCachedShownAndRewarded() {
        init();
        Engine.run("ads.cacheIncentivized('any')", "=cache");
        log();
        Engine.run("ads.showIncentivized('any')", "=show");
        // Every event carries 'reward', the incentivizedScreen from init, even though 'any' was
        // cached and shown.
        assertEquals("IncentivizedAvailabilityChanged reward true, VideoStarted, IncentivizedClosed reward true true, VideoEnded", log());
    }

    @Test
    public void missingKeysUnknownPlacementsAndUncachedShows() {
        // init with empty id tables and no incentivizedScreen raises, so pcall returns false.
        assertEquals("false", Engine.eval("pcall(ads.init, {interstitialIds = {}, incentivizedIds = {}})"));
        init();
        Engine.run("ads.cacheInterstitial('none'); ads.showInterstitial('main'); ads.showIncentivized('reward')", "=none");
        // An unknown placement reports unavailable, and showing ads that were never cached
        // produces no events.
        assertEquals("InterstitialAvailabilityChanged none false", log());
    }

    @Test
    public void clicksAreRecordedAndDiscardedCallbacksGetNothing() {
        ((IncentivizedWrapper) loader.wrappers.get(1)).notifyClicked("reward");
        ((InterstitialWrapper) loader.wrappers.get(0)).notifyClicked();
        // The handlers registered in setUp work without init; the incentivized click passes its
        // placement, and the interstitial click passes nothing.
        assertEquals("IncentivizedClicked reward, InterstitialClicked", log());
        // A click also stores impressionClicked in the shared tpnpersistence preferences.
        assertTrue(plugin.tpnpersistence.LuaLoader.getPreferences().getBoolean("impressionClicked", false));
        // Destroying the activity reaches TPNAdNetwork.onDestroy, which discards every registered
        // function, so the notify below adds nothing to the log.
        Engine.activity.pause().stop().destroy();
        ((IncentivizedWrapper) loader.wrappers.get(1)).notifyLoaded("reward", true);
        assertEquals("IncentivizedClicked reward, InterstitialClicked", log());
    }
}
