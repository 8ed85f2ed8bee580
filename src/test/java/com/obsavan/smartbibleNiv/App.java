package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.activities.Welcome;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app as a user would, from the launcher through first-run setup.
 */
public final class App {
    private App() {
    }

    /** Lets background tasks finish and the main looper run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time, because the main looper's own clock stands still unless a
        // test advances it. A condition that never holds fails after a minute instead of hanging
        // the run.
        long end = System.currentTimeMillis() + 60000;
        do {
            // The main looper is run before every check. Background work posts its results to the
            // main thread, and those posts only run when the paused looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // This gives real background threads time to make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Waits until the background tasks queued so far on AsyncTask's serial executor have run. */
    public static void waitForTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs one task at a time in the order queued. This marker therefore
        // runs only after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    /**
     * Keeps the app's background tasks (AsyncTask's serial executor) waiting until the returned
     * latch is counted down, as a slow load would.
     */
    public static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the serial executor, so every task queued after it waits until
        // countDown. Callers count down in a finally block; otherwise later background work never
        // runs.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The idle then runs whatever
        // those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity that the given one started last. */
    public static Activity next(Activity from) {
        // This takes the intent off the activity's started list. If nothing was started it is
        // null, and the next line throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A fresh install from the launcher through SetUp: NIV stays ticked, the extra versions are
     * ticked too and the default is the one at defaultIndex of the ticked list. Returns Welcome.
     */
    public static Welcome install(int defaultIndex, int... extraChecks) {
        // On a fresh install Welcome hands on to SetUp.
        Activity setUp = next(start(Welcome.class, null));
        assertTrue(setUp instanceof SetUp);
        View cont = setUp.findViewById(R.id.btncont);
        // Each Continue click moves SetUp on one page. The versions are ticked on the page reached
        // here, so the click count has to follow SetUp's page order.
        cont.performClick();
        for (int check : extraChecks) {
            setUp.findViewById(check).performClick();
        }
        cont.performClick();
        // Continue shows again only once SetUp's work after the version page has ended. The
        // default spinner is set after that.
        waitFor(() -> cont.getVisibility() == View.VISIBLE);
        ((Spinner) setUp.findViewById(R.id.defspinner)).setSelection(defaultIndex);
        cont.performClick();
        cont.performClick();
        return (Welcome) next(setUp);
    }

    /** Opens a chapter as the chapter grid does and waits for its verses. */
    public static ChapterActivity read(Activity from, int book, int chapter) {
        Intent intent = new Intent(from, ChapterActivity.class)
                .putExtra("ChapterActivity.book_id", book).putExtra("ChapterActivity.chapter", chapter);
        ChapterActivity activity = start(ChapterActivity.class, intent);
        shown(activity, book, chapter);
        return activity;
    }

    /**
     * Waits until the activity shows the given chapter and returns its verse list. Loads end with
     * the progress bar hidden (Robolectric's spinner reports the first selection twice, so a
     * start loads the chapter twice).
     */
    public static RecyclerView shown(ChapterActivity activity, int book, int chapter) {
        RecyclerView verses = activity.findViewById(R.id.list);
        View progress = activity.findViewById(R.id.progressBar);
        waitFor(() -> progress.getVisibility() == View.GONE && verses.getChildCount() > 0
                && verses.getAdapter().getItemId(0) == book * 1000000 + chapter * 1000 + 1);
        assertEquals(book, activity.bookId);
        assertEquals(chapter, activity.chapter);
        return verses;
    }

    /** Scrolls the list to the position and returns that row's view once it is laid out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // A holder exists only after a layout pass, which waitFor's idling runs.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the TextView with that id in the row. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Books tab → Genesis → the chapter sheet (50 chapters) → chapter 1. Under Robolectric the
     * version spinner reports its first selection twice, so the chapter is loaded twice; a marker
     * queued behind both loads on the same serial executor tells when both results are posted.
     * Returns once the first verse is shown.
     */
    public static ChapterActivity openGenesis1(Welcome welcome) {
        ShadowDialog.reset();
        // Genesis is the first row of the book list.
        row(welcome.findViewById(R.id.booklist), 0).findViewById(R.id.bookbg).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        row(ShadowDialog.getLatestDialog().findViewById(R.id.chaprcldlg), 0).performClick();
        ChapterActivity chapter = (ChapterActivity) next(welcome);
        // This returns once both chapter loads have run on the serial executor.
        waitForTasks();
        RecyclerView verses = chapter.findViewById(R.id.list);
        waitFor(() -> verses.findViewHolderForAdapterPosition(0) != null);
        return chapter;
    }
}
