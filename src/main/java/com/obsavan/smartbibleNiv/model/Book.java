package com.obsavan.smartbibleNiv.model;

import android.net.Uri;

import com.obsavan.smartbibleNiv.providers.BibleProvider;

/**
 * A row of the Books table. Where clauses hold their values inline, since the provider takes
 * selectionArgs[0] as the version table name.
 */
public class Book {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BibleProvider.contentUri, "books");

    public int id;
    public String name;
    public int chapters;

    public Book(int id, String name, int chapters) {
        this.id = id;
        this.name = name;
        this.chapters = chapters;
    }

    /**
     * For id 5 the URI ends in books/5.
     */
    public static Uri getContentUri(int id) {
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    public static String getWhereClause(int id) {
        // For id 5 this gives "id=5".
        return "id=" + id;
    }

    @Override
    public String toString() {
        return name;
    }
}
