/*
 * Shows the user's notes in a two-column staggered grid, loading them on a background task and
 * switching between a spinner, a message view and the list. Taps open a note by its creation date
 * unless some notes are selected, in which case taps and long presses toggle selection and the
 * toolbar swaps between a normal menu and a selection menu. Menu actions delete the selection
 * through the adapter, export every loaded note as an HTML file after a storage-permission check,
 * or start a background sync for a signed-in Firebase user. The notes list and noteProvider fields
 * are shared: each task replaces noteProvider, LoadNotesTask sets notes, and both updateNotesView
 * and SaveNotesTask read it. The adapter is rebuilt after every load that finds notes.
 */
package com.obsavan.smartbibleNiv.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.adapters.NoteAdapter;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The adapter reports taps and long presses through the NoteActionListener methods; onTouch
 * performs a click and returns false, so the view still gets the touch.
 */
public class NotesActivity extends AppCompatActivity implements NoteAdapter.NoteViewHolder.NoteActionListener, View.OnTouchListener {
    //UI
    private RecyclerView notesList;
    /**
     * Starts visible from the layout and stays the only visible view until the first load
     * finishes.
     */
    private ProgressBar loadingProgress;
    /**
     * Shows either the no-notes text or the syncing text, set in updateNotesView.
     */
    private TextView emptyView;
    //toolbar
    private Toolbar toolbar;
    //adapter
    private NoteAdapter adapter;
    //source
    private NoteDatabaseHelper noteProvider;
    /**
     * Written on a background thread by LoadNotesTask, and read on the main thread and by
     * SaveNotesTask.
     */
    private List<Note> notes;
    /**
     * Exists only after an export has started, which is why dismissProgress checks it for null.
     */
    private AlertDialog progressDialog;

    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void updateNotesView() {
        // While the "Synchronizing" flag in the "State" preferences is true, the syncing text
        // replaces the list whatever notes holds, and the spinner is left as it was.
        if (!getSharedPreferences("State", MODE_PRIVATE).getBoolean("Synchronizing", false)) {
            // notes is set by LoadNotesTask before this runs, so this must only be called after a
            // load has finished. It stays null when the first load fails, and the empty view shows.
            if (notes != null && notes.size() != 0) {
                emptyView.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
                notesList.setVisibility(View.VISIBLE);

                //new grid layout
                notesList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                // A fresh adapter on each load discards any selection held by the previous one.
                adapter = new NoteAdapter(this, this, notes);
                notesList.setAdapter(adapter);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
                emptyView.setText(R.string.no_notes_yet);
                notesList.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.syncing);
            notesList.setVisibility(View.GONE);
        }
    }

    private void loadNotes() {
        // The integer argument is not read by the task.
        new LoadNotesTask().execute(1);
    }

