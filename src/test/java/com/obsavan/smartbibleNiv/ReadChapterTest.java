/*
 * Robolectric tests walk through reading: opening books from the Welcome list, moving between
 * chapters across book ends, switching versions, swiping one verse into the other version, font
 * settings, night mode and footnotes. Each test starts from an install with NIV and KJV. App
 * helpers find list rows, wait for conditions and take the next started activity. App.shown is
 * given the book and chapter numbers a screen should be on and returns its verse list. swipeLeft
 * builds its gesture from raw touch events.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.adapters.BookAdapter;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReadChapterTest {

    private Welcome welcome;

    /** NIV (the default) and KJV installed. */
    @Before
    public void install() {
        welcome = App.install(0, R.id.checkkjv);
    }

    /**
     * Text of the verse row at a zero-based position, so position 0 is verse 1.
     */
    private static String verse(RecyclerView verses, int position) {
        return App.text(App.row(verses, position), R.id.verse_text);
    }

    /** Drags a verse row from right to left across the list. */
    private static void swipeLeft(RecyclerView list, int position) {
        View item = App.row(list, position);
        // Every event uses the row's vertical middle, so the whole gesture stays on one row.
        float y = item.getTop() + item.getHeight() / 2f;
        float width = list.getWidth();
        long t = SystemClock.uptimeMillis();
        // The finger goes down at 90% of the list width, then ten moves 10 ms apart step 8.5%
        // further left each, reaching 5% at the last move and at the up event.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, width * (0.9f - 0.085f * i), y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, width * 0.05f, y, 0));
        // Two simulated seconds let the swipe animation and the row rebind finish before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void openABookChapterAndUseTheReadingTools() {
        RecyclerView books = welcome.findViewById(R.id.booklist);
        // Genesis has 50 chapters, so its chapters open in a bottom sheet.
        App.row(books, 0).findViewById(R.id.bookbg).performClick();
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        RecyclerView chapters = ShadowDialog.getLatestDialog().findViewById(R.id.chaprcldlg);
        assertEquals(50, chapters.getAdapter().getItemCount());
        // Chapter rows are zero-based, so row 1 opens chapter 2, which has 25 verses.
        App.row(chapters, 1).performClick();
        ChapterActivity reading = (ChapterActivity) App.next(welcome);
        RecyclerView verses = App.shown(reading, 1, 2);
        assertEquals(25, verses.getAdapter().getItemCount());
        assertEquals("The heavens, the earth, and all their vast array were finished.", verse(verses, 0));

        // Moves to chapter 3; the toolbar subtitle names the chapter and the current version.
        reading.findViewById(R.id.btm_forward).performClick();
        App.shown(reading, 1, 3);
        assertEquals("Chapter 3 [NIV]", ((Toolbar) reading.findViewById(R.id.tlb_chapter)).getSubtitle());

        // A swipe shows that verse alone in the next installed version.
        swipeLeft(verses, 1);
        // The swiped row, verse 2, now shows KJV text while verse 3 below still shows the first
        // version.
        assertEquals("And the woman said unto the serpent, We may eat of the fruit of the trees of the garden:", verse(verses, 1));
        assertTrue(verse(verses, 2).startsWith("but not the fruit of the tree"));
        // Each load attaches the swipe handler in place of the one before.
        assertEquals(1, verses.getItemDecorationCount());

        reading.findViewById(R.id.btm_font).performClick();
        AlertDialog font = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks font 1 and seek bar progress 8, which the preferences then hold as font 1 and size
        // 20.
        font.findViewById(R.id.rdfont1).performClick();
        ((SeekBar) font.findViewById(R.id.change_font_seekbar)).setProgress(8);
        font.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.shown(reading, 1, 3);
        assertEquals(1, new AppPrefs(welcome).getVerseFont());
        assertEquals(20, new AppPrefs(welcome).getVerseFontSize());
        // The bound row reads back the stored size, showing the list was reloaded with the new
        // font.
        assertEquals(20f, ((TextView) verses.getChildAt(0).findViewById(R.id.verse_text)).getTextSize(), 0f);

        // Night mode is kept in the preferences and the screen starts again on the same chapter.
        shadowOf(reading).clickMenuItem(R.id.nightmode);
        // The menu finishes this screen; App.next takes the restarted one, which must be on
        // Genesis 3 again.
        assertTrue(reading.isFinishing());
        assertTrue(new AppPrefs(welcome).isNightMode());
        ChapterActivity night = (ChapterActivity) App.next(reading);
        RecyclerView nightVerses = App.shown(night, 1, 3);
        // In night mode the verse list's background is the night_blue color.
        assertEquals(ContextCompat.getColor(night, R.color.night_blue), ((ColorDrawable) nightVerses.getBackground()).getColor());
    }

    @Test
    public void shortBooksOpenTheirChaptersInlineAndOneChapterBooksOpenDirectly() {
        RecyclerView books = welcome.findViewById(R.id.booklist);
        // Row 7 opens book 8, whose chapters appear inside its own row rather than in a sheet.
        App.row(books, 7).findViewById(R.id.bookbg).performClick();
        // The tap rebinds Ruth's row, in a new holder, with its 4 chapters shown.
        App.waitFor(() -> App.row(books, 7).findViewById(R.id.chapsbg).getVisibility() == View.VISIBLE);
        RecyclerView chapters = App.row(books, 7).findViewById(R.id.chaprecycler);
        assertEquals(4, chapters.getAdapter().getItemCount());
        // Row 3 of the inline list is chapter 4.
        App.row(chapters, 3).performClick();
        App.shown((ChapterActivity) App.next(welcome), 8, 4);

        // Row 30 is a one-chapter book: the tap starts chapter 1 of book 31 with no sheet or
        // dialog.
        App.row(books, 30).findViewById(R.id.bookbg).performClick();
        App.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        App.shown((ChapterActivity) App.next(welcome), 31, 1);
        // No dialog has been shown at all in this test so far, since the earlier book also opened
        // inline.
        assertNull(ShadowDialog.getLatestDialog());

        // Back on the books, a one-chapter book and a book with a chapter sheet open again.
        App.row(books, 30).findViewById(R.id.bookbg).performClick();
        // Unlike peekNextStartedActivity above, getNextStartedActivity takes the intent off the
        // queue.
        App.waitFor(() -> shadowOf(welcome).getNextStartedActivity() != null);
        for (int tap = 0; tap < 2; tap++) {
            // Clearing the dialog record first makes the wait below see only the sheet opened by
            // this tap.
            ShadowDialog.reset();
            App.row(books, 0).findViewById(R.id.bookbg).performClick();
            App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ShadowDialog.getLatestDialog().dismiss();
        }

        // A row that showed the end card (Revelation) hides it when reused for a testament header.
        BookAdapter adapter = (BookAdapter) books.getAdapter();
        // A holder of view type 0 is bound first to position 65, the last book, then to a header
        // position, as a recycled row would be.
        BookAdapter.BookViewHolder reused = adapter.createViewHolder(books, 0);
        for (int header : new int[]{0, 39}) {
            adapter.bindViewHolder(reused, 65);
            adapter.bindViewHolder(reused, header);
            assertEquals(View.GONE, reused.itemView.findViewById(R.id.endl).getVisibility());
        }
    }

    @Test
    public void previousAndNextCrossBookEndsAndStopAtTheEndsOfTheBible() {
        // App.read opens a given book and chapter; here Genesis 50, the last chapter of book 1.
        ChapterActivity reading = App.read(welcome, 1, 50);
        reading.findViewById(R.id.btm_forward).performClick();
        App.shown(reading, 2, 1);
        assertEquals("Exodus", reading.getTitle());
        reading.findViewById(R.id.btm_back).performClick();
        App.shown(reading, 1, 50);
        assertEquals("Genesis", reading.getTitle());

        ChapterActivity first = App.read(welcome, 1, 1);
        first.findViewById(R.id.btm_back).performClick();
        // At the first chapter, back only shows a toast and the screen stays on Genesis 1.
        assertEquals("Beginning", ShadowToast.getTextOfLatestToast());
        App.shown(first, 1, 1);

        ChapterActivity last = App.read(welcome, 66, 22);
        last.findViewById(R.id.btm_forward).performClick();
        assertEquals("This is the Last Book", ShadowToast.getTextOfLatestToast());
        App.shown(last, 66, 22);
    }

    @Test
    public void choosingAnotherVersionChangesTheVerseText() {
        ChapterActivity reading = App.read(welcome, 1, 1);
        RecyclerView verses = reading.findViewById(R.id.list);
        Spinner versions = reading.findViewById(R.id.defspinner);
        // The spinner lists exactly the two installed versions, NIV first and selected.
        assertEquals(2, versions.getCount());
        assertEquals("NIV", versions.getSelectedItem());
        assertEquals("In the beginning, God created the heavens and the earth.", verse(verses, 0));

        // A version change installs a new adapter, so the wait compares adapter identity with the
        // one held here.
        RecyclerView.Adapter<?> niv = verses.getAdapter();
        versions.setSelection(1);
        App.waitFor(() -> verses.getAdapter() != niv);
        App.shown(reading, 1, 1);
        assertEquals("In the beginning God created the heaven and the earth.", verse(verses, 0));
    }

    @Test
    public void aVerseThatOneTextLacksKeepsItsNumberAndShowsTheFootnoteText() {
        // Book 42, chapter 17; row 35 is verse 36 and shows the see_fnote text because that text
        // lacks the verse.
        ChapterActivity reading = App.read(welcome, 42, 17);
        RecyclerView verses = reading.findViewById(R.id.list);
        // The World English Bible has no Luke 17:36: row 37 still holds 17:37.
        assertTrue(verse(verses, 36).startsWith("They, answering, asked him"));
        assertEquals(reading.getString(R.string.see_fnote), verse(verses, 35));

        RecyclerView.Adapter<?> niv = verses.getAdapter();
        ((Spinner) reading.findViewById(R.id.defspinner)).setSelection(1);
        App.waitFor(() -> verses.getAdapter() != niv);
        App.shown(reading, 42, 17);
        // KJV has verse 36; swiping it shows the other version, which lacks it, so the footnote
        // text comes back.
        assertTrue(verse(verses, 35).startsWith("Two men shall be in the field"));
        swipeLeft(verses, 35);
        assertEquals(reading.getString(R.string.see_fnote), verse(verses, 35));
    }

    @Test
    public void footnotesShowUnderTheLastVerseOnlyWhenTheChapterHasSome() {
        // Row 30 is the last verse of Genesis 1, the row whose footnote view carries the chapter's
        // notes.
        TextView notes = App.row(App.read(welcome, 1, 1).findViewById(R.id.list), 30).findViewById(R.id.footnote);
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertTrue(notes.getText().toString().startsWith("Foot Notes [NIV]"));

        // Genesis 8 has no footnotes in the NIV slot.
        TextView none = App.row(App.read(welcome, 1, 8).findViewById(R.id.list), 21).findViewById(R.id.footnote);
        // With no notes for the chapter the footnote view is hidden rather than left empty.
        assertEquals(View.GONE, none.getVisibility());
    }
}
