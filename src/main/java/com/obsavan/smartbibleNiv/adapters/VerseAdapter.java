/*
 * Binds the verses of one chapter to cards. Each card can show the current version or another
 * version chosen per row, along with highlights, bookmarks, favorites and selection marks, and the
 * last row also carries the chapter's footnotes. versionIndexOverrides maps a position to an index
 * in versionNames: cycleVersion edits it, and getVersionAt reads it while binding, which then
 * loads the other version's text from HighlightDatabase or BibleQueries. Styling read once in the
 * constructor is handed to each VerseViewHolder at creation, and the holder forwards taps and long
 * presses to VerseActionListener.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.activities.ChapterActivity;
import com.obsavan.smartbibleNiv.model.Bookmark;
import com.obsavan.smartbibleNiv.model.Verse;
import com.obsavan.smartbibleNiv.model.VerseNote;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleDatabaseHelper;
import com.obsavan.smartbibleNiv.providers.BibleQueries;
import com.obsavan.smartbibleNiv.providers.HighlightDatabase;
import com.pixplicity.htmlcompat.HtmlCompat;

import java.util.List;

public class VerseAdapter extends SelectableAdapter<VerseAdapter.VerseViewHolder> {
    private final ColorGenerator tileGenerator = ColorGenerator.DEFAULT;
    /**
     * Codes of the active versions; the override map stores indexes into this list.
     */
    private final List<String> versionNames;
    /**
     * Maps a position to a version index; a position with no entry shows currentVersion.
     */
    private final SparseIntArray versionIndexOverrides;
    private final boolean nightMode;
    private final VerseViewHolder.VerseActionListener listener;
    private final Context context;
    private BibleDatabaseHelper bibleDatabase;
    private boolean boldText;
    private Typeface typeface;
    private int chapterNumber;
    private int verseTextSize;
    private TextDrawable.IBuilder drawableFactory;
    private int fontType;
    private int bookId;
    private List<Verse> verses;
    private String currentVersion;

    /**
     * Font size, font and night mode are read from AppPrefs once here, and the holders receive
     * them at creation, so later preference changes need a new adapter.
     */
    public VerseAdapter(Context context, List<Verse> verses, VerseViewHolder.VerseActionListener listener,
                        int bookId, int chapterNumber, String selectedVersion, boolean boldText, Typeface typeface) {
        this.versionIndexOverrides = new SparseIntArray();
        this.bibleDatabase = new BibleDatabaseHelper(context);
        this.versionNames = this.bibleDatabase.getActiveVersionCodes();
        this.verses = verses;
        this.currentVersion = selectedVersion;
        this.drawableFactory = TextDrawable.builder().round();
        this.context = context;
        this.listener = listener;
        this.typeface = typeface;
        this.bookId = bookId;
        this.chapterNumber = chapterNumber;
        AppPrefs prefs = new AppPrefs(context);
        this.verseTextSize = prefs.getVerseFontSize();
        this.fontType = prefs.getVerseFont();
        this.nightMode = prefs.isNightMode();
        this.boldText = boldText;
    }

    /**
     * Converts custom green highlight colors into a consistent dark-green span color.
     */
    private String normalizeHighlightColors(String html) {
        return html
                .replace("#A2F567", "#479d0a")
                .replace("#BFFF00", "#479d0a");
    }

    /**
     * Replaces rgb() span background colors with their hex equivalents.
     */
    private String replaceSpanColors(String html) {
        // Only exact matches of these four double-quoted rgb() styles are rewritten; any other
        // background color passes through unchanged.
        return html
                .replace("<span style=\"background-color: rgb(17, 122, 101);\"", " <span style='background-color:#117a65;' ")
                .replace("<span style=\"background-color: rgb(0, 151, 167);\"", " <span style='background-color:#0097a7;' ")
                .replace("<span style=\"background-color: rgb(108, 52, 131);\"", "  <span style='background-color:#6c3483 ;' ")
                .replace("<span style=\"background-color: rgb(255, 160, 0);\"", "  <span style='background-color:#ffa000 ;' ");
    }

    @Override
    public int getItemCount() {
        return this.verses.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the verse's own id rather than its position.
        return this.verses.get(position).getId();
    }

    /**
     * Only whether cycleAmount is zero matters: zero drops the override, and any other value moves
     * one step. With versions [A, B, C] and current B, repeated calls show C, then A, then B
     * again, at which point the override is removed. Any exception is swallowed and skips the
     * notify.
     */
    public void cycleVersion(int atPosition, int cycleAmount) {
        int defaultVersionIndex = this.versionNames.indexOf(this.currentVersion);
        try {
            if (cycleAmount != 0) {
                int index = this.getVersionIndexAt(atPosition);
                if (index == this.versionNames.size() - 1) {
                    // Reached the end of the version list: wrap to the first version unless it is the default
                    if (defaultVersionIndex != 0) {
                        this.versionIndexOverrides.put(atPosition, 0);
                    } else {
                        this.versionIndexOverrides.delete(atPosition);
                    }
                } else {
                    index++;
                    if (index == defaultVersionIndex) {
                        // Landed back on the current version: remove the override
                        this.versionIndexOverrides.delete(atPosition);
                    } else {
                        this.versionIndexOverrides.put(atPosition, index);
                    }
                }
            } else {
                this.versionIndexOverrides.delete(atPosition);
            }
            this.notifyItemChanged(atPosition);
        } catch (Exception ignored) {
        }
    }

    public void refreshItem(int pos) {
        this.notifyItemChanged(pos);
    }

    /**
     * An empty comment means the bookmark was removed, so the verse stores null instead.
     */
    public void setBookmark(int position, Bookmark bookmark) {
        if ("".equals(bookmark.getComment())) {
            this.verses.get(position).setBookmark(null);
        } else {
            this.verses.get(position).setBookmark(bookmark);
        }
    }

    public void setHighlight(int position, VerseNote note) {
        // When the note text equals the plain verse text, the verse has no highlight to show.
        if (this.verses.get(position).getLang1().equals(note.getVerseText())) {
            this.verses.get(position).setHighlight(null);
        } else {
            this.verses.get(position).setHighlight(note);
        }
    }

    @Override
    public void onBindViewHolder(VerseViewHolder holder, int position) {
        TextDrawable icon;
        int color;
        Verse verse = this.verses.get(position);
        String verseText = verse.getLang1();
        holder.verseNumber.setText(String.valueOf(position + 1));
        Bookmark bookmark = verse.getBookmark();
        // A bookmark id of 0 means the verse has no bookmark.
        if (bookmark.getBkmkid() != 0) {
            holder.bookmarkLayout.setVisibility(View.VISIBLE);
            String comment = bookmark.getComment();
            holder.bookmarkCommentView.setText(comment);
            // bkcolor must be a string Color.parseColor accepts, such as #RRGGBB, or this throws
            // IllegalArgumentException.
            holder.bookmarkCommentView.setTextColor(Color.parseColor(bookmark.getBkcolor()));
        } else {
            holder.bookmarkLayout.setVisibility(View.GONE);
        }

        // Night mode paints both the card and the number tile night_blue; day mode colors each
        // tile from position + 1.
        if (this.nightMode) {
            holder.verseText.setTextColor(this.context.getResources().getColor(R.color.night_white));
            holder.card.setBackgroundResource(R.color.night_blue);
            color = this.context.getResources().getColor(R.color.night_blue);
            icon = this.drawableFactory.build(String.valueOf(position + 1), color);
        } else {
            holder.card.setBackgroundResource(R.color.card_background);
            icon = this.drawableFactory.build(String.valueOf(position + 1), tileGenerator.getColor(1 + position));
            holder.verseText.setTextColor(Color.BLACK);
        }
        holder.verseNumImage.setImageDrawable(icon);

        String version = getVersionAt(position);
        // A row showing another version gets a badge with that version's code, colored from the
        // code, so each version keeps one badge color.
        if (!version.equals(this.currentVersion)) {
            TextDrawable.IBuilder badgeBuilder = TextDrawable.builder().roundRect(5);
            holder.versionIcon.setVisibility(View.VISIBLE);
            TextDrawable versionBadge = badgeBuilder.build(version, tileGenerator.getColor(version));
            holder.versionIcon.setImageDrawable(versionBadge);
            HighlightDatabase db = new HighlightDatabase(this.context);
            // Highlights of other versions are keyed by the verse id followed by the version code,
            // e.g. id 12 with NIV gives 12NIV.
            VerseNote verseNote = db.getHighlight(verse.id + version);
            // Stored text shorter than 10 characters counts as no highlight, so the plain text of
            // that version is loaded instead. Text of 5 or fewer characters after trimming shows
            // the see_fnote string.
            if (verseNote.getVerseText().length() < 10) {
                Verse versionVerse = BibleQueries.getVerseBySelection(this.context.getContentResolver(), verse.id, version);
                String versionText = versionVerse.getLang1().trim();
                if (versionText.length() > 5) {
                    holder.verseText.setText(versionText.trim());
                } else {
                    holder.verseText.setText(R.string.see_fnote);
                }
            } else {
                // Removes the paragraph wrapper so the rendered text has no paragraph breaks
                // around it.
                final String fVerseText = verseNote.getVerseText().replace("<p dir=\"ltr\">", "").replace("</p>", "");
                // In day mode this branch renders the stored HTML without rewriting span colors.
                if (!this.nightMode) {
                    holder.verseText.setText(HtmlCompat.fromHtml(this.context, fVerseText, 0));
                } else {
                    final String html = normalizeHighlightColors(replaceSpanColors(fVerseText.trim()));
                    holder.verseText.setText(HtmlCompat.fromHtml(this.context, html.trim(), 0));
                    holder.verseText.setTextColor(this.context.getResources().getColor(R.color.card_background));
                }
            }
        } else {
            // For the current version, plain text of 5 or fewer characters is shown as the
            // see_fnote string.
            if (verseText.length() <= 5) {
                holder.verseText.setText(R.string.see_fnote);
                holder.versionIcon.setVisibility(View.GONE);
            } else {
                holder.versionIcon.setVisibility(View.GONE);
                VerseNote verseNote = verse.getHighlight();
                // The stored highlight is used only if it has an id and its HTML is longer than
                // the plain text. Markup makes a real highlight longer, e.g. a 40-character verse
                // wrapped in one span.
                if (!verseNote.getHid().equals("") && verseNote.getVerseText().length() > verseText.length()) {
                    final String fVerseText = verseNote.getVerseText().replace("<p dir=\"ltr\">", "").replace("</p>", "");
                    if (!this.nightMode) {
                        final String html = replaceSpanColors(fVerseText.trim());
                        holder.verseText.setText(HtmlCompat.fromHtml(this.context, html, 0));
                    } else {
                        final String html = normalizeHighlightColors(replaceSpanColors(fVerseText.trim()));
                        holder.verseText.setText(HtmlCompat.fromHtml(this.context, html.trim(), 0));
                        holder.verseText.setTextColor(this.context.getResources().getColor(R.color.card_background));
                    }
                } else {
                    holder.verseText.setText(verseText.trim());
                }
            }
        }

        // Runs after the text colors above, so the favorite color wins over both the day and night
        // colors.
        if (verse.isFavorited()) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
            holder.verseText.setTextColor(this.context.getResources().getColor(R.color.color2));
        } else {
            holder.favoriteIcon.setVisibility(View.GONE);
        }

        // Also runs after the background set above, so a selected card always shows the selection
        // color.
        if (this.isSelected(position)) {
            if (this.nightMode) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
                holder.card.setBackgroundResource(R.color.black_overlay);
            } else {
                holder.selectedIcon.setVisibility(View.VISIBLE);
                holder.card.setBackgroundResource(R.color.primary_color);
            }
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }

        // Hidden on every row first because holders are recycled. Only the last position queries
        // footnotes, and always in currentVersion, even when that row shows another version.
        holder.footnoteView.setVisibility(View.GONE);
        if (position == this.getItemCount() - 1) {
            String result = bibleDatabase.getFootnote(bookId, chapterNumber, currentVersion);
            // The database returns this exact sentence when the chapter has no notes; any other
            // result is shown under a green bold header naming the version.
            if (!result.equals("This Chapter has no Notes")) {
                holder.footnoteView.setVisibility(View.VISIBLE);
                result = "<p><p><font color='#025506'><b>Foot Notes [" + currentVersion + "] </b></font><br>" + result;
                holder.footnoteView.setText(HtmlCompat.fromHtml(this.context, result, 0));
            }
        }

        // Each bind restarts the slide-in animation on the number tile, the number and the text.
        holder.verseNumImage.setAnimation(AnimationUtils.loadAnimation(this.context, R.anim.pull_in_left));
        holder.verseText.setAnimation(AnimationUtils.loadAnimation(this.context, R.anim.pull_in_left));
        holder.verseNumber.setAnimation(AnimationUtils.loadAnimation(this.context, R.anim.pull_in_left));
        // Shared static value that ends up holding the id of the most recently bound verse.
        ChapterActivity.currentVerseId = verse.id;
    }

    @Override
    public VerseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.verse_row, parent, false);
        return new VerseViewHolder(v, this.listener, boldText, typeface, nightMode, context, verseTextSize);
    }

    /**
     * Returns the override's code from versionNames when the position has one, else
     * currentVersion.
     */
    public String getVersionAt(int position) {
        // 100 marks a position without a version override
        if (this.versionIndexOverrides.get(position, 100) != 100) {
            return this.versionNames.get(this.versionIndexOverrides.get(position));
        }
        return this.currentVersion;
    }

    /**
     * Falls back to the current version's index, so cycling a row without an override starts from
     * the current version.
     */
    private int getVersionIndexAt(int position) {
        int defaultVersionIndex = this.versionNames.indexOf(this.currentVersion);
        return this.versionIndexOverrides.get(position, defaultVersionIndex);
    }

    public void setFontType(int fontType) {
        this.fontType = fontType;
    }

    public int getFontType() {
        return this.fontType;
    }

    /**
     * Only flips the flag in the list; the row changes on screen after a rebind, such as
     * refreshItem.
     */
    public void toggleFavorite(int position) {
        if (this.verses.get(position).isFavorited()) {
            this.verses.get(position).setFavorited(false);
        } else {
            this.verses.get(position).setFavorited(true);
        }
    }

    /**
     * Returns the live map, so changes made by the caller affect later binds.
     */
    public SparseIntArray getVersionIndexes() {
        return this.versionIndexOverrides;
    }

    /**
     * Views are styled once here with the adapter's font, size and night mode; per-verse content
     * is set in onBindViewHolder.
     */
    public static class VerseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final VerseActionListener listener;
        private final CardView card;
        private LinearLayout bookmarkLayout;
        final TextView verseNumber;
        final ImageView verseNumImage;
        final TextView footnoteView;
        final TextView subtitleView;
        final TextView verseText;
        final FrameLayout numsFrame;
        final TextView bookmarkCommentView;
        final ImageView versionIcon;
        final ImageView selectedIcon;
        final ImageView favoriteIcon;

        VerseViewHolder(View itemView, VerseActionListener listener,
                        boolean boldText, Typeface typeface, boolean nightMode,
                        Context context, int fontSize) {
            super(itemView);
            this.listener = listener;

            verseText = itemView.findViewById(R.id.verse_text);
            subtitleView = itemView.findViewById(R.id.txtsubtitle);
            footnoteView = itemView.findViewById(R.id.footnote);
            subtitleView.setVisibility(View.GONE);
            footnoteView.setVisibility(View.GONE);

            verseNumImage = itemView.findViewById(R.id.verse_num);
            selectedIcon = itemView.findViewById(R.id.selected);

            bookmarkLayout = itemView.findViewById(R.id.lnbkmk);
            bookmarkLayout.setVisibility(View.GONE);

            verseNumber = itemView.findViewById(R.id.vnum);
            numsFrame = itemView.findViewById(R.id.nums);
            favoriteIcon = itemView.findViewById(R.id.favrt);
            versionIcon = itemView.findViewById(R.id.versionsic);
            card = itemView.findViewById(R.id.card);
            bookmarkCommentView = itemView.findViewById(R.id.txtbkmkcoment);

            numsFrame.setOnClickListener(this);
            card.setOnClickListener(this);
            card.setOnLongClickListener(this);

            // With boldText the given typeface is applied, and the footnote additionally gets the
            // BOLD style.
            if (boldText) {
                verseNumber.setTypeface(typeface);
                verseText.setTypeface(typeface);
                footnoteView.setTypeface(typeface, Typeface.BOLD);
                bookmarkCommentView.setTypeface(typeface);
            }

            // TextView.setTextSize(float) takes sp, so the stored preference is used as a size in
            // sp.
            float textSize = fontSize;
            verseText.setTextSize(textSize);
            bookmarkCommentView.setTextSize(textSize);
            verseNumber.setTextSize(textSize);

            // In night mode the number text is hidden and the footnote takes the night colors.
            if (nightMode) {
                verseNumber.setVisibility(View.GONE);
                footnoteView.setBackgroundResource(R.color.night_blue);
                footnoteView.setTextColor(context.getResources().getColor(R.color.night_white));
            }
        }

        @Override
        public void onClick(View v) {
            // A tap on the number frame selects the verse; a tap on the card is reported as a
            // plain tap.
            if (v == numsFrame) {
                if (this.listener != null) {
                    this.listener.onVerseSelected(this.getAdapterPosition());
                }
            } else if (v == verseNumImage) {
                if (this.listener != null) {
                    this.listener.onVerseSelected(this.getAdapterPosition());
                }
            } else if (this.listener != null) {
                this.listener.onVerseTapped(this.getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press selects the verse and counts as handled only if the listener returns
            // true.
            return this.listener != null && this.listener.onVerseSelected(this.getAdapterPosition());
        }

        /**
         * Receives adapter positions; the result of onVerseSelected also decides whether a long
         * press is consumed.
         */
        public interface VerseActionListener {
            void onVerseTapped(int position);

            boolean onVerseSelected(int position);
        }
    }
}
