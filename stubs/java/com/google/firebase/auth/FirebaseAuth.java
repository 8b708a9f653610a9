// Stand-in for Firebase Auth (served only by Google's registry): users and their credentials
// kept in memory on this device, one store for each FirebaseApp.
// A credential with a secret (e-mail and password) signs in only the user it was linked to; any
// other credential signs in its user, or a new one the first time.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;

public class FirebaseAuth {
    private static final HashMap<FirebaseApp, FirebaseAuth> instances = new HashMap<>();
    final FirebaseApp app;
    private final HashMap<String, FirebaseUser> users = new HashMap<>();
    private final HashMap<String, String> secrets = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        if (!instances.containsKey(app))
            instances.put(app, new FirebaseAuth(app));
        return instances.get(app);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        // Always a new user; the SDK returns a signed-in anonymous user.
        return signedIn(new FirebaseUser(this, true));
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        // Any string is accepted and keeps its own user; the SDK verifies signed tokens.
        return signInWithCredential(new AuthCredential("custom", token, null));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = users.get(credential.key);
        if (credential.secret != null) {
            if (user == null)
                return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
            if (!credential.secret.equals(secrets.get(credential.key)))
                return Tasks.forException(new Exception("The password is invalid."));
        }
        if (user == null) {
            user = new FirebaseUser(this, false);
            users.put(credential.key, user);
        }
        return signedIn(user);
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        FirebaseUser owner = users.get(credential.key);
        if (owner != null && owner != user)
            return Tasks.forException(new Exception("This credential is already associated with a different user account."));
        users.put(credential.key, user);
        secrets.put(credential.key, credential.secret);
        user.anonymous = false;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
