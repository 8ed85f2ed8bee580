/*
 * Registers a user with email and password or with a Google account through Firebase
 * Authentication, then stores a profile and opens the Profile screen. The email path runs
 * attemptSignUp, which validates the form, then createAccount; the Google path runs
 * startGoogleSignIn, onActivityResult and signInWithGoogle. Both end in saveUserProfile, which
 * merges the user's Realtime Database profile with the local State preferences, then calls
 * loadDataAndOpenProfile to start a background sync. A signed-in user with a phone number gets the
 * form in update mode.
 */
package com.obsavan.smartbibleNiv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obsavan.smartbibleNiv.model.AppPreferences;
import com.obsavan.smartbibleNiv.model.FavoritesManager;
import com.obsavan.smartbibleNiv.model.UserSettings;
import com.obsavan.smartbibleNiv.providers.HighlightDatabase;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

/** A sign-up screen that offers registration via email and password or Google. */
public class SignUp extends AppCompatActivity {

    // UI references.
    private AutoCompleteTextView nameInput, emailInput;
    private TextInputEditText passwordInput;
    private FirebaseAuth firebaseAuth;
    private TextView loginLinkText, phoneText,errorText;
    private Button signUpButton;
    private androidx.appcompat.app.AlertDialog progressDialog;
    /**
     * True from the start of createAccount until its result arrives; attemptSignUp and
     * onGoogleSignUpClicked return early while it is set, which blocks a second submission.
     */
    private boolean requestInFlight = false;

    private GoogleSignInClient googleSignInClient;
    /**
     * Starts true; onCreate clears it when the signed-in user has a phone number, which makes
     * prefillFromPrefs switch the form into update mode.
     */
    private boolean defaultSignUpFlag = true;



    /**
     * Syncs notes, bookmarks and highlights off the main thread, with the same sequence per store:
     * set its sync mode, push local deletions, push unsynced local records, then pull remote
     * records.
     */
    private class PreloadTask extends AsyncTask<Integer, Integer, Integer> {
        UserDataDatabase bookmarksProvider;
        NoteDatabaseHelper notesProvider;
        HighlightDatabase highlightsProvider;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {
            notesProvider = new NoteDatabaseHelper(getBaseContext());
            new FavoritesManager(SignUp.this.getBaseContext());
            notesProvider.setIncludeSynced();
            notesProvider.pushDeletedNotes();
            notesProvider.pushUnsyncedNotesForUser();

            // Pulling only after both pushes means local deletions and edits are sent before
            // remote notes are fetched.
            notesProvider.pullNotesForUser();

            bookmarksProvider = new UserDataDatabase(getBaseContext());
            bookmarksProvider.enableFullSync();
            bookmarksProvider.pushDeletedBookmarks();
            bookmarksProvider.uploadBookmarks();
            bookmarksProvider.downloadBookmarks();
            highlightsProvider = new HighlightDatabase(getBaseContext());
            highlightsProvider.includeSyncedHighlights();
            highlightsProvider.syncDeletedHighlights();
            highlightsProvider.pushUnsyncedHighlights();
            highlightsProvider.pullRemoteHighlights();



            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer integer) {


        }
    }

    /**
     * The sync task is started and the activity finished without waiting for it, so Profile opens
     * while notes, bookmarks and highlights may still be syncing.
     */
    private void loadDataAndOpenProfile() {
        new PreloadTask().execute(1);
        startActivity(new Intent(SignUp.this, Profile.class));
        finish();
    }


    /**
     * The null check lets failure paths, such as a failed Google result in onActivityResult, call
     * this before any dialog was ever shown.
     */
    private void dismissProgress(){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
    }


