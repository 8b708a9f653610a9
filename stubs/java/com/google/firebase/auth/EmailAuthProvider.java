// Stand-in for Firebase Auth (served only by Google's registry): users and their credentials
// kept in memory on this device, one store for each FirebaseApp.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password);
    }
}
