// Stand-in for Firebase Auth (served only by Google's registry): users and their credentials
// kept in memory on this device, one store for each FirebaseApp.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
