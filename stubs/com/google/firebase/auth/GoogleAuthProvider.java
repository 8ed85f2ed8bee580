// Stand-in for Firebase Auth's GoogleAuthProvider: reads the stand-in id token of GoogleSignInAccount,
// which is "email\ndisplayName".
package com.google.firebase.auth;

public class GoogleAuthProvider {
    /**
     * accessToken is ignored here, unlike in Firebase.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        String[] parts = String.valueOf(idToken).split("\n", 2);
        return new AuthCredential(parts[0], parts.length > 1 ? parts[1] : null);
    }
}
