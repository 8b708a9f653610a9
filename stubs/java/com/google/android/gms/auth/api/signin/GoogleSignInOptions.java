// Stand-in for Google Sign-In (served only by Google's registry): the sign-in intent is answered
// by whoever plays the account picker, with the account name as AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {}

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        /**
         * Drops the requested token and e-mail, unlike the SDK.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
