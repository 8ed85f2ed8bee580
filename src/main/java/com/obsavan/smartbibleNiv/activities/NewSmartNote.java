/*
 * Edits a single note with a rich-text HTML body, either a fresh one or an existing one looked up
 * by its created-date string. onCreate picks the mode from the DateCreated extra: an empty value
 * makes a new Note, otherwise NoteDatabaseHelper.getNote loads it. The first body change starts a
 * 30-second timer that inserts a new note or updates an existing one. Back or the save button
 * saves the same way and finishes with result code 1 for new notes and 2 for existing ones. A
 * verse picker dialog fetches a verse through BibleQueries on one press and appends it to the body
 * as HTML on the next.
 */
package com.obsavan.smartbibleNiv.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleQueries;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.richeditor.RichEditor;

public class NewSmartNote extends AppCompatActivity {

    /**
     * Fixed when the activity is created. A new note's created and modified dates are formatted
     * from this value.
     */
    private final long createdTime = System.currentTimeMillis();
    /**
     * True when the picker button is in its add state; the text watchers reset it on any chapter
     * or verse edit, and as a field it outlives a single picker dialog.
     */
    boolean verseFetched = false;
    private EditText titleEdit;
    private RichEditor bodyEditor;
    /**
     * Reassigned by each save method; onCreate uses its own local of the same name.
     */
    private NoteDatabaseHelper noteStore;
    private Note note;
    /**
     * Chooses insert or update at save time; saveNewNote sets it false after inserting so later
     * saves update that row.
     */
    private boolean isNewNote = true;
    private LinearLayout bottomMenu;
    private LinearLayout formatTools;
    private LinearLayout formatTools2;
    private CountDownTimer autoSaveTimer;
    /**
     * Set by the first body change so only one auto-save timer starts for it.
     */
    private boolean hasChanges = false;
    /**
     * Checked on every timer tick so a timer started before closing saves nothing afterwards.
     */
    private boolean isClosing = false;
    /**
     * HTML of the last fetched verse, waiting for the second press of the picker button.
     */
    private String pendingVerseHtml = "";

    private void promptPreacher() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Preacher Name");
        @SuppressLint("InflateParams") View v = getLayoutInflater().inflate(R.layout.inputbox, null);
        final EditText input = v.findViewById(R.id.txtinput);
        builder.setView(v);
        input.requestFocus();

