// Stand-in for Firebase Auth's AuthCredential: the Google account a stand-in id token names (see GoogleAuthProvider).
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String displayName;

    AuthCredential(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }
}
