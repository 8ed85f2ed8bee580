/*
 * Opens Genesis 1 from a fresh install and works through each action of the verse selection bar:
 * copy, share as text or image, add to note, favourite, bookmark and highlight. setUp resets the
 * Firebase database and signs out before the install, then show waits until the chapter's list has
 * bound row 3. The helpers select verses by clicking their number views, tap bar buttons and press
 * buttons on the latest AlertDialog, idling the main looper a second after each so rebinds settle.
 * reopen leaves the chapter and starts it again with its own intent, so saved state is checked as
 * it is read back, not as it was left on screen.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.activities.NewSmartNote;
import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.model.FavoritesManager;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.others.ShareImage;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** The selection bar's actions in a chapter (Genesis 1, NIV slot = WEB text). */
@RunWith(RobolectricTestRunner.class)
public class VerseActionsTest {
    /**
     * Genesis 1:1 as the NIV slot shows it; the copy and highlight checks compare against it
     * exactly.
     */
    private static final String VERSE1 = "In the beginning, God created the heavens and the earth.";
    private Welcome welcome;
    private ChapterActivity chapter;
    private RecyclerView verses;

    @Before
    public void setUp() {
        // The Firebase database is reset and any user signed out before each install, so no test
        // inherits data or a login from an earlier one.
        FirebaseDatabase.resetForTest();
        FirebaseAuth.getInstance().signOut();
        welcome = App.install(0);
        show(App.openGenesis1(welcome));
    }

    /**
     * Under Robolectric the version spinner reports its first selection twice, so the chapter is
     * loaded twice; both loads are queued when the activity has started. A marker queued behind
     * them on the same serial executor tells when both results are posted.
     */
    private void show(ChapterActivity activity) {
        chapter = activity;
        verses = chapter.findViewById(R.id.list);
        App.waitForTasks();
        // Waiting for row 3's holder ensures rows 0 to 3, the positions most tests select, are
        // bound.
        App.waitFor(() -> verses.findViewHolderForAdapterPosition(3) != null);
    }

    /** Leaves the chapter and opens it again with the intent the book list built. */
    private void reopen() {
        // onBackPressed finishes the chapter; the new instance gets the same intent, so it loads
        // the same book and chapter again.
        chapter.onBackPressed();
        show(App.start(ChapterActivity.class, chapter.getIntent()));
    }

