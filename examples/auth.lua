local auth = require "plugin.firebase_auth"
auth.init{useDevAuthServer = true, keepGoogleEmail = true}

-- Each step starts when the callback of the one before has printed its result.
local steps
local function run(...)
    if select("#", ...) > 0 then print(...) end
    local step = table.remove(steps, 1)
    if step then step() end
end
local function done(label) return function(...) run(label, ...) end end

steps = {
    function() auth.loginWithInstallation(done("loginWithInstallation")) end,
    function()
        print("isAnonymous", auth.isAnonymous(), "crossAppUserId", auth.getCrossAppUserId())
        auth.linkWithEmailAndPassword("ana@example.com", "secret", done("linkWithEmailAndPassword"))
    end,
    function() auth.logout(); auth.loginWithEmailAndPassword("ana@example.com", "secret", done("login, right password")) end,
    function() auth.loginWithEmailAndPassword("ana@example.com", "wrong", done("login, wrong password")) end,
    function() auth.loginWithFacebook("facebook-token", done("loginWithFacebook")) end,
    function() auth.linkWithFacebook("another-facebook-token", done("linkWithFacebook")) end,
    function() auth.loginToGameServer("game-server-token", done("loginToGameServer")) end,
    function() print("gameUserId", auth.getGameUserId()); auth.getCrossAppUserIdToken(done("crossAppUserIdToken")) end,
    function() auth.getGameUserIdToken(done("gameUserIdToken")) end,
    function() auth.logout(); print("after logout", auth.getCrossAppUserId(), auth.getGameUserId()) end,
}
run()
