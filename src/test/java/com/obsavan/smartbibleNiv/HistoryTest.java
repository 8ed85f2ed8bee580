/*
 * Drives the reading history through the real screens. Each test installs the app fresh, reads
 * chapters through the App helpers, and then checks either what HistoryActivity lists or what
 * HistoryDatabase holds. Between page turns the main looper's clock is moved on a minute, so every
 * visit is stamped later than the one before. Entries carry a verse id of the form book*1000000 +
 * chapter*1000 + verse, the same form App.shown checks against the first verse of a chapter.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.activities.HistoryActivity;
import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.model.Highlight;
import com.obsavan.smartbibleNiv.providers.HistoryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * The Welcome screen left by a fresh install before each test. Every test starts reading or
     * opens history from it.
     */
    private Welcome welcome;

    @Before
    public void install() {
        // No extra versions are ticked, so index 0 of the ticked list is NIV and NIV becomes the
        // default.
        welcome = App.install(0);
    }

    /**
     * The history loads off the main thread and its adapter is only set once that load finishes,
     * so reading the list earlier would find a null adapter.
     */
    private static RecyclerView historyList(HistoryActivity history) {
        RecyclerView list = history.findViewById(R.id.history_h);
        App.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** A minute of reading passes on the app's clock. */
    private static void later() {
        // Runs every task posted within that minute as the clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    /**
     * Reads the stored history straight from a new HistoryDatabase on the Welcome context,
     * bypassing the history screen.
     */
    private List<Highlight> entries() {
        return new HistoryDatabase(welcome).loadEntries();
    }

    @Test
    public void chaptersReadAreListedNewestFirstAndATapReopensOne() {
        ChapterActivity reading = App.openGenesis1(welcome);
        App.shown(reading, 1, 1);
        for (int chapter = 2; chapter <= 3; chapter++) {
            later();
            reading.findViewById(R.id.btm_forward).performClick();
            App.shown(reading, 1, chapter);
        }
        later();
        reading.onBackPressed();

        welcome.findViewById(R.id.crdhistory).performClick();
        HistoryActivity history = (HistoryActivity) App.next(welcome);
        RecyclerView list = historyList(history);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Genesis", App.text(App.row(list, i), R.id.book_name_history));
            assertEquals("Chapter " + (3 - i), App.text(App.row(list, i), R.id.chapter_history));
        }

        App.row(list, 1).performClick();
        ChapterActivity reopened = (ChapterActivity) App.next(history);
        App.waitFor(() -> reopened.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(1, reopened.bookId);
        assertEquals(2, reopened.chapter);
    }

    @Test
    public void previousAndNextAcrossBooksListEveryChapterReadOnce() {
        ChapterActivity reading = App.read(welcome, 1, 3);
        for (int chapter = 2; chapter >= 1; chapter--) {
            later();
            reading.findViewById(R.id.btm_back).performClick();
            App.shown(reading, 1, chapter);
        }
        later();
        reading.onBackPressed();
        later();
        reading = App.read(welcome, 1, 49);
        for (int book = 1; book <= 2; book++) {
            later();
            reading.findViewById(R.id.btm_forward).performClick();
            App.shown(reading, book, book == 1 ? 50 : 1);
        }
        later();
        reading.onBackPressed();
        later();
        reading = App.read(welcome, 32, 1);
        later();
        reading.findViewById(R.id.btm_back).performClick();
        App.shown(reading, 31, 1);
        later();
        reading.onBackPressed();

        List<Integer> chapters = new ArrayList<>();
        for (Highlight entry : entries()) {
            // Integer division drops the verse part: 1003001 / 1000 = 1003, which is book 1,
            // chapter 3.
            chapters.add(entry.getVid() / 1000);
        }
        assertEquals(List.of(31001, 32001, 2001, 1050, 1049, 1001, 1002, 1003), chapters);
    }

    @Test
    public void movingWithinOneReadingUpdatesItsEntry() {
        ChapterActivity reading = App.read(welcome, 1, 1);
        assertEquals(1001001, entries().get(0).getVid());

        App.row(reading.findViewById(R.id.list), 30);
        reading.onBackPressed();

        List<Highlight> entries = entries();
        assertEquals(1, entries.size());
        assertEquals(ChapterActivity.currentVerseId, entries.get(0).getVid());
        assertNotEquals(1001001, entries.get(0).getVid());
    }

    @Test
    public void leavingWhileTheHistoryLoadsClosesItsDialogAndTheLoadLeavesTheScreen() {
        welcome.findViewById(R.id.crdhistory).performClick();
        // Taken after the click but before the screen is built, so the history load queues behind
        // the held task and cannot finish while the screen is up. The finally block frees the
        // executor even if an assertion fails.
        CountDownLatch hold = App.holdTasks();
        ActivityController<HistoryActivity> history;
        try {
            history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            history.pause().stop().destroy();
            assertFalse(loading.isShowing());
        } finally {
            hold.countDown();
        }
        // The marker queues behind the freed load, so when it runs the load has ended. The adapter
        // must still be null, because its result never reaches the destroyed screen.
        App.waitForTasks();
        assertNull(((RecyclerView) history.get().findViewById(R.id.history_h)).getAdapter());
    }

    @Test
    public void clearingAfterConfirmationEmptiesTheList() {
        ChapterActivity reading = App.read(welcome, 1, 1);
        reading.findViewById(R.id.btm_history).performClick();
        HistoryActivity history = (HistoryActivity) App.next(reading);
        RecyclerView list = historyList(history);
        assertEquals(1, list.getAdapter().getItemCount());

        shadowOf(history).clickMenuItem(R.id.delete_note);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete All History", ((TextView) confirm.findViewById(R.id.txtitle)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is true at once simply runs the main looper idle once, letting work
        // posted by the confirmation run.
        App.waitFor(() -> true);

        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(entries().isEmpty());
    }
}
