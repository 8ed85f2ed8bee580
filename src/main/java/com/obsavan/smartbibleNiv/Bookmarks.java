/*
 * Shows saved bookmarks from UserDataDatabase in a vertical list, or a message when there are
 * none. Swiping a row left asks BookmarkAdapter to mark it for deletion. getSwipeDirs returns 0
 * for rows already pending, so they can't be swiped again. Bookmarks are loaded once, in onCreate.
 */
package com.obsavan.smartbibleNiv;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.adapters.BookmarkAdapter;
import com.obsavan.smartbibleNiv.model.Bookmark;
import com.obsavan.smartbibleNiv.providers.SwipeToDeleteCallback;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

import java.util.List;

public class Bookmarks extends AppCompatActivity {
    private RecyclerView bookmarksView;
    private TextView  emptyView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        bookmarksView = findViewById(R.id.rclbookmarks);
        emptyView = findViewById(R.id.no_bookmarks);
        Toolbar toolbar = findViewById(R.id.tlbbkms);
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.chapters_toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(view -> onBackPressed());
            }
        }
        loadBookmarks();
    }

    /**
     * Swipe handling is attached only when at least one bookmark exists. With none, the list is
     * hidden and the empty message shown.
     */
    private  void loadBookmarks(){

        UserDataDatabase db = new UserDataDatabase(this);
        List<Bookmark> bookmarks = db.getAllBookmarks();
        if (bookmarks.size() < 1) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.no_bkmks);
            bookmarksView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            LinearLayoutManager layout = new LinearLayoutManager(this);
            layout.setOrientation(RecyclerView.VERTICAL);
            bookmarksView.setLayoutManager(layout);
            bookmarksView.setVisibility(View.VISIBLE);
            BookmarkAdapter adapter = new BookmarkAdapter(this, bookmarks);
            bookmarksView.setAdapter(adapter);
            attachSwipeToDelete();
        }

    }


    /**
     * Drag is disabled by passing the idle action state, and only left swipes are allowed.
     */
    private void attachSwipeToDelete() {
        SwipeToDeleteCallback itemTouchHelperCallback =
                new SwipeToDeleteCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT, this ) {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        int position = viewHolder.getAdapterPosition();
                        BookmarkAdapter adapter = (BookmarkAdapter) bookmarksView.getAdapter();
                        adapter.markForDelete(position);
                    }

                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        int position = viewHolder.getAdapterPosition();
                        BookmarkAdapter adapter = (BookmarkAdapter) bookmarksView.getAdapter();
                        // Returning 0 turns off swiping for a row already marked, so it can't be
                        // marked twice.
                        if (adapter.isPendingDelete(position)) {
                            return 0;
                        }
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }
                };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(bookmarksView);
        // The label and background colour are passed to the callback for the swipe.
        itemTouchHelperCallback.setLabel("Delete");
        itemTouchHelperCallback.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));

    }
}
