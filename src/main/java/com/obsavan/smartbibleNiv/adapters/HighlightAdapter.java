/*
 * Lists highlighted verses. Each row shows a reference title, the verse text with its highlight
 * spans restyled, and a small icon naming the Bible version. highlights and references are
 * parallel lists indexed by position, so deleteHighlight removes the same index from both. Tapping
 * a card looks the verse up again by its stored verse id and opens the chapter reader at that
 * verse. Deleting removes the highlight from HighlightDatabase and from both lists, then shows a
 * snackbar on the RecyclerView passed in.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.android.material.snackbar.Snackbar;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.model.VerseNote;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleQueries;
import com.obsavan.smartbibleNiv.providers.HighlightDatabase;
import com.pixplicity.htmlcompat.HtmlCompat;

import java.util.List;

public class HighlightAdapter
		extends RecyclerView.Adapter<HighlightAdapter.HighlightViewHolder>{
	
	private List<VerseNote> highlights;
	private final Context context;
	/**
	 * Reference strings parallel to highlights: entry i titles highlight i, so both lists must
	 * keep the same length and order.
	 */
	private List<String> references;
	/**
	 * Used only as the anchor view for the deletion snackbar.
	 */
	private RecyclerView recyclerView;
	
	public static class HighlightViewHolder
			extends RecyclerView.ViewHolder{
		
		final TextView verseText;
		final CardView card;
		final TextView title;
		final ImageView versionIcon;
		
		HighlightViewHolder(View itemView){
			super(itemView);
			verseText = itemView.findViewById (R.id.verse_text);
			card = itemView.findViewById (R.id.card);
			title = itemView.findViewById (R.id.txttitle);
			versionIcon = itemView.findViewById (R.id.hgversion);
		}
	}
	
	public HighlightAdapter(Context context, List<VerseNote> highlights, List<String> references, RecyclerView recyclerView){
		
		this.context = context;
		this.highlights = highlights;
		this.references = references;
		this.recyclerView = recyclerView;
		
	}
	
	/**
	 * Rewrites the inline background-colour spans stored with a highlight so that each of the four
	 * known colours gets a white font wrapper, and strips paragraph tags, before the text is
	 * parsed as HTML. Matching is literal, so a span written any other way, such as with different
	 * spacing inside rgb(), passes through unchanged.
	 */
	private String formatHighlightText(String verseText){
		
		// wrap each highlight span in a white font tag
		
		String TEAL = "<span style=\"background-color: rgb(17, 122, 101);\"";
		String StyleTeal = " <font color=\"#ffffff\"> <span style='background-color:  #117a65   ;' ";
		
		String CYAN = "<span style=\"background-color: rgb(0, 151, 167);\"";
		String StyleCyan = " <font color=\"#ffffff\"> <span style='background-color:#0097a7;' ";
		
		String PURPLE = "<span style=\"background-color: rgb(108, 52, 131);\"";
		String StylePurple = " <font color=\"#ffffff\"> <span style='background-color:#6c3483 ;' ";
		
		String YELLOW = "<span style=\"background-color: rgb(255, 160, 0);\"";
		String StyleYellow = " <font color=\"#ffffff\"> <span style='background-color:#ffa000 ;' ";
		
		// The patterns stop before the span's closing '>', so whatever followed the style
		// attribute in the original tag is kept after the replacement. Only "</span> " with a
		// trailing space gets a matching "</font>".
		String formatString = verseText.replace (TEAL,StyleTeal).replace (CYAN,StyleCyan).replace (PURPLE,StylePurple).replace (YELLOW,StyleYellow).replace ("</span> ","</font></span> ").replace ("<p dir=\"ltr\">","").replace ("</p>","");
		
		return formatString;
	}
	
	/**
	 * Looks the verse up by vid in the current version from AppPrefs, then passes the book name
	 * and id, chapter and verse number to ChapterActivity.
	 */
	private void openChapter(final int position){
		
		final int vid = highlights.get (position).getVid ();
		Verse verse = BibleQueries.getVerseBySelection (context.getContentResolver (),
				vid,
				new AppPrefs(context).getCurVersion ()
		);
		Book book = BibleQueries.getBook (context.getContentResolver (),
				verse.bookId
		);
		
		Intent intent = new Intent (context, ChapterActivity.class);
		intent.putExtra ("ChapterActivity.title",
				book.name
		);
		
		intent.putExtra ("ChapterActivity.book_id",
				book.id
		);
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra ("ChapterActivity.chapter",
				verse.chapter
		);
		intent.putExtra ("ChapterActivity.verse",
				verse.number
		);
		
		context.startActivity (intent);
		
	}
	
	@Override
	public int getItemCount(){
		return highlights.size ();
	}
	
	@Override
	public void onBindViewHolder(@NonNull HighlightViewHolder holder, final int position){
		
		VerseNote note = highlights.get (position);
		// fromHtml with flags 0 parses the rewritten markup into styled text.
		holder.verseText.setText (HtmlCompat.fromHtml(context,formatHighlightText(note.getVerseText ()),0));
		holder.title.setText (references.get (position));
		// Both views get the pull_in_left animation on every bind, including rebinds of recycled
		// holders.
		holder.verseText.setAnimation (AnimationUtils.loadAnimation (context,
				R.anim.pull_in_left
		));
		
		holder.title.setAnimation (AnimationUtils.loadAnimation (context,
				R.anim.pull_in_left
		));
		
		// Uses the DEFAULT palette keyed by position. The icon text is the version name stored
		// with the note, such as NIV, drawn on a rounded rectangle with radius 5.
		int color = ColorGenerator.DEFAULT.getColor (position);
		TextDrawable.IBuilder iconBuilder = TextDrawable.builder().roundRect (5);
		
		holder.versionIcon.setVisibility (View.VISIBLE);
		TextDrawable versionDrawable = iconBuilder.build (note.getBibleVersion (),color);
		holder.versionIcon.setImageDrawable (versionDrawable);
		
		// The row's current position, since rows below a deleted one are moved, not bound again.
		holder.card.setOnClickListener (v -> openChapter (holder.getAdapterPosition ()));
	}
	
	@NonNull
	@Override
	public HighlightViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType){
		
		final LayoutInflater layoutInflater = LayoutInflater.from (viewGroup.getContext ());
		final View loadView =  layoutInflater.inflate (R.layout.highlight_row,
				viewGroup,
				false
		);
		return new HighlightViewHolder (loadView);
	}
	
	
	/**
	 * Deletes by hid from the database first, then removes index position from references and
	 * highlights so the two lists stay aligned.
	 */
	public void deleteHighlight(final int position){
		
		final String hid = highlights.get (position).getHid ();
		
		HighlightDatabase provider = new HighlightDatabase(context);
		provider.deleteHighlight (hid);
		references.remove (position);
		
		highlights.remove (position);
		
		Snackbar.make (recyclerView,
				"Item deleted",
				Snackbar.LENGTH_LONG
		).show ();
		
	}
}
