// Stand-in for Firebase Auth (served only by Google's registry): users and their credentials
// kept in memory on this device, one store for each FirebaseApp.
package com.google.firebase.auth;

public class AuthCredential {
    final String key;
    final String secret;

    AuthCredential(String provider, String id, String secret) {
        this.key = provider + ":" + id;
        this.secret = secret;
    }
}
