/*
 * Signs a user in with Firebase Auth, using either email and password or a Google account, and
 * then reconciles the user's profile. After sign-in, syncUserProfile reads the user's Profile node
 * once. It either copies that node into the "State" shared preferences or builds a new profile
 * from those preferences and writes it back. It then starts a background sync of notes, bookmarks
 * and highlights and opens the Profile screen, finishing this one. requestInFlight keeps a second
 * email request, or a Google attempt, from starting while an email sign-in is pending.
 */
package com.obsavan.smartbibleNiv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obsavan.smartbibleNiv.model.AppPreferences;
import com.obsavan.smartbibleNiv.model.FavoritesManager;
import com.obsavan.smartbibleNiv.model.UserSettings;
import com.obsavan.smartbibleNiv.providers.HighlightDatabase;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

public class Login extends AppCompatActivity{

    private boolean requestInFlight = false;
    private AlertDialog progressDialog;
    private FirebaseAuth firebaseAuth;
    private AutoCompleteTextView emailInput;
    private TextInputEditText passwordInput;
    private TextView errorText;
    //set up google signin
    private GoogleSignInClient googleSignInClient;

    /**
     * On Lollipop and later, makes the status bar transparent and lays content out full-screen
     * behind it, then colors the navigation bar.
     */
    private void applyStatusBarStyle(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.TRANSPARENT);

            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.bg_screen1));
        }
    }
    /**
     * The sync task is started before this activity finishes. It runs on the base context, not on
     * the closed screen.
     */
    private void finishLoginAndOpenProfile(){
        LoadDataTask migrate = new LoadDataTask();
        migrate.execute(1);
        Intent intent = new Intent(this, Profile.class);
        startActivity(intent);
        finish();
    }
    private void dismissProgressDialog(){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }
    private void showPasswordResetDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(Login.this);
        dialog.setTitle("Enter Email Address");
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.inputbox, null);
        final EditText editText = dialogView.findViewById(R.id.txtinput);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        dialog.setView(dialogView);
        editText.requestFocus();
        dialog.setPositiveButton("Reset Password",(dialog1, which) -> {
            String emailAddress = editText.getText().toString();
            if(!emailAddress.contains("@") || emailAddress.length() < 7){
                Toast.makeText(this, "Invalid Email Address", Toast.LENGTH_SHORT).show();
            }else{
                showProgressDialog();
                FirebaseAuth.getInstance().sendPasswordResetEmail(emailAddress)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                Toast.makeText(Login.this, "Reset link send to Email", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }else {
                                progressDialog.dismiss();
                                Toast.makeText(Login.this, "Check your Email address and try again", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        dialog.setNegativeButton("Cancel",(dialog12, which) -> {
            dialog12.dismiss();
        });
        dialog.show();
    }
    /**
     * Each call builds a new dialog and overwrites the field, so dismissProgressDialog only closes
     * the most recent one.
     */
    private void showProgressDialog(){
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.custom_progress, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(view);
        progressDialog = dialog.show();
    }
    /**
     * Runs only with a signed-in user and reads the Profile node under the path from
     * AppPreferences.getStart() and the user's uid. Both branches mark the preferences as migrated
     * and then call finishLoginAndOpenProfile. A read error shows a message and leaves the user on
     * this screen.
     */
    private void syncUserProfile(){
        if(firebaseAuth.getCurrentUser() != null){
            FirebaseUser user = firebaseAuth.getCurrentUser();
            String userId = user.getUid();
            DatabaseReference userProfile = FirebaseDatabase.getInstance().getReference(AppPreferences.getStart()).child(firebaseAuth.getCurrentUser().getUid()).child("Profile");
            userProfile.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserSettings userSettings = dataSnapshot.getValue(UserSettings.class);

                    SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences("State", MODE_PRIVATE);
                    if(userSettings != null){
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putString(getResources().getString(R.string.prefs_phone_number), userSettings.getPhone());
                        edit.putString(getResources().getString(R.string.prefs_email), userSettings.getEmail());
                        edit.putString(getResources().getString(R.string.prefs_name), userSettings.getUserName());
                        // A local status of "Paid" wins over the remote one. It is written back to
                        // the database together with a fixed key, so the stored preferences end up
                        // "Paid" as well.
                        String status = sharedPreferences.getString(getResources().getString(R.string.prefs_status), "Free");
                        if(status.equals("Paid")){
                            userSettings.setStatus("Paid");
                            userProfile.child("status").setValue((Object) "Paid");
                            //update payment status
                            userProfile.child("key").setValue((Object) "IN-APP-BILL18");
                        }
                        edit.putString(getResources().getString(R.string.prefs_status), userSettings.getStatus());
                        edit.putString(getResources().getString(R.string.prefs_key), userSettings.getKey());
                        edit.putString(getResources().getString(R.string.prefs_user_id), userSettings.getUserId());
                        edit.putString(getResources().getString(R.string.prefs_migrated), "true");
                        edit.putString(getResources().getString(R.string.prefs_rated_app), userSettings.getRatedApp());
                        edit.putInt(getResources().getString(R.string.prefs_times_opened), userSettings.getTimesOpened());
                        edit.apply();
                    }else{
                        //create profile for user
                        String phone = sharedPreferences.getString(getResources().getString(R.string.prefs_phone_number), "");
                        String key = sharedPreferences.getString(getResources().getString(R.string.prefs_key), "");
                        String status = sharedPreferences.getString(getResources().getString(R.string.prefs_status), "Free");

                        UserSettings newUser = new UserSettings();
                        newUser.setEmail(user.getEmail());
                        newUser.setPhone(phone);
                        newUser.setUserName(user.getDisplayName());
                        newUser.setKey(key);
                        newUser.setUserId(userId);
                        newUser.setStatus(status);
                        newUser.setMigrated("true");
                        newUser.setRatedApp("false");
                        newUser.setTimesOpened(0);
                        newUser.setShowPromoted("true");
                        userProfile.setValue(newUser);//save to database
                        //save to preferences as well
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putString(getResources().getString(R.string.prefs_phone_number), newUser.getPhone());
                        edit.putString(getResources().getString(R.string.prefs_email), newUser.getEmail());
                        edit.putString(getResources().getString(R.string.prefs_name), newUser.getUserName());
                        edit.putString(getResources().getString(R.string.prefs_status), newUser.getStatus());
                        edit.putString(getResources().getString(R.string.prefs_key), newUser.getKey());
                        edit.putString(getResources().getString(R.string.prefs_user_id), newUser.getUserId());
                        edit.putString(getResources().getString(R.string.prefs_migrated), "true");
                        edit.putString(getResources().getString(R.string.prefs_rated_app), newUser.getRatedApp());
                        edit.putInt(getResources().getString(R.string.prefs_times_opened), newUser.getTimesOpened());
                        edit.apply();
                    }
                    finishLoginAndOpenProfile();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.for_some_reason);
                }
            });
        }
    }
    /**
     * Exchanges the Google ID token for a Firebase credential. The dialog is dismissed as soon as
     * sign-in succeeds, while the profile read in syncUserProfile is still pending. Exceptions
     * thrown while building the credential or starting the request show a generic error.
     */
    private void signInWithGoogle(GoogleSignInAccount account){
        showProgressDialog();
        try{
            AuthCredential authCredential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            firebaseAuth.signInWithCredential(authCredential)
                    .addOnCompleteListener(this, task -> {
                        if(task.isSuccessful()){
                            Toast.makeText(Login.this,"Success", Toast.LENGTH_SHORT).show();
                            syncUserProfile();
                            dismissProgressDialog();
                        }else{
                            dismissProgressDialog();
                            Toast.makeText(Login.this,"Login Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
        }catch (Exception e){
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.an_error_occured);
            dismissProgressDialog();
        }
    }

    /**
     * Rethrowing the task's exception lets the catch clauses pick the message by type. Invalid
     * credentials mark the password field, and anything else gets a generic message. Every path
     * clears requestInFlight and closes the dialog.
     */
    private void signInWithEmail(String email, String password){
        requestInFlight = true;
        showProgressDialog();

        firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if(task.isSuccessful()){
                        progressDialog.dismiss();
                        requestInFlight = false;
                        syncUserProfile();
                    }else{
                        errorText.setVisibility(View.VISIBLE);
                        try {
                            throw task.getException();
                        } catch(FirebaseAuthInvalidCredentialsException wrongPassword) {
                            passwordInput.setError(" Wrong Password");
                            errorText.setText(R.string.login_error);
                            requestInFlight = false;
                            progressDialog.dismiss();
                        } catch(Exception e) {
                            errorText.setText(R.string.for_some_reason);
                            requestInFlight = false;
                            progressDialog.dismiss();
                        }
                    }

                });
    }
    /**
     * Any text with an "@" passes.
     */
    private boolean isValidEmail(String email){
        return email.contains("@");
    }
    /**
     * At least 6 characters.
     */
    private boolean isValidPassword(String password){
        return password.length() > 5;
    }
    /**
     * Fails early if a request is pending. The password is checked before the email, so when both
     * are invalid, focus lands on the email field.
     */
    private void attemptEmailLogin(){
        errorText.setVisibility(View.GONE);
        if(requestInFlight){
            return;
        }
        // Reset errors.
        emailInput.setError(null);
        passwordInput.setError(null);

        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isValidPassword(password)) {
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

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            //Log into firebase
            signInWithEmail(email, password);
        }

    }
    /**
     * The request code 9001 is the only one onActivityResult acts on.
     */
    private void startGoogleSignIn(){
        errorText.setVisibility(View.GONE);
        //Block super clicking
        if(requestInFlight){return;}

        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 9001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getResult throws ApiException when the Google flow fails or is cancelled. That case
        // shows "Login Failed" instead of starting Firebase sign-in.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if(account != null){
                    signInWithGoogle(account);
                }else{
                    dismissProgressDialog();
                }
            } catch (ApiException e) {
                Toast.makeText(this, "Login Failed", Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        errorText = findViewById(R.id.lgn_error);
        TextView createAccount = findViewById(R.id.lgn_create_account);
        TextView forgotPass = findViewById(R.id.lgn_forgot_pwd);
        createAccount.setOnClickListener(view -> {
            Intent intent = new Intent(this, SignUp.class);
            startActivity(intent);
            finish();
        });
        forgotPass.setOnClickListener(view -> showPasswordResetDialog());

        emailInput = findViewById(R.id.lgn_email);
        passwordInput = findViewById(R.id.lgn_password);
        passwordInput.setOnEditorActionListener((textView, id, keyEvent) -> {
            // Pressing the keyboard action with id 100, or Enter (IME_NULL), submits the form like
            // the sign-in button.
            if (id == 100 || id == EditorInfo.IME_NULL) {
                attemptEmailLogin();
                return true;
            }
            return false;
        });
        Button mEmailSignInButton = findViewById(R.id.email_lgn_button);
        mEmailSignInButton.setOnClickListener(view -> attemptEmailLogin());
        Button googleLoginButton = findViewById(R.id.lgn_gmail);
        googleLoginButton.setOnClickListener(view -> startGoogleSignIn());

        //set up google signin
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // Signing the Google client out on every start clears any cached account, so the next
        // Google sign-in begins without one.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        firebaseAuth = FirebaseAuth.getInstance();
        //sign out everytime
        googleSignInClient.signOut();
        //Format status/navigation bar on lollipop and above
        applyStatusBarStyle();

    }


    /**
     * Syncs notes, bookmarks and highlights off the main thread after login. Each store follows
     * the same order: include synced items, push deletions, push unsynced local items, then pull
     * remote data. The returned value is unused.
     */
    private class LoadDataTask extends AsyncTask<Integer, Integer, Integer> {
        NoteDatabaseHelper notesProvider;
        UserDataDatabase bookmarksProvider;

        HighlightDatabase highlightsProvider ;

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Integer doInBackground(Integer... ints) {

            notesProvider = new NoteDatabaseHelper(getBaseContext());
            // The FavoritesManager is created and not kept; only its constructor runs.
            new FavoritesManager(getBaseContext());
            notesProvider.setIncludeSynced();
            notesProvider.pushDeletedNotes();
            notesProvider.pushUnsyncedNotesForUser();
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
        protected void onPostExecute(Integer i) {

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

    }
}
