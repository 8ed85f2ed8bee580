/*
 * Shows the books as numbered, colored round tiles in a staggered grid and turns a tap on a book
 * into a choice of chapter. The click listener in BookViewHolder only records the tapped row in
 * selectedPosition, clears pendingExpand and asks for a rebind. onBindViewHolder then reads that
 * shared state and either opens ChapterActivity, expands an inline grid of chapters or shows a
 * bottom sheet with them. Binding sets pendingExpand back to true, so the expansion happens once
 * per tap and later rebinds of the same row do not repeat it.
 */
package com.obsavan.smartbibleNiv.adapters;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.model.Book;

import java.util.ArrayList;
import java.util.List;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {
    private final boolean showLongNames;
    private final Context context;
    private final List<Book> books;
    /**
     * Adapter position of the tapped book, or -1 when no book is selected.
     */
    private int selectedPosition = -1;
    /**
     * While true, binding the selected row does not expand or open anything; only the click
     * listener sets it to false.
     */
    private boolean pendingExpand = true;
    private TextDrawable.IBuilder tileGenerator;
    private ColorGenerator tileColors = ColorGenerator.MATERIAL;

    public BookAdapter(Context context, boolean showLongNames, List<Book> books) {
        this.context = context;
        this.books = books;
        this.tileGenerator = TextDrawable.builder().round();
        this.showLongNames = showLongNames;
    }

    /**
     * Always starts at chapter 1 of the book. FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * ChapterActivity in the task to the front and finishes the activities above it, instead of
     * stacking another one.
     */
    private void openChapter(String title, int bookId) {
        Intent intent = new Intent(this.context, ChapterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ChapterActivity.title", title);
        intent.putExtra("ChapterActivity.book_id", bookId);
        intent.putExtra("ChapterActivity.chapter", 1);
        this.context.startActivity(intent);
    }

    /**
     * Caps the chapter grid at five columns: 3 chapters give 3 columns, and 12 chapters give 5
     * columns in three rows.
     */
    private int getSpanCount(int chapters) {
        return chapters < 5 ? chapters : 5;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        Book book = this.books.get(position);
        // The color is keyed by position, so a book keeps the same tile color on every bind.
        int color = tileColors.getColor(position);
        // The tile shows the 1-based position, e.g. position 0 shows 1.
        TextDrawable bookImage = this.tileGenerator.build(String.valueOf(position + 1), color);
        holder.bookImage.setImageDrawable(bookImage);
        String name = book.name;
        holder.bookNameView.setText(name.trim());
        holder.bookNameView.setTextColor(Color.BLACK);
        // Rows are recycled, so the inline chapter grid is hidden first and shown again below only
        // for the expanded book.
        holder.chaptersCard.setVisibility(View.GONE);
        // With long names, names of up to 10 characters share a row, while longer names and
        // positions 3, 11, 44 and 50 take the full width; e.g. a 12-character name spans the row.
        // Otherwise every book takes the full width.
        if (this.showLongNames) {
            List<Integer> fullSpanPositions = new ArrayList<>();
            fullSpanPositions.add(3);
            fullSpanPositions.add(11);
            fullSpanPositions.add(44);
            fullSpanPositions.add(50);
            if (name.length() <= 10 && !fullSpanPositions.contains(position)) {
                holder.layoutParams.setFullSpan(false);
            } else {
                holder.layoutParams.setFullSpan(true);
            }
        } else {
            holder.layoutParams.setFullSpan(true);
        }
        // Positions 0 and 39 carry the Old and New Testament headers and position 65 carries the
        // end card. These rows always span the full width, overriding the choice made above.
        switch (position) {
            case 0:
                holder.testamentCard.setVisibility(View.VISIBLE);
                holder.testamentNameView.setText(R.string.old_testament);
                holder.endCard.setVisibility(View.GONE);
                holder.layoutParams.setFullSpan(true);
                break;
            case 39:
                holder.testamentCard.setVisibility(View.VISIBLE);
                holder.testamentNameView.setText(R.string.new_testament);
                holder.endCard.setVisibility(View.GONE);
                holder.layoutParams.setFullSpan(true);
                break;
            case 65:
                holder.testamentCard.setVisibility(View.GONE);
                holder.endCard.setVisibility(View.VISIBLE);
                holder.layoutParams.setFullSpan(true);
                break;
            default:
                holder.testamentCard.setVisibility(View.GONE);
                holder.endCard.setVisibility(View.GONE);
                break;
        }

        // Compares against the holder's current adapter position, the same value the click
        // listener stored.
        if (this.selectedPosition == holder.getAdapterPosition() && !this.pendingExpand) {
            int chapterCount = book.chapters;
            holder.layoutParams.setFullSpan(true);
            int selectionColor = ResourcesCompat.getColor(this.context.getResources(), R.color.colorAccent, null);
            holder.bookNameView.setTextColor(selectionColor);
            this.pendingExpand = true;
            // A single-chapter book opens chapter 1 directly without showing a chapter picker.
            // It and the bottom sheet drop the selection, so the next tap opens them again.
            if (chapterCount == 1) {
                openChapter(book.name, book.id);
                this.selectedPosition = -1;
            } else {
                // Books with up to 30 chapters expand inline under the tile, and books with 31 or
                // more open in a bottom sheet; e.g. 25 chapters give an inline 5-column grid and
                // 50 chapters give a dialog.
                if (chapterCount < 31) {
                    holder.chaptersCard.setVisibility(View.VISIBLE);
                    GridLayoutManager layoutManager = new GridLayoutManager(this.context, getSpanCount(chapterCount), GridLayoutManager.VERTICAL, false);
                    holder.chaptersRecycler.setLayoutManager(layoutManager);
                    ChapterAdapter chapterAdapter = new ChapterAdapter(this.context, chapterCount, book);
                    holder.chaptersRecycler.setAdapter(chapterAdapter);
                } else {
                    holder.chaptersCard.setVisibility(View.GONE);
                    // The context must be a FragmentActivity here, otherwise the cast throws
                    // ClassCastException.
                    View bookChapters = ((FragmentActivity) this.context).getLayoutInflater()
                            .inflate(R.layout.chapter_dialog, null);
                    BottomSheetDialog dialog = new BottomSheetDialog(this.context);
                    dialog.setContentView(bookChapters);
                    Toolbar toolbar = bookChapters.findViewById(R.id.toolbar1);
                    toolbar.setTitle("The Book of: " + book.name);
                    toolbar.setSubtitle(chapterCount + " Chapters");
                    toolbar.setSubtitleTextColor(Color.YELLOW);
                    toolbar.setTitleTextColor(Color.WHITE);
                    RecyclerView recyclerView = bookChapters.findViewById(R.id.chaprcldlg);
                    recyclerView.setLayoutManager(new GridLayoutManager(this.context, getSpanCount(chapterCount), GridLayoutManager.VERTICAL, false));
                    recyclerView.setAdapter(new ChapterAdapter(this.context, chapterCount, book));
                    dialog.show();
                    this.selectedPosition = -1;
                }
                this.pendingExpand = true;
            }
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.book_row, parent, false);
        return new BookViewHolder(view);
    }

    /**
     * Inner rather than static, so its click listener can change the adapter's selection fields
     * directly.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {
        final StaggeredGridLayoutManager.LayoutParams layoutParams;
        private final TextView testamentNameView;
        private final CardView testamentCard;
        private final CardView endCard;
        private final RecyclerView chaptersRecycler;
        private final CardView chaptersCard;
        private final ImageView bookImage;
        private final TextView bookNameView;
        private final CardView bookCard;

        BookViewHolder(View itemView) {
            super(itemView);
            // The cast requires the RecyclerView to use a StaggeredGridLayoutManager, because the
            // layout params come from the parent passed to inflate in onCreateViewHolder.
            this.layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
            this.bookNameView = itemView.findViewById(R.id.book_name);
            this.bookImage = itemView.findViewById(R.id.imageView);
            this.bookCard = itemView.findViewById(R.id.bookbg);
            this.testamentCard = itemView.findViewById(R.id.testaments);
            this.endCard = itemView.findViewById(R.id.endl);
            this.testamentNameView = itemView.findViewById(R.id.testament_name);
            this.chaptersCard = itemView.findViewById(R.id.chapsbg);
            this.chaptersRecycler = itemView.findViewById(R.id.chaprecycler);
            // With no selection, the tapped row becomes selected and is rebound to expand. Tapping
            // the selected row again clears the selection and rebinds it to collapse. Tapping
            // another row while one is selected moves the selection, rebinds both rows and returns
            // early, so the shared notify below is skipped.
            this.bookCard.setOnClickListener(view -> {
                if (BookAdapter.this.selectedPosition < 0) {
                    BookAdapter.this.selectedPosition = this.getAdapterPosition();
                    BookAdapter.this.pendingExpand = false;
                } else if (BookAdapter.this.selectedPosition == this.getAdapterPosition()) {
                    BookAdapter.this.selectedPosition = -1;
                } else {
                    int previousPosition = BookAdapter.this.selectedPosition;
                    BookAdapter.this.selectedPosition = this.getAdapterPosition();
                    // The old row no longer matches selectedPosition, so its rebind hides its
                    // chapter grid and restores its black text.
                    BookAdapter.this.notifyItemChanged(previousPosition);
                    BookAdapter.this.notifyItemChanged(this.getAdapterPosition());
                    BookAdapter.this.pendingExpand = false;
                    return;
                }
                BookAdapter.this.notifyItemChanged(this.getAdapterPosition());
            });
        }
    }
}
