/*
 * Holds a verse row plus the user's state for it (favourite flag, bookmark, highlight), with
 * static helpers that build provider URIs and SQL where clauses. The overloads are chosen by
 * argument count: one int is a verse id, two are book and chapter, three add the verse number. The
 * bookmark and highlight getters never return null; when nothing is set they hand back a new empty
 * object, which is not stored.
 */
package com.obsavan.smartbibleNiv.model;

import android.net.Uri;

import com.obsavan.smartbibleNiv.providers.BibleProvider;

/**
 * A row of a version's verse table. The single-int URI and where clause take a verse id.
 */
public class Verse {
    /**
     * id and bookId are boxed, so the no-argument constructor leaves them null, while number and
     * chapter start at 0.
     */
    public Integer id;
    public int number;
    public Integer bookId;
    public int chapter;
    private String text;
    /**
     * Neither constructor sets this; whoever fills the verse sets it afterwards, and it is false
     * until then.
     */
    private boolean favorited;
    private Bookmark bookmark;
    private VerseNote highlight;

    public Verse() {
    }

    public Verse(int id, int number, String text, int bookId, int chapter) {
        this.id = id;
        this.number = number;
        this.text = text;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    public static Uri getContentUri() {
        return Uri.withAppendedPath(BibleProvider.contentUri, "verses");
    }

    public static Uri getContentUri(int vid) {
        return Uri.withAppendedPath(getContentUri(), String.valueOf(vid));
    }

    public static Uri getContentUri(int bookId, int chapter) {
        // For book 1 and chapter 2 this appends "books/1/chapters/2/verses" to the provider URI.
        return Uri.withAppendedPath(BibleProvider.contentUri, "books/" + bookId + "/chapters/" + chapter + "/verses");
    }

    public static Uri getContentUri(int bookId, int chapter, int verse) {
        return Uri.withAppendedPath(getContentUri(bookId, chapter), String.valueOf(verse));
    }

    public static String getWhereClause(int vid) {
        // The id is written into the clause as text, not bound as a selection argument.
        return "id=" + vid;
    }

    public static String getWhereClause(int bookId, int chapter) {
        return "BookID=" + bookId + " AND Chapter=" + chapter;
    }

    public static String getWhereClause(int bookId, int chapter, int verse) {
        // For book 1, chapter 2, verse 3 this gives "BookID=1 AND Chapter=2 AND Verse=3".
        return getWhereClause(bookId, chapter) + " AND Verse=" + verse;
    }

    public Integer getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Returns the verse text given to the five-argument constructor.
     */
    public String getLang1() {
        return text;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    /**
     * Never null: an unset bookmark is an empty one.
     */
    public Bookmark getBookmark() {
        return bookmark == null ? new Bookmark() : bookmark;
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    public VerseNote getHighlight() {
        // A new object on each call when none is set, so changes made to it are lost unless passed
        // to setHighlight.
        return highlight == null ? new VerseNote() : highlight;
    }

    public void setHighlight(VerseNote highlight) {
        this.highlight = highlight;
    }
}
