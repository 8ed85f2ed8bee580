/*
 * Displays one Bible chapter as a list of verses and lets the reader move between chapters, switch
 * version, and act on selected verses by sharing, copying, adding to a note, highlighting,
 * favoriting or bookmarking them. onCreate reads the book, chapter and verse from the intent,
 * loads the saved version and starts loadChapter. LoadChapterTask queries the verses off the main
 * thread and marks the favorites, bookmarks and highlights in the chapter's id range; its
 * onPostExecute builds a new VerseAdapter in setupRecycler. Selection state lives in the adapter,
 * and updateSelectedItemStates swaps the bottom bar and toolbar between reading mode and selection
 * mode. Several actions ask isLocked, which reads status, install date and points from preferences
 * and may set adPending, which onBackPressed then acts on.
 */
package com.obsavan.smartbibleNiv.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.AdManagement;
import com.obsavan.smartbibleNiv.EarnPoints;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.VersionManager;
import com.obsavan.smartbibleNiv.adapters.NoteListAdapter;
import com.obsavan.smartbibleNiv.adapters.VerseAdapter;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.Bookmark;
import com.obsavan.smartbibleNiv.model.FavoritesManager;
import com.obsavan.smartbibleNiv.model.Highlight;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.model.VerseNote;
import com.obsavan.smartbibleNiv.others.ShareImage;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleDatabaseHelper;
import com.obsavan.smartbibleNiv.providers.BibleQueries;
import com.obsavan.smartbibleNiv.providers.HighlightDatabase;
import com.obsavan.smartbibleNiv.providers.HistoryDatabase;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;
import com.pixplicity.htmlcompat.HtmlCompat;

import java.util.List;
import java.util.UUID;

/**
 * Implements the adapter's action listener, so verse rows report selections back through
 * onVerseSelected and onVerseTapped.
 */
public class ChapterActivity extends AppCompatActivity implements VerseAdapter.VerseViewHolder.VerseActionListener, View.OnTouchListener {

    /**
     * Static, so its value outlives this instance. setupRecycler sets it to the first verse id
     * only while sessionId is still empty, and saveReadingHistory does nothing while it is 0.
     */
    public static int currentVerseId = 0;
    /**
     * Current position. Both are set from intent extras (default 1) and changed by previousChapter
     * and nextChapter before loadChapter runs.
     */
    public int bookId, chapter;
    /**
     * Set by isLocked when a free user is past day 5 and the upgrade notice has not been shown.
     * While it is true, onBackPressed shows the ad dialog instead of leaving. Both dialogs that
     * mark the notice as shown clear it.
     */
    boolean adPending = false;
    /**
     * Highlight keys for the current version inside the chapter's verse id range. LoadChapterTask
     * fills it on the background thread.
     */
    List<String> highlightKeys;
    /**
     * Favorite verse ids in the chapter range. LoadChapterTask loads it, and toggleFavorites adds
     * and removes ids to keep it in step with the FavoritesManager store.
     */
    private List<Integer> favoriteIds;
    /**
     * Replaced on every load. Adapter positions index straight into this list, so position i is
     * verse number i + 1 in the share texts.
     */
    private List<Verse> verses;
    private VerseAdapter verseAdapter;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private Spinner versionSpinner;
    private Book currentBook;
    private String bibleVersion;
    private String shareFooter = "";
    private boolean selectionMode = false;
    private boolean nightMode;
    /**
     * One-based verse to scroll to once the list is built. setupRecycler passes targetVerse - 1 to
     * scrollToPosition.
     */
    private Integer targetVerse;
    private LinearLayout verseSelectorBar;
    /**
     * Encodes the last chapter written to history as bookId * 1000 + chapter. For example, book 43
     * chapter 3 gives 43003. 0 means nothing has been saved yet.
     */
    private int lastSavedChapter = 0;
    /**
     * Empty until saveReadingHistory inserts its first entry. setupRecycler uses that emptiness to
     * seed currentVerseId once.
     */
    private String sessionId = "";
    private AppPrefs preferences;
    private RecyclerView verseList;
    private AppCompatImageButton btnBack, btnForward, btnFont, btnNotes, btnHistory;
    private AppCompatImageButton btnShare, btnCopy, btnAddToNote, btnHighlight, btnFavorite, btnBookmark;
    private AppCompatImageView btnUp;
    /**
     * Read from the background thread in LoadChapterTask and from the bookmark dialog on the main
     * thread.
     */
    private UserDataDatabase bookmarkStore;
    /**
     * Kept so the previous helper can be detached before a new one is attached on the next chapter
     * load.
     */
    private ItemTouchHelper swipeHelper;
    // The spinner reports its initial selection once; that one is skipped
    private boolean ignoreFirstSelection = true;

    // ---------- Lifecycle ----------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Views are bound before initStores runs, so every findViewById result exists before any
        // theming or listener code touches it.
        bindViews();
        initStores();
        setupToolbarNavigation();

        // Also sets bookId, chapter and targetVerse as side effects. Those must be in place before
        // updateToolbar and loadChapter read them.
        currentBook = resolveBookFromIntent(getIntent());
        applyThemingIfNeeded();
        // The version must be known before updateToolbar writes it into the subtitle and before
        // the load task queries by it.
        loadSavedVersion();

        updateToolbar();
        // Runs asynchronously. verseAdapter stays null until LoadChapterTask's onPostExecute calls
        // setupRecycler, so code that touches the adapter depends on the load having finished.
        loadChapter();

