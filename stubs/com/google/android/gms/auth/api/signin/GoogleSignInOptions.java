// Stand-in for Google Sign-In's GoogleSignInOptions: what the sign-in asks for (server client id, email).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * This stub keeps only the client id and the email flag; the real DEFAULT_SIGN_IN also
     * requests the user id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);
    final String serverClientId;
    final boolean emailRequested;

    private GoogleSignInOptions(String serverClientId, boolean emailRequested) {
        this.serverClientId = serverClientId;
        this.emailRequested = emailRequested;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            emailRequested = options.emailRequested;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, emailRequested);
        }
    }
}
