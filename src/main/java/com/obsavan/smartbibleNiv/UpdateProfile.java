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

import androidx.appcompat.app.c_2;
import androidx.appcompat.app.d;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.d0;
import com.google.firebase.auth.n;
import com.google.firebase.auth.q;

/**
 * A screen for updating the signed-in user's name and email.
 */
public class UpdateProfile extends d {

    // UI references.
    private AutoCompleteTextView nameInput, emailInput;

    private FirebaseAuth firebaseAuth;
    private c_2 progressDialog;
    private TextView errorText;

    private boolean requestInFlight = false;

    private void updateProfile(String name, String email) {
        showProgress();
        requestInFlight = true;

            final q currentUser = firebaseAuth.a();
            if(currentUser != null){
                d0 profileUpdates =
                        new d0.a_2()
                                .a(name)
                                .a();
                currentUser.a(profileUpdates).a((b.c.b.a.h.c_2<Void>) task->{
                    if (task.e()) {
                        Toast.makeText(UpdateProfile.this, "Name Updated:", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(UpdateProfile.this, "Failed to update Name", Toast.LENGTH_SHORT).show();
                    }
                });

                  currentUser.a(email).a((b.c.b.a.h.c_2<Void>) task2-> {
                    if (task2.e()) {
                        Toast.makeText(UpdateProfile.this, "Updated:", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(UpdateProfile.this, Profile.class);
                        startActivity(i);
                        UpdateProfile.this.finish();
                    }else{
                        progressDialog.dismiss();
                        requestInFlight = false;
                        errorText.setVisibility(View.VISIBLE);
                        try {
                            throw task2.a();
                        }
                        catch(n existAccount){
                            emailInput.setError("Error: Account Already Exists");
                            emailInput.requestFocus();
                            errorText.setText(R.string.already_being_used);
                        }
                        catch(Exception e){
                            Toast.makeText(UpdateProfile.this, "Email Not Updated: Login First", Toast.LENGTH_SHORT).show();
                            firebaseAuth.b();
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

    private boolean isValidEmail(String email) {
        return email.contains("@");
    }

    private boolean isShort(String f){
        int SHORT_WORD = 5;
        return f.length() <= SHORT_WORD;
    }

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


    private void showProgress(){
        c_2.a_2 m = new c_2.a_2(this);
        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.custom_progress, null);
        m.b(v);
        progressDialog = m.c();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        Toolbar   toolbar = (Toolbar) findViewById(R.id.tlbupdtp);
        if(toolbar != null){
            a(toolbar);
            if(v()!= null){
                v().d(true);
                toolbar.setNavigationOnClickListener(v -> UpdateProfile.this.onBackPressed());
            }
        }


        firebaseAuth = FirebaseAuth.getInstance();
        nameInput = (AutoCompleteTextView) findViewById(R.id.updtp_signup_name);
        emailInput = (AutoCompleteTextView) findViewById(R.id.updtp_signup_mail);
        errorText = (TextView) this.findViewById(R.id.updtp_signup_error);
        errorText.setVisibility(View.GONE);

        if(firebaseAuth.a() != null){
            nameInput.setText(firebaseAuth.a().k());
            emailInput.setText(firebaseAuth.a().l());
        }
        Button updateButton = (Button) this.findViewById(R.id.updtp_btn);
        updateButton.setOnClickListener(view -> attemptUpdate());
    }


}
