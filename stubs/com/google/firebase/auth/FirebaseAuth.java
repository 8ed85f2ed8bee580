// Stand-in for Firebase Auth: accounts live in memory for the whole process (one "server" per JVM),
// answering bad input the way the real service does. No network, no mail is sent.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    /** Accounts by lower-case email. */
    static final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * This only clears the field; the real signOut also notifies the registered auth state
     * listeners.
     */
    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Every method here returns a task that has already finished, where the real service finishes
     * its tasks later, after a network call.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(email.toLowerCase(Locale.ROOT), password);
        accounts.put(user.getEmail(), user);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email.toLowerCase(Locale.ROOT));
        if (user == null || !password.equals(user.password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The supplied auth credential is incorrect, malformed or has expired."));
        }
        return signedIn(user);
    }

    /** Google accounts come in verified; an account with the same email is taken over, as the real service does. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!isEmail(credential.email)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed or has expired."));
        }
        FirebaseUser user = accounts.get(credential.email.toLowerCase(Locale.ROOT));
        if (user == null) {
            user = new FirebaseUser(credential.email.toLowerCase(Locale.ROOT), null);
            user.displayName = credential.displayName;
            accounts.put(user.getEmail(), user);
        }
        user.emailVerified = true;
        return signedIn(user);
    }

    /**
     * This sends no mail and succeeds for any well-formed address; the real service mails a reset
     * link.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!isEmail(email)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    static boolean isEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
