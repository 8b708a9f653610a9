/*
 * Tests the firebase_auth Lua module end to end. setUp requires the module, initializes it with
 * keepGoogleEmail and defines record. Each test calls module functions through step, which clears
 * the log, runs the Lua, runs the loop so dispatched callbacks execute, and returns what they
 * recorded. A success reads as 'nil' and a failure as its error message.
 */
package plugin.firebase_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.fenvedor.engine.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @Before
    public void setUp() {
        Engine.start();
        Engine.run("auth = require 'plugin.firebase_auth'; auth.init{keepGoogleEmail = true}; log = {}"
                + "; function record(...) local s = {} for i = 1, select('#', ...) do s[i] = tostring((select(i, ...))) end"
                + " log[#log + 1] = table.concat(s, ' ') end", "=setup");
    }

    /** Runs the Lua, waits for its callbacks and gives what they recorded. */
    private static String step(String lua) {
        // The log is reset before the Lua runs, so a step returns only what its own calls
        // reported.
        Engine.run("log = {}; " + lua, "=step");
        Engine.loopUntil(() -> false, 200);
        return Engine.eval("table.concat(log, ', ')");
    }

    @Test
    public void installationUserIsAnonymousUntilLinkedThenSignsInByPassword() {
        // A successful login calls back with a single nil, and an installation login leaves the
        // user anonymous.
        assertEquals("nil true", step("auth.loginWithInstallation(record)") + " " + Engine.eval("auth.isAnonymous()"));
        // Kept so the last step can check that the linked password signs in the same user.
        Engine.run("uid = auth.getCrossAppUserId()", "=uid");
        assertEquals("nil false", step("auth.linkWithEmailAndPassword('ana@example.com', 'secret', record)") + " " + Engine.eval("auth.isAnonymous()"));
        // Logout clears the cross-app user, so its id reads nil.
        assertEquals("nil", step("auth.logout(); record(auth.getCrossAppUserId())"));
        // A wrong password reaches the callback as the error message alone.
        assertEquals("The password is invalid.", step("auth.loginWithEmailAndPassword('ana@example.com', 'wrong', record)"));
        // Signing in with the linked password restores the very user that the installation login
        // created.
        assertEquals("nil true", step("auth.loginWithEmailAndPassword('ana@example.com', 'secret', record)") + " " + Engine.eval("auth.getCrossAppUserId() == uid"));
    }

    @Test
    public void facebookCredentialOfAnotherUserCannotBeLinked() {
        assertEquals("nil", step("auth.loginWithFacebook('fb-token-1', record)"));
        step("auth.loginWithInstallation(record)");
        // The first token already belongs to the user from the first login, so linking it to the
        // new anonymous user fails, while an unused token links.
        assertEquals("This credential is already associated with a different user account.", step("auth.linkWithFacebook('fb-token-1', record)"));
        assertEquals("nil", step("auth.linkWithFacebook('fb-token-2', record)"));
    }

    @Test
    public void gameServerUserAndTokensAreTheirOwn() {
        step("auth.loginWithInstallation(record)");
        assertEquals("nil", step("auth.loginToGameServer('custom-token', record)"));
        step("auth.getCrossAppUserIdToken(function(t) app = t end); auth.getGameUserIdToken(function(t) game = t end)");
        // Each id token contains its own user's id, and the two ids differ.
        assertEquals("true true", Engine.eval("auth.getGameUserId() ~= auth.getCrossAppUserId() and game:find(auth.getGameUserId(), 1, true) ~= nil")
                + " " + Engine.eval("app:find(auth.getCrossAppUserId(), 1, true) ~= nil"));
        // After logout, the game id is nil, and the token callback gets nil plus the message: two
        // values in one record.
        assertEquals("nil, nil No user is signed in.", step("auth.logout(); record(auth.getGameUserId()); auth.getGameUserIdToken(record)"));
    }

    @Test
    public void googleSignInCompletesWithTheResultAndLogoutSignsItOut() {
        // Nothing is recorded until the sign-in intent gets a result.
        assertEquals("", step("auth.loginWithGoogle(record)"));
        answerSignIn("ana@gmail.com");
        // The empty step only runs the loop, so the login started by the result can report.
        assertEquals("nil false", step("") + " " + Engine.eval("auth.isAnonymous()"));
        step("auth.loginWithInstallation(record); auth.linkWithGoogle(record)");
        answerSignIn(null);
        // Cancelling sends the failure message straight to the callback.
        assertEquals("12501: sign-in was cancelled", step(""));
        Engine.run("auth.linkWithGoogle(record)", "=link");
        answerSignIn("ana@gmail.com");
        // The Google account already belongs to the user from the first sign-in, so linking it to
        // the anonymous user fails.
        assertEquals("This credential is already associated with a different user account.", step(""));
        step("auth.logout()");
        // Logout also signs out of Google, so no last signed-in account remains.
        assertNull(GoogleSignIn.getLastSignedInAccount(null));
    }

    @Test
    public void missingTokenOrEmailRaises() {
        // Each call raises on its nil string, so both pcalls return false.
        assertEquals("false false", Engine.eval("pcall(auth.loginToGameServer, nil, record)") + " "
                + Engine.eval("pcall(auth.loginWithEmailAndPassword, nil, 'secret', record)"));
    }

    /** Plays the account picker: answers the sign-in intent with the account, or cancels it. */
    private static void answerSignIn(String account) {
        Activity activity = Engine.activity.get();
        // Takes the intent that signIn started, so each answer must follow a call that starts one.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = account == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        // A cancel sends RESULT_CANCELED with no data; an answer sends RESULT_OK with the account
        // name.
        shadowOf(activity).receiveResult(signIn, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
}
