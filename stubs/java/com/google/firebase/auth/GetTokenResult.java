// Stand-in for Firebase Auth (served only by Google's registry): users and their credentials
// kept in memory on this device, one store for each FirebaseApp.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
