/*
 * Shows the user's saved notes in a two-column grid, and turns the host activity's shared toolbar
 * and tabs into a selection bar while notes are selected. Notes are read through
 * NoteDatabaseHelper in a background AsyncTask. Its onPostExecute calls showNotes, which shows the
 * grid, a "no notes" text or a syncing text, depending on the "Synchronizing" flag in the "State"
 * preferences. Taps and long presses come back from NoteAdapter through the listener methods and
 * either toggle a selection or open a note. refreshToolbar then picks the books toolbar or the
 * selection toolbar by the selected count.
 */
package com.obsavan.smartbibleNiv.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.activities.ActivityNote;
import com.obsavan.smartbibleNiv.adapters.NoteAdapter;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class NotesFragment extends Fragment implements NoteAdapter.NoteViewHolder.NoteActionListener, View.OnTouchListener {

    /**
     * Replaced as a whole by the background load. The adapter is built over whichever list is
     * current when showNotes runs.
     */
    private List<Note> notes = new ArrayList<>();
    private TextView emptyText;
    private RecyclerView noteList;
    private ProgressBar progressBar;

    private NoteDatabaseHelper notesStore;
    /**
     * Null until showNotes finds at least one note. The listener methods use it, and the adapter
     * it holds is the one given this fragment as listener.
     */
    private NoteAdapter notesAdapter;
    private Toolbar toolbar;
    private TabLayout tabs;

    public NotesFragment() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notes_fragment, container, false);

        emptyText = view.findViewById(R.id.nonotes);
        noteList = view.findViewById(R.id.rclnoteslist);
        progressBar = view.findViewById(R.id.loadingnotes);

        // Starts in the loading state: only the progress bar shows until showNotes picks a state.
        noteList.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The toolbar and tabs belong to the host activity, so changes made here are seen outside
        // this fragment.
        toolbar = getActivity().findViewById(R.id.toolbar);

        // Get reference to tab layout in main activity.
        tabs = getActivity().findViewById(R.id.tabs);

        loadNotes();

        showBooksToolbar();

        return view;
    }

    private void showBooksToolbar() {

        getActivity().invalidateOptionsMenu();
        // Cleared before inflating, so repeated calls on each resume and each deselect don't stack
        // a second copy of the books menu.
        toolbar . getMenu().clear();

        // The selection toolbar turns scrolling off; the layout's scroll|enterAlways comes back.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)
                toolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

        tabs.setVisibility(View.VISIBLE);

        // Replace the menu.
        toolbar.inflateMenu(R.menu.books);
        // Undoes the actionbar_bg background that the selection toolbar sets.
        toolbar.setBackgroundResource(R.color.colorPrimary);

        // Removes the back arrow shown during selection.
        toolbar.setNavigationIcon(null);

        // Set the correct title.
        toolbar.setTitle("SmartBible");
    }

    private void showNotes() {
        try {
            // make sure user is not synchronizing.
            SharedPreferences mPreferences = getContext().getSharedPreferences("State", Context.MODE_PRIVATE);
            // Defaults to false when the key was never written, so notes are shown unless a sync
            // has set the flag.
            boolean isSynchronizing = mPreferences.getBoolean("Synchronizing", false);

            if (!isSynchronizing) {

                notesStore = new NoteDatabaseHelper(getActivity());

                // A non-empty list shows the grid and returns early. An empty list shows
                // no_notes_yet. While syncing, the syncing text shows and the progress bar is left
                // as it was. Both of the last two fall through and hide the grid.
                if (notes.size() != 0) {
                    emptyText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    noteList.setVisibility(View.VISIBLE);

                    StaggeredGridLayoutManager recyclerViewLayoutManager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);
                    noteList.setLayoutManager(recyclerViewLayoutManager);

                    // A new adapter is built on every load, bound to the current notes list, with
                    // this fragment as listener.
                    notesAdapter = new NoteAdapter(getContext(), this, notes);
                    noteList.setAdapter(notesAdapter);
                    return;
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    emptyText.setText(R.string.no_notes_yet);
                }
            } else {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.syncing);
            }

            // Reached by both the empty path and the syncing path.
            noteList.setVisibility(View.GONE);
        }
        catch(Exception ex){

        }
    }

    @Override
    public boolean onNoteLongClick(int position) {
        toggleNoteSelection(position);
        // Marks the long press as handled, so no click follows it and undoes the selection.
        return true;
    }

    @Override
    public void onNoteClick(int position) {
        // While any note is selected, a tap grows or shrinks the selection instead of opening the
        // note.
        if (notesAdapter.getSelectedCount() > 0) {
            toggleNoteSelection(position);
        } else {
            // Notes are opened by their creation-date string, which ActivityNote receives as the
            // "DateCreated" extra.
            openNote(notesAdapter.getDateCreated(position));
        }
    }

    @Override
    public void onResume() {
        AppPrefs appPrefs = new AppPrefs(getContext()) ;

        // One-shot flag: it is cleared after reloading, so later resumes keep the list already
        // loaded.
        if (appPrefs.isLoadNotes()){
            loadNotes();
            appPrefs.setLoadNotes(false);
        }

        // Runs on every resume, whether or not the notes were reloaded.
        showBooksToolbar();
        super.onResume();
    }

    private void loadNotes(){
        // Each call starts a new task, and its results reach the views only through onPostExecute.
        new LoadNotesTask().execute(1);
    }

    private void openNote(String dateCreated) {
        Intent i = new Intent( getContext(), ActivityNote.class);
        i.putExtra("DateCreated", dateCreated);

        startActivity(i);
    }

    private void refreshToolbar() {
        if (notesAdapter.getSelectedCount() > 0) {
            showSelectionToolbar();
        } else {
            showBooksToolbar();
        }
    }

    public void refreshNotes() {
        notesAdapter.deleteSelectedNotes();

        // make sure UI changes are displayed.
        notesAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the database off the main thread. onPostExecute runs on the main thread, so showNotes
     * can change views there.
     */
    private class LoadNotesTask extends AsyncTask<Integer,Integer,Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(Integer... params) {

            notesStore = new NoteDatabaseHelper(getContext());
            try {
                // If this throws, the previous list stays in place, so showNotes shows what was
                // loaded before, which is empty on the first load.
                notes = notesStore.getAllNotes();
            }catch(Exception ignored){

            }
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showNotes();
        }
    }

    //  Toggles the selection of the note currently long pressed by the user.
    private void toggleNoteSelection(int position) {
        notesAdapter.toggleSelection(position);
        // The title and menu follow the new count; when the count drops to zero, the books toolbar
        // comes back.
        refreshToolbar();
    }

    private void showSelectionToolbar() {
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

        // Disable scrolling.
        toolbarLayoutParams.setScrollFlags(0);

        toolbar.getMenu().clear();

        // Show the note selection menu.
        toolbar.inflateMenu(R.menu.menu_select_notes);

        tabs.setVisibility(View.GONE);

        // For example, three selected notes give the title "3 Notes".
        toolbar.setTitle(notesAdapter.getSelectedCount() + " Notes");
        toolbar.setBackgroundResource(R.color.actionbar_bg);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);

        // Custom back button
        toolbar.setNavigationOnClickListener(view -> {
            // The back arrow clears every selection before restoring the books toolbar, so the
            // next tap opens a note instead of toggling one.
            notesAdapter.clearSelection();
            showBooksToolbar();
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // performClick keeps accessibility click events firing, and returning false leaves the
        // event to the view's own handlers.
        v.performClick();
        return false;
    }
}
