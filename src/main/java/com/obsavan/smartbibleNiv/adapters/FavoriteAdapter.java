/*
 * Lists favourite verses by verse id and lets rows be removed through FavoritesManager. The
 * constructor loads the favourites and then reads the manager's list, so removals made here work
 * on that same list object. Each row looks up its verse and book through BibleQueries in the
 * version from the "State" preferences, and shows a colour-coded number icon. A row whose verse id
 * is in pendingDeletes is drawn in its undo state, and its undo button calls cancelDeletion to
 * drop any queued runnable and restore the card.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.FavoritesManager;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.providers.BibleQueries;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter
		extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder>{
	
	/**
	 * Verse ids whose rows show the undo layout; onBindViewHolder checks this list.
	 */
	private final List<Integer> pendingDeletes;
	private List<Integer> favorites;
	private final Context context;
	private final Handler handler = new Handler();
	private final FavoritesManager favoritesManager;
	/**
	 * Queued removal runnables keyed by verse id, kept so the same instance can be handed to
	 * handler.removeCallbacks.
	 */
	private SparseArray<Runnable> pendingRemovals = new SparseArray <>();
	
	public static class FavoriteViewHolder extends RecyclerView.ViewHolder{
		
		final CardView card;
		final TextView bookName;
		final TextView verseText;
		final LinearLayout swipeLayout;
		final TextView undoButton;
		final ImageView bookmarkNumber;
		final TextView comment;
		
		FavoriteViewHolder(View itemView){
			super(itemView);
			
			card = itemView.findViewById (R.id.card);
			bookName = itemView.findViewById (R.id.bookmark_book);
			verseText = itemView.findViewById (R.id.bookmark_verse);
			swipeLayout = itemView.findViewById (R.id.swipeLayout);
			undoButton = itemView.findViewById (R.id.undo);
			bookmarkNumber = itemView.findViewById (R.id.bkmknum);
			comment = itemView.findViewById (R.id.bookmark_comment);
			
			// The shared bookmark_item layout has a comment field that favourites do not use, so
			// it is hidden once for each holder.
			comment.setVisibility (View.GONE);
		}
	}
	
	public FavoriteAdapter(Context context){
		
		this.context = context;
		this.favoritesManager = new FavoritesManager (context);
		// Loaded before favorites is read, so the field refers to whatever list loadFavorites left
		// in the manager.
		favoritesManager.loadFavorites ();
		this.favorites = favoritesManager.favorites;
		pendingDeletes = new ArrayList <>();
	}
	
	private void openChapter(String title, int book_id, int chapter, int verse){
		Intent intent = new Intent (context, ChapterActivity.class);
		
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
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity (intent);
		
	}
	
	private String getVersion(){
		SharedPreferences prefs = context.getSharedPreferences ("State", Context.MODE_PRIVATE);
		return prefs.getString ("C_Version","NIV");
	}
	
	/**
	 * Swaps favorites for the list held by a newly constructed FavoritesManager; getItemCount and
	 * binding use that list from then on.
	 */
	private void reloadFavorites(){
		FavoritesManager favoritesManager = new FavoritesManager (context);
		favorites = favoritesManager.favorites;
	}
	
	/**
	 * Restores a row from its undo state, keyed by verse id. favorites.indexOf autoboxes the int
	 * and searches by value, so it finds the row's current position.
	 */
	private void cancelDeletion(int verseId){
		try{
			Runnable pendingRemovalRunnable = pendingRemovals.get (verseId);
			pendingRemovals.remove (verseId);
			if(pendingRemovalRunnable != null){
				handler.removeCallbacks (pendingRemovalRunnable);
			}
			// Integer.valueOf makes this call remove(Object), which deletes the id by value; a
			// bare int would call remove(int) and drop an entry by index.
			pendingDeletes.remove (Integer.valueOf (verseId));
			notifyItemChanged (favorites.indexOf (verseId));
		}catch(Exception ignored){
		}
	}
	
	@Override
	public int getItemCount(){
		return favorites.size ();
	}
	
	@Override
	public void onBindViewHolder(@NonNull final FavoriteViewHolder holder, final int position){
		
		
		// Each favourite entry is a verse id, used directly as the lookup selection.
		int currentVid = favorites.get (position);
		
		Verse verse = BibleQueries.getVerseBySelection (context.getContentResolver (),
				currentVid,
				getVersion ()
		);
		Book book = BibleQueries.getBook (context.getContentResolver (),
				verse.bookId
		);
		final String bookName = book.name + " " + verse.chapter + ":" + verse.number;
		String verseText = verse.getLang1 (); // will always get Lang1
		holder.card.setOnClickListener (v -> openChapter (
				bookName,
				verse.bookId,
				verse.chapter,
				verse.getNumber ()
		));
		// The icon colour comes from the position, not the verse, so it shifts when rows above are
		// removed.
		int color = ColorGenerator.MATERIAL.getColor (position);
		TextDrawable favoriteIcon = TextDrawable.builder().round ().build (String.valueOf (position + 1), color);
		holder.bookmarkNumber.setImageDrawable (favoriteIcon);
		
		if(pendingDeletes.contains (currentVid)){
			// we need to show the "undo" state of the row
			holder.card.setVisibility (View.GONE);
			holder.swipeLayout.setVisibility (View.VISIBLE);
			// Captures the verse id, so undo still targets this verse if the row moves.
			holder.undoButton.setOnClickListener (v -> cancelDeletion (currentVid));
		}else{
			// we need to show the default layout
			holder.card.setVisibility (View.VISIBLE);
			holder.swipeLayout.setVisibility (View.GONE);
			
			holder.bookName.setText (bookName);
			holder.verseText.setText (verseText);
		}
		
	}
	
	@NonNull
	@Override
	public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType){
		
		final LayoutInflater layoutInflater = LayoutInflater.from (viewGroup.getContext ());
		final View loadView =  layoutInflater.inflate (R.layout.bookmark_item,
				viewGroup,
				false
		
		);
		return new FavoriteViewHolder (loadView);
	}
	
	/**
	 * Removes by position: favorites.remove(i) with an int index drops the i-th entry, and then
	 * FavoritesManager removes the verse id itself. notifyDataSetChanged redraws every row, so the
	 * number icons renumber; for example, after removing row 2 of 4, the old row 3 shows 2. Any
	 * exception, such as an out-of-range i, is swallowed.
	 */
	public void removeFavorite(int i){
		try{
			final int verseId = favorites.get (i);
			favorites.remove (i);
			favoritesManager.removeFavorite (verseId);
			reloadFavorites ();
			notifyDataSetChanged ();
		}
		catch(Exception ignored){
		}
		
	}
}
