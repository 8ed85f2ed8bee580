/*
 * Shows the favourite verses in a vertical list backed by FavoriteAdapter, on the bookmarks screen
 * layout with its own title and empty text. The adapter is built from this context alone, so it
 * loads the favourites itself. After the first bind and after each swipe, the screen asks the
 * adapter for its count and shows either the list or the empty label. A left swipe passes that
 * row's position to the adapter to remove.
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
import com.obsavan.smartbibleNiv.adapters.FavoriteAdapter;
import com.obsavan.smartbibleNiv.providers.SwipeToDeleteCallback;

/**
 * Lists the favourite verses; a swipe removes one.
 */
public class FavoritesActivity extends AppCompatActivity {
    /**
     * Exactly one of this list and emptyView is visible at a time; showEmpty chooses which.
     */
    private RecyclerView favoritesView;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the bookmarks layout, so the view ids below belong to that layout; only the title
        // and the empty text set here tell the screens apart.
        setContentView(R.layout.activity_bookmarks);
        favoritesView = findViewById(R.id.rclbookmarks);
        emptyView = findViewById(R.id.no_bookmarks);
        Toolbar toolbar = findViewById(R.id.tlbbkms);
        toolbar.setTitle("Favorites");
        setSupportActionBar(toolbar);
        // The action bar is the toolbar set on the line before, so it is not null here; the
        // listener below makes its up arrow act as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        favoritesView.setLayoutManager(new LinearLayoutManager(this));
        FavoriteAdapter adapter = new FavoriteAdapter(this);
        favoritesView.setAdapter(adapter);
        // Checked only once the adapter exists, because the adapter is where the favourites come
        // from.
        showEmpty(adapter.getItemCount() == 0);

        SwipeToDeleteCallback callback = new SwipeToDeleteCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT, this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The holder's current adapter position is read at swipe time, so earlier removals
                // cannot shift which favourite is deleted.
                adapter.removeFavorite(viewHolder.getAdapterPosition());
                // The count is read after the removal, so the empty label appears as soon as the
                // last favourite goes.
                showEmpty(adapter.getItemCount() == 0);
            }
        };
        callback.setLabel("Delete");
        callback.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        // Attaching the helper is what routes swipes to onSwiped.
        new ItemTouchHelper(callback).attachToRecyclerView(favoritesView);
    }

    private void showEmpty(boolean empty) {
        emptyView.setText("No Favorites");
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        favoritesView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
