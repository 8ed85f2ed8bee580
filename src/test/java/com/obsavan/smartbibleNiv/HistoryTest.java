package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private Welcome welcome;

    @Before
    public void install() {
        welcome = App.install(0);
    }

    /** Opens a chapter as the chapter grid does and waits for its verses. */
    private ChapterActivity read(int book, int chapter) {
        Intent intent = new Intent(welcome, ChapterActivity.class)
                .putExtra("ChapterActivity.book_id", book).putExtra("ChapterActivity.chapter", chapter);
        ChapterActivity activity = App.start(ChapterActivity.class, intent);
        waitForVerses(activity, book, chapter);
        return activity;
    }

    /**
     * Waits until the verses of the given chapter are shown and no load is running
     * (Robolectric's spinner reports the first selection twice, so a start loads twice).
     */
    private static RecyclerView waitForVerses(ChapterActivity activity, int book, int chapter) {
        RecyclerView verses = activity.findViewById(R.id.list);
        View progress = activity.findViewById(R.id.progressBar);
        App.waitFor(() -> progress.getVisibility() == View.GONE && verses.getAdapter() != null
                && verses.getAdapter().getItemId(0) == book * 1000000 + chapter * 1000 + 1 && verses.getChildCount() > 0);
        return verses;
    }

    private static RecyclerView historyList(HistoryActivity history) {
        RecyclerView list = history.findViewById(R.id.history_h);
        App.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** A minute of reading passes on the app's clock. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    private List<Highlight> entries() {
        return new HistoryDatabase(welcome).loadEntries();
    }

    @Test
    public void chaptersReadAreListedNewestFirstAndATapReopensOne() {
        ChapterActivity reading = App.openGenesis1(welcome);
        waitForVerses(reading, 1, 1);
        for (int chapter = 2; chapter <= 3; chapter++) {
            later();
            reading.findViewById(R.id.btm_forward).performClick();
            waitForVerses(reading, 1, chapter);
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
    public void previousTwiceAndNextIntoTheNextBookListEveryChapterReadOnce() {
        ChapterActivity reading = read(1, 3);
        for (int chapter = 2; chapter >= 1; chapter--) {
            later();
            reading.findViewById(R.id.btm_back).performClick();
            waitForVerses(reading, 1, chapter);
        }
        later();
        reading.onBackPressed();
        later();
        reading = read(1, 49);
        for (int book = 1; book <= 2; book++) {
            later();
            reading.findViewById(R.id.btm_forward).performClick();
            waitForVerses(reading, book, book == 1 ? 50 : 1);
        }
        later();
        reading.onBackPressed();

        List<Integer> chapters = new ArrayList<>();
        for (Highlight entry : entries()) {
            chapters.add(entry.getVid() / 1000);
        }
        assertEquals(List.of(2001, 1050, 1049, 1001, 1002, 1003), chapters);
    }

    @Test
    public void movingWithinOneReadingUpdatesItsEntry() {
        ChapterActivity reading = read(1, 1);
        assertEquals(1001001, entries().get(0).getVid());

        App.row(reading.findViewById(R.id.list), 30);
        reading.onBackPressed();

        List<Highlight> entries = entries();
        assertEquals(1, entries.size());
        assertEquals(ChapterActivity.currentVerseId, entries.get(0).getVid());
        assertNotEquals(1001001, entries.get(0).getVid());
    }

    @Test
    public void clearingAfterConfirmationEmptiesTheList() {
        ChapterActivity reading = read(1, 1);
        reading.findViewById(R.id.btm_history).performClick();
        HistoryActivity history = (HistoryActivity) App.next(reading);
        RecyclerView list = historyList(history);
        assertEquals(1, list.getAdapter().getItemCount());

        shadowOf(history).clickMenuItem(R.id.delete_note);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete All History", ((TextView) confirm.findViewById(R.id.txtitle)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> true);

        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(entries().isEmpty());
    }
}
