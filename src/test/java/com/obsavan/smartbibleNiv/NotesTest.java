/*
 * Drives the notes screens and the notes tab, reading and seeding notes through a
 * NoteDatabaseHelper outside the UI. Activities are started by hand with follow, which checks the
 * class each screen asked for and then idles the main looper. Some tests fill the store before
 * App.install, so the first notes list already shows those notes. The export test changes the
 * default time zone and restores it in a finally block, so later tests keep the original zone.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.obsavan.smartbibleNiv.activities.ActivityNote;
import com.obsavan.smartbibleNiv.activities.NewSmartNote;
import com.obsavan.smartbibleNiv.activities.NotesActivity;
import com.obsavan.smartbibleNiv.activities.Welcome;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import jp.wasabeef.richeditor.RichEditor;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Opened on the application context; used to seed notes and to check what the screens saved.
     */
    private final NoteDatabaseHelper store = new NoteDatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void writeANoteWithPreacherLocationAndVerseThenOpenItFromTheList() {
        Welcome welcome = App.install(0);
        welcome.findViewById(R.id.crdnotes).performClick();
        ActivityController<NotesActivity> notes = follow(welcome, NotesActivity.class);
        notes.get().findViewById(R.id.fabnotes).performClick();
        NewSmartNote editor = follow(notes.get(), NewSmartNote.class).get();

        ((EditText) editor.findViewById(R.id.title)).setText("Creation");
        // The body is a WebView whose script does not run here: it is typed as the app sets it.
        ((RichEditor) editor.findViewById(R.id.body)).setHtml("<p>Made by God</p>");
        editor.findViewById(R.id.btm_more).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.fmt_tools).getVisibility());
        editor.findViewById(R.id.action_bold).performClick();
        editor.findViewById(R.id.action_close).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bottom_menu).getVisibility());
        answer(editor, R.id.addprchr, "Paul");
        answer(editor, R.id.add_location, "Rome");
        editor.findViewById(R.id.insertvs).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Lets the picker finish setting up before its fields are filled.
        idle();
        ((EditText) picker.findViewById(R.id.txtselchap)).setText("1");
        ((EditText) picker.findViewById(R.id.txtselverse)).setText("1");
        // The first press fills txtfetchedverse with the verse. The second press and OK put it
        // into the body, as the reopened note's check shows.
        picker.findViewById(R.id.btnvsadd).performClick();
        assertTrue(((TextView) picker.findViewById(R.id.txtfetchedverse)).getText().toString().startsWith("In the beginning"));
        picker.findViewById(R.id.btnvsadd).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.save_note).performClick();
        assertTrue(editor.isFinishing());

        // Pauses and resumes the notes screen before its list is read, as returning from the
        // editor would.
        notes.pause().resume();
        View row = row(notes.get().findViewById(R.id.rcl_notes), 0, 1);
        assertEquals("Creation", App.text(row, R.id.txttitle));
        assertEquals("Paul", App.text(row, R.id.txtpreacher));
        assertEquals("Rome", App.text(row, R.id.txtlocation));
        assertTrue(App.text(row, R.id.txt_note).contains("Made by God"));

        row.findViewById(R.id.notepad).performClick();
        ActivityNote opened = follow(notes.get(), ActivityNote.class).get();
        assertEquals("Creation", ((EditText) opened.findViewById(R.id.title)).getText().toString());
        String body = ((RichEditor) opened.findViewById(R.id.body)).getHtml();
        assertTrue(body, body.contains("Genesis 1 [NIV]") && body.contains("In the beginning"));
    }

    @Test
    public void anEditSoonAfterWritingOutlivesTheAutoSaveAndTheNotesTabShowsTheNote() {
        Welcome welcome = App.install(0);
        welcome.findViewById(R.id.crdnotes).performClick();
        ActivityController<NotesActivity> notes = follow(welcome, NotesActivity.class);
        notes.get().findViewById(R.id.fabnotes).performClick();
        NewSmartNote editor = follow(notes.get(), NewSmartNote.class).get();
        ((EditText) editor.findViewById(R.id.title)).setText("Still Waters");
        // A keystroke in the editor's page reaches the app as its text-change callback.
        RichEditor body = editor.findViewById(R.id.body);
        // The encoded HTML follows the callback scheme, and the RichEditor takes it as its new
        // content.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "re-callback://" + Uri.encode("<p>He leads me</p>"));
        editor.onBackPressed();

        // Reopens the saved note and retitles it, then lets 31 seconds pass. Any save still
        // pending from the first edit must not bring back the old title.
        notes.pause().resume();
        row(notes.get().findViewById(R.id.rcl_notes), 0, 1).findViewById(R.id.notepad).performClick();
        ActivityNote opened = follow(notes.get(), ActivityNote.class).get();
        ((EditText) opened.findViewById(R.id.title)).setText("Still Waters (Psalm 23)");
        opened.onBackPressed();
        notes.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Still Waters (Psalm 23)", store.getAllNotes().get(0).getNoteTitle());

        assertEquals("Still Waters (Psalm 23)", App.text(row(notesTab(welcome), 0, 1), R.id.txttitle));
    }

    @Test
    public void backBeforeTheNotesHaveLoadedLeavesTheScreen() {
        Welcome welcome = App.install(0);
        welcome.findViewById(R.id.crdnotes).performClick();
        // Held before the screen is built, so its load cannot finish. Back must still close the
        // screen, and the finally block frees the executor for later tests.
        CountDownLatch hold = App.holdTasks();
        try {
            NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
            notes.onBackPressed();
            assertTrue(notes.isFinishing());
        } finally {
            hold.countDown();
        }
    }

    @Test
    public void anEmptyNoteIsDiscarded() {
        Welcome welcome = App.install(0);
        welcome.findViewById(R.id.crdnotes).performClick();
        NotesActivity notes = follow(welcome, NotesActivity.class).get();
        notes.findViewById(R.id.fabnotes).performClick();
        NewSmartNote editor = follow(notes, NewSmartNote.class).get();

        editor.findViewById(R.id.save_note).performClick();

        assertEquals("Empty Note Discarded", ShadowToast.getTextOfLatestToast());
        assertEquals(0, store.getNoteCount());
    }

    @Test
    public void editingFromTheNotesTabKeepsTheKeyAndDate() {
        Note stored = note("Old title", "<p>Love is patient</p>", "01 02, 2024 10:00 00 AM");
        stored.setUniQueKEy("remote-1");
        stored.setSyncState("Synchronized");
        store.insertNote(stored);
        Welcome welcome = App.install(0);

        row(notesTab(welcome), 0, 1).findViewById(R.id.notepad).performClick();
        ActivityNote opened = follow(welcome, ActivityNote.class).get();
        ((EditText) opened.findViewById(R.id.title)).setText("New title");
        // The note was opened in an earlier second; it is saved in this one.
        String openedAt = date();
        // date() has one-second resolution, so waiting for its text to change guarantees the save
        // falls in a later second than the opening.
        App.waitFor(() -> !date().equals(openedAt));
        opened.findViewById(R.id.save_note).performClick();

        // Found by the creation date it was stored with, which shows that date was kept.
        Note saved = store.getNote("01 02, 2024 10:00 00 AM");
        assertEquals("New title", saved.getNoteTitle());
        assertEquals(date(), saved.getDateModified());
        assertEquals("remote-1", saved.getUniQueKEy());
        assertEquals("<p>Love is patient</p>", saved.getNoteBody());
        assertEquals(1, store.getNoteCount());
    }

    @Test
    public void holdingTwoOfThreeNotesInTheNotesTabAndDeletingLeavesTheThird() {
        store.insertNote(note("First", "one", "01 02, 2024 10:00 00 AM"));
        store.insertNote(note("Second", "two", "01 02, 2024 10:00 01 AM"));
        store.insertNote(note("Third", "three", "01 02, 2024 10:00 02 AM"));
        Welcome welcome = App.install(0);
        RecyclerView list = notesTab(welcome);

        hold(row(list, 0, 3).findViewById(R.id.notepad));
        hold(row(list, 2, 3).findViewById(R.id.notepad));
        Toolbar toolbar = welcome.findViewById(R.id.toolbar);
        assertEquals("2 Notes", toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.delete_note, 0);

        assertEquals("Second", App.text(row(notesTab(welcome), 0, 1), R.id.txttitle));
        assertEquals(1, store.getNoteCount());
        // The books toolbar scrolls away again, as the layout sets.
        assertEquals(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS,
                ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).getScrollFlags());
    }

    @Test
    public void exportWritesAFileHoldingEachNote() throws Exception {
        Note sermon = note("Sermon", "<p>Grace</p>", "01 02, 2024 10:00 00 AM");
        sermon.setNotePreacher("Paul");
        sermon.setNoteLocation("Rome");
        store.insertNote(sermon);
        store.insertNote(note("Psalm", "<p>Praise</p>", "01 02, 2024 10:00 01 AM"));
        Welcome welcome = App.install(0);
        welcome.findViewById(R.id.crdnotes).performClick();
        NotesActivity notes = follow(welcome, NotesActivity.class).get();
        App.waitFor(() -> ((RecyclerView) notes.findViewById(R.id.rcl_notes)).getAdapter() != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage reported as removed, export must stop at once with its message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("SD card Not Mounted", export(notes));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file named like the app's folder: no folder can be made, and nothing is written.
        File app = new File(Environment.getExternalStorageDirectory(), "Obsavan");
        app.getParentFile().mkdirs();
        assertTrue(app.createNewFile());
        assertEquals("Notes Not Saved", export(notes));
        assertTrue(app.delete());

        // One export at 8 in the morning and one at the same clock time in the evening.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(System.currentTimeMillis());
        // Shifts the zone so the local hour is 8. For example, at 14:00 UTC the offset is -6, so
        // GMT-6 reads 08:00 and GMT+6 reads 20:00.
        int morning = 8 - utc.get(Calendar.HOUR_OF_DAY);
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int offset : new int[]{morning, morning + 12}) {
                TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset)));
                assertEquals("Notes Saved in SD Card Folder: Obsavan", export(notes));
            }
        } finally {
            TimeZone.setDefault(zone);
        }

        File folder = new File(Environment.getExternalStorageDirectory(), "Obsavan/Notes");
        // Both exports must be kept. That means two entries in Notes, and four files beneath them,
        // matching two notes in each of two exports.
        assertEquals(2, folder.listFiles().length);
        List<String> files = new ArrayList<>();
        read(folder, files);
        assertEquals(4, files.size());
        String all = String.join("\n", files);
        assertTrue(all, all.contains("Sermon") && all.contains("Preacher: Paul") && all.contains("Location: Rome")
                && all.contains("<p>Grace</p>") && all.contains("Psalm") && all.contains("<p>Praise</p>"));
    }

    /** Exports the notes from the menu and returns the message shown once the export ends. */
    private static String export(NotesActivity notes) {
        ((Toolbar) notes.findViewById(R.id.notes_tlb)).getMenu().performIdentifierAction(R.id.save_local, 0);
        // Taken right after the menu action, so this is the dialog the export shows while it runs.
        Dialog saving = ShadowDialog.getLatestDialog();
        App.waitFor(() -> !saving.isShowing());
        // Gives the snackbar time to appear before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String shown = App.text(notes.getWindow().getDecorView(), R.id.snackbar_text);
        // Lets the snackbar's time run out before the next export, so the next read does not pick
        // up this message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shown;
    }

    /** Now, as the editor writes its dates. */
    private static String date() {
        // The same pattern as the seeded dates, e.g. "01 02, 2024 10:00 00 AM", in the default
        // locale and time zone.
        return new SimpleDateFormat("MM dd, yyyy hh:mm ss a", Locale.getDefault()).format(System.currentTimeMillis());
    }

    /** Adds the text of every file under dir. */
    private static void read(File dir, List<String> out) {
        File[] items = dir.listFiles();
        // listFiles returns null for a path that is not a readable folder, and that case is
        // treated as empty.
        for (File f : items == null ? new File[0] : items) {
            if (f.isDirectory()) {
                read(f, out);
            } else {
                try {
                    out.add(new String(Files.readAllBytes(f.toPath())));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** A note as the editor stores it. */
    static Note note(String title, String body, String date) {
        // Created and modified dates start out equal, and the note is not yet synced.
        Note n = new Note();
        n.setNoteTitle(title);
        n.setNoteBody(body);
        n.setDateCreated(date);
        n.setDateModified(date);
        n.setSyncState("NotSynchronized");
        return n;
    }

    /** Shows the notes tab and returns its list once loaded. */
    private static RecyclerView notesTab(Welcome welcome) {
        ((ViewPager) welcome.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The second page's list exists only once the pager has built that page, so the lookup can
        // be null at first.
        App.waitFor(() -> {
            RecyclerView list = welcome.findViewById(R.id.rclnoteslist);
            return list != null && list.getAdapter() != null;
        });
        return welcome.findViewById(R.id.rclnoteslist);
    }

    /** The row at position once the list shows count rows. */
    private static View row(RecyclerView list, int position, int count) {
        // Waits for the exact count so the row read belongs to the finished list.
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        View root = list.getRootView();
        // Measures and lays out the whole window at 1080x1920. Without a layout pass the
        // RecyclerView has no view holders, and the lookup returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger held on the view until the long press fires, and lifted before the screen redraws. */
    private static void hold(View v) {
        // Pausing the Choreographer holds back frames, so the finger lifts after the long-press
        // timeout but before a redraw.
        ShadowChoreographer.setPaused(true);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Moves the clock by exactly the long-press timeout so the long press fires while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowChoreographer.setPaused(false);
        // Lets the frames held back during the press run, so the selection shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the button, types the answer in the input box and presses OK. */
    private static void answer(Activity activity, int button, String value) {
        activity.findViewById(button).performClick();
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.txtinput)).setText(value);
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's answer reach the editor before the next step.
        idle();
    }

    /** Builds the activity that from started last, which must be of the given type. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the screen asked for another activity than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        // Runs everything queued on the main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