        // The spinner listener is registered before setupVersionSpinner sets an adapter and
        // selection. The callback that selection triggers is the one swallowed by
        // ignoreFirstSelection.
        bindListeners();
        setupVersionSpinner();
        // Calls isLocked, so opening the activity can also set adPending.
        appendAppFooter();
    }

    // ---------- Setup / Bind ----------

    private void bindViews() {
        verseList = findViewById(R.id.list);
        toolbar = findViewById(R.id.tlb_chapter);
        progressBar = findViewById(R.id.progressBar);
        if (nightMode) verseList.setBackgroundColor(ContextCompat.getColor(this, R.color.night_blue));

        versionSpinner = findViewById(R.id.defspinner);

        btnBack = findViewById(R.id.btm_back);
        btnForward = findViewById(R.id.btm_forward);
        btnFont = findViewById(R.id.btm_font);
        btnNotes = findViewById(R.id.btm_notes);
        btnHistory = findViewById(R.id.btm_history);

        btnShare = findViewById(R.id.btm_share);
        btnCopy = findViewById(R.id.btm_copy);
        btnAddToNote = findViewById(R.id.btm_add_to_note);
        btnHighlight = findViewById(R.id.btm_highlight);
        btnFavorite = findViewById(R.id.btm_favorite);
        btnBookmark = findViewById(R.id.btm_bookmark);

        btnUp = findViewById(R.id.btnup);
        verseSelectorBar = findViewById(R.id.spinnervs);
    }

    /**
     * Night mode is read once here. toggleNightMode restarts the activity instead of recoloring
     * views in place.
     */
    private void initStores() {
        preferences = new AppPrefs(this);
        nightMode = preferences.isNightMode();
        bookmarkStore = new UserDataDatabase(this);
    }

    /**
     * The navigation arrow goes through onBackPressed, so it follows the same order: clear the
     * selection, then show a pending ad, then save history and leave.
     */
    private void setupToolbarNavigation() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(v -> onBackPressed());
            }
        }
    }

    /**
     * Reads the extras with a default of 1 and fetches the Book through the content resolver. With
     * a null intent the fields keep their previous values and currentBook is returned unchanged.
     */
    private Book resolveBookFromIntent(Intent data) {
        if (data != null) {
            bookId = data.getIntExtra("ChapterActivity.book_id", 1);
            currentBook = BibleQueries.getBook(getContentResolver(), bookId);

            chapter = data.getIntExtra("ChapterActivity.chapter", 1);
            targetVerse = data.getIntExtra("ChapterActivity.verse", 1);
        }
        return currentBook;
    }

    private void applyThemingIfNeeded() {
        if (nightMode) applyNightTheme();
    }

    /**
     * Gives the list, toolbar, every bottom-bar button, the up button, the spinner and the
     * selector bar a night background, and tints each button's icon orange. onCreate is the only
     * caller.
     */
    private void applyNightTheme() {
        verseList.setBackgroundColor(getResources().getColor(R.color.night_blue));
        toolbar.setBackgroundColor(getResources().getColor(R.color.night_blue));

        btnBack.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnBack,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnForward.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnForward,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnFont.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnFont,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnNotes.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnNotes,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnHistory.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnHistory,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnShare.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnShare,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnCopy.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnCopy,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnAddToNote.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnAddToNote,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnHighlight.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnHighlight,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnFavorite.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnFavorite,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnBookmark.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnBookmark,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));
        btnUp.setBackgroundColor(getResources().getColor(R.color.night_blue));
        ImageViewCompat.setImageTintList(btnUp,
                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.night_orange)));

        versionSpinner.setBackgroundColor(getResources().getColor(R.color.night_blue));
        verseSelectorBar.setBackgroundColor(getResources().getColor(R.color.night_blue));
        tintSystemBars();
    }

    /**
     * Status and navigation bar colors exist only from API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
     * must be set for setStatusBarColor to take effect.
     */
    private void tintSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.night_blue));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.night_blue));
        }
    }

    private void bindListeners() {
        btnBack.setOnClickListener(view -> previousChapter());
        btnForward.setOnClickListener(view -> nextChapter());
        btnFont.setOnClickListener(view -> showFontDialog());
        btnNotes.setOnClickListener(view -> openNotes());
        btnHistory.setOnClickListener(view -> openHistory());

        versionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback comes from the programmatic setSelection in
                // setupVersionSpinner, not from the user, so only later selections switch the
                // version.
                if (!ignoreFirstSelection) {
                    switchVersion();
                } else {
                    ignoreFirstSelection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnShare.setOnClickListener(view -> showShareDialog());
        btnCopy.setOnClickListener(view -> copyVersesToClipboard());
        btnAddToNote.setOnClickListener(view -> showNoteChooser());
        btnHighlight.setOnClickListener(view -> showHighlightDialog());
        btnFavorite.setOnClickListener(view -> toggleFavorites());
        btnBookmark.setOnClickListener(view -> showBookmarkDialog());
    }

    /**
     * The lock is checked only when the chosen version differs from the current one after
     * trimming. Re-selecting the same version just reloads the chapter.
     */
    private void switchVersion() {
        String selectedVersion = versionSpinner.getSelectedItem().toString();
        if (!selectedVersion.trim().equals(bibleVersion) && isLocked()) {
            showLockedDialog("Quick Switch is Locked");
        } else {
            bibleVersion = selectedVersion.trim();
            loadChapter();
        }
    }

    // ---------- Toolbar / UI State ----------

    private void updateToolbar() {
        // Resets to reading mode: navigation buttons are shown, selection buttons hidden, the menu
        // re-inflated because showSelectionToolbar clears it, and the background set by night
        // mode. The subtitle reads, for example, "Chapter 3 [" + version + "]".
        invalidateOptionsMenu();
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.chapters_toolbar);
        setTitle(currentBook.name);
        toolbar.setSubtitle("Chapter " + chapter + " [" + getBibleVersion() + "]");

        verseSelectorBar.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);
        btnForward.setVisibility(View.VISIBLE);
        btnFont.setVisibility(View.VISIBLE);
        btnNotes.setVisibility(View.VISIBLE);
        btnHistory.setVisibility(View.VISIBLE);

        btnShare.setVisibility(View.GONE);
        btnCopy.setVisibility(View.GONE);
        btnAddToNote.setVisibility(View.GONE);
        btnHighlight.setVisibility(View.GONE);
        btnFavorite.setVisibility(View.GONE);
        btnBookmark.setVisibility(View.GONE);


        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.chapters_toolbar);
        toolbar.setBackgroundResource(R.color.colorPrimary);
        setTitle(currentBook.name);
        toolbar.setSubtitle("Chapter " + chapter + " [" + getBibleVersion() + "]");
        toolbar.setBackgroundResource(nightMode ? R.color.night_blue : R.color.colorPrimary);
    }

    /**
     * The reverse of updateToolbar. It hides the navigation buttons and version selector, shows
     * the six verse-action buttons, clears the menu items, and sets a title such as "2 Verses" on
     * the selection background.
     */
    private void showSelectionToolbar() {
        toolbar.getMenu().clear();
        toolbar.setTitle(verseAdapter.getSelectedCount() + " Verses");
        toolbar.setSubtitle("Chapter" + chapter);

        btnBack.setVisibility(View.GONE);
        btnForward.setVisibility(View.GONE);
        btnFont.setVisibility(View.GONE);
        btnNotes.setVisibility(View.GONE);
        btnHistory.setVisibility(View.GONE);
        verseSelectorBar.setVisibility(View.GONE);


        btnShare.setVisibility(View.VISIBLE);
        btnCopy.setVisibility(View.VISIBLE);
        btnAddToNote.setVisibility(View.VISIBLE);
        btnHighlight.setVisibility(View.VISIBLE);
        btnFavorite.setVisibility(View.VISIBLE);
        btnBookmark.setVisibility(View.VISIBLE);

        toolbar.getMenu().clear();
        toolbar.setTitle(verseAdapter.getSelectedCount() + " Verses");
        toolbar.setSubtitle("Chapter" + chapter);
        toolbar.setBackgroundResource(R.color.actionbar_bg);
    }

    /**
     * Only refreshes the text while staying in selection mode. The subtitle here carries the book
     * name, for example name + " 3".
     */
    private void updateSelectionToolbar() {
        toolbar.setTitle(verseAdapter.getSelectedCount() + " Verses");
        toolbar.setSubtitle(currentBook.name + " " + chapter);
    }

    /**
     * Three cases. In selection mode with a count above 0, only the text is refreshed. If
     * selection mode is on, or nothing is selected, the reading toolbar comes back. Otherwise the
     * first selection enters selection mode. Trace: first selection with mode off and count 1
     * takes the third branch; deselecting the last verse with mode on and count 0 takes the
     * second.
     */
    private void updateSelectedItemStates() {
        int selectedCount = verseAdapter.getSelectedCount();
        if (selectionMode && selectedCount > 0) {
            updateSelectionToolbar();
        } else if (selectionMode || selectedCount <= 0) {
            selectionMode = false;
            updateToolbar();
        } else {
            selectionMode = true;
            showSelectionToolbar();
        }
    }

    // ---------- Data Loading ----------

    private void loadChapter() {
        // Shows the spinner and leaves selection mode. The task's argument 1 is not read. When
        // currentBook is null no task starts, so the progress bar stays visible.
        progressBar.setVisibility(View.VISIBLE);
        selectionMode = false;
        if (currentBook != null) {
            new LoadChapterTask().execute(1);
        }
    }

    /**
     * Runs the verse and annotation queries on a background thread and writes the shared fields
     * verses, highlightKeys and favoriteIds. onPostExecute runs on the main thread and builds the
     * adapter from them.
     */
    private class LoadChapterTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                verses = BibleQueries.getVerses(getContentResolver(), bookId, chapter, bibleVersion);

                // Treats the chapter's verse ids as one consecutive run. A first id of 1001 with
                // 31 verses gives end 1031. An empty result throws here and is caught below.
                int start = verses.get(0).id;
                int end = start + (verses.size() - 1);

                List<Integer> bookmarkIds = getBookmarkIds(start, end);
                highlightKeys = getHighlightKeys(start, end);
                favoriteIds = getFavoriteIds(start, end);

                // A stored id maps to a list position by subtracting the first id, so id 1005 goes
                // to position 4. The equality check marks the verse only when the verse at that
                // position really has that id.
                for (int fId : favoriteIds) {
                    int pos = fId - start;
                    if (verses.get(pos).getId().equals(fId)) {
                        verses.get(pos).setFavorited(true);
                    }
                }


                // Each bookmark id in range is fetched in full. Because a bookmark's id is its
                // verse id, the same subtraction finds its row.
                if (bookmarkIds.size() > 0) {

                    Bookmark currentBookmark;
                    for (int bookmarkId : bookmarkIds) {

                        currentBookmark = bookmarkStore.getBookmark(bookmarkId);

                        int pos = (bookmarkId - start);
                        if (verses.get(pos).getId().equals(bookmarkId)) {

                            verses.get(pos).setBookmark(currentBookmark);
                        }

                    }
                }


                // Each highlight key is loaded from the store, and its vid minus start gives the
                // row that receives the highlight.
                if (highlightKeys.size() > 0) {
                    for (String highlightId : highlightKeys) {

                        VerseNote vNote = new HighlightDatabase(getBaseContext()).getHighlight(highlightId);
                        int pos = vNote.getVid() - start;
                        if (verses.get(pos).getId().equals(vNote.getVid())) {

                            verses.get(pos).setHighlight(vNote);
                        }

                    }
                }
            } catch (Exception e) {
                // Any failure, such as an empty chapter or a position outside the list, is only
                // printed. The task still returns and setupRecycler runs with whatever the fields
                // hold.
                e.printStackTrace();
            }
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Back on the main thread, where views may be touched.
            setupRecycler();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chapters_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        // Each case starts a screen or toggles night mode and then falls through to the superclass
        // result. CLEAR_TOP brings an existing instance of the target activity to the front
        // instead of stacking a new one.
        switch (item.getItemId()) {
            case R.id.nightmode:
                toggleNightMode();
                break;
            case R.id.action_search_verse:
                Intent search = new Intent(this, SearchResultsActivity.class);
                search.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(search);
                break;

            case R.id.bible_versions:

                intent = new Intent(this, VersionManager.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                break;

            case R.id.chap_upgrade:

                intent = new Intent(this, AdManagement.class);

                startActivity(intent);
                break;

        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the touched view's description and reports a click. Returning false lets the touch
     * continue to normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Toast.makeText(this, v.toString(), Toast.LENGTH_SHORT).show();
        v.performClick();
        return false;
    }


    /**
     * Copies the plain share text of the current selection. Texts of 3000 characters or more are
     * refused with a message. The selection is not cleared either way.
     */
    private void copyVersesToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        String txtVerses = buildPlainShareText();
        int textLength = txtVerses.length();


        if (textLength < 3000) {
            ClipData clip = ClipData.newPlainText("Verses", txtVerses);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getBaseContext(), "Copied Successfully:", Toast.LENGTH_SHORT).show();
        } else {

            Toast.makeText(this, "Content too large for Clipboard", Toast.LENGTH_SHORT).show();

        }
    }


    private String getBibleVersion() {
        return bibleVersion;
    }

    private String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * A random UUID with each '-' replaced by 'k', so the id keeps its 36 characters without
     * dashes.
     */
    private String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "k");
    }

    private void setupVersionSpinner() {
        // Only versions the helper reports as active are offered. The saved version is looked up
        // among them by exact match.
        BibleDatabaseHelper helper = new BibleDatabaseHelper(this);

        List<String> versions = helper.getActiveVersionCodes();

        // If the saved version is not among the active versions, idx ends at the list size, which
        // is outside the spinner's range, and the first version is selected instead.
        int idx = 0;
        for (String item : versions)
            if (item.equals(bibleVersion)) break;
            else idx++;

        ArrayAdapter<String> adp;
        // Night mode uses the dark item layout so the spinner text stays readable on the dark
        // background.
        if (nightMode) adp = new ArrayAdapter<>(this, R.layout.spinner_itemdark, versions);
        else adp = new ArrayAdapter<>(this, R.layout.spinner_item2, versions);

        versionSpinner.setAdapter(adp);
        versionSpinner.setSelection(idx < versions.size() ? idx : 0);
    }


    /**
     * At book 1 chapter 1 there is nothing earlier. Otherwise history is saved before the position
     * changes. Within a book the chapter steps back and the list opens at verse 1. From chapter 1
     * the previous book is fetched and its last chapter, Book.chapters, is opened.
     */
    private void previousChapter() {

        if (bookId == 1 && chapter == 1) {
            Toast.makeText(this, "Beginning", Toast.LENGTH_SHORT).show();
        } else {

            saveReadingHistory();

            if (chapter > 1) {

                chapter--;
                targetVerse = 1;
            } else {

                bookId--;
                targetVerse = 0;
                currentBook = BibleQueries.getBook(getContentResolver(), bookId);
                chapter = currentBook.chapters;
            }

            loadChapter();
        }
    }

    /**
     * The pair bookId 66, chapter 22 is treated as the end of the Bible and only shows a message.
     */
    private void nextChapter() {

        if (bookId == 66 && chapter == 22) {
            Toast.makeText(this, "This is the Last Book", Toast.LENGTH_SHORT).show();
        } else {


            // If verses are still selected, the selection toolbar text is refreshed. loadChapter
            // then turns selection mode off and the new adapter starts with no selection.
            if (verseAdapter.getSelectedCount() > 0) {

                updateSelectedItemStates();
            }

            targetVerse = 1;

            // At the book's last chapter, the move goes to chapter 1 of the next book. In both
            // branches history is saved before bookId and chapter change.
            if (chapter == currentBook.chapters) {
                saveReadingHistory();
                bookId += 1;
                chapter = 1;
                currentBook = BibleQueries.getBook(getContentResolver(), bookId);
                loadChapter();
                // Setting targetVerse after loadChapter still takes effect, because setupRecycler
                // reads it only when the background task finishes.
                targetVerse = 1;
            } else {

                saveReadingHistory();
                chapter++;
                loadChapter();
            }
        }
    }

    /**
     * The adapter owns the selection set. Callers follow this with updateSelectedItemStates so the
     * toolbar matches.
     */
    private void toggleVerseSelection(int position) {
        verseAdapter.toggleSelection(position);
    }

    /**
     * Flips each selected verse: an id already in favoriteIds is removed from the list and the
     * store, otherwise it is added to both. The adapter row is toggled and redrawn, then the
     * selection is cleared.
     */
    private void toggleFavorites() {

        List<Integer> selectedItems = verseAdapter.getSelectedItems();

        if (selectedItems.size() == 0) {
            Toast.makeText(this, "Please select at least one verse to Make Favorite.!", Toast.LENGTH_SHORT).show();
        } else {


            Verse selectedVerse;
            // Declared as Integer so favoriteIds.remove picks List.remove(Object) and removes the
            // id by value. An int would call remove(int) and treat the id as an index.
            Integer verseId;
            FavoritesManager manager = new FavoritesManager(this);

            for (int i : selectedItems) {

                // Selected items are adapter positions, which index straight into verses.
                selectedVerse = verses.get(i);
                verseId = selectedVerse.getId();
                if (favoriteIds.contains(verseId)) {
                    favoriteIds.remove(verseId);
                    manager.removeFavorite(verseId);
                } else {
                    favoriteIds.add(verseId);
                    manager.addFavorite(verseId);

                }

                verseAdapter.toggleFavorite(i);
                verseAdapter.refreshItem(i);


            }


            verseAdapter.clearSelection();
            updateSelectedItemStates();

        }
    }


    /**
     * Works on exactly one selected verse. It edits the verse's existing bookmark or starts a
     * fresh Bookmark, showing the comment and a color that the swatches below can change.
     */
    private void showBookmarkDialog() {

        List<Integer> selected = verseAdapter.getSelectedItems();

        if (selected.size() != 1) {
            Toast.makeText(this, "Only One verse can be bookmarked at a time", Toast.LENGTH_SHORT).show();
        } else {

            Verse selectedVerse = verses.get(selected.get(0));

            Bookmark bk = selectedVerse.getBookmark();
            if (bk == null) {
                bk = new Bookmark();
            }
            final Bookmark mark = bk;


            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Modify or Clear Bookmark");


            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.advanced_input, null);

            final AutoCompleteTextView txtComment = view.findViewById(R.id.txtcomment);
            final TextView txtColor = view.findViewById(R.id.txtbkcolor);
            // Empties only the comment. An empty comment on Save deletes an existing bookmark.
            view.findViewById(R.id.btnclear).setOnClickListener(v -> txtComment.setText(""));

            // The comment text takes the stored color as a preview. txtColor holds the color
            // string that Save writes back. When none is stored, the first swatch's color and
            // string are used.
            if (!mark.getBkcolor().equals("")) {
                txtComment.setTextColor(Color.parseColor(mark.getBkcolor()));
                txtColor.setText(mark.getBkcolor());
            } else {
                txtComment.setTextColor(Color.parseColor("#FF880E4F"));
                txtColor.setText(R.string.ff880);
            }


            // cl1
            view.findViewById(R.id.bkcl1).setOnClickListener(v -> {

                txtComment.setTextColor(Color.parseColor("#FF880E4F"));
                txtColor.setText(R.string.ff880);
            });

            // cl2
            view.findViewById(R.id.bkcl2).setOnClickListener(v -> {

                txtComment.setTextColor(Color.parseColor("#009688"));
                txtColor.setText(R.string.ff96);
            });

            // cl3
            view.findViewById(R.id.bkcl3).setOnClickListener(v -> {
                txtColor.setText(R.string.ef6chj);
                txtComment.setTextColor(Color.parseColor("#EF6C00"));
            });
            // cl4
            view.findViewById(R.id.bkcl4).setOnClickListener(v -> {
                txtColor.setText(R.string.trtdsy);
                txtComment.setTextColor(Color.parseColor("#0D239B"));
            });
            // cl5
            view.findViewById(R.id.bkcl5).setOnClickListener(v -> {
                txtColor.setText(R.string.trs_ded);
                txtComment.setTextColor(Color.parseColor("#7C0891"));
            });


            txtComment.setText(mark.getComment());

            alert.setView(view);

            // Nothing is written when locked. A non-zero bkmkid means the bookmark already exists:
            // a non-empty comment updates it with a new timestamp, color and the "NotSynchronized"
            // flag, and an empty comment deletes it. For a new bookmark only a non-empty comment
            // inserts one, and an empty comment writes nothing.
            alert.setPositiveButton("Save", (dialog, whichButton) -> {

                if (!isLocked()) {
                    String commentStr = txtComment.getText().toString().trim();

                    if (mark.getBkmkid() != 0) {
                        boolean emptyComment = "".equals(commentStr);

                        mark.setComment(commentStr);
                        if (!emptyComment) {

                            mark.setDatemodified(currentTimestamp());
                            mark.setBkcolor(txtColor.getText().toString());

                            verseAdapter.setBookmark(selected.get(0), mark);
                            verseAdapter.refreshItem(selected.get(0));
                            mark.setSynced("NotSynchronized");
                            bookmarkStore.updateBookmark(mark, mark.getBkmkid());
                        } else {
                            bookmarkStore.deleteBookmark(mark.getBkmkid());
                            // The adapter still receives the bookmark object, now with an empty
                            // comment, so the row redraws without the old comment.
                            verseAdapter.setBookmark(selected.get(0), mark);
                            verseAdapter.refreshItem(selected.get(0));
                        }
                    } else {
                        if (!"".equals(commentStr)) {
                            mark.setSynced("NotSynchronized");
                            mark.setUniquekey("");
                            mark.setDatemodified(currentTimestamp());
                            // The bookmark's id is the verse id. LoadChapterTask relies on this to
                            // find the row by subtracting the chapter's first id.
                            mark.setBkmkid(selectedVerse.getId());
                            mark.setComment(commentStr);
                            mark.setBkcolor(txtColor.getText().toString());
                            bookmarkStore.insertBookmark(mark);
                            verseAdapter.setBookmark(selected.get(0), mark);
                            verseAdapter.refreshItem(selected.get(0));
                        }
                    }

                    // Each Save outcome that passes the lock ends in reading mode.
                    verseAdapter.clearSelection();
                    updateSelectedItemStates();

                    dialog.dismiss();
                } else {
                    showLockedDialog("Bookmark is Locked");
                }
            });
            alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());

            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * Sends the plain share text to ShareImage as the "Verses" extra.
     */
    private void shareAsImage() {

        Intent intent = new Intent(this, ShareImage.class);
        intent.putExtra("Verses", buildPlainShareText());
        startActivity(intent);
    }

    /**
     * Both text forms are built before the user chooses a target. With fewer than 5 verses
     * selected an image option is offered and the first option is tied to one app package; with 5
     * or more only two text options appear. Options are matched by their label text, so labels and
     * case strings must change together.
     */
    private void showShareDialog() {

        String plainText = buildPlainShareText();
        String markdownText = buildMarkdownShareText();

        if (TextUtils.isEmpty(plainText)) {
            Toast.makeText(this, "Please select at least one verse to share.", Toast.LENGTH_SHORT).show();
        } else {

            AlertDialog.Builder opts;
            if (verseAdapter.getSelectedCount() < 5) {
                final String[] shareOptions = {"1. WhatsApp", "2. Others", "3. Share As Image"};
                opts = new AlertDialog.Builder(this);
                opts.setTitle("Share To");

                opts.setItems(shareOptions, (dialog, which) -> {
                    String selectedOption = shareOptions[which].trim();
                    Intent share;

                    switch (selectedOption) {
                        case "1. WhatsApp":
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            // Limits the send intent to one app package. The text sent is the
                            // markdown-style form.
                            share.setPackage("com.whatsapp");
                            share.putExtra(Intent.EXTRA_SUBJECT, "Verses");
                            // shareFooter is empty unless isLocked was true when the activity was
                            // created.
                            share.putExtra(Intent.EXTRA_TEXT, markdownText + "\n\n" + shareFooter);
                            startActivity(Intent.createChooser(share, "Share on WhatsApp"));
                            break;

                        case "2. Others":

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_SUBJECT, "");
                            share.putExtra(Intent.EXTRA_TEXT, plainText + "\n\n" + shareFooter);
                            startActivity(Intent.createChooser(share, "Share selected verses"));

                            break;

                        default:
                            shareAsImage();
                    }
                });

            } else {
                final String[] shareOptions = {"1. WhatsApp", "2. Others"};
                opts = new AlertDialog.Builder(this);
                opts.setTitle("Share to");

                opts.setItems(shareOptions, (dialog, which) -> {
                    Intent share;

                    String selectedOption = shareOptions[which].trim();
                    if ("1. WhatsApp".equals(selectedOption)) {
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, "");
                        share.putExtra(Intent.EXTRA_TEXT, markdownText + "\n\n" + shareFooter);
                    } else {
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, "");
                        share.putExtra(Intent.EXTRA_TEXT, plainText + "\n\n" + shareFooter);
                    }
                    startActivity(Intent.createChooser(share, "Share selected verses"));
                });
            }
            opts.show();
        }
    }


    /**
     * Works on exactly one verse. The dialog shows the verse text, stored highlights included, and
     * lets the user color selected ranges before saving them as HTML.
     */
    private void showHighlightDialog() {

        List<Integer> selected = verseAdapter.getSelectedItems();
        if (selected.size() != 1) {
            Toast.makeText(this, "Only One Verse at a time", Toast.LENGTH_SHORT).show();

        } else {


            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Highlight Parts of Verse");


            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.highligh_verse, null);

            final TextView txtBook = view.findViewById(R.id.htbook);
            final TextView txtEdit = view.findViewById(R.id.txtedt);

            int verseId = verses.get(selected.get(0)).id;
            // Rows can show a different version than the activity's, so highlights are stored per
            // version. The key is the verse id followed by the version code, for example "1005"
            // then the code.
            String rowVersion = verseAdapter.getVersionAt(selected.get(0));


            String highlightKey = verseId + rowVersion;

            HighlightDatabase store = new HighlightDatabase(getApplicationContext());
            final VerseNote vNote = store.getHighlight(highlightKey);

            // Fetched in the row's version. It gives the plain starting text and the text the
            // clear button restores.
            Verse verse = BibleQueries.getVerseBySelection(getBaseContext().getContentResolver(), verseId, rowVersion);

            boolean isHighlighted;

            // An empty stored text means no highlight exists for this key. isHighlighted decides
            // whether Save updates or deletes, or else inserts.
            if (vNote.getVerseText().equals("")) {
                txtEdit.setText(verse.getLang1());
                isHighlighted = false;
            } else {
                // The stored HTML is turned back into spans after fixSpanColors rewrites some
                // rgb() styles into hex colors.
                txtEdit.setText(HtmlCompat.fromHtml(this, fixSpanColors(vNote.getVerseText()), 0));
                isHighlighted = true;
            }


            // Each color button copies the current text, keeping earlier spans, and adds one
            // background span over the current selection before putting the text back.
            view.findViewById(R.id.htcl1).setOnClickListener(v -> {

                int startSelection = txtEdit.getSelectionStart();
                int endSelection = txtEdit.getSelectionEnd();
                Spannable spannable = new SpannableString(txtEdit.getText());
                BackgroundColorSpan span;
                span = new BackgroundColorSpan(Color.parseColor("#A2F567"));
                spannable.setSpan(span, startSelection, endSelection, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                //now set the spannable to TextView
                txtEdit.setText(spannable, TextView.BufferType.SPANNABLE);
            });
            // The span flags differ between buttons. INCLUSIVE and EXCLUSIVE decide whether text
            // inserted at a span's start or end takes the span.
            view.findViewById(R.id.htcl2).setOnClickListener(v -> {

                int startSelection = txtEdit.getSelectionStart();
                int endSelection = txtEdit.getSelectionEnd();
                Spannable spannable = new SpannableString(txtEdit.getText());
                BackgroundColorSpan span;
                span = new BackgroundColorSpan(Color.parseColor("#37C705"));
                spannable.setSpan(span, startSelection, endSelection, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                //now set the spannable to TextView
                txtEdit.setText(spannable, TextView.BufferType.SPANNABLE);
            });
            view.findViewById(R.id.htcl3).setOnClickListener(v -> {

                int startSelection = txtEdit.getSelectionStart();
                int endSelection = txtEdit.getSelectionEnd();
                Spannable spannable = new SpannableString(txtEdit.getText());
                BackgroundColorSpan span;
                span = new BackgroundColorSpan(Color.parseColor("#00cdff"));
                spannable.setSpan(span, startSelection, endSelection, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //now set the spannable to TextView
                txtEdit.setText(spannable, TextView.BufferType.SPANNABLE);
            });

            view.findViewById(R.id.htcl4).setOnClickListener(v -> {

                int startSelection = txtEdit.getSelectionStart();
                int endSelection = txtEdit.getSelectionEnd();
                Spannable spannable = new SpannableString(txtEdit.getText());
                BackgroundColorSpan span;
                span = new BackgroundColorSpan(Color.parseColor("#ff00bc"));
                spannable.setSpan(span, startSelection, endSelection, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //now set the spannable to TextView
                txtEdit.setText(spannable, TextView.BufferType.SPANNABLE);
            });

            view.findViewById(R.id.htcl5).setOnClickListener(v -> {

                int startSelection = txtEdit.getSelectionStart();
                int endSelection = txtEdit.getSelectionEnd();
                Spannable spannable = new SpannableString(txtEdit.getText());
                BackgroundColorSpan span;
                span = new BackgroundColorSpan(Color.parseColor("#bfff00"));
                spannable.setSpan(span, startSelection, endSelection, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //now set the spannable to TextView
                txtEdit.setText(spannable, TextView.BufferType.SPANNABLE);
            });


            // Restores the plain verse text, which drops every span. Saving then deletes an
            // existing highlight.
            view.findViewById(R.id.htclear).setOnClickListener(v -> txtEdit.setText(verse.getLang1()));


            // Reads as the book name, then the chapter, " : " and the verse number.
            txtBook.setText(currentBook.name + " " + chapter + " : " + verse.number);
            alert.setView(view);


            // The text is converted to HTML and trailing "<br>" tags are removed four characters
            // at a time, so "…</span><br><br>" ends at "</span>".
            alert.setPositiveButton("Save", (dialog, whichButton) -> {

                SpannableString content = (SpannableString) txtEdit.getText();

                if (!isLocked()) {

                    String editedText = HtmlCompat.toHtml(this, content, 0);


                    while (editedText.endsWith("<br>")) {
                        editedText = editedText.substring(0, editedText.length() - 4);

                    }

                    // Four outcomes. Stored and still containing "span" means update. Stored with
                    // every color cleared means delete. New with spans means insert under the
                    // id+version key. New without spans writes nothing. Saving is skipped when
                    // locked.
                    if (isHighlighted) {
                        if (editedText.contains("span")) {
                            vNote.setVerseText(editedText);
                            store.updateHighlightText(vNote, highlightKey);
                        } else {
                            vNote.setVerseText("");
                            store.deleteHighlight(highlightKey);
                        }
                    } else {
                        if (editedText.contains("span")) {
                            vNote.setVid(verseId);
                            vNote.setBibleVersion(rowVersion);
                            vNote.setHid(verseId + rowVersion);
                            vNote.setSynced("NotSynchronized");
                            vNote.setVerseText(editedText);
                            store.insertHighlight(vNote);
                        }
                    }


                    // The adapter receives the note in each unlocked case, including an emptied
                    // one, so the row redraws to match the store.
                    verseAdapter.setHighlight(selected.get(0), vNote);
                    verseAdapter.refreshItem(selected.get(0));
                    verseAdapter.clearSelection();
                    updateSelectedItemStates();
                } else {
                    showLockedDialog("Highlight is Locked");
                }
            });
            alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());

            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * Called from the background task. Highlights are filtered by the activity's version as well
     * as by the id range.
     */
    private List<String> getHighlightKeys(int startId, int endId) {
        HighlightDatabase store = new HighlightDatabase(this);
        return store.getHighlightIdsInRange(startId, endId, bibleVersion);
    }

    /**
     * Favorites are looked up by verse id range only, with no version.
     */
    private List<Integer> getFavoriteIds(int startId, int endId) {

        FavoritesManager store = new FavoritesManager(this);
        return store.getFavorites(startId, endId);
    }

    /**
     * Bookmarks are also found by id range only, since their ids are verse ids.
     */
    private List<Integer> getBookmarkIds(int startId, int endId) {

        return bookmarkStore.getBookmarkIdsInRange(startId, endId);
    }


    @Override
    public boolean onVerseSelected(int position) {
        toggleVerseSelection(position);
        updateSelectedItemStates();
        return true;
    }

    @Override
    public void onVerseTapped(int position) {

        if (verseAdapter.getSelectedCount() > 0) {

            toggleVerseSelection(position);
            updateSelectedItemStates();
        }
    }

    private void toggleNightMode() {

        // The new mode is saved, then the activity restarts on the current chapter, because colors
        // are applied only during creation.
        nightMode = !nightMode;
        preferences.setNightMode(nightMode);
        finish();

        // The extras overwrite book and chapter on the original intent, so the restart lands on
        // the current chapter. The verse extra keeps its original value.
        startActivity(getIntent().putExtra("ChapterActivity.book_id", bookId).putExtra("ChapterActivity.chapter", chapter));
    }

    /**
     * Builds a new adapter for every load, so selection, font and per-row version state start
     * fresh.
     */
    private void setupRecycler() {
        verseList.setHasFixedSize(true);
        LinearLayoutManager mngr = new LinearLayoutManager(this);
        verseList.setLayoutManager(mngr);

        // Only the first load seeds currentVerseId with the first verse's id and writes the first
        // history entry. Later loads leave currentVerseId as it is.
        if (sessionId.equals("")) {
            currentVerseId = verses.get(0).id;
            saveReadingHistory();
        }


        // Font type 4 builds the adapter with false and no typeface. Every other type passes the
        // loaded typeface.
        int fontType = preferences.getVerseFont();
        if (fontType == 4) {
            verseAdapter = new VerseAdapter(this, verses, this, bookId, chapter, bibleVersion, false, null);
        } else {
            Typeface typeface = getFontTypeface(fontType);

            verseAdapter = new VerseAdapter(this, verses, this,
                    bookId, chapter, bibleVersion, true, typeface);
        }


        verseAdapter.setHasStableIds(true);
        verseList.setAdapter(verseAdapter);
        // targetVerse 1 scrolls to position 0, the top of the list.
        verseList.scrollToPosition(targetVerse - 1);
        progressBar.setVisibility(View.GONE);

        // With the new adapter nothing is selected, so this returns the toolbar to reading mode.
        updateSelectedItemStates();
        // A new ItemTouchHelper is attached on every chapter load, in place of the one before.
        attachSwipeActions();
    }

    /**
     * Rows can be swiped left or right but not dragged, since onMove returns false.
     */
    private void attachSwipeActions() {

        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // While swiping, the row is shifted by dX and an accent rectangle is drawn in the
                // space it leaves. A right swipe of dX 120 fills from x 0 to left + 120. A left
                // swipe fills from left + dX to the right edge.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;

                    viewHolder.itemView.setTranslationX(dX);
                    ColorDrawable background = new ColorDrawable();
                    background.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                    if (dX > 0) {
                        background.setBounds(0, itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());
                    } else {
                        background.setBounds(itemView.getLeft() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    }
                    background.draw(canvas);
                } else {
                    super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // A left swipe passes 1 to cycleVersion. A right swipe passes 0. A locked left
                // swipe shows the lock dialog and is then handled like a right swipe.
                int adapterPosition = viewHolder.getAdapterPosition();

                switch (swipeDir) {
                    case ItemTouchHelper.LEFT:
                        if (!isLocked()) {
                            verseAdapter.cycleVersion(adapterPosition, 1);
                        } else {
                            showLockedDialog("Swipe is Locked");
                            verseAdapter.cycleVersion(adapterPosition, 0);
                        }

                        break;
                    case ItemTouchHelper.RIGHT:
                        verseAdapter.cycleVersion(adapterPosition, 0);
                        break;
                }
            }
        };

        // Detaching the old helper first keeps two helpers from reacting to the same list.
        if (swipeHelper != null) swipeHelper.attachToRecyclerView(null);
        swipeHelper = new ItemTouchHelper(callback);
        swipeHelper.attachToRecyclerView(verseList);


    }

    private void showFontDialog() {

        // Reads the list's current adapter, so the dialog needs a finished chapter load.
        VerseAdapter va = (VerseAdapter) verseList.getAdapter();
        AppPrefs prefs = new AppPrefs(getBaseContext());
        int fontSize = prefs.getVerseFontSize();
        int fontType = prefs.getVerseFont();


        // The radio buttons update the adapter's font type and the OK button saves it.
        va.setFontType(fontType);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Change Font Size");

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.change_font, null);

        SeekBar seekBar = view.findViewById(R.id.change_font_seekbar);
        final TextView txtSample = view.findViewById(R.id.txtsample);
        RadioButton deliusButton = view.findViewById(R.id.rdfont1);
        RadioButton openSansButton = view.findViewById(R.id.rdfont2);
        RadioButton courgetteButton = view.findViewById(R.id.rdfont3);
        final RadioButton nunitoButton = view.findViewById(R.id.rdfont4);
        RadioButton slabButton = view.findViewById(R.id.rdfont5);

        // The bar runs 0 to 14 and size is progress + 12, giving sizes 12 to 26. A saved size of
        // 18 starts the bar at 6.
        seekBar.setMax((30 - 16));

        int progress = fontSize - 12;
        seekBar.setProgress(progress);

        // Same mapping as getFontTypeface: types 1 to 4 have their own button, and any other value
        // checks the slab button.
        switch (fontType) {
            case 1:
                deliusButton.setChecked(true);
                break;
            case 2:
                openSansButton.setChecked(true);
                break;
            case 3:
                courgetteButton.setChecked(true);
                break;
            case 4:
                nunitoButton.setChecked(true);
                break;
            default:
                slabButton.setChecked(true);
                break;
        }


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // Only the sample text is resized while sliding. Nothing is saved until OK.
                txtSample.setTextSize(progress + 12);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });

        deliusButton.setOnClickListener(v -> {
            txtSample.setTypeface(getFontTypeface(1));
            va.setFontType(1);
        });

        openSansButton.setOnClickListener(v -> {

            txtSample.setTypeface(getFontTypeface(2));
            va.setFontType(2);
        });

        courgetteButton.setOnClickListener(v -> {
            txtSample.setTypeface(getFontTypeface(3));
            va.setFontType(3);
        });

        nunitoButton.setOnClickListener(v -> {
            txtSample.setTypeface(getFontTypeface(4));
            va.setFontType(4);
        });

        slabButton.setOnClickListener(v -> {
            txtSample.setTypeface(getFontTypeface(5));
            va.setFontType(5);
        });


        alert.setView(view);

        alert.setPositiveButton("OK", (dialog, whichButton) -> {


            // Saves the size and the font type last written to the adapter, then reloads so a new
            // adapter is built with them.
            prefs.setVerseFontSize(seekBar.getProgress() + 12);
            prefs.setVerseFont(va.getFontType());


            loadChapter();

        });

        alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Maps types 1 to 4 to their font resources and any other value to the slab font, loaded
     * through ResourcesCompat.
     */
    private Typeface getFontTypeface(int fontType) {

        int fontResource;

        switch (fontType) {
            case 1:
                fontResource = R.font.delius_reg;
                break;
            case 2:
                fontResource = R.font.opensans_reg;
                break;
            case 3:
                fontResource = R.font.couregette_reg;
                break;
            case 4:
                fontResource = R.font.nunito_reg;
                break;
            default:
                fontResource = R.font.slabreg;

        }
        return ResourcesCompat.getFont(this, fontResource);
    }


    /**
     * Builds the HTML form of the selection and hands it to NoteListAdapter together with every
     * stored note. Whatever happens when a note is picked is handled by that adapter. Either
     * button clears the selection and returns to reading mode.
     */
    private void showNoteChooser() {

        String toShare = buildHtmlShareText();


        AlertDialog.Builder opts = new AlertDialog.Builder(this);
        opts.setTitle("Choose a Note");
        opts.setIcon(R.drawable.ic_playlist_add_black_24dp);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_list, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        RecyclerView noteList = view.findViewById(R.id.mylist);


        NoteDatabaseHelper noteStore = new NoteDatabaseHelper(getBaseContext());
        List<Note> notes = noteStore.getAllNotes();
        NoteListAdapter noteAdapter = new NoteListAdapter(this, toShare, notes);
        noteList.setLayoutManager(layoutManager);
        noteList.setAdapter(noteAdapter);


        opts.setCancelable(false);
        opts.setView(view);
        opts.setPositiveButton("OK", (dialog, which) -> {

            verseAdapter.clearSelection();
            updateSelectedItemStates();
            dialog.dismiss();
        });

        opts.setNegativeButton("Cancel", (dialog, which) -> {

            verseAdapter.clearSelection();
            updateSelectedItemStates();
            dialog.dismiss();
        });
        opts.show();
    }

    private void openNotes() {
        startActivity(new Intent(this, NotesActivity.class));
    }

    private void openHistory() {

        Intent history = new Intent(this, HistoryActivity.class);
        history.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(history);
    }

    /**
     * Rewrites four fixed rgb() background styles into single-quoted hex styles, each rgb triple
     * into its hex form, and leaves every other span unchanged.
     */
    private String fixSpanColors(String text) {

        String txt1 = text.replace("<span style=\"background-color: rgb(17, 122, 101);\"", " <span style='background-color:  #117a65   ;' ");
        String txt2 = txt1.replace("<span style=\"background-color: rgb(0, 151, 167);\"", "  <span style='background-color:#0097a7;' ");
        String txt3 = txt2.replace("<span style=\"background-color: rgb(108, 52, 131);\"", "  <span style='background-color:#6c3483 ;' ");
        return txt3.replace("<span style=\"background-color: rgb(255, 160, 0);\"", " <span style='background-color:#ffa000 ;' ");
    }

    private void loadSavedVersion() {
        bibleVersion = preferences.getCurVersion();
    }

    @Override
    public void onBackPressed() {

        // Back first clears a selection, then shows a pending ad dialog, and only then saves
        // history and leaves with a slide animation.
        if (verseAdapter.getSelectedCount() > 0) {
            verseAdapter.clearSelection();
            updateSelectedItemStates();

        } else if (adPending) {
            showAdDialog();
        } else {
            saveReadingHistory();
            super.onBackPressed();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    private void openAdManagement() {

        startActivity(new Intent(getBaseContext(), AdManagement.class));
    }

    /**
     * Marks the upgrade notice as shown and clears adPending before the dialog appears, so the
     * next back press leaves. Status is written as "Free" when the dialog is built and again on
     * "Learn More".
     */
    private void showAdDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);


        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_ad_dialog, null);

        TextView txttitle = view.findViewById(R.id.txtitle);
        TextView txtbody = view.findViewById(R.id.txtbody);
        txttitle.setText(R.string.important_note);
        txtbody.setText(R.string.ads2moro);

        alert.setView(view);

        preferences.setUpgradeShown(true);
        adPending = false;

        alert.setPositiveButton("Learn More", (dialog, whichButton) -> {

            startActivity(new Intent(getBaseContext(), AdManagement.class));
            preferences.setStatus("Free");

        });
        alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());
        preferences.setStatus("Free");
        alert.show();
    }

    private void openEarnPoints() {

        Intent epoints = new Intent(this, EarnPoints.class);
        startActivity(epoints);

    }

    /**
     * Offers the upgrade, earn-points and learn-more links under the given title. Showing it also
     * marks the upgrade notice as shown, so later isLocked calls go on to the points check.
     */
    private void showLockedDialog(String title) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.locked_feature, null);

        TextView txttitle = view.findViewById(R.id.txtitle);

        TextView txtUpgrade = view.findViewById(R.id.txt_pay_premium);
        TextView txtWatch = view.findViewById(R.id.txtwatch_ad);
        TextView txtLearnmore = view.findViewById(R.id.txt_learn_more);

        txtUpgrade.setOnClickListener(v -> openAdManagement());

        txtWatch.setOnClickListener(view1 -> openEarnPoints());

        txtLearnmore.setOnClickListener(view12 -> openAdManagement());

        txttitle.setText(title);

        alert.setView(view);
        preferences.setUpgradeShown(true);
        adPending = false;


        alert.setPositiveButton("Ok", (dialog, whichButton) -> dialog.dismiss());
        alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());
        alert.show();

    }

    // ---------- User Status / Points ----------

    // Free users past day 6 are locked below 1000 points once the upgrade notice was shown;
    // until then the notice is only flagged as pending
    private boolean isLocked() {
        if (preferences.getStatus().equals("Free")) {

            Long now = System.currentTimeMillis();
            Long installDate = preferences.getDateInstalled();
            long millis = now - installDate;
            // Whole days since install, using 86400000 milliseconds per day and integer division,
            // so 6.9 days counts as 6.
            int days = (int) (millis / 86400000);


            if (days > 5) {
                // On day 6 the method returns false either way; only the unshown-notice case sets
                // adPending.
                if (days == 6) {
                    if (!preferences.isUpgradeShown()) {
                        adPending = true;
                    } else {
                        return false;
                    }
                } else {
                    // From day 7 on, a free user is locked only after the notice has been shown
                    // and while their points are below 1000. Before the notice, the method only
                    // sets adPending. Points are milliseconds of premium time that run down from
                    // the base date (EarnPoints deducts them only when opened), so the time
                    // passed since then counts against them here too.
                    if (preferences.isUpgradeShown()) {
                        // For example, 5000 points with 3000 ms passed since the base date leaves
                        // 2000, which is not below 1000, so the user is not locked.
                        return preferences.getVerseUserPoints() - (now - preferences.getBaseDate()) < 1000;
                    } else {
                        adPending = true;
                    }
                }
            }
        }
        return false;
    }

    // ---------- History ----------

    private void saveReadingHistory() {

        try {

            if (currentVerseId != 0) {

                if (lastSavedChapter != bookId * 1000 + chapter) {
                    final String sId = newSessionId();
                    Highlight userHistory = new Highlight(sId, currentVerseId, currentTimestamp());
                    HistoryDatabase historyStore = new HistoryDatabase(this);
                    historyStore.addEntry(userHistory);

                    sessionId = sId;
                    lastSavedChapter = bookId * 1000 + chapter;

                } else {
                    if (!sessionId.equals("")) {
                        Highlight entry = new Highlight(sessionId, currentVerseId, currentTimestamp());
                        HistoryDatabase historyStore = new HistoryDatabase(this);
                        historyStore.updateEntry(entry, sessionId);
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    // ---------- Sharing ----------

    private void appendAppFooter() {
        // Decided once at creation. The footer is appended to the plain and markdown share texts
        // only when isLocked was true then.
        if (isLocked()) {
            shareFooter = "\n _ReaderApp_ \nhttps://share.example/app";
        }
    }


    /**
     * Labels each selected row with its position + 1, so position 4 becomes "[vs: 5]". When the
     * adapter's version index list is empty, the header carries the activity's version and text
     * comes from the loaded verses. Otherwise each verse is queried again in its row's version and
     * labeled with it. trim drops the trailing blank lines.
     */
    private String buildPlainShareText() {
        StringBuilder sb = new StringBuilder();
        List<Integer> selected = verseAdapter.getSelectedItems();
        int versionCount = verseAdapter.getVersionIndexes().size();

        if (versionCount == 0) {

            sb.append(currentBook.name)
                    .append(" ")
                    .append(chapter)
                    .append(" [")
                    .append(getBibleVersion())
                    .append("]")
                    .append("\n\n");

            for (int i : selected) {
                sb.append("[vs: ")
                        .append(i + 1)
                        .append("]")
                        .append("  ")
                        .append(verses.get(i).getLang1()).append("\n\n");
            }

        } else {

            sb.append(currentBook.name)
                    .append(" ")
                    .append(chapter)
                    .append("\n");


            String rowVersion;
            Verse rowVerse;
            for (int i : selected) {
                rowVersion = verseAdapter.getVersionAt(i);

                rowVerse = verses.get(i);

                rowVerse = BibleQueries.getVerseBySelection(getContentResolver(), rowVerse.id, rowVersion);
                sb.append("[vs: ").append(i + 1).append("]")
                        .append(" - ")
                        .append("[").append(rowVersion).append("]")
                        .append("  ")
                        .append(rowVerse.getLang1())
                        .append("\n\n");
            }
        }
        return sb.toString().trim();

    }


    /**
     * HTML form for notes: a bold colored header, then each verse with a green bold label, each
     * verse followed by <p>. The per-row version branch queries each verse again in its own
     * version.
     */
    private String buildHtmlShareText() {

        StringBuilder sb = new StringBuilder();


        List<Integer> selected = verseAdapter.getSelectedItems();
        int versionCount = verseAdapter.getVersionIndexes().size();

        sb.append("<p>")
                .append("<b>")
                .append("<font color='#880e4f'>");

        if (versionCount == 0) {

            sb.append(currentBook.name)
                    .append(" ")
                    .append(chapter)
                    .append(" [")
                    .append(getBibleVersion())
                    .append("]")
                    .append("</b>")
                    .append("</font>")
                    .append("</br>");


            for (int i : selected) {

                sb.append("<font color='#025506'> <b> [vs: ")
                        .append(i + 1)
                        .append("] ")
                        .append("</b>")
                        .append(" </font>")
                        .append(verses.get(i).getLang1())
                        .append("<p>");

            }

        } else {
            sb.append(currentBook.name)
                    .append(" ")
                    .append(chapter)
                    .append("]")
                    .append("</b>")
                    .append("</font>")
                    .append("</br>");


            String rowVersion;
            Verse rowVerse;
            for (int i : selected) {
                rowVersion = verseAdapter.getVersionAt(i);

                rowVerse = verses.get(i);

                rowVerse = BibleQueries.getVerseBySelection(getContentResolver(), rowVerse.id, rowVersion);

                sb.append("<font color='#025506'> <b>")
                        .append("[vs: ")
                        .append(i + 1)
                        .append("]")
                        .append(" -")
                        .append("[")
                        .append(rowVersion)
                        .append("]")
                        .append(" ")
                        .append("</b>")
                        .append(" </font>")
                        .append(rowVerse.getLang1())
                        .append("<p>");
            }
        }
        return sb.toString().trim();

    }

    /**
     * Asterisk-marked form for the messaging share: the header and each verse label are wrapped in
     * '*', one verse per line. Rows in other versions are queried again and labeled with their
     * version.
     */
    private String buildMarkdownShareText() {
        StringBuilder sb = new StringBuilder();
        List<Integer> selected = verseAdapter.getSelectedItems();
        int versionCount = verseAdapter.getVersionIndexes().size();

        sb.append("*");

        if (versionCount == 0) {
            sb.append(currentBook.name)
                    .append(" ")
                    .append(chapter)
                    .append(" [")
                    .append(getBibleVersion())
                    .append("]")
                    .append("*")
                    .append("\n");

            for (int i : selected) {
                sb.append("\n")
                        .append("*[vs:")
                        .append(i + 1)
                        .append("]*")
                        .append(" ")
                        .append(verses.get(i).getLang1())
                        .append("\n");
            }

        } else {
            sb.append(currentBook.name)
                    .append(" ")
                    .append(chapter)
                    .append("*")
                    .append("\n");


            String rowVersion;
            Verse rowVerse;
            for (int i : selected) {
                rowVersion = verseAdapter.getVersionAt(i);

                rowVerse = verses.get(i);

                rowVerse = BibleQueries.getVerseBySelection(getContentResolver(), rowVerse.id, rowVersion);
                sb.append("*[vs: ")
                        .append(i + 1)
                        .append("]")
                        .append(" - ")
                        .append("[")
                        .append(rowVersion)
                        .append("]*")
                        .append(" ")
                        .append(rowVerse.getLang1())
                        .append("\n");
            }
        }
        return sb.toString().trim();
    }
}
