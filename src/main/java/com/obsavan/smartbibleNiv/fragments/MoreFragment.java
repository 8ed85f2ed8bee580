/*
 * Shows a menu of cards that each open another screen or a share dialog, and on each resume copies
 * the signed-in user's Firebase profile into the private "State" shared preferences. onCreateView
 * fetches the FirebaseAuth instance and wires every card; onResume then calls syncProfile, which
 * picks one of two one-shot loaders depending on whether the user has an email. Both loaders
 * reassign the shared database and profileRef fields on every call and write preferences only when
 * the fragment still has an activity and the snapshot maps to a UserSettings. The app-targeted
 * share cards try one package first and fall back to the system chooser.
 */
package com.obsavan.smartbibleNiv.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obsavan.smartbibleNiv.About;
import com.obsavan.smartbibleNiv.AdManagement;
import com.obsavan.smartbibleNiv.AddToList;
import com.obsavan.smartbibleNiv.Bookmarks;
import com.obsavan.smartbibleNiv.ContactUs;
import com.obsavan.smartbibleNiv.Login;
import com.obsavan.smartbibleNiv.Profile;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.VersionManager;
import com.obsavan.smartbibleNiv.activities.FavoritesActivity;
import com.obsavan.smartbibleNiv.activities.HighlightsActivity;
import com.obsavan.smartbibleNiv.activities.HistoryActivity;
import com.obsavan.smartbibleNiv.activities.NotesActivity;
import com.obsavan.smartbibleNiv.model.AppPreferences;
import com.obsavan.smartbibleNiv.model.UserSettings;

public class MoreFragment extends Fragment {
    /**
     * Set in onCreateView; syncProfile and the profile card read it later, so both depend on
     * onCreateView having run first.
     */
    private FirebaseAuth auth;
    private FirebaseDatabase database;
    /**
     * Points at the Profile node read most recently; each loader replaces it, so it holds no
     * listener between calls.
     */
    private DatabaseReference profileRef;

