local ads = require "plugin.tpnadzone"
for _, name in ipairs{"InterstitialClosed", "InterstitialClicked", "IncentivizedLoaded", "IncentivizedClosed",
        "IncentivizedClicked", "VideoStarted", "VideoEnded"} do
    ads["register" .. name](function(...) print(name, ...) end)
end
ads.registerInterstitialAvailabilityChanged(function(placement, available)
    print("InterstitialAvailabilityChanged", placement, available, "ready:", ads.hasInterstitialReady(placement))
    if available then ads.showInterstitial(placement) end
end)
ads.registerIncentivizedAvailabilityChanged(function(screen, available)
    print("IncentivizedAvailabilityChanged", screen, available)
    if available then ads.showIncentivized(screen) end
end)

ads.init{interstitialIds = {menu = "interstitial-menu", levelEnd = "interstitial-level-end"},
         incentivizedIds = {shop = "rewarded-shop"}, incentivizedScreen = "shop"}
print("ready before caching:", ads.hasInterstitialReady("menu"))
ads.cacheInterstitial("menu")
ads.cacheIncentivized("shop")