    /** Taps the verse numbers, which selects those verses. */
    private void select(int... positions) {
        for (int p : positions) {
            // Each click is idled before the next one, so the selection is updated between taps.
            row(p).findViewById(R.id.nums).performClick();
            idle();
        }
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so such a
        // position throws a NullPointerException here.
        return verses.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) {
        chapter.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // Each action's dialog must be the most recent one shown, since only the latest is
        // returned.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Runs the main looper a second on, so the list's pending rebinds and animations end. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent sharedIntent(Activity from) {
        // Consumes the next started activity, which must be a chooser, and returns the share
        // intent held in its EXTRA_INTENT.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void copyShareAndShareAsImage() throws Exception {
        select(0, 1);
        tap(R.id.btm_copy);
        ClipboardManager clipboard = (ClipboardManager) chapter.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copy starts with a book, chapter and version header, then gives each verse as "[vs:
        // n]" plus two spaces; verse 2 is matched only up to its opening words.
        String start = "Genesis 1 [NIV]\n\n[vs: 1]  " + VERSE1 + "\n\n[vs: 2]  The earth was formless";
        // Math.min keeps substring from throwing when the clip is shorter than the expected start,
        // so a short clip fails the comparison instead.
        assertEquals(start, copied.substring(0, Math.min(copied.length(), start.length())));

        tap(R.id.btm_share);
        // Position 1 of the share list is the Others entry; the position and id passed are both 1.
        dialog().getListView().performItemClick(null, 1, 1); // "2. Others"
        idle();
        // Trimming ignores whitespace around the shared text, but its body must equal the copied
        // text.
        assertEquals(copied, sharedIntent(chapter).getStringExtra(Intent.EXTRA_TEXT).trim());

        tap(R.id.btm_share);
        dialog().getListView().performItemClick(null, 2, 2); // "3. Share As Image"
        idle();
        ShareImage image = (ShareImage) App.next(chapter);
        TextView text = image.findViewById(R.id.txtsharevs);
        assertEquals(copied, text.getText().toString());
        // Picks colour 6, a font and bold; afterwards the layout background must equal
        // R.color.color6 and the first five characters must carry a bold StyleSpan.
        image.findViewById(R.id.cl6).performClick();
        image.findViewById(R.id.fonta).performClick();
        image.findViewById(R.id.action_bold).performClick();
        View layout = image.findViewById(R.id.jk);
        assertEquals(ContextCompat.getColor(image, R.color.color6), ((ColorDrawable) layout.getBackground()).getColor());
        assertEquals(Typeface.BOLD, ((Spanned) text.getText()).getSpans(0, 5, StyleSpan.class)[0].getStyle());
        // Italic is added to the bold.
        image.findViewById(R.id.action_italic).performClick();
        // OR-ing the styles of every span over characters 0 to 5 gives BOLD_ITALIC (3) when a bold
        // (1) and an italic (2) span both cover them, or when one span is bold-italic.
        int styles = 0;
        for (StyleSpan span : ((Spanned) text.getText()).getSpans(0, 5, StyleSpan.class)) {
            styles |= span.getStyle();
        }
        assertEquals(Typeface.BOLD_ITALIC, styles);

        shadowOf(image.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        image.findViewById(R.id.share_btn_).performClick();
        idle();
        Intent share = sharedIntent(image);
        assertEquals("image/png", share.getType());
        // The picture was written to the media store under the shared address.
        try (InputStream picture = image.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            byte[] head = new byte[4];
            // A PNG file begins with byte 0x89 followed by "PNG"; ISO-8859-1 maps each byte to one
            // char, so this compares the file signature.
            assertEquals(4, picture.read(head));
            assertEquals("\u0089PNG", new String(head, StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void addToANewNoteThenToThatNote() {
        // The note database is read directly to check what the dialogs saved.
        NoteDatabaseHelper notes = new NoteDatabaseHelper(chapter);
        // OK with no note chosen adds nothing and ends the selection.
        select(0);
        tap(R.id.btm_add_to_note);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(chapter).getNextStartedActivity());
        assertEquals(0, notes.getAllNotes().size());
        assertEquals(View.VISIBLE, chapter.findViewById(R.id.btm_back).getVisibility());

        // Row 0 of the chooser starts a new note with the verses as its body.
        select(1);
        tap(R.id.btm_add_to_note);
        AlertDialog chooserDialog = dialog();
        RecyclerView chooser = chooserDialog.findViewById(R.id.mylist);
        // The chooser list binds after the dialog shows, so the test waits for row 0 before
        // clicking it.
        App.waitFor(() -> chooser.findViewHolderForAdapterPosition(0) != null);
        chooser.findViewHolderForAdapterPosition(0).itemView.performClick();
        NewSmartNote note = (NewSmartNote) App.next(chapter);
        // The note is saved, then OK is pressed on the chooser that is still open; together these
        // must leave exactly one note that holds verse 2.
        note.findViewById(R.id.save_note).performClick();
        idle();
        chooserDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<Note> saved = notes.getAllNotes();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getNoteBody().contains("[vs: 2]"));

        // The note is now row 1; tapping it appends the next selection to its body.
        select(2);
        tap(R.id.btm_add_to_note);
        RecyclerView chooser2 = dialog().findViewById(R.id.mylist);
        App.waitFor(() -> chooser2.findViewHolderForAdapterPosition(1) != null);
        chooser2.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // After the append, row 0's title reads Success; the body must then hold verse 2 and verse
        // 3 in the app's HTML form, with the quotes written as &#34;.
        assertEquals("Success", ((TextView) chooser2.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.custom_list_title)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The note is looked up by the creation date read earlier, which shows the append went
        // into the same note and not a new one.
        String body = notes.getNote(saved.get(0).getDateCreated()).getNoteBody();
        assertTrue(body.contains("[vs: 2]"));
        assertTrue(body.contains("[vs: 3] </b> </font>God said, &#34;Let there be light,&#34;"));
    }

    @Test
    public void favouriteShowsTheStarAndASecondTapRemovesIt() {
        // 1001003 is book 1, chapter 1, verse 3 coded as book×1000000 + chapter×1000 + verse,
        // which is row 2 of Genesis 1.
        FavoritesManager favourites = new FavoritesManager(chapter);
        select(2);
        tap(R.id.btm_favorite);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.favrt).getVisibility());
        assertTrue(favourites.getFavorites().contains(1001003));

        // Selecting the same verse and tapping favourite again turns it off; reopen checks that
        // the removal was stored, not just that the star was hidden.
        select(2);
        tap(R.id.btm_favorite);
        assertEquals(View.GONE, row(2).findViewById(R.id.favrt).getVisibility());
        assertFalse(favourites.getFavorites().contains(1001003));
        reopen();
        assertEquals(View.GONE, row(2).findViewById(R.id.favrt).getVisibility());
    }

    @Test
    public void bookmarkKeepsItsColourAndComment() {
        select(3);
        tap(R.id.btm_bookmark);
        ((TextView) dialog().findViewById(R.id.txtcomment)).setText("light and dark");
        dialog().findViewById(R.id.bkcl3).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // After reopening, bkcl3 reads back as #EF6C00, both in the strip's text colour and in the
        // dialog's colour field.
        reopen();
        TextView strip = row(3).findViewById(R.id.txtbkmkcoment);
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.lnbkmk).getVisibility());
        assertEquals("light and dark", strip.getText().toString());
        assertEquals(Color.parseColor("#EF6C00"), strip.getCurrentTextColor());
        select(3);
        tap(R.id.btm_bookmark);
        assertEquals("light and dark", ((TextView) dialog().findViewById(R.id.txtcomment)).getText().toString());
        assertEquals("#EF6C00", ((TextView) dialog().findViewById(R.id.txtbkcolor)).getText().toString());

        // An empty comment removes the bookmark.
        ((TextView) dialog().findViewById(R.id.txtcomment)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, row(3).findViewById(R.id.lnbkmk).getVisibility());
    }

