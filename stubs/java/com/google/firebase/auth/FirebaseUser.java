// Stand-in for Firebase Auth (served only by Google's registry): users and their credentials
// kept in memory on this device, one store for each FirebaseApp.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    boolean anonymous;

    FirebaseUser(FirebaseAuth auth, boolean anonymous) {
        this.auth = auth;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    /** A token naming the app and the user, issued now. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Not the SDK's signed JWT; forceRefresh is ignored.
        return Tasks.forResult(new GetTokenResult(auth.app.getName() + "." + uid + "." + System.currentTimeMillis()));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(this, credential);
    }
}