        builder.setPositiveButton("OK", (dialog, which) -> {
            String preacherName = input.getText().toString();
            // Both branches store the typed text, so an empty entry clears the preacher; Cancel
            // leaves it unchanged.
            if ("".equals(preacherName)) {
                note.setNotePreacher("");
            } else {
                note.setNotePreacher(preacherName);
            }

        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void saveNewNote() {
        boolean emptyNote;
        String noteTitle = "";
        String noteBody;
        String dateCreated;
        String dateModified;
        String typedTitle = titleEdit.getText().toString();
        // The HTML is reduced to plain text below only for the emptiness check and the derived
        // title; the HTML itself is what gets stored.
        String bodyHtml = bodyEditor.getHtml();
        emptyNote = false;
        String title = typedTitle;
        String body;
        // Html.fromHtml with a flags argument exists from API 24; flag 0 is legacy mode, matching
        // the single-argument form used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            body = Html.fromHtml(bodyHtml, 0).toString().trim();
        } else {
            body = Html.fromHtml(bodyHtml).toString().trim();
        }
        // Discards only when both the title and the visible body text are empty; nothing is
        // written and isNewNote stays true.
        if (typedTitle.equals("") && body.trim().equals("")) {
            Toast.makeText(NewSmartNote.this, "Empty Note Discarded", Toast.LENGTH_SHORT).show();
            emptyNote = true;
        } else {
            // Without a title, the first 20 characters of the body become the title
            if (typedTitle.equals("")) {
                // Example: the body "In the beginning God created" has 28 characters, so the title
                // becomes "In the beginning God". A body of exactly 20 characters takes the else
                // branch and is used whole.
                if (body.length() >= 21) {
                    title = body.substring(0, 20);
                } else {
                    title = body;
                }

            }
        }

        if (!emptyNote) {

            noteTitle = title;
            noteBody = bodyEditor.getHtml();

            @SuppressLint("SimpleDateFormat") SimpleDateFormat targetFormat = new SimpleDateFormat("MM dd, yyyy hh:mm ss a", Locale.getDefault());
            // The pattern uses a 12-hour clock with an am/pm marker; this created-date string is
            // what saveNote later passes to updateNote and what onCreate looks notes up by.
            dateCreated = targetFormat.format(createdTime);
            dateModified = targetFormat.format(createdTime);

            note.setNoteTitle(noteTitle);
            note.setNoteBody(noteBody);
            note.setDateCreated(dateCreated);
            note.setDateModified(dateModified);
            // New notes are marked NotSynchronized; updates leave the sync state as it was loaded.
            note.setSyncState("NotSynchronized");


            noteStore = new NoteDatabaseHelper(NewSmartNote.this);
            noteStore.insertNote(note);

            // The flag is raised only when a row has actually been inserted.
            new AppPrefs(getBaseContext()).setLoadNotes(true);
            // From here on, auto-save and back press update the inserted row instead of inserting
            // again.
            isNewNote = false;

        }

    }

    private String getCurrentVersion() {

        AppPrefs appPrefs = new AppPrefs(this);

        return appPrefs.getCurVersion();
    }

    private void showBottomMenu() {
        // Re-enables typing when leaving the format tools.
        bodyEditor.setInputEnabled(true);
        bottomMenu.setVisibility(View.VISIBLE);
        formatTools.setVisibility(View.GONE);
        formatTools2.setVisibility(View.GONE);
    }

    private void insertVerse() {
        bodyEditor.setInputEnabled(true);
        String currentBody = bodyEditor.getHtml();
        // Appends after a line break; input is enabled for setHtml and left disabled afterwards,
        // whatever its earlier state.
        String newBody = currentBody + "<br/>" + pendingVerseHtml;
        bodyEditor.setHtml(newBody);
        bodyEditor.setInputEnabled(false);
    }

    private void showFormatTools() {
        // Typing is off while the format tools show; each tool enables input only around its own
        // command.
        bodyEditor.setInputEnabled(false);
        bottomMenu.setVisibility(View.GONE);
        formatTools.setVisibility(View.VISIBLE);
        formatTools2.setVisibility(View.VISIBLE);
    }

    private void startAutoSave() {

        // Also set here so a text change during the countdown does not start a second timer.
        hasChanges = true;

        // Saves the note 30 seconds after the first change
        autoSaveTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (isClosing) {
                    autoSaveTimer.cancel();
                }
            }

            public void onFinish() {
                // isNewNote is read when the timer ends, so a note already inserted by an earlier
                // save is updated instead.
                if (isNewNote) {
                    saveNewNote();
                } else {
                    updateNote();
                    saveNote(note);
                    // Cleared only after an update, so the next body change starts a new timer.
                    hasChanges = false;
                }

            }
        }.start();

    }

    private void updateNote() {

        // Unlike saveNewNote, the title is stored exactly as typed, even when empty.
        note.setNoteTitle(titleEdit.getText().toString());
        note.setNoteBody(bodyEditor.getHtml());

        @SuppressLint("SimpleDateFormat") SimpleDateFormat targetFormat = new SimpleDateFormat("MM dd, yyyy hh:mm ss a", Locale.getDefault());
        // The modified date is the time of saving.
        String dateModified = targetFormat.format(System.currentTimeMillis());
        note.setDateModified(dateModified);
    }

    private void saveNote(Note currentNote) {
        // Compares the raw HTML to the empty string, so a body holding only markup is still saved.
        if ("".equals(currentNote.getNoteBody())) {
            Toast.makeText(NewSmartNote.this, "Empty Note Discarded", Toast.LENGTH_SHORT).show();

        } else {
            noteStore = new NoteDatabaseHelper(NewSmartNote.this);
            // The row is chosen by the note's stored created date, which updateNote leaves
            // unchanged.
            noteStore.updateNote(currentNote, note.getDateCreated());

        new AppPrefs(getBaseContext()).setLoadNotes(true);
           }

    }

    private void promptLocation() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Location");
        @SuppressLint("InflateParams") View v = getLayoutInflater().inflate(R.layout.inputbox, null);
        final EditText input = v.findViewById(R.id.txtinput);
        builder.setView(v);
        input.requestFocus();

        builder.setPositiveButton("OK", (dialog, which) -> {
            String locationName = input.getText().toString();
            // Empty input is stored as an empty location; Cancel leaves the location unchanged.
            note.setNoteLocation(locationName);

        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        builder.show();
    }

    @Override
    public void onBackPressed() {
        if (isNewNote) {
            // saveNewNote may discard an empty note, but result code 1 is still returned.
            saveNewNote();
            isClosing = true;
            Intent intent = new Intent();
            // The result codes tell the caller whether a new note (1) or an existing note (2) was
            // open.
            setResult(1, intent);
            NewSmartNote.this.finish();
            super.onBackPressed();
        } else {
            // Refreshes title, body and modified date from the editor before writing.
            updateNote();
            saveNote(note);
            // Set after saving in both branches, so a pending auto-save timer cancels on its next tick.
            isClosing = true;
            Intent intent = new Intent();
            setResult(2, intent);
            super.onBackPressed();
            NewSmartNote.this.finish();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_smart_note);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Local helper used only to load an existing note; it shadows the field.
        NoteDatabaseHelper noteStore = new NoteDatabaseHelper(NewSmartNote.this);
        titleEdit = findViewById(R.id.title);
        bottomMenu = findViewById(R.id.bottom_menu);
        formatTools = findViewById(R.id.fmt_tools);
        formatTools2 = findViewById(R.id.fmt_tools2);
        bodyEditor = findViewById(R.id.body);
        bodyEditor.setEditorHeight(250);
        bodyEditor.setEditorFontSize(18);
        bodyEditor.setEditorFontColor(Color.BLACK);
        bodyEditor.setPadding(10, 10, 10, 10);
        bodyEditor.setPlaceholder("Notes");
        String dateCreated = "";
        // The extra holds an existing note's created-date string; its absence means a new note.
        if (getIntent().hasExtra("DateCreated")) {
            dateCreated = getIntent().getStringExtra("DateCreated");
        }
        String body = "";
        if (getIntent().hasExtra("Body")) {
            body = getIntent().getStringExtra("Body");

            if (body != null) {
                // Line breaks become <br/> so they show in the HTML editor. Example: "a\r\nb"
                // becomes "a\r<br/>b" and then "a<br/><br/>b", so a CRLF pair gives two breaks.
                body = body.replaceAll("\n", "<br/>").replaceAll("\r", "<br/>");
            }
        }
        // getStringExtra can return null even when the key exists, so null is folded into the
        // new-note case.
        if (dateCreated == null) {
            dateCreated = "";
        }
        if (dateCreated.equals("")) {
            isNewNote = true;
            note = new Note();
            // A new note starts from the Body extra if there is one; for an existing note that
            // extra is ignored and the stored body is used.
            bodyEditor.setHtml(body);
        } else {
            isNewNote = false;
            note = noteStore.getNote(dateCreated);
            titleEdit.setText(note.getNoteTitle());
            body = note.getNoteBody().replaceAll("\n", "<br/>").replaceAll("\r", "<br/>");
            bodyEditor.setHtml(body);
            bodyEditor.requestFocus(View.FOCUS_BACKWARD);

        }


        // Only the first change while hasChanges is false starts a timer; startAutoSave decides
        // between insert and update when it finishes, so both branches start the same timer.
        bodyEditor.setOnTextChangeListener(text -> {
            if (!hasChanges) {
                hasChanges = true;
                if (isNewNote) {
                    startAutoSave();
                } else {
                    startAutoSave();
                }

            }
        });
        findViewById(R.id.add_location).setOnClickListener(v -> promptLocation());
        findViewById(R.id.addprchr).setOnClickListener(v -> promptPreacher());
        findViewById(R.id.insertvs).setOnClickListener(v -> pickVerse());
        // Save runs the back-press path, which saves and then finishes.
        findViewById(R.id.save_note).setOnClickListener(v -> NewSmartNote.this.onBackPressed());
        // The editor is enabled just for each command and then disabled again, as it is while the
        // format tools are showing.
        findViewById(R.id.action_undo).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.undo();
            bodyEditor.setInputEnabled(false);

        });
        findViewById(R.id.action_redo).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.redo();
            bodyEditor.setInputEnabled(false);
        });
        findViewById(R.id.action_bold).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.setBold();
            bodyEditor.setInputEnabled(false);
        });
        findViewById(R.id.action_italic).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.setItalic();
            bodyEditor.setInputEnabled(false);
        });
        findViewById(R.id.action_underline).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.setUnderline();
            bodyEditor.setInputEnabled(false);
        });

        findViewById(R.id.action_insert_bullets).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.setBullets();
            bodyEditor.setInputEnabled(false);
        });
        findViewById(R.id.action_insert_numbers).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.setNumbers();
            bodyEditor.setInputEnabled(false);
        });
        findViewById(R.id.action_insert_checkbox).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.insertTodo();
            bodyEditor.setInputEnabled(false);
        });

        findViewById(R.id.action_highlight).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.setTextBackgroundColor(Color.YELLOW);
            bodyEditor.setInputEnabled(false);
        });
        findViewById(R.id.action_clear).setOnClickListener(v -> {
            bodyEditor.setInputEnabled(true);
            bodyEditor.removeFormat();
            bodyEditor.setInputEnabled(false);
        });
        // btm_more swaps in the format tools and action_close swaps back to the bottom menu.
        findViewById(R.id.btm_more).setOnClickListener(v -> showFormatTools());
        findViewById(R.id.action_close).setOnClickListener(v -> showBottomMenu());

    }


    /**
     * The same button first fetches a verse into a preview, then adds it to the note on the next
     * press.
     */
    public void pickVerse() {
        AlertDialog.Builder pickVsDialog;
        pickVsDialog = new AlertDialog.Builder(this);
        pickVsDialog.setTitle("Pick A verse");

        @SuppressLint("InflateParams") View pickerView = getLayoutInflater().inflate(R.layout.verse_picker, null);
        final Spinner bookSp = pickerView.findViewById(R.id.txtselbook);
        final EditText chapterET = pickerView.findViewById(R.id.txtselchap);
        final EditText verseET = pickerView.findViewById(R.id.txtselverse);
        // Starts as book 1; the spinner listener overwrites its fields in place because the click
        // handler captures this final object.
        final Book book = BibleQueries.getBook(getContentResolver(), 1);
        final TextView fetchedVerseText = pickerView.findViewById(R.id.txtfetchedverse);
        final Button add = pickerView.findViewById(R.id.btnvsadd);
        add.setText(R.string.fetch_verse);
        fetchedVerseText.setText("");
        // Only its id is used, as the sign that a fetch succeeded.
        final Verse verse = new Verse();

        chapterET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any chapter edit makes the next press fetch again rather than add.
                verseFetched = false;

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verseET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Likewise for the verse field.
                verseFetched = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Spinner positions map to book ids by adding 1, so the order of the book names
                // must match the ids.
                Book dbBook = BibleQueries.getBook(NewSmartNote.this.getContentResolver(), position + 1);
                book.chapters = dbBook.chapters;
                book.name = dbBook.name;
                book.id = dbBook.id;

                add.setText(R.string.fetch_verse);
                // Clearing the fields also fires their text watchers, which reset verseFetched.
                chapterET.setText("");
                verseET.setText("");
                fetchedVerseText.setText("");

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        bookSp.setOnItemSelectedListener(listener);

        // First press fetches the verse, the second press adds it to the note
        add.setOnClickListener(v -> {
            int bookid;
            int chapter;
            int verseNumber;
            String verseActual;
            String verseText;
            try {
                if (!verseFetched) {
                    bookid = bookSp.getSelectedItemPosition() + 1;
                    chapter = 1;

                    if (chapterET.getText().toString().equals("")) {
                        chapterET.setError("Please Fill Chapter");
                    } else {
                        chapter = Integer.parseInt(chapterET.getText().toString());
                        // Example: for a book with 50 chapters, 0 and 51 are rejected, while 1 to
                        // 50 go on to the verse lookup.
                        if (chapter < 1 | chapter > book.chapters) {
                            chapterET.setError("Chapter does not exist");
                        } else {
                            if (!verseET.getText().toString().equals("")) {
                                // Non-numeric input makes parseInt throw, which the catch below
                                // shows in the preview text.
                                verseNumber = Integer.parseInt(verseET.getText().toString());

                                Verse fetchedVerse = BibleQueries.getVerse(getContentResolver(), bookid, chapter, verseNumber);
                                if (fetchedVerse != null) {

                                    verseActual = fetchedVerse.getLang1();
                                    fetchedVerseText.setText(verseActual);
                                    verse.id = fetchedVerse.id;

                                    // The heading holds the selected book name, the chapter and
                                    // the current version from AppPrefs, followed by the verse
                                    // number and its first-language text.
                                    verseText = "<p><b><font color='#880e4f'>" + bookSp.getSelectedItem().toString() + " " + fetchedVerse.chapter + " [" + getCurrentVersion() + "]</b></font></br><font color='#025506'> <b>[vs: " + fetchedVerse.number + "] </b> </font>" + fetchedVerse.getLang1() + "<p>";
                                    pendingVerseHtml = verseText;
                                    add.setText(R.string.add_verses);
                                    verseFetched = true;

                                } else {
                                    verseFetched = false;
                                    verseET.setError("Error in  Verse");

                                }
                            } else {
                                verseET.setError("Fill Verse");
                            }

                        }

                    }
                } else {
                    // When verse.id is null here, as when verseFetched was left true by an earlier
                    // dialog, the press only resets the label.
                    if (verse.id != null) {
                        add.setText(R.string.fetch_verse);
                        insertVerse();
                        pendingVerseHtml = "";
                        fetchedVerseText.setText("");
                    } else {
                        add.setText(R.string.fetch_verse);
                    }
                    verseFetched = false;
                }
            } catch (Exception e) {
                // Any exception in the handler is shown in the preview text, and the dialog stays
                // open.
                fetchedVerseText.setText(e.getLocalizedMessage());
            }
        });
        // The spinner is filled after its listener is set, from the book names read through the
        // content resolver.
        List<String> books = BibleQueries.getBookNames(getContentResolver());
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, books);
        bookSp.setAdapter(spinnerArrayAdapter);
        pickVsDialog.setView(pickerView);

        // Done only closes the dialog; a fetched verse not yet added stays in pendingVerseHtml.
        pickVsDialog.setPositiveButton("Done",
                (dialog, which) -> dialog.dismiss());
        pickVsDialog.show();

    }

  }
