/*
 * Lists verse search results as numbered cards, labels each with its book name, chapter and verse,
 * and tints each match of the query in the verse text. The constructor splits the query into
 * uppercase terms by search mode and maps book ids to names once, so binding only does lookups.
 * Selection state comes from SelectableAdapter through isSelected. Each card forwards clicks and
 * long clicks, by adapter position, to the ResultListener the caller supplies.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.Verse;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SearchResultsAdapter extends SelectableAdapter<SearchResultsAdapter.SearchResultViewHolder> {
    private final ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    /**
     * Static, so each new adapter replaces the list that every instance reads from.
     */
    private static List<Verse> results = new ArrayList<>();
    private final List<Book> books;
    private final int searchMode;
    private final String query;
    private final SearchResultViewHolder.ResultListener listener;
    private final Context context;
    private SparseArray<String> bookNames;
    /**
     * Uppercase terms built once in the constructor; highlightTerms searches an uppercased copy of
     * each verse for them.
     */
    private List<String> searchTerms;

    public SearchResultsAdapter(Context context, List<Verse> results, List<Book> books, int mode,
                                String query, SearchResultViewHolder.ResultListener listener) {
        SearchResultsAdapter.results = results;

        this.books = books;
        this.context = context;
        this.searchMode = mode;
        this.query = query;
        this.listener = listener;

        buildSearchTerms();
        buildBookNames();
    }


    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder searchResultViewHolder, int i) {
        Verse result = results.get(i);

        // generate a number for the custom lists
        TextDrawable drawable = TextDrawable.builder()
                .roundRect(5)
                .build(String.valueOf(i + 1), colorGenerator.getColor(i));

        // Badge text is position + 1, so the first result shows "1"; the label below is the book
        // name for result.bookId followed by chapter:verse, such as a name then " 3:16".
        searchResultViewHolder.numberView.setImageDrawable(drawable);
        // populate view
        searchResultViewHolder.bookView.setText(bookNames.get(result.bookId) + " " +
                result.chapter + ":" + result.getNumber());
        searchResultViewHolder.verseView.setText((highlightTerms(result.getLang1())),
                TextView.BufferType.SPANNABLE);
        // The unselected look is set first, because a recycled holder may still carry a previous
        // row's selection styling.
        searchResultViewHolder.selectedView.setVisibility(View.GONE);
        searchResultViewHolder.numberView.setImageDrawable(drawable);
        searchResultViewHolder.cardView.setBackgroundResource(R.color.background_card);

        if (isSelected(i)) {
            searchResultViewHolder.selectedView.setVisibility(View.VISIBLE);
            searchResultViewHolder.cardView.setBackgroundResource(R.color.primary_color);
        }
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_results_row, viewGroup, false);
        return new SearchResultViewHolder(view, listener);
    }

    private SpannableString highlightTerms(String source) {
        SpannableString spannableString = new SpannableString(source);
        int foregroundColor;

        int pos;
        for (String term : searchTerms) {
            // Matching runs on an uppercased copy while the span goes on the original text. With
            // term "LORD", the verse "the Lord said" gets a span from index 4 to 8 and keeps its
            // casing.
            pos = source.toUpperCase().indexOf(term);

            // there might be more than one occurrence in the string
            while (pos != -1) {
                foregroundColor = ContextCompat.getColor(context, R.color.colorAccent);
                spannableString.setSpan(new ForegroundColorSpan(foregroundColor),
                        pos, pos + term.length(), 0);
                // Searching again from pos + 1 also finds overlapping matches: term "AA" in "AAA"
                // is tinted at 0 and at 1.
                pos = source.toUpperCase().indexOf(term, pos + 1);
            }
        }
        return spannableString;
    }

    private void buildBookNames() {
        // A book id missing from books gives null from get, and string concatenation then shows it
        // as "null" in the label.
        bookNames = new SparseArray<>();
        for (Book book : books) {
            bookNames.put(book.id, book.name);
        }
    }

    private void buildSearchTerms() {
        searchTerms = new ArrayList<>();
        // Mode 0 treats the whole query as one phrase. Any other mode splits it on spaces, commas
        // and periods, so "faith, hope" yields FAITH and HOPE, and a query made only of separators
        // yields no terms.
        if (searchMode == 0) {
            searchTerms.add(query.toUpperCase());
        } else {
            StringTokenizer tokenizer = new StringTokenizer(query, " ,.");
            while (tokenizer.hasMoreTokens()) {
                searchTerms.add(tokenizer.nextToken().toUpperCase());
            }
        }
    }


    public static class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        final TextView bookView;
        final TextView verseView;
        final ImageView numberView;
        final ImageView selectedView;
        final CardView cardView;
        private final ResultListener listener;

        SearchResultViewHolder(View itemView, ResultListener listener) {
            super(itemView);
            this.listener = listener;

            bookView = itemView.findViewById(R.id.result_book);
            verseView = itemView.findViewById(R.id.result_verse_text);
            numberView = itemView.findViewById(R.id.result_num);
            selectedView = itemView.findViewById(R.id.selected);
            cardView = itemView.findViewById(R.id.card);

            // The number badge and the card both listen for taps and long presses; onClick tells
            // them apart by the view it receives.
            numberView.setOnLongClickListener(this);
            numberView.setOnClickListener(this);

            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A plain tap on the badge is routed to onItemLongClick, the same call that a long
            // press makes.
            if (view == numberView) {
                if (listener != null) {
                    listener.onItemLongClick(getAdapterPosition());
                }
            } else {
                if (listener != null) {
                    listener.onItemClick(getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false when there is no listener, so the long press is then not consumed.
            return listener != null && listener.onItemLongClick(getAdapterPosition());
        }

        public interface ResultListener {
            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }
    }

}
