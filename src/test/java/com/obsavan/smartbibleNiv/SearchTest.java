/*
 * Robolectric tests run the search screen opened from Genesis 1's menu: choosing the version,
 * match mode and book scope, searching by button or keyboard action, and checking the count text,
 * the highlighted match, opening a result, and selecting, sharing and copying results. openSearch
 * installs with any extra versions and keeps the word field and count label. find clears the count
 * first and waits until it is filled again, so a count left from the last search is never read as
 * the new one. choose selects a spinner item by its label.
 */
package com.obsavan.smartbibleNiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.activities.SearchResultsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Search from a chapter's menu: version, match mode, book scope, results and their actions. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private SearchResultsActivity search;
    /**
     * The search term field and the label where the result count appears.
     */
    private TextView word, count;

    /** Installs, opens Genesis 1 from the books tab and its search menu item. */
    private void openSearch(int... extraVersions) {
        // NIV plus the version boxes given, then Genesis 1 and its search menu item.
        ChapterActivity chapter = App.openGenesis1(App.install(0, extraVersions));
        shadowOf(chapter).clickMenuItem(R.id.action_search_verse);
        search = (SearchResultsActivity) App.next(chapter);
        word = search.findViewById(R.id.txtword);
        count = search.findViewById(R.id.txtrsts);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int spinnerId, String label) {
        Spinner spinner = search.findViewById(spinnerId);
        // Selects every item whose label matches, so the last match wins; with no match the
        // spinner is left unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
        }
        idle();
    }

    private String find(String text) {
        count.setText("");
        word.setText(text);
        search.findViewById(R.id.rlsearch).performClick();
        App.waitFor(() -> count.getText().length() > 0);
        return count.getText().toString().trim();
    }

    @Test
    public void searchChosenBooksInKjvOpenSelectShareAndCopy() {
        openSearch(R.id.checkkjv);
        choose(R.id.srcspinner, "KJV");
        choose(R.id.spssl, "Select Books");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.search_selected_books_list);
        // Positions 18 and 57, zero-based, are books 19 and 58, shown as the chips "Ps." and
        // "Heb."; the view is null and the id is the book number.
        list.performItemClick(null, 18, 19);
        list.performItemClick(null, 57, 58);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView chips = search.findViewById(R.id.rccloud);
        App.waitFor(() -> chips.getChildCount() == 2);
        assertEquals("Ps.", App.text(chips.getChildAt(0), R.id.lstvrs));
        assertEquals("Heb.", App.text(chips.getChildAt(1), R.id.lstvrs));

        // KJV spells the name so only in Hebrews (Psalm 110:4 has Melchizedek); Genesis 14 is not chosen.
        word.setText("melchisedec");
        // The keyboard search action runs the same search as the search button.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.waitFor(() -> count.getText().length() > 0);
        assertEquals("9 verses found", count.getText().toString().trim());
        RecyclerView results = search.findViewById(R.id.rclresult);
        App.waitFor(() -> results.getChildCount() > 0);
        View row = results.getChildAt(0);
        assertEquals("Hebrews 5:6", App.text(row, R.id.result_book));
        Spanned verse = (Spanned) ((TextView) row.findViewById(R.id.result_verse_text)).getText();
        int at = verse.toString().indexOf("Melchisedec");
        // The first color span marks the match: it starts at "Melchisedec" and ends 11 characters
        // later, the length of the word.
        ForegroundColorSpan mark = verse.getSpans(0, verse.length(), ForegroundColorSpan.class)[0];
        assertEquals(at, verse.getSpanStart(mark));
        assertEquals(at + 11, verse.getSpanEnd(mark));

        // Tapping the card starts ChapterActivity with the book, chapter, verse and title as
        // extras; Hebrews is book 58.
        row.findViewById(R.id.card).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(58, open.getIntExtra("ChapterActivity.book_id", 0));
        assertEquals(5, open.getIntExtra("ChapterActivity.chapter", 0));
        assertEquals(6, open.getIntExtra("ChapterActivity.verse", 0));
        assertEquals("Hebrews", open.getStringExtra("ChapterActivity.title"));
        assertEquals("Hebrews", App.start(ChapterActivity.class, open).getTitle().toString());

        View bar = search.findViewById(R.id.result_btmnav);
        // Tapping a result number selects that verse and shows "1 Verses"; the favrt button then
        // selects all 9 results.
        row.findViewById(R.id.result_num).performClick();
        assertEquals("1 Verses", count.getText().toString());
        bar.findViewById(R.id.favrt).performClick();
        assertEquals("9 Verses", count.getText().toString());
        bar.findViewById(R.id.action_share_verse).performClick();
        // Sharing goes through a chooser, so the text is in the intent wrapped inside its
        // EXTRA_INTENT.
        Intent shared = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String all = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(all, all.startsWith("Hebrews 5:6 \nAs he saith also in another place"));
        assertTrue(all, all.endsWith("Thou art a priest for ever after the order of Melchisedec:)"));
        // Sharing also closes the selection bar.
        assertEquals(View.GONE, bar.getVisibility());

        idle();
        row.findViewById(R.id.result_num).performClick();
        bar.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) search.getSystemService(Context.CLIPBOARD_SERVICE);
        // After sharing, a new selection holds only Hebrews 5:6, so the clipboard gets the shared
        // text up to where the Hebrews 5:10 entry begins.
        assertEquals(all.substring(0, all.indexOf("\nHebrews 5:10")),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void eachMatchModeReadsTheWordsItsOwnWay() {
        openSearch();
        // Same words in three modes: the exact phrase matches 1 verse, all words 2, and any word
        // 2932 since "king" alone is common.
        choose(R.id.spst, "Exact Phrase");
        assertEquals("1 verses found", find("Melchizedek, king"));
        choose(R.id.spst, "All Words");
        assertEquals("2 verses found", find("Melchizedek, king"));
        choose(R.id.spst, "Any Words");
        assertEquals("2932 verses found", find("Melchizedek, king"));
    }

    @Test
    public void bookScopesLeaveOutMatchesOutsideThem() {
        openSearch();
        // 9 of the 25 verses with either word are in Hebrews.
        choose(R.id.spst, "Any Words");
        // Old Testament scope keeps 16 of the 25 verses that have either word.
        choose(R.id.spssl, "Old Testament");
        assertEquals("16 verses found", find("Melchizedek Abednego"));
        // Words of separators only: no word term, so the scope alone chooses the verses.
        assertEquals("23145 verses found", find(" ., "));
        choose(R.id.spst, "All Words");
        assertEquals("23145 verses found", find(" ., "));

        // The book picker closed without Done: no book is chosen.
        choose(R.id.spssl, "Select Books");
        // Cancelling the picker leaves no book chosen, so even a word found elsewhere gives the
        // no-result message.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("No verse found, change search options and try again", find("Melchizedek"));
    }

    @Test
    public void aNewSearchKeepsTheOptionsFoldedAndDropsTheSelection() {
        openSearch();
        // The options panel starts open and is folded after each search, also when it is already
        // folded.
        View options = search.findViewById(R.id.advcontrols);
        assertEquals(View.VISIBLE, options.getVisibility());
        for (int i = 0; i < 2; i++) {
            assertEquals("2 verses found", find("Melchizedek, king"));
            assertEquals(View.GONE, options.getVisibility());
        }

        RecyclerView results = search.findViewById(R.id.rclresult);
        App.waitFor(() -> results.getChildCount() > 1);
        // Selecting the second result shows the bar; a new search drops the selection and hides it
        // again.
        results.getChildAt(1).findViewById(R.id.result_num).performClick();
        View bar = search.findViewById(R.id.result_btmnav);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("No verse found, change search options and try again", find("xyzzy"));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void tooShortOrUnmatchedWordsFindNothing() {
        openSearch();
        Dialog before = ShadowDialog.getLatestDialog();
        // Two letters are rejected at the field: the error is set, no dialog opens and the count
        // stays empty.
        word.setText("ab");
        search.findViewById(R.id.rlsearch).performClick();
        idle();
        assertEquals("Too Short", word.getError().toString());
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals("", count.getText().toString());

        assertEquals("No verse found, change search options and try again", find("xyzzy"));
        // A search with no result hides the result list.
        assertEquals(View.GONE, search.findViewById(R.id.rclresult).getVisibility());
    }
}
