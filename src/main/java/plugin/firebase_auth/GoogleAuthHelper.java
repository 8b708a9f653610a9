/*
 * Runs Google sign-in through the activity's result mechanism. signIn stores the callback, the
 * authenticator and the mode, then starts the sign-in intent. When the result reaches
 * onActivityResult, it either reports the failure message or passes the ID token to the
 * authenticator's Google login or link, which reports to the same callback. Only one request is
 * tracked, so a second signIn before the result replaces the first one's pending state.
 */
package plugin.firebase_auth;

import android.app.Activity;
import android.content.Intent;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.naef.jnlua.LuaValueProxy;

/**
 * Google sign-in for FirebaseAuthenticator: signIn starts the sign-in intent, and its result hands
 * the account's ID token to the authenticator's Google login or link. The ID token is asked for
 * the app's web client id, the string default_web_client_id.
 */
public class GoogleAuthHelper implements TPNActivityListener {
    /**
     * Matches results to the sign-in intent; other results forwarded by TPNEnvironment are
     * ignored.
     */
    private static final int RC_SIGN_IN = 9001;

    private final Activity activity;
    private final GoogleSignInClient client;
    private LuaValueProxy pendingCallback;
    private FirebaseAuthenticator pendingAuth;
    private boolean pendingLink;

    public GoogleAuthHelper(boolean keepGoogleEmail, Activity activity) {
        this.activity = activity;
        // getIdentifier gives 0 when the string resource is absent, and getString(0) then throws,
        // so the app must define it.
        int clientId = activity.getResources().getIdentifier("default_web_client_id", "string", activity.getPackageName());
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(clientId));
        if (keepGoogleEmail)
            options.requestEmail();
        client = GoogleSignIn.getClient(activity, options.build());
        // Registering as a listener is what routes the sign-in result to onActivityResult.
        TPNEnvironment.registerActivityListeners(this);
    }

    /**
     * link true links the Google account to the signed-in user instead of signing in with it.
     */
    public void signIn(LuaValueProxy callback, Activity activity, FirebaseAuthenticator auth, boolean link) {
        pendingCallback = callback;
        pendingAuth = auth;
        pendingLink = link;
        activity.startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
    }

    public boolean isConnected() {
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    public void signOut() {
        client.signOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // pendingAuth is null when no sign-in is outstanding, so a result with this code and no
        // pending request is dropped.
        if (requestCode != RC_SIGN_IN || pendingAuth == null)
            return;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        // A cancelled picker fails here, and its message, '12501: sign-in was cancelled' in
        // AuthTest, goes straight to the callback.
        if (!task.isSuccessful())
            FirebaseAuthenticator.call(pendingCallback, task.getException().getMessage());
        else if (pendingLink)
            pendingAuth.linkWithGoogle(task.getResult().getIdToken(), pendingCallback);
        else
            pendingAuth.loginWithGoogle(task.getResult().getIdToken(), pendingCallback);
        // Cleared after handling, so a repeated result for the same request is ignored.
        pendingAuth = null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
