/*
 * Creates a new verse list or shows a saved one. With a "DateCreated" extra, the list is read from
 * UserDataDatabase and its comma-separated ids are parsed into verseIds, and the screen is
 * read-only. Without the extra the screen is editable, and a picker dialog adds verses in two
 * taps, fetch then add, tracked by verseFetched. Saving passes the name, description, joined ids
 * and a timestamp to insertVerseList, then closes the screen. Verses show in a three-column grid
 * through VerseCloudAdapter.
 */
package com.obsavan.smartbibleNiv;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.obsavan.smartbibleNiv.adapters.VerseCloudAdapter;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.model.VerseList;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleQueries;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddToList   extends AppCompatActivity {
    /**
     * Verse ids in the order added. They are joined with commas on save and handed to the grid
     * adapter.
     */
    private List<Integer> verseIds;
    private AutoCompleteTextView titleInput, descriptionInput;
    private Button addButton;
    private RecyclerView versesView;
    /**
     * Controls whether the inputs are enabled, the add button, and which menu items show.
     * applyMode sets it from listMode.
     */
    private boolean editMode = false;
    /**
     * Key of the list being viewed, or empty for a new list.
     */
    private String dateCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_list);
        titleInput = findViewById(R.id.txtlisttitle);
        descriptionInput = findViewById(R.id.txtlistdescription);
        addButton = findViewById(R.id.btnlstvsadd);
        versesView = findViewById(R.id.rclcloud);
        Toolbar toolbar = findViewById(R.id.tlbwhtsn);
        toolbar.setTitle("Verse list");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(view1 -> onBackPressed());
        }
        addButton.setOnClickListener(view -> showAddVerseDialog());

        verseIds = new ArrayList<>();
        initStorage();

        // Loading sets listMode to 2, so applyMode later makes the screen read-only.
        if (getIntent().hasExtra("DateCreated")){
            dateCreated = getIntent().getStringExtra("DateCreated");
            UserDataDatabase db = new UserDataDatabase(this);
            verseList =  db.getVerseList(dateCreated);
            listMode = 2;
            loadVerseIds();
            editMode = false;
            titleInput.setText(verseList.getListName());
            descriptionInput.setText(verseList.getListDescription());
            refreshVerseList();
        }else{
            dateCreated = "";
            editMode = true;
        }
        // Must run after the extra check, because it derives editMode from listMode.
        applyMode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_menu, menu);
        // Editing hides edit and delete, and viewing hides save.
        if (editMode) {
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
        } else {
            menu.findItem(R.id.save).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both created and modified dates use curTime, which is taken when the activity object is
        // built.
        if (id == R.id.save) {
            String date = new SimpleDateFormat("MM dd, yyyy hh:mm ss a", Locale.getDefault()).format(curTime);
            verseList.setListName(titleInput.getText().toString());
            verseList.setListDescription(descriptionInput.getText().toString());
            verseList.setVerses(TextUtils.join(",", verseIds));
            verseList.setDateCreated(date);
            verseList.setLastModified(date);
            // The filled list goes to insertVerseList, and the screen then closes.
            new UserDataDatabase(this).insertVerseList(verseList);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

/**
 * True once a verse has been looked up and the next button tap should add it. Editing chapter or
 * verse resets it through the watchers. Changing the book also resets it, because that clears both
 * fields.
 */
boolean verseFetched = false;

    /**
     * Each comma-separated piece is trimmed and parsed, so "12, 40" gives 12 and 40. An empty or
     * non-numeric piece throws NumberFormatException.
     */
    private void loadVerseIds() {
        verseIds.clear();
        for (String vsId: verseList.getVerses().split(",")){
          verseIds.add(Integer.parseInt(vsId.trim()));
        }
    }

    /**
     * Disabling the inputs and removing focus makes them read-only, and the add button is removed
     * in view mode.
     */
    private void updateEditState() {
        if (editMode) {
            titleInput.setFocusable(true);
            descriptionInput.setFocusable(true);
            titleInput.setEnabled(true);
            descriptionInput.setEnabled(true);
            addButton.setVisibility(View.VISIBLE);
        } else {
            titleInput.setFocusable(false);
            descriptionInput.setFocusable(false);
            titleInput.setEnabled(false);
            descriptionInput.setEnabled(false);
            addButton.setVisibility(View.GONE);
        }
    }

    private void initStorage() {
        AppPrefs appPrefs = new AppPrefs(this);
        String temp = appPrefs.getCurVersion();
    }

    /**
     * Builds a new layout manager and adapter on each call. The adapter gets editMode and the
     * current version from preferences.
     */
    private void refreshVerseList() {
        StaggeredGridLayoutManager layout = new StaggeredGridLayoutManager(3, LinearLayoutManager.VERTICAL);
        versesView.setLayoutManager(layout);
        VerseCloudAdapter adapter = new VerseCloudAdapter(this, verseIds, readCurrentVersion(), editMode);
        versesView.setAdapter(adapter);
    }

    /**
     * 0 and 1 mean editable, and any other value means read-only.
     */
    private int listMode = 0;
private void applyMode() {
   if(listMode==0 || listMode == 1){
       editMode = true;
   } else {
       editMode = false;
   }
    updateEditState();
}


    /**
     * Holds the list being viewed or built. Save fills it from the inputs before storing.
     */
    VerseList verseList = new VerseList();
    private String readCurrentVersion() {
        AppPrefs storage = new AppPrefs(this);
        return storage.getCurVersion();
    }
    /**
     * The captured book starts as book 1 and is overwritten in place on each spinner selection.
     * That way the click handler checks chapters against the selected book. The verse object
     * carries only the fetched id from the fetch tap to the add tap.
     */
    public void showAddVerseDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pick A verse");
        View view = getLayoutInflater().inflate(R.layout.verse_picker, null);
        final Spinner spinner = view.findViewById(R.id.txtselbook);
        final EditText txtchapter = view.findViewById(R.id.txtselchap);
        final EditText txtverse = view.findViewById(R.id.txtselverse);
        final Book book = BibleQueries.getBook(this.getContentResolver(), 1);
        final TextView txtfetchedverse = view.findViewById(R.id.txtfetchedverse);
        final Button btnFetch = view.findViewById(R.id.btnvsadd);
        btnFetch.setText(R.string.fetch_verse);
        txtfetchedverse.setText("");
        final Verse verse = new Verse();
        txtchapter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                verseFetched = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txtverse.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                verseFetched = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Spinner position i maps to book id i + 1.
                final Book b = BibleQueries.getBook(getContentResolver(),i + 1);
                book.chapters = b.chapters;
                book.name = b.name;
                book.id = b.id;
                btnFetch.setText(R.string.fetch_verse);
                txtchapter.setText("");
                txtverse.setText("");
                txtfetchedverse.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        spinner.setOnItemSelectedListener(listener);

        // The first tap validates and looks up, and the second adds. For example, position 0,
        // chapter "3" and verse "16" call getVerse with 1, 3 and 16. If a verse is found, its text
        // shows and the button switches to add.
        btnFetch.setOnClickListener(view1 -> {
            // Any exception, such as a number too large for an int, shows its message in the
            // fetched-verse text.
            try{
                if(!verseFetched) {
                    int vsbk = spinner.getSelectedItemPosition() + 1;
                    if (txtchapter.getText().toString().equals("")) {
                        txtchapter.setError("Please Fill Chapter");
                    } else {
                        int chp = Integer.parseInt(txtchapter.getText().toString());
                        // The chapter must be within 1..book.chapters. The verse number is not
                        // range-checked; a null lookup result reports the error instead.
                        if (chp < 1 || chp > book.chapters) {
                            txtchapter.setError("Chapter does not exist");
                        } else {
                            if (txtverse.getText().toString().equals("")) {
                                txtverse.setError("Fill Verse");
                            } else {
                                int vs = Integer.parseInt(txtverse.getText().toString());
                                Verse verse1 = BibleQueries.getVerse(getContentResolver(), vsbk, chp, vs);
                                if (verse1 != null) {
                                    txtfetchedverse.setText(verse1.getLang1());
                                    verse.id = verse1.id;
                                    btnFetch.setText(R.string.add_verses);
                                    verseFetched = true;
                                }else{
                                    verseFetched = false;
                                    txtverse.setError("Error in  Verse");
                                }
                            }
                        }
                    }
                }else{
                    if(verse.id != null) {

                        // A repeated id is refused with a toast. Otherwise it is appended and the
                        // grid rebuilt.
                        if (verseIds.contains(verse.id)) {
                            Toast.makeText(this, "Already Added", Toast.LENGTH_SHORT).show();
                            btnFetch.setText(R.string.fetch_verse);
                            verseFetched = false;
                        }else{
                            verseIds.add(verse.id);
                            refreshVerseList();
                            btnFetch.setText(R.string.fetch_verse);
                            verseFetched = false;
                        }
                        txtfetchedverse.setText("");

                    }else{
                        btnFetch.setText(R.string.fetch_verse);
                    }
                    verseFetched = false;
                }

            }catch (Exception e){
                txtfetchedverse.setText(e.getLocalizedMessage());
            }
        });
        // Book names fill the spinner in order, which the position-to-id mapping depends on.
        List<String> books = BibleQueries.getBookNames(this.getContentResolver());
        spinner.setAdapter( new ArrayAdapter<>(this,R.layout.spinner_item, books));
        builder.setView(view);
        builder.setPositiveButton("Done", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        builder.show();
    }

    /**
     * Captured once, when the activity object is built, and used by every save during its
     * lifetime.
     */
    long curTime = System.currentTimeMillis();

}
