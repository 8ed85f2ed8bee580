/*
 * Lists past reading entries as rows of book name, chapter and relative time, and opens
 * ChapterActivity at the recorded verse when a row is tapped. The constructor loads the book list
 * once. Each bind looks up the entry's verse through BibleQueries in the version stored in
 * preferences, then takes the book name from that list.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.Highlight;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.providers.BibleQueries;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private final List<Book> books;
    private final List<Highlight> historyItems;
    /**
     * Fixed when the adapter is built, so every relative time is measured from that moment, not
     * from when the row is drawn.
     */
    private final long createdTime;
    private final Context context;

    public HistoryAdapter(Context context, List<Highlight> historyItems) {
        this.context = context;
        this.createdTime = System.currentTimeMillis();
        this.historyItems = historyItems;
        // Indexed by bookId - 1 below, so the list must be ordered by book id starting at 1; e.g.
        // bookId 1 reads index 0.
        this.books = BibleQueries.getBooks(context.getContentResolver());
    }

    /**
     * Unlike the book list, this also passes the verse number and sets no intent flags.
     */
    private void openChapter(String title, int bookId, int chapter, int verse) {
        Intent intent = new Intent(this.context, ChapterActivity.class);
        intent.putExtra("ChapterActivity.title", title);
        intent.putExtra("ChapterActivity.book_id", bookId);
        intent.putExtra("ChapterActivity.chapter", chapter);
        intent.putExtra("ChapterActivity.verse", verse);
        this.context.startActivity(intent);
    }

    /**
     * Reads the current version on each call, falling back to NIV when the State preferences hold
     * no C_Version.
     */
    private String getVersion() {
        SharedPreferences preferences = this.context.getSharedPreferences("State", Context.MODE_PRIVATE);
        return preferences.getString("C_Version", "NIV");
    }

    @Override
    public int getItemCount() {
        return this.historyItems.size();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        Highlight item = this.historyItems.get(position);
        int vid = item.getVid();
        Verse historyVerse = BibleQueries.getVerseBySelection(this.context.getContentResolver(), vid, getVersion());
        String bookName = this.books.get(historyVerse.bookId - 1).name;
        String title = "Chapter " + historyVerse.chapter;
        holder.chapterView.setText(title);
        holder.bookNameView.setText(bookName);
        String dated = item.getDateCreated();
        // dateCreated is parsed as epoch milliseconds; e.g. a value 120000 ms before createdTime
        // reads as 2 minutes ago. A value that is not a number leaves the date view unchanged.
        try {
            long then = Long.parseLong(dated);
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(then, this.createdTime, DateUtils.SECOND_IN_MILLIS);
            holder.dateView.setText(relativeTime);
        } catch (Exception ignored) {
        }
        // The listener is set on every bind, so a recycled row opens the entry it now shows.
        holder.rowLayout.setOnClickListener(v -> openChapter(bookName, historyVerse.bookId, historyVerse.chapter, historyVerse.getNumber()));
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        final TextView bookNameView;
        final TextView chapterView;
        final TextView dateView;
        final LinearLayout rowLayout;

        HistoryViewHolder(View itemView) {
            super(itemView);
            this.bookNameView = itemView.findViewById(R.id.book_name_history);
            this.chapterView = itemView.findViewById(R.id.chapter_history);
            this.dateView = itemView.findViewById(R.id.date_history);
            this.rowLayout = itemView.findViewById(R.id.reg_layout_);
        }
    }
}
