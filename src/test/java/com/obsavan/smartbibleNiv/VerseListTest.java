/*
 * Tests the verse list editor reached from the More tab. A picker dialog fetches a verse by book
 * position, chapter and verse; a second press of its button adds that verse as a chip, and the
 * menu's save writes the list to the user data database. open must run first, because it sets the
 * screen and picker fields that the helpers read. pick sets the book, chapter and verse and
 * presses once, so each add is a pick followed by a press. cloud lays out the whole window at
 * 1080×1920 before rows are read, so the chips' view holders exist.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.model.VerseList;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerseListTest {

    /**
     * Set by open and replaced in the first test by the reopened screen; chips and cloud read from
     * whichever screen it holds.
     */
    private AddToList screen;
    /**
     * The add-verse dialog; pick, press and text all find their views in it.
     */
    private AlertDialog picker;

    @Test
    public void aListGetsATitleADescriptionAndVersesPickedAsChips() {
        open();
        ((EditText) screen.findViewById(R.id.txtlisttitle)).setText("Beginnings");
        ((EditText) screen.findViewById(R.id.txtlistdescription)).setText("Verses on creation");

        pick(0, "1", "1");
        // After a fetch the button shows the add-verses label, so the next press adds the verse
        // instead of fetching it.
        assertTrue(text(R.id.txtfetchedverse).startsWith("In the beginning"));
        assertEquals(screen.getString(R.string.add_verses), text(R.id.btnvsadd));
        press();
        // Spinner position 42 is John, the 43rd book, since positions start at 0.
        pick(42, "3", "16");
        press();

        assertEquals(List.of("Genesis 1:1", "John 3:16"), chips());
        assertEquals(View.VISIBLE, cloud().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lstbtn).getVisibility());

        picker.dismiss();
        shadowOf(screen).clickMenuItem(R.id.save);
        assertTrue(screen.isFinishing());
        UserDataDatabase lists = new UserDataDatabase(screen);
        // A single row means save wrote one list; its datecreated value is the key that
        // getVerseList takes.
        Cursor rows = lists.getReadableDatabase().rawQuery("SELECT datecreated FROM verselist", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        VerseList saved = lists.getVerseList(rows.getString(0));
        rows.close();
        assertEquals("Beginnings", saved.getListName());
        assertEquals("Verses on creation", saved.getListDescription());
        // Verses are stored as comma-joined codes in the order they were added, each book×1000000
        // + chapter×1000 + verse: 1001001 is Genesis 1:1 and 43003016 is John 3:16.
        assertEquals("1001001,43003016", saved.getVerses());

        // Opened again by its creation date, the list shows what was saved.
        Intent reopen = new Intent(screen, AddToList.class).putExtra("DateCreated", saved.getDateCreated());
        screen = App.start(AddToList.class, reopen);
        assertEquals("Beginnings", ((EditText) screen.findViewById(R.id.txtlisttitle)).getText().toString());
        assertEquals("Verses on creation", ((EditText) screen.findViewById(R.id.txtlistdescription)).getText().toString());
        assertEquals(List.of("Genesis 1:1", "John 3:16"), chips());
    }

    @Test
    public void aChapterPastTheBookAndAMissingVerseAreRefused() {
        open();

        // Genesis has 50 chapters, so chapter 51 sets an error on the chapter field; Genesis 1 has
        // 31 verses, so verse 32 sets one on the verse field, whose text is matched with its
        // double space.
        pick(0, "51", "1");
        assertEquals("Chapter does not exist", ((EditText) picker.findViewById(R.id.txtselchap)).getError().toString());
        pick(0, "1", "32");
        assertEquals("Error in  Verse", ((EditText) picker.findViewById(R.id.txtselverse)).getError().toString());

        assertEquals(0, chips().size());
    }

    @Test
    public void aVerseAddedTwiceIsRefused() {
        open();
        pick(0, "1", "1");
        press();

        pick(0, "1", "1");
        press();

        assertEquals("Already Added", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Genesis 1:1"), chips());
    }

    @Test
    public void aChipsButtonRemovesItsVerse() {
        open();
        pick(0, "1", "1");
        press();
        pick(0, "1", "2");
        press();

        // Clicking the first chip's button removes Genesis 1:1 and leaves 1:2; idling lets the
        // list rebind.
        cloud().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lstbtn).performClick();
        idle();

        assertEquals(List.of("Genesis 1:2"), chips());
    }

    /** From the app's start: the More tab's verse list card, then its add button. */
    private void open() {
        Welcome welcome = App.install(0);
        welcome.findViewById(R.id.crdverselist).performClick();
        screen = (AddToList) App.next(welcome);
        screen.findViewById(R.id.btnlstvsadd).performClick();
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        idle();
    }

    /** Chooses the book at position, types chapter and verse, and presses the fetch button. */
    private void pick(int book, String chapter, String verse) {
        Spinner books = picker.findViewById(R.id.txtselbook);
        // The selection is changed only when it differs, and the looper is idled then, so anything
        // the change posts runs before the chapter and verse are typed.
        if (books.getSelectedItemPosition() != book) {
            books.setSelection(book);
            idle();
        }
        ((EditText) picker.findViewById(R.id.txtselchap)).setText(chapter);
        ((EditText) picker.findViewById(R.id.txtselverse)).setText(verse);
        // One press only fetches; callers press again to add the fetched verse.
        press();
    }

    private void press() {
        ((Button) picker.findViewById(R.id.btnvsadd)).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) picker.findViewById(id)).getText().toString();
    }

    private RecyclerView cloud() {
        RecyclerView cloud = screen.findViewById(R.id.rclcloud);
        // Measuring and laying out the root at exactly 1080×1920 makes the RecyclerView bind
        // holders for its chips before they are read.
        View root = cloud.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return cloud;
    }

    /** The chip labels shown, in order. */
    private List<String> chips() {
        RecyclerView cloud = cloud();
        List<String> labels = new ArrayList<>();
        // No adapter counts as no chips, so chips returns an empty list before any verse is added.
        int count = cloud.getAdapter() == null ? 0 : cloud.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            labels.add(((TextView) cloud.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.lstvrs)).getText().toString());
        }
        return labels;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
