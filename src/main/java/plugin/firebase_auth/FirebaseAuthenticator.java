/*
 * Signs users in and links credentials through two FirebaseAuth instances, and reports each
 * outcome to a Lua function. Every asynchronous Firebase task gets a completion listener, which
 * turns the result into Lua arguments and hands them to call. call posts the Lua invocation
 * through TPNEnvironment.dispatchTask. Logins, links and the game-server login share reportLogin,
 * and the two token getters share reportToken. The id getters and isAnonymous read the current
 * users synchronously.
 */
package plugin.firebase_auth;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;

/**
 * Keeps two users signed in: the cross-app user, on the default Firebase Auth, and the game user,
 * on the game's auth server, a second Firebase app (its development one when useDevAuthServer is
 * set). Login and link callbacks get nil on success or the error message; token callbacks get the
 * token, or nil and the error message. Callbacks run on the Lua thread.
 */
public class FirebaseAuthenticator {
    private final FirebaseAuth crossAppAuth;
    private final FirebaseAuth gameAuth;

    public FirebaseAuthenticator(boolean useDevAuthServer) {
        crossAppAuth = FirebaseAuth.getInstance();
        // FirebaseApp.getInstance throws unless the named app has already been initialized; the
        // flag only picks which name is looked up.
        gameAuth = FirebaseAuth.getInstance(FirebaseApp.getInstance(useDevAuthServer ? "gameAuthServerDev" : "gameAuthServer"));
    }

    public void loginAnonymously(LuaValueProxy callback) {
        // Cross-app logins act only on crossAppAuth and leave the game user as it is.
        reportLogin(crossAppAuth.signInAnonymously(), callback);
    }

    public void loginWithFacebook(String token, LuaValueProxy callback) {
        reportLogin(crossAppAuth.signInWithCredential(FacebookAuthProvider.getCredential(token)), callback);
    }

    public void loginWithEmailAndPassword(String email, String password, LuaValueProxy callback) {
        reportLogin(crossAppAuth.signInWithCredential(EmailAuthProvider.getCredential(email, password)), callback);
    }

    public void loginWithGoogle(String idToken, LuaValueProxy callback) {
        // A null access token builds the credential from the ID token alone.
        reportLogin(crossAppAuth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)), callback);
    }

    public void linkWithFacebook(String token, LuaValueProxy callback) {
        link(FacebookAuthProvider.getCredential(token), callback);
    }

    public void linkWithEmailAndPassword(String email, String password, LuaValueProxy callback) {
        link(EmailAuthProvider.getCredential(email, password), callback);
    }

    public void linkWithGoogle(String idToken, LuaValueProxy callback) {
        link(GoogleAuthProvider.getCredential(idToken, null), callback);
    }

    public void loginToGameServer(String token, LuaValueProxy callback) {
        // Only this call signs in gameAuth, so the game user has its own id and token, separate
        // from the cross-app user, as AuthTest checks.
        reportLogin(gameAuth.signInWithCustomToken(token), callback);
    }

    public String getCrossAppUserId() {
        return userId(crossAppAuth);
    }

    public String getGameUserId() {
        return userId(gameAuth);
    }

    public void getCrossAppUserIdToken(LuaValueProxy callback) {
        reportToken(crossAppAuth, callback);
    }

    public void getGameUserIdToken(LuaValueProxy callback) {
        reportToken(gameAuth, callback);
    }

    public boolean isAnonymous() {
        FirebaseUser user = crossAppAuth.getCurrentUser();
        // Also false when nobody is signed in.
        return user != null && user.isAnonymous();
    }

    public void signOut() {
        crossAppAuth.signOut();
        gameAuth.signOut();
    }

    private void link(AuthCredential credential, LuaValueProxy callback) {
        // Links always target the cross-app user. With nobody signed in, the callback gets the
        // message without any Firebase call, still delivered on the Lua thread through call.
        FirebaseUser user = crossAppAuth.getCurrentUser();
        if (user == null)
            call(callback, "No user is signed in.");
        else
            reportLogin(user.linkWithCredential(credential), callback);
    }

    private static String userId(FirebaseAuth auth) {
        FirebaseUser user = auth.getCurrentUser();
        // A signed-out instance gives null, which Lua receives as nil.
        return user == null ? null : user.getUid();
    }

    private static void reportLogin(Task<AuthResult> task, final LuaValueProxy callback) {
        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // Success passes a single null, so Lua receives nil; failure passes the
                // exception's message, such as 'The password is invalid.' in AuthTest.
                call(callback, task.isSuccessful() ? null : task.getException().getMessage());
            }
        });
    }

    private static void reportToken(FirebaseAuth auth, final LuaValueProxy callback) {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            // Two arguments, nil and the message, matching the failure case below, so Lua handles
            // both failures the same way.
            call(callback, null, "No user is signed in.");
            return;
        }
        // With false, a still-valid cached token may be returned instead of a forced refresh.
        user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful())
                    call(callback, task.getResult().getToken());
                else
                    call(callback, null, task.getException().getMessage());
            }
        });
    }

    /**
     * Calls the Lua function with the values on the Lua thread, as tpnnetworking calls its listener.
     */
    static void call(final LuaValueProxy callback, final Object... args) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                LuaState L = runtime.getLuaState();
                // The function is pushed first and then each argument, so L.call(n, 0) calls it
                // with the n values and discards its results. For example, call(cb, null, "msg")
                // calls cb(nil, "msg").
                L.pushJavaObject(callback);
                for (Object arg : args)
                    L.pushJavaObject(arg);
                L.call(args.length, 0);
            }
        });
    }
}
