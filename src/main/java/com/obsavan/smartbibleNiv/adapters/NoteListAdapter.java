/*
 * Shows a list of notes behind a fixed first row, and lets the user add the verse text it was
 * given to a new note or to an existing one. The constructor fills a static list, shared by every
 * instance, with the notes in reverse order. Row 0 is never a note, so note rows read index i - 1.
 * Row 0 first offers to create a note. Tapping a note row appends verseText to that note in the
 * database, sets resultShown and lastAddSucceeded, clears the list and redraws, so row 0 becomes a
 * success or failure message.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.activities.NewSmartNote;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class NoteListAdapter extends RecyclerView.Adapter<NoteListAdapter.NoteViewHolder> {

    /**
     * Static, so a new adapter clears and refills the same list that earlier instances bind from.
     */
    private static final List<Note> notes = new ArrayList<>();
    private final ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    private final Context context;
    /**
     * Both flags are used as 0 or 1: resultShown switches row 0 from the new-note prompt to the
     * status message, and lastAddSucceeded picks which message it shows.
     */
    private int lastAddSucceeded = 0;
    private int resultShown = 0;
    private String verseText;

    public NoteListAdapter(Context context, String verseText, List<Note> notes) {


        this.context = context;
        // Copies back to front, so given [A, B, C] the list holds [C, B, A] and row 1 shows C.
        int size = notes.size();
        NoteListAdapter.notes.clear();
        while (size > 0) {
            NoteListAdapter.notes.add(notes.get(size - 1));
            size--;
        }
        this.verseText = verseText;
    }

    public static class NoteViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView introView;
        final ImageView numberView;
        final CardView cardView;

        NoteViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.custom_list_title);
            introView = itemView.findViewById(R.id.custom_list_intro);
            numberView = itemView.findViewById(R.id.custom_list_no);
            cardView = itemView.findViewById(R.id.customlist);

        }

    }


    @Override
    public int getItemCount() {
        // The extra row is the header at position 0, so an empty list still gives a count of 1.
        return notes.size() + 1;
    }

    @Override
    public void onBindViewHolder(NoteViewHolder noteViewHolder, final int i) {

        // generate a number for the custom lists
        TextDrawable drawable = TextDrawable.builder().round().build(String.valueOf(i), colorGenerator.getColor(i));
        // The round badge shows the row position, so the first note (row 1) carries "1"; the
        // status rows show an icon instead.
        if (i == 0 && resultShown == 0) {
            noteViewHolder.titleView.setText(R.string.new_note);
            noteViewHolder.introView.setText(R.string.create_w);
            noteViewHolder.numberView.setImageDrawable(drawable);
        } else if (i == 0 && resultShown == 1) {
            if (lastAddSucceeded == 1) {
                noteViewHolder.titleView.setTextSize(30);
                noteViewHolder.introView.setTextSize(18);
                noteViewHolder.titleView.setText(Html.fromHtml("<font color='#f57f17'>Success</font>"));
                noteViewHolder.introView.setText(Html.fromHtml("<font color='#00796b'>Verses Added Successfully</font>"));
                // generate an icon for status of verses being added
                noteViewHolder.numberView.setImageResource(R.drawable.ic_check_circle_black_24dp);
            } else {
                noteViewHolder.titleView.setTextSize(30);
                noteViewHolder.introView.setTextSize(18);
                noteViewHolder.titleView.setText(Html.fromHtml("<font color='#b71c1c'>Failed</font>"));
                noteViewHolder.introView.setText(Html.fromHtml("<font color='#e91e63'>An error Occurred while Adding Verses</font>"));
                // generate an icon for status of verses being added
                noteViewHolder.numberView.setImageResource(R.drawable.ic_error);
            }
        } else {
            Note note = notes.get(i - 1);
            noteViewHolder.titleView.setText(Html.fromHtml(note.getNoteTitle()));
            // Line breaks are stripped from the body so the preview reads as one run of text.
            noteViewHolder.introView.setText(Html.fromHtml(note.getNoteBody().replace("<br>", "")));
            // generate a number for the custom lists
            noteViewHolder.numberView.setImageDrawable(drawable);
        }


        // The listener captures i from this bind rather than reading the holder's current adapter
        // position.
        noteViewHolder.cardView.setOnClickListener(v -> {
                    // if the selected state is new Note
                    if (i == 0 && resultShown == 0) {
                        Intent intent = new Intent(context, NewSmartNote.class);
                        // The note editor is started with an empty DateCreated and with the verse
                        // text as Body.
                        intent.putExtra("DateCreated", "");
                        intent.putExtra("Body", verseText);
                        context.startActivity(intent);
                    } else if (i == 0 && resultShown == 1) {
                        Toast.makeText(context, "Click Ok", Toast.LENGTH_SHORT).show();
                    } else {
                        // The note's creation date is the key handed to appendNoteBody to pick
                        // which stored note receives the verse text.
                        String dateCreated = notes.get(i - 1).getDateCreated();
                        try {
                            NoteDatabaseHelper helper = new NoteDatabaseHelper(context);
                            helper.appendNoteBody(verseText, dateCreated);
                            resultShown = 1;
                            lastAddSucceeded = 1;

                            // Both outcomes empty the list, so after notifyDataSetChanged() only the status row
                            // remains (getItemCount() returns 1).
                            notes.clear();
                            notifyDataSetChanged();
                        } catch (Exception ex) {
                            // Any exception from creating the helper or appending lands here and
                            // selects the failure message.
                            resultShown = 1;
                            lastAddSucceeded = 0;

                            notes.clear();
                            notifyDataSetChanged();
                        }
                    }
                }
        );
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every row, header included, uses one layout; onBindViewHolder decides what each row
        // shows.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_list_item, viewGroup, false);
        return new NoteViewHolder(view);
    }


}
