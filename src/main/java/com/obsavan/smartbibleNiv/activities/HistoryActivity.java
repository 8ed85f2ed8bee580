/*
 * Shows the saved history entries in a three-column vertical staggered grid and lets the user
 * delete all of them. onCreate opens a progress dialog and starts LoadHistoryTask. That task's
 * background step replaces historyItems with the rows read from HistoryDatabase. onPostExecute
 * then builds the adapter over that list on the main thread and closes the dialog. The delete menu
 * item asks for confirmation, then empties the table and the shared list together, and onDestroy
 * cancels a load still running so its completion step does not touch the finished screen.
 */
package com.obsavan.smartbibleNiv.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.adapters.HistoryAdapter;
import com.obsavan.smartbibleNiv.model.Highlight;
import com.obsavan.smartbibleNiv.providers.HistoryDatabase;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {
    /**
     * Package-private; it is found in onCreate but gets its layout manager and adapter only once
     * loading completes.
     */
    RecyclerView historyList;
    private AlertDialog progressDialog;
    /**
     * Starts empty and is replaced by the loaded list in the background task; the same reference
     * is handed to the adapter and later cleared by the delete action.
     */
    private List<Highlight> historyItems = new ArrayList<>();
    /**
     * Kept so onDestroy can cancel the load.
     */
    private AsyncTask<Integer, Integer, Integer> loadTask;

    private void populateList(){

        StaggeredGridLayoutManager staggeredGridLayoutManager;
        // Three spans laid out vertically; items of different heights fill the columns unevenly
        // instead of forming even rows.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        historyList.setLayoutManager(staggeredGridLayoutManager);
        // Called from onPostExecute, so the adapter is built from the list the background load has
        // just assigned.
        HistoryAdapter adapter = new HistoryAdapter(this,historyItems);
        historyList.setAdapter(adapter);
        }


    private void showProgress() {
        AlertDialog.Builder progressDialogBuilder;
        progressDialogBuilder = new AlertDialog.Builder(this);
        // Inflated with a null parent because a dialog's view has no parent until the dialog
        // attaches it.
        @SuppressLint("InflateParams") View progressBarView = getLayoutInflater().inflate(R.layout.custom_progress,null);
        TextView txtMSG = progressBarView.findViewById(R.id.txtmsg);
        txtMSG.setText("Loading History");
        progressDialogBuilder.setView(progressBarView);
        // show() builds and displays the dialog at once; keeping the returned dialog lets
        // hideProgress dismiss it later.
        progressDialog = progressDialogBuilder.show();
    }

    private void showDeleteConfirm() {

        AlertDialog.Builder deleteConfirmation;
        deleteConfirmation = new AlertDialog.Builder(this);
        deleteConfirmation.setIcon(R.drawable.ic_delete_black_24dp);
        @SuppressLint("InflateParams")
        View confirmDeleteView = getLayoutInflater().inflate(R.layout.my_custom_dialog, null);
        final ImageView dialogImage = confirmDeleteView.findViewById(R.id.imgcst);
        final TextView dialogTitle = confirmDeleteView.findViewById(R.id.txtitle);
        final TextView dialogMessage = confirmDeleteView.findViewById(R.id.txtbody);
        dialogImage.setVisibility(View.GONE);
        dialogTitle.setText("Delete All History");
        final String clearMessage = "Are you sure you want to clear history?";
        dialogMessage.setText(clearMessage);
        // Not cancelable, so only the two buttons close the confirmation.
        deleteConfirmation.setCancelable(false);
        deleteConfirmation.setView(confirmDeleteView);
        deleteConfirmation
                .setPositiveButton("OK", (dialog, which) -> {
                    HistoryDatabase historyDatabase = new HistoryDatabase(getBaseContext());
                    // The rows are deleted and the list on screen is emptied with them.
                    historyDatabase.resetTable();
                    historyItems.clear();
                    historyList.getAdapter().notifyDataSetChanged();
                    dialog.dismiss();
                });

        deleteConfirmation.setNegativeButton("Cancel",
                (dialog, which) -> dialog.dismiss());

        deleteConfirmation.show();
    }

    private void hideProgress() {

        // The field is null until showProgress has run.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        historyList = findViewById(R.id.history_h);
        Toolbar toolbar = findViewById(R.id.mytoolbar);
        toolbar.setTitle("History");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }

        // The dialog is shown before the task starts so it covers the whole load.
        showProgress();
        // The argument 1 is not read by doInBackground.
        loadTask = new LoadHistoryTask().execute(1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_select_notes, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running no longer updates this screen, and its dialog closes with it.
        loadTask.cancel(false);
        hideProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.delete_note:
                showDeleteConfirm();
                break;
        }

        // The delete item is handled above and still passed on to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(menuItem);
    }


    @SuppressLint("StaticFieldLeak")
    private class LoadHistoryTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params){
         // Runs off the main thread, so the database read does not block the UI.
         HistoryDatabase historyDatabase = new HistoryDatabase(HistoryActivity.this);
         try {
            // If loadEntries throws, historyItems keeps its earlier value, the initially empty
            // list, and the grid shows nothing.
            historyItems = historyDatabase.loadEntries();
           } catch (Exception e) {
           // The Toast is shown on the main thread.
           runOnUiThread(() -> Toast.makeText(HistoryActivity.this, "Error Loading History", Toast.LENGTH_SHORT).show());
           }
            // The returned value is not used by onPostExecute.
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) { }
        @Override
        protected void onPreExecute() { }
        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the main thread and, per AsyncTask, is skipped once the task
            // is cancelled, so a destroyed activity is not populated.
            populateList();
           hideProgress();
        }
    }

}
