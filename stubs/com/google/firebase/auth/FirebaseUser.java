// Stand-in for Firebase Auth's FirebaseUser: one in-memory account record (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;
import java.util.UUID;

/**
 * Keeps an account in memory, and every Task it returns is already complete, unlike Firebase's,
 * which completes only after the server replies.
 */
public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private String email;
    final String password;
    String displayName;
    boolean emailVerified;
    private boolean verificationSent;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** No phone sign-in here, so there is never a number. */
    public String getPhoneNumber() {
        return null;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** No mail leaves the stand-in: the link of a sent verification mail counts as followed at the next reload(). */
    public Task<Void> sendEmailVerification() {
        verificationSent = true;
        return Tasks.forResult(null);
    }

    public Task<Void> reload() {
        emailVerified |= verificationSent;
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A request built without setDisplayName clears the name here, whereas Firebase leaves a
        // field that was not set unchanged.
        displayName = request.displayName;
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        synchronized (FirebaseAuth.getInstance()) {
            if (!FirebaseAuth.isEmail(newEmail)) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
            }
            String key = newEmail.toLowerCase(Locale.ROOT);
            if (key.equals(email)) {
                return Tasks.forResult(null);
            }
            if (FirebaseAuth.accounts.containsKey(key)) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
            }
            FirebaseAuth.accounts.remove(email);
            FirebaseAuth.accounts.put(key, this);
            email = key;
            emailVerified = verificationSent = false;
            return Tasks.forResult(null);
        }
    }
}
