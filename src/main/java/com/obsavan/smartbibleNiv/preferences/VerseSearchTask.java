/*
 * Builds an SQL WHERE clause from the user's search text, match mode and testament or book choice
 * on a background thread. It runs the clause through BibleQueries for the chosen version and hands
 * the verse list to a listener on the main thread. The constructor captures every input,
 * doInBackground builds the word clause and then appends the book filter, and onPostExecute passes
 * the result on. As an AsyncTask, each instance can be executed only once.
 */
package com.obsavan.smartbibleNiv.preferences;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.providers.BibleQueries;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Takes no input or progress values; the result type is the verse list.
 */
public class VerseSearchTask extends AsyncTask<Void, Void, List<Verse>> {


    /**
     * Called on the main thread with whatever the query returned; a cancelled task does not reach
     * onPostExecute, so it is not called.
     */
    public interface ResultListener {
        void onResults(List<Verse> verseList);
    }

    private final ResultListener listener;
    private final String searchText;
    private final int testament;
    private final int matchMode;
    /**
     * Read only when testament is 3; each ID is written into the SQL as a plain integer.
     */
    private final int[] selectedBooks;
    private final ContentResolver contentResolver;
    private String version;

    public VerseSearchTask(ContentResolver contentResolver, String searchText, int testament, int matchMode, int[] bookIds, String version, ResultListener listener) {
        this.searchText = searchText;

        this.testament = testament;
        this.matchMode = matchMode;
        this.selectedBooks = bookIds;
        this.contentResolver = contentResolver;
        this.version = version;
        this.listener = listener;

    }

    // Doubles single quotes so search text cannot break out of the SQL string literal
    private static String escapeQuotes(String text) {
        // Only quotes are changed, so % and _ typed by the user still act as LIKE wildcards.
        return text == null ? null : text.replace("'", "''");
    }

    @Override
    protected List<Verse> doInBackground(Void... unused) {

        StringBuilder searchWhere = new StringBuilder();
            // A matchMode other than 0, 1 or 2 leaves the clause empty; see below the switch.
            switch (matchMode) {
            case 0: {
                // Treats the whole text as one substring: "love one" gives verseText LIKE '%love
                // one%'.
                searchWhere.append("verseText" + "  LIKE '%").append(escapeQuotes(searchText)).append("%'");
                break;
            }
            case 1: {
                // Splits on spaces, commas and periods and yields no empty tokens, so "faith,
                // hope" gives verseText LIKE '%faith%' AND verseText LIKE '%hope%', and a verse
                // must contain every word.
                StringTokenizer words = new StringTokenizer(searchText, " ,.");
                while (words.hasMoreTokens()) {
                    searchWhere.append("verseText" + " LIKE '%").append(escapeQuotes(words.nextToken())).append("%'");
                    if (words.hasMoreTokens()) searchWhere.append(" AND ");
                }
                break;
            }
            case 2: {
                // Same split as mode 1 but joined with OR, so a verse needs to contain only one of
                // the words.
                StringTokenizer words = new StringTokenizer(searchText, " ,.");
                while (words.hasMoreTokens()) {
                    searchWhere.append("verseText" + "  LIKE '%").append(escapeQuotes(words.nextToken())).append("%'");
                    if (words.hasMoreTokens()) searchWhere.append(" OR ");
                }
                // SQL binds AND tighter than OR, so the joined terms are wrapped for the book
                // filter below to restrict every word's term.
                if (searchWhere.length() > 0) searchWhere.insert(0, "(").append(")");
                break;
            }
        }
        // With no word term the clause is true, as with no book filter, so a filter below does not
        // start with a bare " AND ".
        if (searchWhere.length() == 0) searchWhere.append("1");
        // Testament 1 or 2 filters through the Books table, and 3 lists the chosen IDs, so {1, 40}
        // appends " AND BookID IN (1, 40)". Any other value adds no filter and searches all books.
        // In mode 2, "faith hope" with testament 1 ends as (verseText LIKE '%faith%' OR verseText
        // LIKE '%hope%') AND BookID IN (SELECT id FROM Books WHERE TestamentID = 1).
        switch (testament) {
            case 1: {
                searchWhere.append( " AND BookID IN (SELECT id FROM Books WHERE TestamentID = 1)");
                break;
            }
            case 2: {
                searchWhere.append( " AND BookID IN (SELECT id FROM Books WHERE TestamentID = 2)");
                break;
            }
            case 3: {
                searchWhere.append(" AND BookID IN (");
                for (int i = 0; i < selectedBooks.length; i++) {
                    searchWhere.append(selectedBooks[i]);
                    if (i < selectedBooks.length - 1) searchWhere.append(", ");
                }
                searchWhere.append(")");
                break;
            }
        }


        // The finished clause goes to BibleQueries together with the version, and the list it
        // returns is handed unchanged to onPostExecute.
        List<Verse> verseList = BibleQueries.getVersesBySelection(contentResolver, searchWhere.toString(),
                version);
        return verseList;
    }


    @Override
    protected void onPostExecute(List<Verse> verseList) {
        deliverResults(verseList);
        super.onPostExecute(verseList);
    }

    private void deliverResults(List<Verse> verseList) {

        listener.onResults(verseList);

    }
}
