// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: bad email, or wrong email/password (as the real service answers both).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends Exception {
    FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
