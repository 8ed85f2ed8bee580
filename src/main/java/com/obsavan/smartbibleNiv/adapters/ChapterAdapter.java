/*
 * Lists the chapters of one book as numbered round icons and opens the reader at a chapter when
 * one is tapped. The adapter holds no chapter data: the item count is the chapter count passed in,
 * and each position p stands for chapter p + 1, both when drawing the icon and when building the
 * intent.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.model.Book;

class ChapterAdapter
		extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder>{
	
	private final int chapterCount;
	private final Context context;
	private final Book book;
	/**
	 * MATERIAL colours are picked from the position, so a chapter gets the same colour each time
	 * it is bound.
	 */
	ColorGenerator colorProvider = ColorGenerator.MATERIAL;
	TextDrawable.IBuilder iconFactory;
	
	ChapterAdapter(Context context, int chapterCount, Book book){
		this.chapterCount = chapterCount;
		this.context = context;
		this.book = book;
		this.iconFactory = TextDrawable.builder().round ();
	}
	
	/**
	 * Sends only title, book id and chapter, with no verse extra.
	 */
	private void openChapter(String title, int book_id, int chapter){
		Intent intent = new Intent (context, ChapterActivity.class);
		intent.putExtra ("ChapterActivity.title",
				title
		);
		intent.putExtra ("ChapterActivity.book_id",
				book_id
		);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra ("ChapterActivity.chapter",
				chapter
		);
		context.startActivity (intent);
		
	}
	
	@Override
	public int getItemCount(){
		return chapterCount;
	}
	
	public class ChapterViewHolder
			extends RecyclerView.ViewHolder
			implements View.OnClickListener{
		
		FrameLayout background;
		private final ImageView icon;
		private final TextView number;
		
		ChapterViewHolder(View itemView){
			
			super(itemView);
			
			background = itemView.findViewById (R.id.bookbg);
			icon = itemView.findViewById (R.id.chapicon);
			number = itemView.findViewById (R.id.txtchapnum);
			// Only the background frame takes clicks.
			background.setOnClickListener (this);
			
		}
		
		@Override
		public void onClick(View v){
			// getAdapterPosition gives the row's current position, and adding 1 turns it into the
			// chapter number; for example, position 0 opens chapter 1.
			openChapter (book.name,
					book.id,
					getAdapterPosition ()+1
			);
		}
		
		
	}
	
	@Override
	public void onBindViewHolder(@NonNull ChapterViewHolder holder, int position){
		int color = colorProvider.getColor (position);
		// For example, position 4 gives an icon and a label both reading 5.
		TextDrawable chapterIcon = iconFactory.build (String.valueOf (position + 1), color);
		holder.icon.setImageDrawable (chapterIcon);
		holder.number.setText (String.valueOf (position + 1));
	}
	
	@NonNull
	@Override
	public ChapterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType){
		
		final LayoutInflater layoutInflater = LayoutInflater.from (viewGroup.getContext ());
		final View loadView =  layoutInflater.inflate (R.layout.chapters_row,
				viewGroup,
				false
		
		);
		return new ChapterViewHolder (loadView);
	}
	
}