    /**
     * Each call builds and shows a new dialog from the custom_progress layout and keeps it in
     * progressDialog for dismissProgress and createAccount to close.
     */
    private void showProgress(){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.custom_progress, null);
        builder.setView(v);
        progressDialog = builder.show();

    }

    /**
     * Request code 9001 must match the check in onActivityResult, which is where the chosen
     * account comes back.
     */
    private void startGoogleSignIn(){
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 9001);

    }

    /**
     * Runs only in update mode; preference values that were never stored come back as empty
     * strings, so the fields then show empty text.
     */
    private void prefillFromPrefs(){
        if(!defaultSignUpFlag){
            SharedPreferences prefs = getSharedPreferences("State", MODE_PRIVATE);
            String name = prefs.getString(getResources().getString(R.string.prefs_name), "");
            String email = prefs.getString(getResources().getString(R.string.prefs_email), "");
            phoneText.setVisibility(View.VISIBLE);
            signUpButton.setText(R.string.update);
            nameInput.setText(name);
            emailInput.setText(email);
            loginLinkText.setVisibility(View.GONE);

        }
    }


    /**
     * Exchanges the Google account's ID token for a Firebase credential; the token is present
     * because onCreate requested it in the sign-in options.
     */
    private void signInWithGoogle(GoogleSignInAccount acc) {
        showProgress();
        try {
            com.google.firebase.auth.AuthCredential credential = GoogleAuthProvider.getCredential(acc.getIdToken(), null);
            firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    Toast.makeText(SignUp.this, "Success", Toast.LENGTH_SHORT).show();
                    // The true flag makes saveUserProfile take the name from the Firebase user's
                    // display name instead of the name field.
                    saveUserProfile(true);
                    dismissProgress();
                } else {
                    dismissProgress();
                    Toast.makeText(SignUp.this, "Login Failed", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Errors thrown while building the credential or registering the listener land here; a
            // failed sign-in itself goes to the else branch above instead.
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(e.getMessage());
            dismissProgress();
            Toast.makeText(SignUp.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Creates the Firebase account, then fires the display-name update and the verification email
     * without waiting on either; their outcomes only produce toasts.
     */
    private void createAccount(String name,String email, String password){
        showProgress();
        requestInFlight = true;
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, task->{
            if(task.isSuccessful()){
                FirebaseUser currentUser = auth.getCurrentUser();
                if(currentUser != null){
                    UserProfileChangeRequest profileUpdates =
                            new UserProfileChangeRequest.Builder()
                                    .setDisplayName(name)
                                    .build();
                    currentUser.updateProfile(profileUpdates).addOnCompleteListener(task2->{
                        if(task2.isSuccessful()){
                            Toast.makeText(SignUp.this, "Update Successfully.", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(SignUp.this, "Profile Update Failed.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    currentUser.sendEmailVerification().addOnCompleteListener(task2-> {
                        if (task2.isSuccessful()) {
                            Toast.makeText(SignUp.this, "Verification email sent to ", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SignUp.this, "Failed to send verification email.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Runs right after the two requests are issued, so the profile is saved with
                    // the typed name even if the display-name update later fails.
                    saveUserProfile(false);

                }
                // The flag is cleared and the dialog closed on both branches, so a failed attempt
                // can be retried.
                requestInFlight = false;
                progressDialog.dismiss();
            }else{
                progressDialog.dismiss();
                requestInFlight = false;
                errorText.setVisibility(View.VISIBLE);
                try {
                    // Rethrowing the task's exception lets the catch clauses below dispatch on its
                    // type: weak password, malformed email or bad credentials, an email already in
                    // use, or anything else.
                    throw task.getException();
                }catch (FirebaseAuthWeakPasswordException weakPassword) {
                    passwordInput.setError("Error: Weak Password");
                    passwordInput.requestFocus();
                    errorText.setText(R.string.wek_password);
                }
                catch(FirebaseAuthInvalidCredentialsException malformedEmail){
                    emailInput.setError("Error: Invalid Email Or Password");
                    emailInput.requestFocus();
                    errorText.setText(malformedEmail.toString());
                }
                catch(FirebaseAuthUserCollisionException existAccount){
                    emailInput.setError("Error: Account Already Exists: Login Instead");
                    emailInput.requestFocus();
                    errorText.setText(R.string.account_exists);
                }
                catch(Exception e){
                    errorText.setText(R.string.for_some_reason);
                }
            }

        });
    }

    /**
     * Does nothing when no user is signed in. Otherwise reads the Profile node once and copies
     * data in one direction: an existing remote profile overwrites the local preferences, while a
     * missing one is built from the preferences and written to the database. Both branches end by
     * opening the Profile screen; a cancelled read only shows the generic error.
     */
    private void saveUserProfile(final boolean googleFlag){
         if(firebaseAuth.getCurrentUser() != null){
             final FirebaseUser currentUser = firebaseAuth.getCurrentUser();
             final String userId = currentUser.getUid();
             // The path is the root returned by AppPreferences.getStart(), then the user's uid,
             // then Profile.
             final com.google.firebase.database.DatabaseReference userRef = FirebaseDatabase.getInstance()
                     .getReference(AppPreferences.getStart())
                     .child(userId)
                     .child("Profile");

             userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                 @Override
                 public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                     UserSettings  profile  = dataSnapshot.getValue(UserSettings.class);
                     SharedPreferences prefs = getSharedPreferences("State", MODE_PRIVATE);
                     // A returning user: the remote profile wins for every copied field except
                     // status, where a local Paid is pushed up.
                     if(profile!=null){//repeated profile

                         SharedPreferences.Editor editor = prefs.edit();// update the profile

                         editor.putString(getResources().getString(R.string.prefs_phone_number), profile.getPhone());
                         editor.putString(getResources().getString(R.string.prefs_email), profile.getEmail());
                         editor.putString(getResources().getString(R.string.prefs_name), profile.getUserName());


                         // Example: local Paid with remote Free sets the remote status and key and
                         // keeps Paid locally; local Free with remote Paid stores Paid locally,
                         // since the value written below comes from profile.
                         String status = prefs.getString(getResources().getString(R.string.prefs_status), "Free");
                         if(status.equals("Paid")){
                             profile.setStatus("Paid");
                             userRef.child("status").setValue((Object) "Paid");
                             userRef.child("key").setValue((Object) "IN-APP-BILL18");
                         }
                         editor.putString(getResources().getString(R.string.prefs_status), profile.getStatus());
                         editor.putString(getResources().getString(R.string.prefs_key),profile.getKey());
                         editor.putString(getResources().getString(R.string.prefs_user_id),profile.getUserId());
                         // The migrated flag is stored as true on this path whatever the remote
                         // profile holds.
                         editor.putString(getResources().getString(R.string.prefs_migrated), "true");
                         editor.putString(getResources().getString(R.string.prefs_rated_app), profile.getRatedApp());
                         editor.putInt(getResources().getString(R.string.prefs_times_opened), profile.getTimesOpened());
                         editor.apply();

                     }else{// let me put the data from prefs to the profile model

                         // Defaults when nothing is stored: empty phone and key, status Free.
                         String phone = prefs.getString(getResources().getString(R.string.prefs_phone_number), "");
                         String key = prefs.getString(getResources().getString(R.string.prefs_key),"");
                         String status = prefs.getString(getResources().getString(R.string.prefs_status), "Free");
                         UserSettings newProfile = new UserSettings();
                         newProfile.setEmail(currentUser.getEmail());
                         newProfile.setPhone(phone);
                         // googleFlag picks the name source: the Google display name, or the text
                         // typed in the name field for email sign-up.
                         newProfile.setUserName(googleFlag?currentUser.getDisplayName(): nameInput.getText().toString());
                         newProfile.setKey(key);
                         newProfile.setUserId(userId);
                         newProfile.setStatus(status);
                         newProfile.setMigrated("true");
                         // New profiles start as not rated, opened zero times and with promotions
                         // shown.
                         newProfile.setRatedApp("false");
                         newProfile.setTimesOpened(0);
                         newProfile.setShowPromoted("true");
                         // setValue replaces the whole Profile node with this object; the
                         // preference edits below mirror the same values.
                         userRef.setValue(newProfile);

                         SharedPreferences.Editor editor = prefs.edit();// update the profile
                         editor.putString(getResources().getString(R.string.prefs_phone_number),newProfile.getPhone());
                         editor.putString(getResources().getString(R.string.prefs_email), newProfile.getEmail());
                         editor.putString(getResources().getString(R.string.prefs_name), newProfile.getUserName());
                         editor.putString(getResources().getString(R.string.prefs_status), newProfile.getStatus());
                         editor.putString(getResources().getString(R.string.prefs_key),newProfile.getKey());
                         editor.putString(getResources().getString(R.string.prefs_user_id),newProfile.getUserId());
                         editor.putString(getResources().getString(R.string.prefs_migrated), "true");
                         editor.putString(getResources().getString(R.string.prefs_rated_app), newProfile.getRatedApp());
                         editor.putInt(getResources().getString(R.string.prefs_times_opened), newProfile.getTimesOpened());
                         editor.apply();
                     }
                     // Reached only after a successful read and the preference edits above, so
                     // navigation follows the profile merge.
                     loadDataAndOpenProfile();

                 }

                 @Override
                 public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                     errorText.setVisibility(View.VISIBLE);
                     errorText.setText(R.string.for_some_reason);
                 }
             });
         }

    }

    /**
     * Only checks for an @ anywhere, so a value like a@ passes; Firebase rejects malformed
     * addresses later, which createAccount reports through its
     * FirebaseAuthInvalidCredentialsException branch.
     */
    private boolean isValidEmail(String email) {
        return email.contains("@");
    }

    /**
     * Five characters or fewer counts as short: abcde is rejected, abcdef passes. Used for both
     * passwords and names.
     */
    private boolean isShort(String f){
        int SHORT_WORD = 5;
        return f.length() <= SHORT_WORD;
    }

    /**
     * Applies only on API 21 and above; the layout flags let the content draw behind the now
     * transparent status bar.
     */
    private void makeStatusBarTransparent(){
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.bg_screen2));
        }
    }

    /**
     * Validates password, email and name in that order and shows every error at once; each failing
     * check overwrites focusView, so focus goes to the last failing field. Example: a 3-character
     * password and an empty name mark both fields, and the name field gets focus.
     */
    private void attemptSignUp() {
        errorText.setVisibility(View.GONE);
        if (requestInFlight) {
            return;
        }
        // Reset errors.
        emailInput.setError(null);
        passwordInput.setError(null);
        nameInput.setError(null);

        // Store values at the time of the sign-up attempt.
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        String name = nameInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || isShort(password)) {
            passwordInput.setError("Invalid password");
            focusView = passwordInput;
            cancel = true;
        }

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
            // There was an error; don't attempt sign-up and focus a
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Perform the sign-up attempt.
            createAccount(name, email,password);
       }
    }

    /**
     * Only the email flow sets requestInFlight, so this check blocks Google sign-in while an
     * account creation is pending.
     */
    private void onGoogleSignUpClicked() {
        errorText.setVisibility(View.GONE);

        if (requestInFlight) {
            return;
        }
        // Start the Google sign-in flow.
        startGoogleSignIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Google sign-in intent.
        if (requestCode == 9001) {
            // getResult with ApiException throws when the returned intent does not carry a
            // signed-in account, which lands in the catch below.
            Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(com.google.android.gms.common.api.ApiException.class);
                if (account != null) {
                    signInWithGoogle(account);
                } else {
                    dismissProgress();
                }
            } catch (com.google.android.gms.common.api.ApiException e) {
                Toast.makeText(SignUp.this, "Login Failed", Toast.LENGTH_SHORT).show();
              dismissProgress();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        nameInput = findViewById(R.id.sgn_up_name);
        emailInput = findViewById(R.id.edt_sgnp_mail);

        passwordInput = findViewById(R.id.txtpassword);

        Button signUpButtonGoogle = findViewById(R.id.snp_gmail);

        errorText = this.findViewById(R.id.signup_error_txt);
        errorText.setVisibility(View.GONE);



        loginLinkText = this.findViewById(R.id.txt_already_snp);
        loginLinkText.setOnClickListener(v-> {
            Intent i= new Intent(SignUp.this, Login.class);
            startActivity(i);
            finish();
        });

        passwordInput.setOnEditorActionListener((textView, id, keyEvent) -> {
            // The password field submits on editor action id 100 or on IME_NULL; returning false
            // for other actions leaves them to the default handling.
            if (id == 100 || id == EditorInfo.IME_NULL) {
                attemptSignUp();
                return true;
            }
            return false;
        });

        signUpButton = this.findViewById(R.id.snp_btn);
        signUpButton.setOnClickListener(view -> attemptSignUp());
        signUpButtonGoogle.setOnClickListener(view -> onGoogleSignUpClicked());

        // requestIdToken is needed by signInWithGoogle, which builds its Firebase credential from
        // the account's ID token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso);

        phoneText = this.findViewById(R.id.txtphonen);

        firebaseAuth = FirebaseAuth.getInstance();
        // An existing user with a phone number switches the screen to update mode before it is
        // shown.
        if(firebaseAuth.getCurrentUser() != null){
            FirebaseUser currentUser = firebaseAuth.getCurrentUser();
            if(currentUser.getPhoneNumber() != null){
                defaultSignUpFlag = false;
                prefillFromPrefs();
            }
        }
        makeStatusBarTransparent();
    }


}