    /**
     * Reads <phoneNumber>/Profile once and stores six fields under literal preference keys, unlike
     * loadCurrentUserProfile, which uses resource-string keys.
     */
    private void loadProfile(String phoneNumber) {
        database = FirebaseDatabase.getInstance();

        // The phone number string itself is used as the top-level database node, so the path is
        // "<phoneNumber>/Profile".
        profileRef = database.getReference(phoneNumber).child("Profile");
        // A single-value listener fires once with the current data and is then removed, so later
        // server changes are not picked up until the next resume.
        profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Maps the snapshot onto UserSettings; a missing node gives null, which the guard
                // below then skips.
                UserSettings userSettings = dataSnapshot.getValue(UserSettings.class);


                // The callback arrives asynchronously, so the fragment may already be detached;
                // getActivity() is null then and nothing is written.
                if (getActivity() != null && userSettings != null) {

                    SharedPreferences sharedPref = getActivity().getSharedPreferences("State", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("PhoneNumber", userSettings.getPhone());
                    editor.putString("Email", userSettings.getEmail());
                    editor.putString("Name", userSettings.getUserName());
                    editor.putString("Status", userSettings.getStatus());
                    editor.putString("Key", userSettings.getKey());
                    editor.putString("UserID", userSettings.getUserId());
                    // apply() commits to memory at once and writes to disk in the background, so
                    // the caller does not wait.
                    editor.apply();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Reads <AppPreferences.getStart()>/<uid>/Profile once and copies it into "State" using keys
     * taken from string resources.
     */
    private void loadCurrentUserProfile() {



        // Without a signed-in user there is no uid to build the path from, so the read is skipped
        // entirely.
        if (auth.getCurrentUser() != null) {
            database = FirebaseDatabase.getInstance();

            // Example: with a start node S and uid U, the read path becomes S/U/Profile.
            profileRef = database.getReference(AppPreferences.getStart()).child(auth.getCurrentUser().getUid()).child("Profile");
            profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserSettings userSettings = dataSnapshot.getValue(UserSettings.class);


                    if (getActivity() != null && userSettings != null) {

                        SharedPreferences sharedPref = getActivity().getSharedPreferences("State", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(getResources().getString(R.string.prefs_phone_number), userSettings.getPhone());
                        editor.putString(getResources().getString(R.string.prefs_email), userSettings.getEmail());
                        editor.putString(getResources().getString(R.string.prefs_name), userSettings.getUserName());
                        editor.putString(getResources().getString(R.string.prefs_status), userSettings.getStatus());
                        editor.putString(getResources().getString(R.string.prefs_key), userSettings.getKey());
                        editor.putString(getResources().getString(R.string.prefs_user_id), userSettings.getUserId());
                        // The migrated flag is written as the string "true", not a boolean, so any
                        // reader must compare strings.
                        editor.putString(getResources().getString(R.string.prefs_migrated), "true");
                        editor.putString(getResources().getString(R.string.prefs_rated_app), userSettings.getRatedApp());

                        // Times opened is the only value stored with putInt; reading it back needs
                        // getInt under the same key.
                        editor.putInt(getResources().getString(R.string.prefs_times_opened), userSettings.getTimesOpened());

                        editor.apply();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Builds and shows a dialog of share, rate and thank-you cards; the builder is recreated on
     * each call, so nothing persists between openings.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Spread the Love");

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null root because the dialog supplies the parent once setView is
        // applied.
        View dialogLayout = inflater.inflate(R.layout.spread_love, null);

        CardView crdWhatsapp = dialogLayout.findViewById(R.id.crdwhatsapp);
        CardView crdFacebook = dialogLayout.findViewById(R.id.crdfacebook);
        CardView crdTwitter = dialogLayout.findViewById(R.id.crdtwitter);
        CardView crdothers = dialogLayout.findViewById(R.id.crdothers);
        CardView crdrateus = dialogLayout.findViewById(R.id.crdrateus);
        CardView crdthankdev = dialogLayout.findViewById(R.id.crdthankdev);
        crdWhatsapp.setOnClickListener(v -> {


            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
            whatsappIntent.setType("text/plain");
            // Restricting the intent to one package makes startActivity throw
            // ActivityNotFoundException when that app is absent, which sends control to the catch.
            whatsappIntent.setPackage("com.whatsapp");
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, "Hi, do you use SmartBible in your phone? You need to! Download it here:\n https://link.example/download");
            try {
                getContext().startActivity(whatsappIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                Intent fallbackIntent = new Intent(Intent.ACTION_SEND);
                fallbackIntent.setType("text/plain");
                fallbackIntent.putExtra(Intent.EXTRA_TEXT, "Hi, do you use SmartBible in your phone? You need to! Download it here:\n https://link.example/download");
                // The fallback drops the package restriction and wraps the intent in a chooser, so
                // any app that accepts text/plain can receive the message.
                startActivity(Intent.createChooser(fallbackIntent, "Share SmartBible"));
            }
        });

        crdFacebook.setOnClickListener(v -> {
            // Same pattern as the card above but aimed at the Facebook package.
            Intent facebookIntent = new Intent(Intent.ACTION_SEND);
            facebookIntent.setType("text/plain");
            facebookIntent.setPackage("com.facebook.katana");
            facebookIntent.putExtra(Intent.EXTRA_TEXT, "Hi, do you use SmartBible in your phone? You need to! Download it here:\n https://link.example/download");
            try {
                getContext().startActivity(facebookIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                Intent fallbackIntent = new Intent(Intent.ACTION_SEND);
                fallbackIntent.setType("text/plain");
                fallbackIntent.putExtra(Intent.EXTRA_TEXT, "Hi, do you use SmartBible in your phone? You need to! Download it here:\n https://link.example/download");
                startActivity(Intent.createChooser(fallbackIntent, "Share SmartBible"));
            }
        });

        crdTwitter.setOnClickListener(v -> {
            Intent tweetIntent = new Intent(Intent.ACTION_SEND);
            tweetIntent.setType("text/plain");
            // Same targeted-then-chooser pattern as the two cards above, with a third package.
            tweetIntent.setPackage("com.twitter.android");
            tweetIntent.putExtra(Intent.EXTRA_TEXT, "Hi, do you use SmartBible in your phone? You need to! Download it here:\n https://link.example/download");
            try {
                getContext().startActivity(tweetIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                Intent fallbackIntent = new Intent(Intent.ACTION_SEND);
                fallbackIntent.setType("text/plain");
                fallbackIntent.putExtra(Intent.EXTRA_TEXT, "Hi, do you use SmartBible in your phone? You need to! Download it here:\n https://link.example/download");
                startActivity(Intent.createChooser(fallbackIntent, "Share SmartBible"));
            }
        });

        // Listeners are attached to views inside dialogLayout rather than to the builder, so
        // setting the view before the remaining cards are wired makes no difference.
        builder.setView(dialogLayout);
        crdothers.setOnClickListener(v -> {


            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Smart Bible");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi, do you use SmartBible in your phone? You need to! Download it here:\n https://link.example/download");
            // Always goes through the chooser with a subject added, so the user picks the target
            // app every time.
            startActivity(Intent.createChooser(shareIntent, "Share SmartBible"));
        });

        crdrateus.setOnClickListener(v -> {


            // The market scheme opens the app's store listing using this app's own package name,
            // so the link follows whatever package the build uses.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NO_HISTORY keeps the store screen out of the back stack, so leaving it
            // does not return there.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // When no app handles the market scheme, the same listing is opened as a web URL
                // with ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }


        });

        crdthankdev.setOnClickListener(v -> {

            // Opens a fixed web page through whatever app handles ACTION_VIEW for http URLs.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.makers-site.example/p/blog-page_21.html"));
            startActivity(browserIntent);
        });
        // The listener is empty; a positive button dismisses the dialog by default, so this simply
        // closes it.
        builder.setPositiveButton("Close", (dialog, which) -> {
        });
        // show() creates the dialog from the builder and displays it in one step.
        builder.show();
    }

    /**
     * Chooses the profile source by sign-in type; nothing happens when no user is signed in.
     */
    private void syncProfile() {

        // getActivity() is dereferenced directly, so this runs only while the fragment is
        // attached, which holds during onResume.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("State", Context.MODE_PRIVATE);
        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {

            // The getEmail() result picks the path. Non-null reads
            // AppPreferences.getStart()/<getUid()>/Profile. Null uses the getPhoneNumber() value itself as the
            // top-level node.
            if (user.getEmail() != null) {
                loadCurrentUserProfile();
            } else {
                loadProfile(user.getPhoneNumber());
            }
        }
    }

    public MoreFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigned before the views are wired so both the profile card's per-click check and the
        // later syncProfile call have an instance.
        auth = FirebaseAuth.getInstance();
        View view = inflater.inflate(R.layout.fragment_smart_more, container, false);

        CardView crdbookmarks = view.findViewById(R.id.crdbookmarks);
        CardView crdFavs = view.findViewById(R.id.crdfavs);
        CardView crdhistory = view.findViewById(R.id.crdhistory);
        CardView crdMyProfile = view.findViewById(R.id.crdmyprofile);
        CardView crdAds = view.findViewById(R.id.crdads);
        CardView crdAbout = view.findViewById(R.id.crdabout);
        CardView crdContact = view.findViewById(R.id.crdcontact);
        CardView crdShowLove = view.findViewById(R.id.showlove);
        CardView crdHighlights = view.findViewById(R.id.crdhighlights);

        CardView crdVersions = view.findViewById(R.id.crdversions);

        CardView crdVerseList = view.findViewById(R.id.crdverselist);

        CardView crdNotes = view.findViewById(R.id.crdnotes);

        // Process-wide static setting that lets vector drawables referenced from resources load
        // through AppCompat on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Each navigation card opens its screen with the fragment's context; none passes extras,
        // so each target screen loads its own data.
        crdHighlights.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), HighlightsActivity.class);
            getContext().startActivity(intent);
        });

        crdNotes.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), NotesActivity.class);
            getContext().startActivity(intent);
        });

        crdFavs.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), FavoritesActivity.class);
            getContext().startActivity(intent);
        });

        crdbookmarks.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), Bookmarks.class);
            getContext().startActivity(intent);
        });

        crdhistory.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), HistoryActivity.class);
            getContext().startActivity(intent);
        });
        crdVersions.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), VersionManager.class);
            getContext().startActivity(intent);
        });

        // Opens AddToList with no extras, the same as the other navigation cards.
        crdVerseList.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), AddToList.class);
            getContext().startActivity(intent);
        });

        crdMyProfile.setOnClickListener(v -> {
            Intent intent;
            // A null from auth.getCurrentUser() opens Login, anything else opens Profile. This is checked on
            // each click, not at creation.
            if (auth.getCurrentUser() == null) {
                intent = new Intent(getContext(), Login.class); //Login activity
            } else {
                intent = new Intent(getContext(), Profile.class); //Profile Activity
            }
            getContext().startActivity(intent);
        });

        crdAds.setOnClickListener(v -> {

            Intent intent = new Intent(getContext(), AdManagement.class);
            getContext().startActivity(intent);
        });

        // The share dialog is rebuilt on every tap instead of being cached.
        crdShowLove.setOnClickListener(v -> showShareDialog());

        crdAbout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), About.class);
            getContext().startActivity(intent);
        });

        crdContact.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ContactUs.class);
            getContext().startActivity(intent);
        });

        SharedPreferences sharedPref = getContext().getSharedPreferences("State", Context.MODE_PRIVATE);

        return view;
    }

    /**
     * Runs on every resume, including returns from the screens this menu opens, so each return
     * starts a fresh one-time profile read.
     */
    @Override
    public void onResume() {

        // Called before super.onResume(); the read is asynchronous, so its order relative to the
        // super call does not change when preferences are written.
        syncProfile();
        super.onResume();
    }
}
