// Stand-in for Google Sign-In (served only by Google's registry): the sign-in intent is answered
// by whoever plays the account picker, with the account name as AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** Names the account, so that the same account always makes the same Firebase credential. */
    public String getIdToken() {
        return "google-id-token:" + email;
    }
}
