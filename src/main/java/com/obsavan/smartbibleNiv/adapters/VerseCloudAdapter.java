/*
 * Turns a list of verse ids into labelled chips. Each bind queries the provider for the verse in
 * the given version, then for its book, and shows "Book chapter:verse". The id list is the
 * caller's own object, kept here by reference, so a remove click changes the caller's list before
 * the row is dropped with notifyItemRemoved. editMode only decides whether the remove button is
 * shown; every holder gets the click listener.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.providers.BibleQueries;

import java.util.List;

/**
 * One chip per verse id, labelled with its reference; in edit mode a chip's button removes the
 * verse from the caller's list.
 */
public class VerseCloudAdapter extends RecyclerView.Adapter<VerseCloudAdapter.VerseCloudViewHolder> {

    private final Context context;
    /**
     * Shared with the caller, because the constructor stores the same reference; removals write
     * straight into it.
     */
    private final List<Integer> verseIds;
    /**
     * Version code passed to every verse lookup.
     */
    private final String version;
    private final boolean editMode;

    public VerseCloudAdapter(Context context, List<Integer> verseIds, String version, boolean editMode) {
        this.context = context;
        this.verseIds = verseIds;
        this.version = version;
        this.editMode = editMode;
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so it reflects removals at once.
        return verseIds.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VerseCloudViewHolder holder, int i) {
        // Two lookups on every bind with nothing cached, so rebinding a row queries again.
        Verse verse = BibleQueries.getVerseBySelection(context.getContentResolver(), verseIds.get(i), version);
        holder.verseView.setText(BibleQueries.getBook(context.getContentResolver(), verse.bookId).name
                + " " + verse.chapter + ":" + verse.number);
        // Set on every bind because holders are reused between rows.
        holder.removeView.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    public VerseCloudViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.versecloudrow, viewGroup, false);
        return new VerseCloudViewHolder(view);
    }

    public class VerseCloudViewHolder extends RecyclerView.ViewHolder {
        private final TextView verseView;
        private final ImageView removeView;

        VerseCloudViewHolder(View itemView) {
            super(itemView);
            verseView = itemView.findViewById(R.id.lstvrs);
            removeView = itemView.findViewById(R.id.lstbtn);
            // The position is read at click time, since earlier removals shift rows. The list is
            // changed before notifying, so the count already matches when the RecyclerView checks
            // it.
            removeView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // position is a primitive int, so List.remove(int) removes by index, not the
                // Integer equal to it.
                verseIds.remove(position);
                notifyItemRemoved(position);
            });
        }
    }
}
