/*
 * Shows the user's bookmarks as cards and lets a row be deleted with a three-second undo window.
 * markForDelete puts a bookmark id into pendingDeletes, rebinds the row so it shows the undo
 * layout, and posts a delayed runnable. If the undo button is pressed first, cancelDeletion drops
 * the runnable and the id; otherwise removeBookmark takes the bookmark out of the list and the
 * user database. Pending rows are found again by bookmark id rather than by the position captured
 * at swipe time, because other rows may move while a delete waits. Binding looks up each
 * bookmark's verse and book through BibleQueries in the version stored in the "State" preferences.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.Bookmark;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.providers.BibleQueries;
import com.obsavan.smartbibleNiv.providers.UserDataDatabase;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter
		extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>{
	
	/**
	 * Bookmark ids whose rows currently show the undo layout; onBindViewHolder checks membership
	 * here to choose between the two layouts.
	 */
	private final List<Integer> pendingDeletes;
	private List<Bookmark> bookmarks;
	private final Context context;
	/**
	 * Created with the constructing thread's looper, so delayed removals run on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each runnable is kept so cancelDeletion can pass the same instance to
	 * handler.removeCallbacks, which matches by reference.
	 */
	private final SparseArray<Runnable> pendingRemovals =new SparseArray<>();
	
	// delayed removal runnables, keyed by bookmark id
	
	public static class BookmarkViewHolder extends RecyclerView.ViewHolder{
		
		final CardView card;
		final TextView bookName;
		final TextView verseText;
		final TextView comment;
		final LinearLayout swipeLayout;
		final TextView undoButton;
		final ImageView bookmarkNumber;
		
		BookmarkViewHolder(View itemView){
			super(itemView);
			
			card = itemView.findViewById (R.id.card);
			bookName = itemView.findViewById (R.id.bookmark_book);
			verseText = itemView.findViewById (R.id.bookmark_verse);
			comment = itemView.findViewById (R.id.bookmark_comment);
			swipeLayout = itemView.findViewById (R.id.swipeLayout);
			undoButton = itemView.findViewById (R.id.undo);
			bookmarkNumber = itemView.findViewById (R.id.bkmknum);
		}
	}
	
	public BookmarkAdapter(Context context, List<Bookmark> bookmarks){
		this.context = context;
		this.bookmarks = bookmarks;
		pendingDeletes = new ArrayList <>();
	}
	
	/**
	 * Opens the chapter reader at a specific verse; CLEAR_TOP clears any activities above an
	 * existing ChapterActivity in the task instead of stacking another one.
	 */
	private void openChapter(String title, int book_id, int chapter, int verse){
		Intent intent = new Intent (context, ChapterActivity.class);
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra ("ChapterActivity.title",
				title
		);
		
		intent.putExtra ("ChapterActivity.book_id",
				book_id
		);
		
		intent.putExtra ("ChapterActivity.chapter",
				chapter
		);
		intent.putExtra ("ChapterActivity.verse",
				verse
		);
		
		context.startActivity (intent);
		
	}
	
	private String getVersion(){
		SharedPreferences prefs = context.getSharedPreferences ("State", Context.MODE_PRIVATE);
		// Falls back to NIV when no version has been saved.
		return prefs.getString ("C_Version","NIV");
	}
	
	
	/**
	 * Linear scan by id; returns null when the bookmark is no longer in the list.
	 */
	private Bookmark findBookmark(int bkmkid){
		for(Bookmark bookmark : bookmarks){
			if(bookmark.getBkmkid () == bkmkid)return bookmark;
		}
		return null;
	}
	
	/**
	 * Called from the delayed runnable in markForDelete. If the bookmark is already gone, indexOf
	 * gives -1 and bookmarks.get throws, which the catch swallows.
	 */
	private void removeBookmark(int i){
		try{
			
			
			// The index only picks the id; every step after this works from the id.
			int bkmkid = bookmarks.get (i).getBkmkid ();
			
			if(pendingDeletes.contains (bkmkid)){
				pendingDeletes.remove (Integer.valueOf (bkmkid));
			}
			// remove object from arraylist
			if(bookmarks.contains (findBookmark (bkmkid))){
				bookmarks.remove (findBookmark (bkmkid));
				UserDataDatabase provider = new UserDataDatabase (context);
				provider.deleteBookmark (bkmkid);
				// Uses the index the runnable computed from the id just before calling.
				notifyItemRemoved (i);
			}
		}
		catch(Exception ignored){
		}
	}
	
	/**
	 * Undoes a pending delete: cancels the queued runnable, drops the id from pendingDeletes, and
	 * rebinds the row so it shows the card again.
	 */
	private void cancelDeletion(int bkmkid){
		try{
			Runnable pendingRemovalRunnable = pendingRemovals.get (bkmkid);
			if(pendingRemovalRunnable != null){
				pendingRemovals.remove (bkmkid);
				handler.removeCallbacks (pendingRemovalRunnable);
			}
			pendingDeletes.remove (Integer.valueOf (bkmkid));
			notifyItemChanged (bookmarks.indexOf (findBookmark (
					bkmkid
			)));
		}catch(Exception ignored){
		}
		
	}
	
	@Override
	public int getItemCount(){
		return bookmarks.size ();
	}
	
	@Override
	public void onBindViewHolder(@NonNull final BookmarkViewHolder holder, final int position){
		Bookmark bookmark = bookmarks.get (position);
		
		// Looks up the verse with the bookmark id as the selection value.
		Verse verse = BibleQueries.getVerseBySelection (context.getContentResolver (),
				bookmark.getBkmkid (),
				getVersion ()
		);
		Book book = BibleQueries.getBook (context.getContentResolver (),
				verse.bookId
		);
		// Reference label; for example, a book named John with chapter 3 and verse 16 gives "John
		// 3:16". The same string becomes the opened chapter's title.
		final String bookName = book.name + " " + verse.chapter + ":" + verse.number;
		String verseText = verse.getLang1 (); // will always get Lang1
		holder.card.setOnClickListener (v -> openChapter (
				bookName,
				verse.bookId,
				verse.chapter,
				verse.getNumber ()
		));
		TextDrawable.IBuilder iconBuilder = TextDrawable.builder().round ();
		// The round icon shows the 1-based row number, so position 0 reads 1. It is tinted with
		// the bookmark's stored colour string, which Color.parseColor must accept (such as
		// #RRGGBB) or it throws.
		TextDrawable bookmarkIconLetter = iconBuilder.build (String.valueOf (position + 1), Color.parseColor (bookmark.getBkcolor ()));
		holder.bookmarkNumber.setImageDrawable (bookmarkIconLetter);
		
		
		if(pendingDeletes.contains (bookmark.getBkmkid ())){
			// we need to show the "undo" state of the row
			holder.card.setVisibility (View.GONE);
			holder.swipeLayout.setVisibility (View.VISIBLE);
			// Captures the bookmark id, not the position, so undo still targets this bookmark
			// after other rows move.
			holder.undoButton.setOnClickListener (v -> cancelDeletion (bookmark.getBkmkid ()));
		}else{
			// we need to show the default layout
			holder.card.setVisibility (View.VISIBLE);
			holder.swipeLayout.setVisibility (View.GONE);
			
			holder.bookName.setText (bookName);
			holder.verseText.setText (verseText);
			holder.comment.setText (bookmark.getComment ());
			holder.comment.setTextColor (Color.parseColor (bookmark.getBkcolor ()));
		}
		
		
	}
	
	@NonNull
	@Override
	public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType){
		
		final LayoutInflater layoutInflater = LayoutInflater.from (viewGroup.getContext ());
		final View loadView =  layoutInflater.inflate (R.layout.bookmark_item,
				viewGroup,
				false
		
		);
		return new BookmarkViewHolder (loadView);
	}
	
	/**
	 * Reports whether the row at position i is waiting out its undo delay.
	 */
	public boolean isPendingDelete(int i){
		
		int bkmkid = bookmarks.get (i).getBkmkid ();
		return pendingDeletes.contains (bkmkid);
	}
	
	public void markForDelete(int i){
		
		int bkmkid = bookmarks.get (i).getBkmkid ();
		
		// An id already pending is ignored, so a second swipe does not queue a second removal.
		if(!pendingDeletes.contains (bkmkid)){
			pendingDeletes.add (bkmkid);
			notifyItemChanged (i);
			// Resolves the position when it runs three seconds later, since rows before this one
			// may have been removed in the meantime.
			Runnable pendingRemovalRunnable = () -> removeBookmark (bookmarks.indexOf (findBookmark (
					bkmkid
			)));
			
			handler.postDelayed (pendingRemovalRunnable, 3000);
			pendingRemovals.put (bkmkid, pendingRemovalRunnable);
		}
	}
	
	
}
