// Stand-in for Firebase Auth (served only by Google's registry): users and their credentials
// kept in memory on this device, one store for each FirebaseApp.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // accessToken is ignored.
        return new AuthCredential("google.com", idToken, null);
    }
}