    /** Luke 17:36 is empty in the NIV slot, so a highlight saved without a colour equals its text. */
    @Test
    public void savingNoHighlightOnAnEmptyVerseKeepsItsBookmark() {
        // Positions start at 0, so row 35 is verse 36.
        show(App.read(welcome, 42, 17));
        App.row(verses, 35);
        select(35);
        tap(R.id.btm_bookmark);
        ((TextView) dialog().findViewById(R.id.txtcomment)).setText("see the footnote");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, row(35).findViewById(R.id.lnbkmk).getVisibility());

        select(35);
        tap(R.id.btm_highlight);
        // Pressing OK in the highlight dialog with no colour chosen must still leave row 35's
        // bookmark strip showing.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, row(35).findViewById(R.id.lnbkmk).getVisibility());
    }

    @Test
    public void highlightOnPartOfAVerseSurvivesReopening() {
        select(0);
        tap(R.id.btm_highlight);
        TextView edit = dialog().findViewById(R.id.txtedt);
        assertEquals(VERSE1, edit.getText().toString());
        // Selects characters 0 to 16 of the dialog text, "In the beginning", before colour htcl1
        // is picked.
        Selection.setSelection((Spannable) edit.getText(), 0, 16);
        dialog().findViewById(R.id.htcl1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        reopen();
        TextView text = row(0).findViewById(R.id.verse_text);
        assertEquals(VERSE1, text.getText().toString().trim());
        Spanned shown = (Spanned) text.getText();
        // Exactly one background span must remain, coloured #A2F567 and covering only the selected
        // words; row 1 must not gain a bookmark strip from it.
        BackgroundColorSpan[] spans = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Color.parseColor("#A2F567"), spans[0].getBackgroundColor());
        assertEquals("In the beginning", shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString());
        assertEquals(View.GONE, row(1).findViewById(R.id.lnbkmk).getVisibility());
    }
}
