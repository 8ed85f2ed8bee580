/*
 * Runs verse searches and lets the user act on the hits. The user types a query of at least three
 * characters and picks a translation, a match mode and a book scope (optionally a hand-picked set
 * of books), and startSearch passes these to a VerseSearchTask. onResults then receives the verses
 * and shows them through a SearchResultsAdapter. Long presses and taps build a selection that
 * drives the bottom bar's share, copy and select-all actions. The spinner handlers write the
 * static query, mode, scope and id fields that startSearch later reads, and onCreate must bind
 * views and load books before anything uses them.
 */
package com.obsavan.smartbibleNiv.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.adapters.SearchResultsAdapter;
import com.obsavan.smartbibleNiv.adapters.VerseCloudAdapter2;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.preferences.VerseSearchTask;
import com.obsavan.smartbibleNiv.providers.BibleDatabaseHelper;
import com.obsavan.smartbibleNiv.providers.BibleQueries;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        VerseSearchTask.ResultListener, SearchResultsAdapter.SearchResultViewHolder.ResultListener, View.OnTouchListener

{
	private SearchResultsAdapter resultsAdapter;
	private TextView resultsText;
	private BottomNavigationView bottomNav;
	private AutoCompleteTextView searchInput;
	Spinner translationSpinner, matchSpinner, scopeSpinner;
	private LinearLayout advancedControls;
	private AlertDialog progressDialog;
	ImageView toggleButton;
	private List<Book> books = null;
	/**
	 * Book id to book name, used to label copied or shared verses and as the title passed to
	 * ChapterActivity.
	 */
	private SparseArray<String> bookNames;
	/**
	 * Latest search results; adapter positions index directly into this list.
	 */
	private List<Verse> verses;
	/**
	 * Static, so these outlive this activity and are shared by every instance; the spinner
	 * handlers overwrite them on each selection.
	 */
	private static String searchQuery = "";
	private static int matchMode = 1, bookScope = 0;
	/**
	 * Null for the fixed scopes, an empty array for a custom scope before any book is picked.
	 */
	private static int[] selectedBookIds;
	private ListView booklist;
	private String selectedTranslation;

	/**
	 * Scope values equal their positions in the scope spinner list, but the match values do not
	 * follow the match spinner order, so applyMatchMode maps by label text instead.
	 */
	final static int ALL_BOOK = 0, OLD_TESTAMENT = 1, NEW_TESTAMENT = 2, CUSTOM_LIST = 3,
			EXACT_PHRASE = 0, ANY_WORD = 2, ALL_WORD = 1;

	/**
	 * Picker positions map to books by index because the picker's adapter is built on this same
	 * books list; checking positions 0 and 2 yields the ids of books.get(0) and books.get(2).
	 */
	private int[] collectSelectedBookIds() {
		List<Integer> ids = new ArrayList<>();
		SparseBooleanArray positions = booklist.getCheckedItemPositions();
		for (int i = 0; i < positions.size(); i++) {
			// unchecked positions stay in the array with a false value
			if (positions.valueAt(i)) {
				Book book = books.get(positions.keyAt(i));
				ids.add(book.id);
			}
		}
		int[] array = new int[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			array[i] = ids.get(i);
		}
		selectedBookIds = array;
		return array;
	}

	/**
	 * isShown is false when the panel or any ancestor is hidden; the arrow points down while the
	 * panel is collapsed and up while it is open.
	 */
	private void toggleAdvancedControls() {

		if (advancedControls.isShown()) {
			toggleButton.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);

			advancedControls.setVisibility(View.GONE);
		} else {

			toggleButton.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
			advancedControls.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Set up the spinner selectors and Adapters for populating the dropdown
	 * lists
	 */
	private void setupSpinners() {
		// Loaded here because buildBookNameMap, the book picker and the results adapter all read
		// this list.
		books = BibleQueries.getBooks(getContentResolver());
		selectedTranslation = getDefaultTranslation();
		BibleDatabaseHelper helper = new BibleDatabaseHelper(SearchResultsActivity.this);
		List<String> versions = helper.getActiveVersionCodes();
		List<String> booksScopeList = new ArrayList<>();
		booksScopeList.add("All Books");
		booksScopeList.add("Old Testament");
		booksScopeList.add("New Testament");
		booksScopeList.add("Select Books");
		List<String> matchingList = new ArrayList<>();
		matchingList.add("All Words");
		matchingList.add("Any Words");
		matchingList.add("Exact Phrase");
		ArrayAdapter<String> scopeAdapter = new ArrayAdapter<>(this,
				R.layout.spinner_item, booksScopeList);
		scopeSpinner.setAdapter(scopeAdapter);
		ArrayAdapter<String> translationAdapter = new ArrayAdapter<>(this,
				R.layout.spinner_item, versions);
		translationSpinner.setAdapter(translationAdapter);
		ArrayAdapter<String> matchAdapter = new ArrayAdapter<>(this,
				R.layout.spinner_item, matchingList);
		matchSpinner.setAdapter(matchAdapter);
		// If the saved translation is not among the active version codes, getPosition returns -1
		// and the first version is selected.
		int spinnerPosition = translationAdapter.getPosition(getDefaultTranslation());
		translationSpinner.setSelection(Math.max(spinnerPosition, 0));
	}

	private void bindViews() {
		resultsText = findViewById(R.id.txtrsts);
		bottomNav = findViewById(R.id.result_btmnav);
		searchInput = findViewById(R.id.txtword);
		translationSpinner = findViewById(R.id.srcspinner);
		matchSpinner = findViewById(R.id.spst);
		scopeSpinner = findViewById(R.id.spssl);
		advancedControls = findViewById(R.id.advcontrols);
		toggleButton = findViewById(R.id.tglbtn);

	}

	/**
	 * Must run after setupSpinners, which fills books; null entries are skipped.
	 */
	private void buildBookNameMap() {
		bookNames = new SparseArray<>();
		for (Book b : books) {
			if (b != null) {
				bookNames.put(b.id, b.name);
			}
		}
	}

	/**
	 * Starts the async request to search for verses based on the users input
	 * and selected search parameters
	 */
	private void startSearch() {
		// Both hiding calls clear the keyboard before the progress dialog appears.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The query is always re-read from the input, so it replaces any value set by
		// onQueryTextSubmit.
		searchQuery = searchInput.getText().toString();
		searchInput.clearFocus();
		searchInput.setError(null);
		selectedTranslation = translationSpinner.getSelectedItem().toString();
		// For example "lo" (2 characters) only marks the field with an error, while "love" starts
		// a search.
		if (searchQuery.length() < 3) {
			searchInput.setError("Too Short");
		} else {
			// The dialog stored here is dismissed in onResults.
			showProgress();
			// The current scope, match mode and selected ids come from the spinner handlers. With
			// a custom scope and no books picked yet, selectedBookIds is empty.
			new VerseSearchTask(getContentResolver(), searchQuery, bookScope,
					matchMode, selectedBookIds, selectedTranslation, this).execute();
		}
	}

	/**
	 * Builds and shows a dialog of all the books available to search
	 */
	private void showBookPicker() {

		// A new dialog and list are built on every call, so earlier check marks are not restored.
		View bookPickerView = LayoutInflater.from(this).inflate(R.layout.select_search_book,
				null);
		AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
		alertbuilder.setView(bookPickerView);
		booklist = bookPickerView.findViewById(R.id.search_selected_books_list);
		ArrayAdapter<Book> listAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_multiple_choice, this.books);
		booklist.setAdapter(listAdapter);
		booklist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		booklist.setVisibility(View.VISIBLE);
		booklist.setFastScrollEnabled(true);
		alertbuilder.setPositiveButton("Done", (dialogInterface, i) -> {
			// The chosen ids become the custom scope and are redrawn as chips.
			selectedBookIds = collectSelectedBookIds();
			if (selectedBookIds != null) {
				showSelectedBooks();
			}
			dialogInterface.cancel();
		});

		alertbuilder.show();

	}

	/**
	 * Builds a string consisting of the all selected verses
	 */
	private String buildVerseText() {
		// Each selected verse becomes "Book chapter:number " on one line and its text on the next;
		// trim drops the final newline, and no selection gives an empty string.
		StringBuilder result;
		result = new StringBuilder();
		for (int pos : resultsAdapter.getSelectedItems()) {
			result.append(bookNames.get(verses.get(pos).bookId));
			result.append(" ").append(verses.get(pos).chapter)
					.append(":").append(verses.get(pos).getNumber()).append(" ")
					.append("\n").append(verses.get(pos).getLang1()).append("\n");
		}
		return result.toString().trim();
	}

	/**
	 * Share selected verses via any of the installed sharing compatible
	 * apps
	 */


	private void shareVerses() {
		// Whether or not anything was shared, the selection is cleared and the bottom bar hidden
		// afterwards.
		String text = buildVerseText();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, "Please select at least one verse to share.",
					Toast.LENGTH_SHORT).show();
		} else {

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, "");
			share.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(share, "Share selected verses"));
		}
		resultsAdapter.clearSelection();
		updateBottomNav();

	}

	/**
	 * Rebuilds the wrapping chip row from selectedBookIds on every call, so it reflects null for
	 * fixed scopes and an empty array before books are picked.
	 */
	private void showSelectedBooks() {
		RecyclerView rc;
		rc = findViewById(R.id.rccloud);
		VerseCloudAdapter2 adapter;
		adapter = new VerseCloudAdapter2(selectedBookIds);
		final FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
		flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
		flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
		flexboxLayoutManager.setAlignItems(AlignItems.STRETCH);
		rc.setLayoutManager(flexboxLayoutManager);
		rc.setAdapter(adapter);
		rc.setHasFixedSize(true);
		rc.setItemAnimator(new DefaultItemAnimator());
	}

	private void hideBottomNav() {
		bottomNav.setVisibility(View.GONE);
	}

	private void showProgress() {
		AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
		LayoutInflater li = getLayoutInflater();
		View dialogView = li.inflate(R.layout.custom_progress, null);
		alertbuilder.setView(dialogView);
		progressDialog = alertbuilder.show();
	}

	/**
	 * Clearing before inflating keeps menu items from piling up on repeated calls; the label shows
	 * the count, e.g. "3 Verses".
	 */
	private void showBottomMenu() {
		bottomNav.getMenu().clear();
		bottomNav.inflateMenu(R.menu.search_btm);
		resultsText.setText(resultsAdapter.getSelectedCount() + " " + "Verses");
		bottomNav.setVisibility(View.VISIBLE);
	}

	/**
	 * Callback from VerseSearchTask carrying the hits for the last submitted search.
	 */
	@Override
	public void onResults(List<Verse> verses) {
		RecyclerView rc = findViewById(R.id.rclresult);
		SearchResultsActivity.this.verses = verses;
		// Even when there are no hits the verses field is replaced, so positions must always refer
		// to the latest results, and the selection made in the earlier results is dropped.
		if (resultsAdapter != null) resultsAdapter.clearSelection();
		hideBottomNav();
		// With no hits the list is hidden and only the message remains.
		if (verses.size() == 0) {
			resultsText.setText("No verse found, change search options and try again");
			progressDialog.dismiss();
			rc.setVisibility(View.GONE);
		} else {
			rc.setLayoutManager(new LinearLayoutManager(this));
			// The advanced panel is collapsed so the results list gets the screen.
			if (advancedControls.isShown()) toggleAdvancedControls();
			if (!rc.isShown())
				rc.setVisibility(View.VISIBLE);
			// A fresh adapter is built per search with the current books, match mode and query.
			resultsAdapter = new SearchResultsAdapter(this, verses, books, matchMode,
					searchQuery, this);
			rc.setAdapter(resultsAdapter);
			progressDialog.dismiss();
			// For example 12 hits display as "12 verses found  ".
			resultsText.setText(String.format("%s verses found  ", String.valueOf(verses.size())));
		}
	}

	/**
	 * Returning true consumes the long press, so it starts or extends a selection without also
	 * counting as a click.
	 */
	@Override
	public boolean onItemLongClick(int pos) {
		toggleSelection(pos);
		updateBottomNav();
		return true;
	}

	/**
	 * The warning appears once more than 10 verses are selected, and the position is toggled
	 * either way.
	 */
	private void toggleSelection(int pos) {
		if (resultsAdapter.getSelectedCount() > 10) {
			Toast.makeText(this, "Maximum selection : 15 Verses", Toast.LENGTH_SHORT).show();
		}
		resultsAdapter.toggleSelection(pos);
	}

	/**
	 * While a selection exists taps toggle verses; otherwise the tap opens the verse's chapter
	 * scrolled to its number.
	 */
	@Override
	public void onItemClick(int pos) {
		if (resultsAdapter.getSelectedCount() > 0) {
			toggleSelection(pos);
			updateBottomNav();
		} else {
			Verse verse = verses.get(pos);
			Intent openBook = new Intent(this, ChapterActivity.class);
			openBook.putExtra("ChapterActivity.title", bookNames.get(verse.bookId));
			openBook.putExtra("ChapterActivity.book_id", verse.bookId);
			openBook.putExtra("ChapterActivity.chapter", verse.chapter);
			openBook.putExtra("ChapterActivity.verse", verse.getNumber());
			startActivity(openBook);
		}
	}

	/**
	 * Text under 1000 characters is copied and the selection cleared; at 1000 or more only the
	 * "Text too large" toast shows and the selection stays.
	 */
	private void copyVerses() {
		String versesCopied = buildVerseText();
		String message = (versesCopied.length() <1000) ? "Copied" : "Text too large";
		if (message.equals("Copied")) {
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			final ClipData clip = ClipData.newPlainText("Verses", buildVerseText());
			if (clipboard != null)
				clipboard.setPrimaryClip(clip);
			resultsAdapter.clearSelection();
			updateBottomNav();
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returning false leaves query changes to the SearchView's default handling.
	 */
	@Override
	public boolean onQueryTextChange(String s) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		searchQuery = s;
		startSearch();
		return false;
	}

	/**
	 * Maps the selected book range to the search scope
	 */
	private void applyBookScope() {
		switch (scopeSpinner.getSelectedItem().toString()) {
			case "All Books":
			default:
				bookScope = ALL_BOOK;
				selectedBookIds = null;
				break;
			case "Old Testament":
				bookScope = OLD_TESTAMENT;
				selectedBookIds = null;
				break;
			case "New Testament":
				bookScope = NEW_TESTAMENT;
				selectedBookIds = null;
				break;
			// The ids are reset to empty before the picker opens, and the chip row refreshed below
			// shows that empty set until Done is pressed.
			case "Select Books":
				bookScope = CUSTOM_LIST;
				selectedBookIds = new int[0];
				showBookPicker();
				break;
		}

		showSelectedBooks();

	}

	/**
	 * Maps the selected word matching option to the search mode
	 */
	private void applyMatchMode() {
		switch (matchSpinner.getSelectedItem().toString()) {
			case "All Words":
				matchMode = ALL_WORD;
				break;
			case "Any Words":
				matchMode = ANY_WORD;
				break;
			case "Exact Phrase":
			default:
				matchMode = EXACT_PHRASE;
				break;
		}
	}

	/**
	 * Called after every selection change to keep the bottom bar in step with the selection.
	 */
	private void updateBottomNav() {
		if (resultsAdapter.getSelectedCount() > 0) {
			showBottomMenu();
		} else {
			hideBottomNav();
		}
	}

	/**
	 * Reads the saved version from AppPrefs on each call.
	 */
	private String getDefaultTranslation() {
		AppPrefs appPrefs = new AppPrefs(SearchResultsActivity.this);
		return appPrefs.getCurVersion();
	}

	/**
	 * With a selection active, back only clears it; otherwise the activity closes with a slide
	 * animation.
	 */
	@Override
	public void onBackPressed() {

		if (resultsAdapter != null && resultsAdapter.getSelectedCount() > 0) {
			resultsAdapter.clearSelection();
			updateBottomNav();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		setContentView(R.layout.search_results);
		// Views must be bound before setupSpinners uses the spinner fields, and setupSpinners must
		// load books before buildBookNameMap runs.
		bindViews();
		setupSpinners();
		buildBookNameMap();
		matchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {

				applyMatchMode();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		scopeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
											   int position, long id) {

						applyBookScope();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		// The search button and the keyboard's search action both go through startSearch.
		RelativeLayout btn = findViewById(R.id.rlsearch);
		btn.setOnClickListener(view -> startSearch());

		searchInput
				.setOnEditorActionListener((textView, actionId, keyEvent) -> {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						startSearch();
					}
					// Returning false lets the editor's default action handling continue.
					return false;
				});
		// The third item selects every result; returning false keeps the tapped item from being
		// shown as selected.
		bottomNav.setOnNavigationItemSelectedListener(menuItem -> {
			switch (menuItem.getItemId()) {
				case R.id.action_share_verse:
					shareVerses();
					break;
				case R.id.copy:
					copyVerses();
					break;
				case R.id.favrt:
					resultsAdapter.selectAll();
					updateBottomNav();
					break;
			}
			return false;
		});

		// Hidden until a verse is selected.
		bottomNav.setVisibility(View.GONE);
		RelativeLayout toggle = findViewById(R.id.rltoggle);
		// Same show/hide logic and arrow icons as toggleAdvancedControls.
		toggle.setOnClickListener(view -> {

			if (advancedControls.isShown()) {
				toggleButton.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);

				advancedControls.setVisibility(View.GONE);
			} else {

				toggleButton.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
				advancedControls.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false after performClick lets the touch continue to the view's own handling.
		view.performClick();
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar share item uses the same path as the bottom bar's share.
		if (id == R.id.action_share_verse) {
			shareVerses();
		}
		return super.onOptionsItemSelected(item);
	}

}
