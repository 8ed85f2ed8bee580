/*
 * Shows the chosen books as short-name chips placed by a FlexboxLayoutManager. The constructor
 * builds the ordered short-name labels from one comma-joined string and copies the given book
 * numbers. Each item looks up its label by book number, and binding hides the remove button.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.obsavan.smartbibleNiv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VerseCloudAdapter2 extends RecyclerView.Adapter<VerseCloudAdapter2.VerseCloudViewHolder> {

    private final List<String> bookNames = new ArrayList<>();
    private List<Integer> selectedBooks = new ArrayList<>();

    public VerseCloudAdapter2(int[] selectedBooks) {
        try {
            // The substring drops the leading bracket and ends at a fixed index before the text is
            // split on commas; if it throws, the empty catch leaves bookNames empty.
            String[] shortNames = ("[Gen.,Ex.,Lev.,Num.,Deut.,Josh.,Judg.,Ruth,1 Sam.,2 Sam.,1 Kings," +
                    "2 Kings,1 Chron.,2 Chron.,Ezra,Neh.,Est.,Job,Ps.,Prov.,Eccles.,Song,Isa.,Jer.,Lam.,Ezek.,Dan.,Hos.," +
                    "Joel,Amos,Obad.,Jonah,Mic.,Nah.,Hab.,Zeph.,Hag.,Zech.,Mal.,Matt.,Mark,Luke,John,Acts,Rom.,1 Cor.," +
                    "2 Cor.,Gal.,Eph.,Phil.,Col.,1 Thess.,2 Thess.,1 Tim.,2 Tim.,Titus,Philem.,Heb.,James,1 Pet.,2 Pet.,1 John,2 John," +
                    "3 John,Jude,Rev.]")
                    .substring(1, 390).split(",");


            bookNames.addAll(Arrays.asList(shortNames));

        } catch (Exception ex) {
        }

        // A null array gives an empty list and so no items.
        if (selectedBooks != null) {
            for (int i : selectedBooks) {
                this.selectedBooks.add(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return selectedBooks.size();
    }

    @Override
    public void onBindViewHolder(VerseCloudViewHolder verseCloudViewHolder, int i) {
        verseCloudViewHolder.removeView.setVisibility(View.GONE);
        // Values in selectedBooks are one-based book numbers, so 1 maps to the first label.
        verseCloudViewHolder.verseView.setText(bookNames.get(selectedBooks.get(i) - 1));
    }

    @Override
    public VerseCloudViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.versecloudrow, viewGroup, false);
        return new VerseCloudViewHolder(view);
    }

    public class VerseCloudViewHolder extends RecyclerView.ViewHolder {
        private final TextView verseView;
        private final ImageView removeView;

        VerseCloudViewHolder(View itemView) {
            super(itemView);
            // The cast needs layout params from a FlexboxLayoutManager, so the parent RecyclerView
            // must use that manager or construction throws ClassCastException.
            FlexboxLayoutManager.LayoutParams layoutParams =
                    (FlexboxLayoutManager.LayoutParams) itemView.getLayoutParams();
            verseView = itemView.findViewById(R.id.lstvrs);
            removeView = itemView.findViewById(R.id.lstbtn);

            // Tapping the label only rebinds this row, and that bind hides the remove button
            // again.
            verseView.setOnClickListener(v -> notifyItemChanged(getAdapterPosition()));

            // Removes the entry from the label list rather than from selectedBooks, which is the
            // list getItemCount() counts.
            removeView.setOnClickListener(v -> {
                bookNames.remove(getAdapterPosition());
                notifyItemRemoved(getAdapterPosition());
            });

        }
    }
}
