/*
 * Shows the signed-in Firebase user's name, email, stored key and membership level, and sends the
 * user elsewhere when the profile is not shown: to Login when nobody is signed in, or to SignUp
 * for an unmigrated account that has a phone number but no email. onStart builds and connects a
 * Google sign-in API client and onStop disconnects it. The sign-out button also disconnects that
 * client and resets the stored status to Free. A text link resends the verification email, with a
 * progress dialog shown until Firebase reports the result.
 */
package com.obsavan.smartbibleNiv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;

public class Profile extends AppCompatActivity {

    /**
     * Filled by updateStatusView from the current Firebase user and the "State" preferences.
     */
    private TextView nameText, emailText, keyText, memberText;
    private FirebaseAuth firebaseAuth;
    /**
     * Holds the dialog opened by the latest showProgress call, so dismissProgress closes only that
     * one.
     */
    private AlertDialog progressDialog;
    /**
     * Created again on every onStart and disconnected in onStop and on sign-out.
     */
    GoogleApiClient googleApiClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.tblprof);
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.chapters_toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // The Up arrow acts like the Back key and does not open a parent activity.
                toolbar.setNavigationOnClickListener(v -> onBackPressed());
            }
        }
        nameText = findViewById(R.id.nameas);
        emailText = findViewById(R.id.mailad);
        keyText = findViewById(R.id.txtky);
        memberText = findViewById(R.id.txtmember);
        Button signOutButton = findViewById(R.id.sgnin);
        TextView resendText = findViewById(R.id.txtresend);
        TextView editProfileText = findViewById(R.id.txtedifprofile);
        // Opens UpdateProfile and closes this screen, so going back from the editor skips this
        // profile. The link is hidden just below, so this only runs if something shows it again.
        editProfileText.setOnClickListener(v -> {
            openEditProfile();
            finish();
        });
        editProfileText.setVisibility(View.GONE);
        firebaseAuth = FirebaseAuth.getInstance();


        // Signs out of Firebase, marks the stored membership as Free, then drops the Google client
        // connection. Any failure during the disconnect is ignored so that finish always runs.
        signOutButton.setOnClickListener(v -> {
            firebaseAuth.signOut();
            new AppPrefs(this).setStatus("Free");
            try {
                googleApiClient.disconnect();
            } catch (Exception ignored) {
            }
            finish();
        });

        resendText.setOnClickListener(v -> sendVerificationEmail());


        // "Migrated" holds a string, not a boolean; any value other than "false" means the account
        // has been migrated.
        SharedPreferences retrieveState = getSharedPreferences("State", Context.MODE_PRIVATE);
        String migrated = retrieveState.getString("Migrated", "false");
        Intent intent = null;

        if (firebaseAuth.getCurrentUser() != null) {

            // For a migrated account the card is shown only while the email is unverified. The
            // profile fields are filled in both cases.
            if (!migrated.equals("false")) {
                CardView cardLayout = findViewById(R.id.srdg);

                // reload returns a Task and does not wait for it, so the verified check below
                // reads the user data already held.
                firebaseAuth.getCurrentUser().reload();
                if (firebaseAuth.getCurrentUser().isEmailVerified()) {
                    cardLayout.setVisibility(View.GONE);
                    updateStatusView();
                } else {
                    updateStatusView();
                    cardLayout.setVisibility(View.VISIBLE);
                }

            } else {
                // Empty strings stand for "not set", so the test below can tell phone-only
                // accounts apart from accounts with an email.
                String name = "";
                String email = "";
                if (firebaseAuth.getCurrentUser().getPhoneNumber() != null) {
                    name = firebaseAuth.getCurrentUser().getPhoneNumber();
                }
                if (firebaseAuth.getCurrentUser().getEmail() != null) {
                    email = firebaseAuth.getCurrentUser().getEmail();
                }

                // Only an account with a phone number and no email goes to SignUp. Any other
                // unmigrated account returns here, so the screen stays open with its fields empty.
                if (!name.equals("") && email.equals("")) {
                    intent = new Intent(this, SignUp.class);
                } else {
                    return;
                }
                startActivity(intent);
                finish();
            }
        } else {
            intent = new Intent(this, Login.class);
            startActivity(intent);
            finish();
        }


    }

    /**
     * Does nothing when nobody is signed in. The key defaults to empty and the status to "Free",
     * which shows as the basic membership. For example, a stored "Pending" shows the pending
     * string, and "Free" or any unknown value shows basic.
     */
    private void updateStatusView() {

        if (firebaseAuth.getCurrentUser() != null) {
            SharedPreferences retrieveState = getSharedPreferences("State", Context.MODE_PRIVATE);
            String key = retrieveState.getString("Key", "");
            String status = retrieveState.getString("Status", "Free");
            nameText.setText(firebaseAuth.getCurrentUser().getDisplayName());
            emailText.setText(firebaseAuth.getCurrentUser().getEmail());
            keyText.setText(key);

            switch (status) {
                case "Paid":
                    memberText.setText(R.string.premiun);
                    break;
                case "Pending":
                    memberText.setText(R.string.pending);
                    break;
                default:
                    memberText.setText(R.string.basic);
                    break;
            }
        }


    }

    /**
     * Each call builds a new dialog from the custom_progress layout and replaces the stored
     * reference.
     */
    private void showProgress() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this);
        builder.setView(getLayoutInflater().inflate(R.layout.custom_progress, null));
        progressDialog = builder.show();
    }

    /**
     * The progress dialog opens before the user check, so both branches must dismiss it. The
     * listener is bound to this activity, which scopes the callback to its lifecycle.
     */
    private void sendVerificationEmail() {
        showProgress();
        FirebaseUser verifiedUser = firebaseAuth.getCurrentUser();
        if (verifiedUser != null) {
            verifiedUser.sendEmailVerification().addOnCompleteListener(this, task -> {

                if (task.isSuccessful()) {
                    Toast.makeText(Profile.this, "Verification email sent to " + verifiedUser.getEmail(),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(Profile.this, "Failed to send verification email.", Toast.LENGTH_SHORT).show();
                }

                dismissProgress();
            });
        } else {
            dismissProgress();
        }
    }

    private void openEditProfile() {
        Intent profEdit = new Intent(this, UpdateProfile.class);
        startActivity(profEdit);
    }

    private void dismissProgress() {
        progressDialog.dismiss();
    }

    /**
     * The client asks for the default sign-in scope plus the email address. It is connected before
     * super.onStart and torn down in onStop, so each start builds a new client.
     */
    @Override
    protected void onStart() {
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestEmail();
        GoogleSignInOptions gso = gsoBuilder.build();


        // Build a GoogleApiClient with the sign-in options specified by gso.
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
        clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        googleApiClient = clientBuilder.build();
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }
}
