/*
 * Shows notes newest first with relative dates, and supports selection through
 * SelectableListAdapter for batch deletion. The constructor copies the input list in reverse
 * order, so the last input note becomes position 0. Every position used by binding, click
 * callbacks and deletion refers to this reversed list. Taps and long presses are forwarded with
 * the row position to the NoteActionListener. Selected rows are drawn in the primary colour, and
 * deleteSelectedNotes removes each selected note from NoteDatabaseHelper by its creation date and
 * key before clearing the selection.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.providers.NoteDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NoteAdapter
		extends SelectableListAdapter<NoteAdapter.NoteViewHolder>{
	
	public final List<Note> notes = new ArrayList <>();
	private final Context context;
	/**
	 * Reference time for every relative date, fixed at construction, so labels such as "5 minutes
	 * ago" are measured against when the adapter was built, not when a row is bound.
	 */
	private final long openedAt;
	private final NoteDatabaseHelper noteProvider;
	private final NoteViewHolder.NoteActionListener listener;
	
	public NoteAdapter(@NonNull Context context, @NonNull NoteViewHolder.NoteActionListener listener, @NonNull List<Note> input){
		
		this.noteProvider = new NoteDatabaseHelper (context);
		this.listener = listener;
		this.context = context;
		
		//reverse note list order
		int size = input.size ();
		// For example, input [A, B, C] gives notes [C, B, A]; an empty input leaves notes empty.
		while(size > 0){
			notes.add (input.get (size - 1));
			size--;
		}
		
		openedAt = System.currentTimeMillis ();
		
	}
	
	@Override
	public int getItemCount(){
		return notes.size ();
	}
	
	@Override
	public void onBindViewHolder(@NonNull NoteViewHolder viewHolder, int position){
		
		// Reset first because holders are reused; without it, a row last bound as selected would
		// keep the highlight colour.
		viewHolder.container.setBackgroundResource (R.color.card_background);
		Note note = notes.get (position);
		if(isSelected (position)){
			viewHolder.container.setBackgroundResource (R.color.primary_color);
		}
		String dateCreated = notes.get (position).getDateCreated ();
		try{
			// The stored date must match this pattern in the device locale: month number, day,
			// year, then 12-hour time with seconds and an AM/PM marker. A parse failure shows a
			// toast and leaves the date view with whatever text it last held.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("MM dd, yyyy hh:mm ss a",
					Locale.getDefault ()
			);
			final long date = simpleDateFormat.parse (dateCreated).getTime ();
			// SECOND_IN_MILLIS as the minimum resolution allows labels that count in seconds.
			CharSequence relativeDate = DateUtils.getRelativeTimeSpanString (date,
					openedAt,
					DateUtils.SECOND_IN_MILLIS
			);
			viewHolder.noteDate.setText (relativeDate);
		}
		
		catch(Exception e){
			
			Toast.makeText (context,"Error with date",Toast.LENGTH_SHORT)
					.show ();
		}
		
		// Converting with fromHtml and then toString keeps only the plain text, dropping styling
		// from the body.
		String noteText = Html.fromHtml (note.getNoteBody ())
				.toString ();
		viewHolder.noteBody.setText (noteText);
		
		// The sync icon shows only for the exact state string NotSynchronized.
		if(note.getSyncState ().equals ("NotSynchronized")){
			viewHolder.syncIcon.setVisibility (View.VISIBLE);
		}else{
			viewHolder.syncIcon.setVisibility (View.GONE);
		}
		
		// Titles shorter than two characters, including empty ones, are shown as an ellipsis.
		if(note.getNoteTitle ()
				.length () < 2){
			viewHolder.noteTitle.setText ("...");
		}else{
			viewHolder.noteTitle.setText (note.getNoteTitle ());
		}
		
		// Empty preacher and location fields collapse their views. Visibility is set in both
		// branches because holders are recycled.
		if(note.getNotePreacher ()
				.equals ("")){
			viewHolder.preacher.setVisibility (View.GONE);
		}else{
			viewHolder.preacher.setVisibility (View.VISIBLE);
			viewHolder.preacher.setText (note.getNotePreacher ());
		}
		
		if(note.getNoteLocation ()
				.equals ("")){
			viewHolder.location.setVisibility (View.GONE);
		}else{
			viewHolder.location.setVisibility (View.VISIBLE);
			viewHolder.location.setText (note.getNoteLocation ());
		}
	}
	
	@NonNull
	@Override
	public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType){
		
		final LayoutInflater layoutInflater = LayoutInflater.from (viewGroup.getContext ());
		final View loadView = layoutInflater.inflate (R.layout.note_row,
				viewGroup,
				false
		);
		return new NoteViewHolder (loadView,
				context,
				listener
		);
	}
	
	public String getDateCreated(int position){
		return notes.get (position)
				.getDateCreated ();
	}
	
	// deletes the selected notes, then clears the selection
	public int deleteSelectedNotes(){
		
		// Positions come from SelectableListAdapter and index the reversed notes list.
		final List<Integer> dataToDelete = getSelectedItems ();
		try{
			for(int i = 0; i < dataToDelete.size (); ++i){
				
				final int currentItem = dataToDelete.get (i);
				final String date = notes.get (currentItem)
						.getDateCreated ();
				
				// A note without a key is deleted with an empty string as its key instead of null.
				if(notes.get (currentItem)
						.getUniQueKEy () != null){
					
					noteProvider.deleteNote (date,
							notes.get (currentItem)
									.getUniQueKEy ()
					);
					
				}else{
					
					noteProvider.deleteNote (date,
							""
					);
				}
			}
		}
		catch(Exception ignored){
		}
		
		// Runs even when a deletion throws, because the catch swallows the exception; any selected
		// notes after the failing one are then not deleted.
		clearSelection ();
		return 0;
	}
	
	public static class NoteViewHolder
			extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener{
		
		private final NoteActionListener listener;
		final TextView noteDate;
		final TextView noteTitle;
		final TextView noteBody;
		final TextView preacher;
		final TextView location;
		final LinearLayout container;
		ImageView syncIcon;
		
		NoteViewHolder(@NonNull View view, @NonNull Context context, @NonNull NoteActionListener listener){
			
			super(view);
			
			this.listener = listener;
			noteDate = view.findViewById (R.id.txt_note_date);
			preacher = view.findViewById (R.id.txtpreacher);
			location = view.findViewById (R.id.txtlocation);
			noteBody = view.findViewById (R.id.txt_note);
			noteTitle = view.findViewById (R.id.txttitle);
			syncIcon = view.findViewById (R.id.imgsync);
			container = view.findViewById (R.id.notepad);
			
			container.setOnClickListener (this);
			container.setOnLongClickListener (this);
			
		}
		
		@Override
		public void onClick(View v){
			if(listener != null){
				// getAdapterPosition gives the holder's current position, which is NO_POSITION
				// (-1) while the row is being removed.
				listener.onNoteClick (getAdapterPosition ());
			}
		}
		
		@Override
		public boolean onLongClick(View v){
			
			// Returning true consumes the long press so no click follows; with no listener it
			// returns false.
			return listener != null && listener.onNoteLongClick (getAdapterPosition ());
		}
		
		
		/**
		 * Receives positions in the reversed notes order.
		 */
		public interface NoteActionListener{
			
			void onNoteClick(int position);
			
			boolean onNoteLongClick(int position);
			
		}
	}
	
}