    private void setNormalToolbar() {
        // Asks for the action-bar menu to be rebuilt through onCreateOptionsMenu, then replaces
        // the toolbar's own menu items.
        invalidateOptionsMenu();
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.chapters_toolbar);
        toolbar.setBackgroundResource(R.color.colorPrimary);
        toolbar.setTitle("Notes");
    }

    @Override
    public boolean onNoteLongClick(int position) {
        selectItem(position);
        updateToolbar();
        return true;
    }

    private void showSavingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the dialog supplies the container once the view is set.
        View v = inflater.inflate(R.layout.custom_progress, null);
        TextView txtmsg = v.findViewById(R.id.txtmsg);
        txtmsg.setText("Saving All Notes in External Storage. To Locate them go to:  SD CARD > SmartBible > Notes");

        builder.setView(v);

        // show() both builds and displays the dialog; the reference is kept so onPostExecute can
        // close it through dismissProgress.
        progressDialog = builder.show();
    }

    private void setSelectionToolbar() {
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_select_notes);
        // The title follows the selection size, e.g. three selected notes give "3 Notes".
        toolbar.setTitle(adapter.getSelectedCount() + " Notes");
        toolbar.setBackgroundResource(R.color.actionbar_bg);
    }

    @Override
    public void onNoteClick(int position) {
        // With a selection active a tap changes the selection instead of opening; tapping the only
        // selected note drops the count to 0 and updateToolbar restores the normal toolbar.
        if (adapter.getSelectedCount() > 0) {
            selectItem(position);
            updateToolbar();
        } else {
            // A note is identified by its creation-date string, which ActivityNote receives as the
            // "DateCreated" extra.
            String dateCreated = adapter.notes.get(position).getDateCreated();
            openNote(dateCreated);
        }
    }

    private void synchronizeNotes() {
        // Only a signed-in Firebase user can sync; otherwise just a message is shown.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            showSnackbar("Synchronizing in the background!");
            new SyncNotesTask().execute(1);
        } else {
            showSnackbar("Please Login to Synchronize!");
        }

    }

    /**
     * Calls pullNotesForUser off the main thread; completion does nothing, so the list changes
     * only on a later load.
     */
    private class SyncNotesTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // Replaces the shared helper, as every task here does before using it.
            noteProvider = new NoteDatabaseHelper(NotesActivity.this);
            noteProvider.pullNotesForUser();
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPreExecute() {


            showSnackbar("Synchronizing in the Background");
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Called after every selection change so the toolbar matches the selected count.
     */
    private void updateToolbar() {
        if (adapter.getSelectedCount() > 0) {
            setSelectionToolbar();
        } else {
            setNormalToolbar();
        }
    }

    private void openNote(String dateCreated) {
        Intent i = new Intent(this, ActivityNote.class);
        i.putExtra("DateCreated", dateCreated);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection if there is one; otherwise it leaves the activity.
        // The adapter is null until a load has found notes.
        if ((adapter != null) && (adapter.getSelectedCount() > 0)) {
            adapter.clearSelection();
            updateToolbar();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        //toolbar
        toolbar = findViewById(R.id.notes_tlb);
        setSupportActionBar(toolbar);
        // Lets AppCompat load vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon goes through onBackPressed, so it also clears a selection before
        // leaving.
        toolbar.setNavigationOnClickListener((View v) -> onBackPressed());

        emptyView = findViewById(R.id.noNotes);
        notesList = findViewById(R.id.rcl_notes);
        loadingProgress = findViewById(R.id.loadingnotes);

        // Hiding both leaves only the spinner until updateNotesView runs.
        notesList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // The load runs asynchronously, so the button below is wired before any notes arrive.
        loadNotes();

        //add note fab
        FloatingActionButton fab = findViewById(R.id.fabnotes);
        fab.setOnClickListener((View view) -> {
            Intent intent = new Intent(getBaseContext(), NewSmartNote.class);
            // If NewSmartNote is already in the task, the activities above it are closed and it is
            // brought forward instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notes, menu);
        return true;
    }

    /**
     * Handles the delete, save local and sync actions of the notes menu.
     *
     * @param item menuitem
     * @return result of the superclass handling
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call, so its result is what is returned.
        int id = item.getItemId();

        if (id == R.id.delete_note) {
            // Notes are reloaded and the toolbar reset only when deleteSelectedNotes returns 0.
            if (adapter.deleteSelectedNotes() == 0) {
                loadNotes();
                setNormalToolbar();
            }
        } else if (id == R.id.save_local) {
            // Export starts only once write permission is known to be granted.
            checkStoragePermission();
        } else if (id == R.id.action_sync_note) {
            synchronizeNotes();
        }

        return super.onOptionsItemSelected(item);
    }

    private void checkStoragePermission() {
        int storagePermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both rationale branches issue the same request with code 100, whose result arrives in
        // onRequestPermissionsResult.
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
        } else {
            // Permission already held, so export begins at once.
            saveNotesToStorage();
        }
    }

    private void saveNotesToStorage() {
        // The dialog is shown before the task starts and dismissed in onPostExecute.
        showSavingDialog();
        new SaveNotesTask().execute(1);
    }

    private class SaveNotesTask extends AsyncTask<Integer, Integer, Integer> {

        private void writeHtmlFile(String html, String fileName) throws IOException {
            // Each call makes a folder named by the current minute, e.g. 05_03_2021_14_30, so
            // notes saved in the same minute share a folder, while a save spanning a minute
            // boundary splits across two.
            CharSequence stamp = DateFormat.format("dd_MM_yyyy_HH_mm", System.currentTimeMillis());
            String folderName = stamp.toString();

            File path = new File(
                    Environment.getExternalStorageDirectory().toString()
                            + "/Obsavan/Notes/"
                            + folderName);
            // The result is ignored; if the folder cannot be made, the write below fails and the
            // export reports it.
            path.mkdirs();

            String folderPath = path.toString();
            String htmlFileName = fileName + ".html";
            File file = new File(folderPath, htmlFileName);

            // The stream is closed whether or not the write succeeds, and a failure goes to the
            // caller.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // getBytes uses the platform's default charset.
                out.write(html.getBytes());
            }

        }

        /**
         * Only MEDIA_MOUNTED counts; a read-only or absent volume makes the export return 2.
         */
        private boolean isStorageMounted() {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state);
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            noteProvider = new NoteDatabaseHelper(NotesActivity.this);


            try {
                if (isStorageMounted()) {
                    // Exports the list as last loaded; a null list throws here and yields 0. Each
                    // note is re-read by creation date for its preacher, location, dates and body,
                    // while the title comes from the list entry. Values go into the HTML as they
                    // are, and the file is named from the id, e.g. id 7 gives Note7.html.
                    for (Note n : notes) {
                        Note note = noteProvider.getNote(n.getDateCreated());
                        writeHtmlFile("<html><head> <title> " + n.getNoteTitle() + "</title><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head><body><h3> "
                                + n.getNoteTitle() + "</h3><br><h4>Preacher: " + note.getNotePreacher() + "<br> Location: " + note.getNoteLocation()
                                + "<br> Date Created: " + note.getDateCreated() + "<br>Date Modified: " + note.getDateModified() + "</h4><p>" + note.getNoteBody() + "</body></html>", "Note" + note.getNoteId());
                    }
                } else {
                    // onPostExecute reports it, on the main thread.
                    return 2;
                }

            } catch (Exception e) {
                // A lookup or write that fails is reported in onPostExecute as not saved.
                return 0;
            }

            return 1;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The success message is shown only when every note was written.
            dismissProgress();
            // Result codes: 1 for all written, 2 for storage not mounted, 0 for any exception.
            if (result == 1) {
                showSnackbar("Notes Saved in SD Card Folder: Obsavan");
            } else if (result == 2) {
                showSnackbar("SD card Not Mounted");
            } else {
                showSnackbar("Notes Not Saved");
            }
        }

    }

    private class LoadNotesTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            noteProvider = new NoteDatabaseHelper(NotesActivity.this);
            try {
                // On failure notes keeps its previous value, so the last list, or the empty view
                // if none, is shown.
                notes = noteProvider.getAllNotes();

            } catch (Exception e) {
                // The Toast is shown on the main thread.
                runOnUiThread(() -> Toast.makeText(NotesActivity.this, "Error Loading Notes", Toast.LENGTH_SHORT).show());
            }
            // The result is ignored; onPostExecute always refreshes the view.
            return 1;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, so the view changes are made there.
            updateNotesView();

        }

    }

    private void showSnackbar(String msg) {
        // Anchored to the list view; the OK action has an empty listener, so tapping it only
        // dismisses the snackbar.
        Snackbar snackbar = Snackbar
                .make(notesList, msg, Snackbar.LENGTH_LONG);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        snackbar.show();
    }

    private void selectItem(int position) {
        adapter.toggleSelection(position);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 100 comes from checkStoragePermission; code 101 also leads to export when granted.
        switch (requestCode) {
            case 100:

                // An empty result array, as when the request is cancelled, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    saveNotesToStorage();

                } else {

                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    Toast.makeText(NotesActivity.this,
                            "Cannot Save Notes: Please Allow permission",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case 101:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    saveNotesToStorage();

                } else {

                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    Toast.makeText(NotesActivity.this,
                            "Cannot share Image: Please Allow permission",
                            Toast.LENGTH_SHORT).show();
                    Toast.makeText(NotesActivity.this,
                            "Cannot Save Notes: Please Allow permission",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        AppPrefs prefs = new AppPrefs(this);
        // The flag is left for the Notes tab, which reloads too and clears it.
        if (prefs.isLoadNotes()) {
            // Reloading before super.onResume refreshes the list when returning from note screens
            // that set the flag.
            loadNotes();
        }
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // performClick keeps click and accessibility events firing for touches handled here.
        v.performClick();
        return false;
    }
}
