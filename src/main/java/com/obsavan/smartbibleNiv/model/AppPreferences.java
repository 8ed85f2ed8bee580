/*
 * Supplies fixed key names and access to the deleted-item records kept in the "AppVals" shared
 * preferences. The static getters return constant node names, which FavoritesManager uses to build
 * its Firebase paths. The instance getters and setters read and write one string per item type,
 * under keys taken from string resources.
 */
package com.obsavan.smartbibleNiv.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsavan.smartbibleNiv.R;

public class AppPreferences {
    private Context context;
    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("AppVals", Context.MODE_PRIVATE);
    }

    public static String getFavorites() {
        return "Bookmarks";
    }

    public static String getHighlights() {
        return "FBHighlights";
    }

    public static String getNotes() {
        return "Notes";
    }

    public static String getStart() {
        return "NewStructure";
    }

    public static String getBookmarks() {
        return "FBookmarks";
    }

    public String getDeletedBookmarks() {
        // Returns "[]" when nothing is stored under the key yet.
        return prefs.getString(context.getResources().getString(R.string.prefs_deleted_bkms), "[]");
    }

    public String getDeletedHighlights() {
        return prefs.getString(context.getResources().getString(R.string.prefs_deleted_hlts), "[]");
    }

    public String getDeletedNotes() {
        return prefs.getString(context.getResources().getString(R.string.prefs_deleted_notes), "[]");
    }

    public void setDeletedBookmarks(String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // it returns no result or error.
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_deleted_bkms), value);
        editor.apply();
    }

    public void setDeletedHighlights(String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_deleted_hlts), value);
        editor.apply();
    }

    public void setDeletedNotes(String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_deleted_notes), value);
        editor.apply();
    }
}
