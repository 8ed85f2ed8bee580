// Stand-in for Google Sign-In's GoogleSignInAccount. Its id token is not a real JWT but "email\ndisplayName",
// which the stand-in GoogleAuthProvider reads.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getIdToken() {
        return displayName == null ? email : email + "\n" + displayName;
    }
}
