/*
 * Each test signs out of Firebase Auth, installs the app with KJV as the default and moves to the
 * third tab. It then writes bookmarks, highlights or favourites straight into the app's stores and
 * opens the matching list from its card. The tests check the row text, the intent a tap sends to
 * ChapterActivity, and swipe deletion with its undo. Verse ids take the form book*1000000 +
 * chapter*1000 + verse.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.model.Bookmark;
import com.obsavan.smartbibleNiv.model.FavoritesManager;
import com.obsavan.smartbibleNiv.model.VerseNote;
import com.obsavan.smartbibleNiv.providers.HighlightDatabase;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The More tab's highlights, bookmarks and favourites lists. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Book 1, chapter 1, verse 1: 1*1000000 + 1*1000 + 1.
     */
    private static final int GEN_1_1 = 1001001;
    /**
     * 43*1000000 + 3*1000 + 16 = 43003016, which rows show as "John 3:16".
     */
    private static final int JOHN_3_16 = 43003016;
    /**
     * The text bookmark and favourite rows must show, since they use the current version and KJV
     * is the default here.
     */
    private static final String KJV_GEN_1_1 = "In the beginning God created the heaven and the earth.";
    private Welcome welcome;

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
        // With NIV and KJV both ticked, index 1 makes KJV the default, which is why the expected
        // verse text is KJV.
        welcome = App.install(1, R.id.checkkjv);
        ((TabLayout) welcome.findViewById(R.id.tabs)).getTabAt(2).select();
        // Lets the tab change settle so the cards on that tab can be clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookmarksListTheSavedVerseInTheCurrentVersionAndATapOpensIt() {
        bookmark(GEN_1_1, "creation");
        RecyclerView list = open(R.id.crdbookmarks);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Genesis 1:1", App.text(row, R.id.bookmark_book));
        assertEquals(KJV_GEN_1_1, App.text(row, R.id.bookmark_verse));
        assertEquals("creation", App.text(row, R.id.bookmark_comment));
        assertOpensChapter(row, 1, 1, 1);
    }

    @Test
    public void highlightsListTheSavedVersesAndAfterASwipeTheOtherStillOpensItsVerse() {
        highlight(GEN_1_1, "In the beginning");
        highlight(JOHN_3_16, "For God so loved the world");
        RecyclerView list = open(R.id.crdhighlights);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Genesis 1:1", App.text(list.getChildAt(0), R.id.txttitle));
        // Only the marked words are compared, without any whitespace around them.
        assertEquals("In the beginning", App.text(list.getChildAt(0), R.id.verse_text).trim());
        swipeLeft(list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("John 3:16", App.text(row, R.id.txttitle));
        assertOpensChapter(row, 43, 3, 16);
    }

    @Test
    public void favouritesListTheSavedVerseInTheCurrentVersionAndATapOpensIt() {
        // Only the verse id is stored, so the row's reference and text come from the current
        // version.
        new FavoritesManager(welcome).addFavorite(JOHN_3_16);
        RecyclerView list = open(R.id.crdfavs);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("John 3:16", App.text(row, R.id.bookmark_book));
        // Only the opening of the verse is compared.
        assertTrue(App.text(row, R.id.bookmark_verse).startsWith("For God so loved the world, that he gave his only begotten Son"));
        assertOpensChapter(row, 43, 3, 16);
    }

    @Test
    public void undoWithinThreeSecondsKeepsTheBookmark() {
        bookmark(GEN_1_1, "creation");
        RecyclerView list = open(R.id.crdbookmarks);
        swipeLeft(list);
        View undo = list.getChildAt(0).findViewById(R.id.undo);
        assertTrue(undo.isShown());
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, new UserDataDatabase(welcome).getAllBookmarks().size());
        assertTrue(list.getChildAt(0).findViewById(R.id.card).isShown());
    }

    @Test
    public void aSwipedRowStaysDeletedAndTheListShowsItsEmptyState() {
        bookmark(GEN_1_1, "creation");
        highlight(JOHN_3_16, "For God so loved the world");
        new FavoritesManager(welcome).addFavorite(JOHN_3_16);
        // The two arrays line up by index: each card's list must show the matching empty message.
        int[] cards = {R.id.crdbookmarks, R.id.crdhighlights, R.id.crdfavs};
        String[] empty = {"No bookmarks yet.", "No Highlights", "No Favorites"};
        for (int i = 0; i < cards.length; i++) {
            RecyclerView list = open(cards[i]);
            swipeLeft(list);
            // Lets the deletion's delay run out with no undo, so the removal goes through.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(0, list.getAdapter().getItemCount());
            ((Activity) list.getContext()).finish();
            // Finishing the screen and opening the card again shows that the deletion was stored
            // and was not only hidden in the old list.
            TextView emptyView = ((Activity) open(cards[i]).getContext()).findViewById(R.id.no_bookmarks);
            assertTrue(emptyView.isShown());
            assertEquals(empty[i], emptyView.getText().toString());
        }
    }

    /** As the chapter screen's bookmark dialog saves one. */
    private void bookmark(int vid, String comment) {
        // The comment set here is what the row shows under bookmark_comment.
        Bookmark mark = new Bookmark();
        mark.setSynced("NotSynchronized");
        mark.setBkmkid(vid);
        mark.setComment(comment);
        mark.setBkcolor(welcome.getString(R.string.ff880));
        new UserDataDatabase(welcome).insertBookmark(mark);
    }

    /** As the chapter screen's highlight dialog saves one, with the whole text marked. */
    private void highlight(int vid, String marked) {
        VerseNote note = new VerseNote();
        note.setVid(vid);
        note.setBibleVersion("KJV");
        // The id joins the verse id and the version, e.g. 1001001 gives "1001001KJV".
        note.setHid(vid + "KJV");
        // The span marks the given words with a background colour. The list is expected to show
        // just those words.
        note.setVerseText("<p dir=\"ltr\"><span style=\"background-color: rgb(255, 160, 0);\">" + marked + "</span></p>");
        new HighlightDatabase(welcome).insertHighlight(note);
    }

    /**
     * All three list screens use the rclbookmarks id for their list.
     */
    private RecyclerView open(int card) {
        welcome.findViewById(card).performClick();
        Activity screen = App.next(welcome);
        RecyclerView list = screen.findViewById(R.id.rclbookmarks);
        // Lets the list load and lay out its rows so that getChildAt(0) returns a row.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Checks the intent the tap starts instead of opening ChapterActivity. A missing extra reads
     * as 0 and fails the check.
     */
    private static void assertOpensChapter(View row, int book, int chapter, int verse) {
        row.findViewById(R.id.card).performClick();
        Intent intent = shadowOf((Activity) row.getContext()).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(book, intent.getIntExtra("ChapterActivity.book_id", 0));
        assertEquals(chapter, intent.getIntExtra("ChapterActivity.chapter", 0));
        assertEquals(verse, intent.getIntExtra("ChapterActivity.verse", 0));
    }

    /** Drags the first row to the left across the screen, as a finger would. */
    private static void swipeLeft(RecyclerView list) {
        // Starts at the middle of the first row, 10 px in from the list's right edge.
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth of the width each. For a width of 1080, x starts at 1070 and steps
        // 962, 854 and so on down to -10, past the left edge.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 0, y, 0));
        // Gives the swipe's animation a second to finish before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
