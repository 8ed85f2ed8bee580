/*
 * Lists the highlighted verses. Each highlight row from HighlightDatabase is looked up in the
 * current Bible version to build a "Book chapter:verse" reference. The highlights and the
 * references go to HighlightAdapter as two parallel lists. The screen reuses the bookmarks layout
 * and switches between the list and an empty label. A left swipe deletes a highlight through the
 * adapter, then checks again whether any are left.
 */
package com.obsavan.smartbibleNiv.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.adapters.HighlightAdapter;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.model.VerseNote;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleQueries;
import com.obsavan.smartbibleNiv.providers.HighlightDatabase;
import com.obsavan.smartbibleNiv.providers.SwipeToDeleteCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the highlighted verses with their references; a swipe deletes one.
 */
public class HighlightsActivity extends AppCompatActivity {
    private RecyclerView highlightsView;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        highlightsView = findViewById(R.id.rclbookmarks);
        emptyView = findViewById(R.id.no_bookmarks);
        Toolbar toolbar = findViewById(R.id.tlbbkms);
        toolbar.setTitle("Highlights");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        // All loading happens once, here in onCreate.
        loadHighlights();
    }

    private void loadHighlights() {
        // Read a single time; the adapter receives this list, so later deletions go through the
        // adapter rather than a new query.
        List<VerseNote> highlights = new HighlightDatabase(this).getAllHighlights();
        // References are built in whichever version AppPrefs holds as current, so each highlight's
        // verse is looked up in that version.
        String version = new AppPrefs(this).getCurVersion();
        List<String> references = new ArrayList<>();
        // Two provider queries per highlight, one for the verse and one for its book. references
        // is filled in the same order as highlights, so index i of one matches index i of the
        // other. For example, a verse with chapter 3 and number 16 in a book named X gives "X
        // 3:16".
        for (VerseNote highlight : highlights) {
            Verse verse = BibleQueries.getVerseBySelection(getContentResolver(), highlight.getVid(), version);
            references.add(BibleQueries.getBook(getContentResolver(), verse.bookId).name + " " + verse.chapter + ":" + verse.number);
        }
        // Decided from the loaded list, before the adapter is created.
        showEmpty(highlights.isEmpty());
        highlightsView.setLayoutManager(new LinearLayoutManager(this));
        HighlightAdapter adapter = new HighlightAdapter(this, highlights, references, highlightsView);
        highlightsView.setAdapter(adapter);

        SwipeToDeleteCallback callback = new SwipeToDeleteCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT, this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read at swipe time, because earlier deletions shift the rows.
                int position = viewHolder.getAdapterPosition();
                adapter.deleteHighlight(position);
                // The removal notice is sent after deleteHighlight, so the RecyclerView drops
                // exactly that row.
                adapter.notifyItemRemoved(position);
                // The adapter's count after the removal decides whether the empty label replaces
                // the list.
                showEmpty(adapter.getItemCount() == 0);
            }
        };
        callback.setLabel("Delete");
        callback.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        new ItemTouchHelper(callback).attachToRecyclerView(highlightsView);
    }

    /**
     * Sets the label text and shows either the label or the list, never both.
     */
    private void showEmpty(boolean empty) {
        emptyView.setText("No Highlights");
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        highlightsView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
