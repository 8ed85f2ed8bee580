// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the email already belongs to an account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {
    FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
