/*
 * Robolectric tests that drive the More tab's account screens end to end against FirebaseAuth and
 * FirebaseDatabase. They cover sign-up, login, password reset, profile update, sign-out, and the
 * sync of notes, bookmarks, highlights and favourites that a sign-in starts. Each test begins
 * signed out, with the database reset and a first-run install left on the More tab. Screens are
 * reached by clicking cards and buttons and taking the next started activity, and Google sign-in
 * is answered by returning a result to the screen's intent. Remote state is read back by counting
 * children under the user's node.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.model.AppPreferences;
import com.obsavan.smartbibleNiv.model.Bookmark;
import com.obsavan.smartbibleNiv.model.FavoritesManager;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.model.VerseNote;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.HighlightDatabase;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Accounts from the More tab, and the cloud sync that runs after signing in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Verse ids used as bookmark and highlight keys and as the favourite.
     */
    private static final int GEN_1_1 = 1001001;
    private static final int JOHN_3_16 = 43003016;
    /**
     * Creation date of the saved note; notes are looked up and deleted by this exact string.
     */
    private static final String NOTE_DATE = "03 14, 2024 09:05 07 PM";
    private Welcome welcome;
    /**
     * Random per test instance, so each test signs up a new account.
     */
    private final String email = "ruth" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";

    @Before
    public void setUp() {
        // Sign-out and reset come before install, so the new Welcome starts with no user and an
        // empty remote store.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.resetForTest();
        welcome = install();
    }

    @Test
    public void signUpShowsTheProfileAndSignOutLeadsBackToLogin() {
        Activity signUp = openSignUp();
        type(signUp, R.id.sgn_up_name, "Ruth Moabite");
        type(signUp, R.id.edt_sgnp_mail, email);
        type(signUp, R.id.txtpassword, "gleaning");
        signUp.findViewById(R.id.snp_btn).performClick();
        // Sign-up completes asynchronously, so the test waits until the next screen has been
        // started.
        Activity profile = nextWhenStarted(signUp);
        assertTrue(profile instanceof Profile);
        assertEquals("Ruth Moabite", text(profile, R.id.nameas));
        assertEquals(email, text(profile, R.id.mailad));
        // A new account shows the basic membership string.
        assertEquals(profile.getString(R.string.basic), text(profile, R.id.txtmember));

        profile = openProfileCard();
        assertTrue(profile instanceof Profile);
        // On the profile, this button signs out: the screen finishes, no user remains and the
        // status preference goes back to Free.
        profile.findViewById(R.id.sgnin).performClick();
        assertTrue(profile.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Free", new AppPrefs(welcome).getStatus());
        // With nobody signed in, the same card opens Login instead.
        assertTrue(openProfileCard() instanceof Login);
    }

    @Test
    public void signUpAnswersAShortPasswordABadEmailAndAnEmailInUse() {
        // The account exists before sign-up, so the last attempt below reaches the email-in-use
        // case.
        accountMadeElsewhere();
        Activity signUp = openSignUp();
        TextView error = signUp.findViewById(R.id.signup_error_txt);
        type(signUp, R.id.sgn_up_name, "Ruth Moabite");
        type(signUp, R.id.edt_sgnp_mail, email);
        // A five-letter password gets a field error at once; the eight-letter one below passes.
        type(signUp, R.id.txtpassword, "glean");
        signUp.findViewById(R.id.snp_btn).performClick();
        assertEquals("Invalid password", error(signUp, R.id.txtpassword));

        type(signUp, R.id.txtpassword, "gleaning");
        // An address with no @ gets its field error synchronously on click.
        type(signUp, R.id.edt_sgnp_mail, "ruth.example.org");
        signUp.findViewById(R.id.snp_btn).performClick();
        assertEquals("Invalid Email Address", error(signUp, R.id.edt_sgnp_mail));

        // "ruth@" passes the local check but the auth service refuses it, so the test waits for
        // the error label and checks both the field error and the service's message.
        type(signUp, R.id.edt_sgnp_mail, "ruth@");
        signUp.findViewById(R.id.snp_btn).performClick();
        App.waitFor(error::isShown);
        assertEquals("Error: Invalid Email Or Password", error(signUp, R.id.edt_sgnp_mail));
        assertTrue(error.getText().toString().contains("badly formatted"));

        type(signUp, R.id.edt_sgnp_mail, email);
        signUp.findViewById(R.id.snp_btn).performClick();
        // The existing account yields the account_exists text and leaves nobody signed in.
        App.waitFor(() -> error.getText().toString().equals(signUp.getString(R.string.account_exists)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void loginAnswersAWrongPasswordResetChecksTheAddressAndProfileOffersVerification() {
        accountMadeElsewhere();
        Activity login = openProfileCard();
        type(login, R.id.lgn_email, email);
        // Wrong password for the existing account: the login error label appears and no user is
        // signed in.
        type(login, R.id.lgn_password, "harvest");
        login.findViewById(R.id.email_lgn_button).performClick();
        TextView error = login.findViewById(R.id.lgn_error);
        App.waitFor(error::isShown);
        assertEquals(login.getString(R.string.login_error), error.getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // The reset dialog answers with a toast, one text for a malformed address and another for
        // the account's address.
        assertEquals("Invalid Email Address", resetPassword(login, "ruth@x"));
        assertEquals("Reset link send to Email", resetPassword(login, email));

        type(login, R.id.lgn_password, "gleaning");
        login.findViewById(R.id.email_lgn_button).performClick();
        Activity profile = nextWhenStarted(login);
        assertEquals(email, text(profile, R.id.mailad));
        // The account was never verified, so the profile shows the verification row, and its
        // resend link toasts the address.
        assertTrue(profile.findViewById(R.id.srdg).isShown());
        profile.findViewById(R.id.txtresend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Verification email sent to " + email, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateProfileAnswersAMalformedAddressInPlaceAndClosesItsProgressOnSuccess() {
        // Signed in by account creation alone; UpdateProfile starts with no intent extras.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "gleaning");
        Activity update = App.start(UpdateProfile.class, null);
        type(update, R.id.updtp_signup_name, "Ruth Moabite");
        // "ruth@moab" is refused by the auth service, which leaves the screen open and the email
        // unchanged.
        type(update, R.id.updtp_signup_mail, "ruth@moab");
        update.findViewById(R.id.updtp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error: Invalid Email", error(update, R.id.updtp_signup_mail));
        assertFalse(update.isFinishing());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // A prefix keeps the new address unique per run.
        String moved = "naomi" + email;
        type(update, R.id.updtp_signup_mail, moved);
        update.findViewById(R.id.updtp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Success closes the screen and also its progress dialog.
        assertTrue(update.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(moved, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void dataSavedOnOneInstallReachesAFreshInstallSignedInToTheSameAccount() {
        // All three are stored locally as NotSynchronized before any account exists.
        saveNoteBookmarkAndHighlight();
        Activity signUp = openSignUp();
        signUp.findViewById(R.id.snp_gmail).performClick();
        answerGoogleSignIn(signUp);
        assertTrue(nextWhenStarted(signUp) instanceof Profile);
        // A favourite made while signed in is sent at once; the sign-up's sync sends the rest.
        new FavoritesManager(welcome).addFavorite(JOHN_3_16);
        // The Synchronized flags show the upload finished; the highlight is keyed by verse id plus
        // the version code.
        App.waitFor(() -> "Synchronized".equals(new UserDataDatabase(welcome).getBookmark(GEN_1_1).getSynced())
                && "Synchronized".equals(new HighlightDatabase(welcome).getHighlight(GEN_1_1 + "NIV").getSynced()));

        // After this the local store is empty, so anything found later came down from the account.
        freshInstall();
        assertEquals(0, new NoteDatabaseHelper(welcome).getNoteCount());
        Activity login = openProfileCard();
        login.findViewById(R.id.lgn_gmail).performClick();
        answerGoogleSignIn(login);
        assertTrue(nextWhenStarted(login) instanceof Profile);
        // Waits until one of each of the four kinds has been downloaded.
        App.waitFor(() -> new NoteDatabaseHelper(welcome).getNoteCount() == 1
                && new UserDataDatabase(welcome).getAllBookmarks().size() == 1
                && new HighlightDatabase(welcome).getAllHighlights().size() == 1
                && new UserDataDatabase(welcome).getFavoriteIds().size() == 1);
        assertEquals("Sermon on Ruth", new NoteDatabaseHelper(welcome).getNote(NOTE_DATE).getNoteTitle());
        assertEquals("creation", new UserDataDatabase(welcome).getBookmark(GEN_1_1).getComment());
        assertEquals(GEN_1_1, new HighlightDatabase(welcome).getAllHighlights().get(0).getVid());
        assertEquals(JOHN_3_16, (int) new UserDataDatabase(welcome).getFavoriteIds().get(0));

        ((TabLayout) welcome.findViewById(R.id.tabs)).getTabAt(1).select();
        // The notes tab must list the downloaded note as well, not only the database.
        RecyclerView notesTab = welcome.findViewById(R.id.rclnoteslist);
        App.waitFor(() -> notesTab.getAdapter() != null && notesTab.getAdapter().getItemCount() == 1);
    }

    @Test
    public void whatIsDeletedOnThePhoneLeavesTheAccountAndStaysGone() {
        saveNoteBookmarkAndHighlight();
        // A second note, so the account holds two.
        new NoteDatabaseHelper(welcome).insertNote(NotesTest.note("Psalm", "Praise", "03 15, 2024 09:05 07 PM"));
        String uid = signUpWithGoogle();
        // Waits for the upload to reach the account before anything is deleted.
        App.waitFor(() -> account(uid, "Notes") == 2 && account(uid, "FBookmarks") == 1 && account(uid, "FBHighlights") == 1);

        // As the notes tab, the bookmarks list and the highlights list delete.
        NoteDatabaseHelper notes = new NoteDatabaseHelper(welcome);
        for (String date : notes.getDateCreatedList()) {
            // deleteNote takes the note's stored key as well as its date.
            notes.deleteNote(date, notes.getNote(date).getUniQueKEy());
        }
        new UserDataDatabase(welcome).deleteBookmark(GEN_1_1);
        new HighlightDatabase(welcome).deleteHighlight(GEN_1_1 + "NIV");
        // Signs out before the pushes below run.
        openProfileCard().findViewById(R.id.sgnin).performClick();
        // A sync that runs once signed out keeps the queued deletions for the next sign-in.
        notes.pushDeletedNotes();
        new UserDataDatabase(welcome).pushDeletedBookmarks();
        new HighlightDatabase(welcome).syncDeletedHighlights();
        // Signing in again starts the sync that sends the queued deletions.
        Activity login = openProfileCard();
        login.findViewById(R.id.lgn_gmail).performClick();
        answerGoogleSignIn(login);
        nextWhenStarted(login);
        waitForSync();

        // Nothing is left in the account, and the sign-in's download did not bring the items back
        // to the phone.
        assertEquals(0, account(uid, "Notes") + account(uid, "FBookmarks") + account(uid, "FBHighlights"));
        assertEquals(0, notes.getNoteCount());
        assertTrue(new UserDataDatabase(welcome).getAllBookmarks().isEmpty());
        assertTrue(new HighlightDatabase(welcome).getAllHighlights().isEmpty());
    }

    @Test
    public void aDownloadLeavesOutNotesThePhoneHoldsWithoutTheirKey() {
        saveNoteBookmarkAndHighlight();
        String uid = signUpWithGoogle();
        waitForSync();
        // The note is in the account before it is stored again locally without its key.
        assertEquals(1, account(uid, "Notes"));

        // The same note again, stored without a key as before its first upload.
        NoteDatabaseHelper notes = new NoteDatabaseHelper(welcome);
        // An empty key and then a fresh insert leave the same note stored locally without its key.
        notes.deleteNote(NOTE_DATE, "");
        notes.insertNote(NotesTest.note("Sermon on Ruth", "Whither thou goest, I will go", NOTE_DATE));
        // The download must not add the remote copy beside the local one, so the count stays at
        // one.
        notes.pullNotesForUser();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notes.getNoteCount());
    }

    /** Signs up with a Google account from the More tab and returns the new user's id. */
    private String signUpWithGoogle() {
        Activity signUp = openSignUp();
        signUp.findViewById(R.id.snp_gmail).performClick();
        answerGoogleSignIn(signUp);
        nextWhenStarted(signUp);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Waits until the sync that a sign-in starts has run, with its downloads delivered. */
    private static void waitForSync() {
        // Pending tasks are run first, then the main looper is idled so their callbacks deliver
        // the downloads.
        App.waitForTasks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many items the account holds under the node. */
    private static int account(String uid, String node) {
        // Atomic so the listener can update it; the listener runs on the main looper, which idle
        // drains before the count is read.
        AtomicInteger count = new AtomicInteger();
        FirebaseDatabase.getInstance().getReference(AppPreferences.getStart()).child(uid).child(node)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        snapshot.getChildren().forEach(child -> count.incrementAndGet());
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return count.get();
    }

    /** An existing account whose owner was never sent a verification mail. */
    private void accountMadeElsewhere() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "gleaning");
        FirebaseAuth.getInstance().signOut();
    }

    private static String resetPassword(Activity login, String address) {
        // Opens the reset dialog, types the address, confirms, and returns the latest toast.
        login.findViewById(R.id.lgn_forgot_pwd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txtinput)).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the note editor, the bookmark dialog and the highlight dialog store. */
    private void saveNoteBookmarkAndHighlight() {
        Note note = new Note();
        note.setNoteTitle("Sermon on Ruth");
        note.setNoteBody("Whither thou goest, I will go");
        note.setDateCreated(NOTE_DATE);
        note.setDateModified(NOTE_DATE);
        note.setSyncState("NotSynchronized");
        new NoteDatabaseHelper(welcome).insertNote(note);
        Bookmark mark = new Bookmark();
        mark.setSynced("NotSynchronized");
        mark.setBkmkid(GEN_1_1);
        mark.setComment("creation");
        mark.setBkcolor(welcome.getString(R.string.ff880));
        new UserDataDatabase(welcome).insertBookmark(mark);
        VerseNote highlight = new VerseNote();
        highlight.setVid(GEN_1_1);
        highlight.setBibleVersion("NIV");
        highlight.setHid(GEN_1_1 + "NIV");
        highlight.setVerseText("<span style=\"background-color: rgb(255, 160, 0);\">In the beginning</span>");
        new HighlightDatabase(welcome).insertHighlight(highlight);
    }

    /** Replies to the sign-in intent the screen started, as the Google account picker would. */
    private void answerGoogleSignIn(Activity screen) {
        // Takes the intent the screen started and answers it with the test email and a display
        // name as extras.
        Intent asked = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("email", email).putExtra("displayName", "Naomi"));
    }

    /**
     * Another device: nobody signed in, no databases and no preferences (all are cleared in this
     * JVM), then the first-run setup again.
     */
    private void freshInstall() {
        FirebaseAuth.getInstance().signOut();
        Context context = welcome.getApplicationContext();
        // Every database and every shared-preferences file is cleared, then install runs the
        // first-run path again.
        for (String db : context.databaseList()) {
            context.deleteDatabase(db);
        }
        for (String file : new File(context.getApplicationInfo().dataDir, "shared_prefs").list()) {
            // File names lose ".xml" to become preference names; commit writes before the loop
            // goes on.
            context.getSharedPreferences(file.replace(".xml", ""), 0).edit().clear().commit();
        }
        welcome = install();
    }

    private Welcome install() {
        // Selecting tab 2, More, and idling lets its cards exist before the tests click them.
        Welcome w = App.install(0);
        ((TabLayout) w.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        return w;
    }

    private Activity openProfileCard() {
        welcome.findViewById(R.id.crdmyprofile).performClick();
        // The card opens Login or Profile depending on whether someone is signed in.
        return App.next(welcome);
    }

    private Activity openSignUp() {
        Activity login = openProfileCard();
        // Sign-up is reached only through Login's create-account link.
        login.findViewById(R.id.lgn_create_account).performClick();
        return App.next(login);
    }

    private static Activity nextWhenStarted(Activity from) {
        // Waits for an asynchronous callback to start the next screen before taking it.
        App.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return App.next(from);
    }

    private static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    private static String error(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getError().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
