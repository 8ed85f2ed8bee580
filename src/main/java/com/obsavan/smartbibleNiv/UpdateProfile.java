/*
 * Lets the signed-in Firebase user change their display name and email. attemptUpdate validates
 * the form and calls updateProfile, which sends the name change and the email change as two
 * independent requests. Only the email result drives what happens next: success opens Profile, a
 * taken or malformed address marks the email field, and any other failure signs the user out and
 * opens Login. requestInFlight blocks repeat taps while a request is pending.
 */
package com.obsavan.smartbibleNiv;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;

/**
 * A screen for updating the signed-in user's name and email.
 */
public class UpdateProfile extends AppCompatActivity {

    // UI references.
    private AutoCompleteTextView nameInput, emailInput;

    private FirebaseAuth firebaseAuth;
    private AlertDialog progressDialog;
    private TextView errorText;

    /**
     * Set when updateProfile starts and cleared only on failures; a successful email change
     * finishes the activity instead.
     */
    private boolean requestInFlight = false;

    /**
     * The name update's result only shows a toast; the progress dialog and navigation depend
     * solely on the email update. With no signed-in user nothing is sent and the user is told to
     * log in again.
     */
    private void updateProfile(String name, String email) {
        showProgress();
        requestInFlight = true;

            final FirebaseUser currentUser = firebaseAuth.getCurrentUser();
            if(currentUser != null){
                UserProfileChangeRequest profileUpdates =
                        new UserProfileChangeRequest.Builder()
                                .setDisplayName(name)
                                .build();
                currentUser.updateProfile(profileUpdates).addOnCompleteListener(task->{
                    if (task.isSuccessful()) {
                        Toast.makeText(UpdateProfile.this, "Name Updated:", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(UpdateProfile.this, "Failed to update Name", Toast.LENGTH_SHORT).show();
                    }
                });

                  currentUser.updateEmail(email).addOnCompleteListener(task2-> {
                    if (task2.isSuccessful()) {
                        Toast.makeText(UpdateProfile.this, "Updated:", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        Intent i = new Intent(UpdateProfile.this, Profile.class);
                        startActivity(i);
                        UpdateProfile.this.finish();
                    }else{
                        progressDialog.dismiss();
                        requestInFlight = false;
                        errorText.setVisibility(View.VISIBLE);
                        try {
                            // Rethrowing lets the catch clauses below dispatch on the exception
                            // type.
                            throw task2.getException();
                        }
                        catch(FirebaseAuthUserCollisionException existAccount){
                            emailInput.setError("Error: Account Already Exists");
                            emailInput.requestFocus();
                            errorText.setText(R.string.already_being_used);
                        }
                        catch(FirebaseAuthInvalidCredentialsException malformedEmail){
                            emailInput.setError("Error: Invalid Email");
                            emailInput.requestFocus();
                            errorText.setText(malformedEmail.getMessage());
                        }
                        catch(Exception e){
                            // Any other failure, such as Firebase demanding a fresh login before
                            // an email change, signs the user out and sends them to Login.
                            Toast.makeText(UpdateProfile.this, "Email Not Updated: Login First", Toast.LENGTH_SHORT).show();
                            firebaseAuth.signOut();
                            Intent i2 = new Intent(UpdateProfile.this, Login.class);
                            startActivity(i2);
                            UpdateProfile.this.finish();
                        }

                    }

                });
          }else{
              progressDialog.dismiss();
              requestInFlight = false;
              Toast.makeText(UpdateProfile.this, "Error: Kindly Logout and login again", Toast.LENGTH_SHORT).show();

          }

    }

    /**
     * Only checks for an @, so a@ passes; malformed addresses that get through are rejected by
     * Firebase and reported in the FirebaseAuthInvalidCredentialsException branch.
     */
    private boolean isValidEmail(String email) {
        return email.contains("@");
    }

    /**
     * Five characters or fewer is short: abcde fails, abcdef passes.
     */
    private boolean isShort(String f){
        int SHORT_WORD = 5;
        return f.length() <= SHORT_WORD;
    }

    /**
     * Checks email before name, so when both fail the name field ends up focused; all errors are
     * shown together.
     */
    private void attemptUpdate() {
        errorText.setVisibility(View.GONE);

        if (requestInFlight) {
            return;
        }

        // Reset errors.
        emailInput.setError(null);
        nameInput.setError(null);

        // Store values at the time of the update attempt.
        String email = emailInput.getText().toString();
        String name = nameInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailInput.setError("Field required");
            focusView = emailInput;
            cancel = true;
        } else if (!isValidEmail(email)) {
            emailInput.setError("Invalid Email Address");
            focusView = emailInput;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            nameInput.setError("Field required");
            focusView = nameInput;
            cancel = true;
        } else if (isShort(name)) {
            nameInput.setError("Invalid Name");
            focusView = nameInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't attempt the update and focus a
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Perform the profile update.
            updateProfile(name, email);
        }
    }


    /**
     * Each call shows a fresh dialog from custom_progress and stores it for updateProfile to
     * dismiss.
     */
    private void showProgress(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.custom_progress, null);
        builder.setView(v);
        progressDialog = builder.show();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        Toolbar   toolbar = findViewById(R.id.tlbupdtp);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            if(getSupportActionBar()!= null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // The toolbar's up arrow behaves like Back.
                toolbar.setNavigationOnClickListener(v -> UpdateProfile.this.onBackPressed());
            }
        }


        firebaseAuth = FirebaseAuth.getInstance();
        nameInput = findViewById(R.id.updtp_signup_name);
        emailInput = findViewById(R.id.updtp_signup_mail);
        errorText = this.findViewById(R.id.updtp_signup_error);
        errorText.setVisibility(View.GONE);

        // Prefills both fields from the current Firebase user so only changed values need editing.
        if(firebaseAuth.getCurrentUser() != null){
            nameInput.setText(firebaseAuth.getCurrentUser().getDisplayName());
            emailInput.setText(firebaseAuth.getCurrentUser().getEmail());
        }
        Button updateButton = this.findViewById(R.id.updtp_btn);
        updateButton.setOnClickListener(view -> attemptUpdate());
    }


}
