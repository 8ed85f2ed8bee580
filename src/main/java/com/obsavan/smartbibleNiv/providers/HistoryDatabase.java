/*
 * Keeps a bounded reading history in a local SQLite table, with one row per entry holding a unique
 * text key, a creation-date string and an integer verse id. Entries go in and out as Highlight
 * objects. addEntry inserts a row and then trims the table, updateEntry rewrites the date and
 * verse of the row with a given key, and loadEntries returns every row newest first. Trimming
 * counts the rows and, once past the limit, deletes the 50 rows whose dates sort lowest. addEntry,
 * updateEntry and loadEntries close the database when they finish, so the next call opens it
 * again.
 */
package com.obsavan.smartbibleNiv.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obsavan.smartbibleNiv.model.Highlight;

import java.util.ArrayList;
import java.util.List;

public class HistoryDatabase extends SQLiteOpenHelper {

    /**
     * Raising this version makes onUpgrade drop and recreate the table, which discards all stored
     * history.
     */
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "smartBHistory";

    private static final String HISTORY_TABLE = "historyTable";

    // Column Name id
    private static final String KEY_ID = "id";

    // Column Name verseid
    private static final String KEY_VID = "verseid";

    // Column Name dateCreated
    private static final String KEY_DATECREATED = "dateCreated";

    // Entry count above which the oldest entries are trimmed
    private static final int MAX_HISTORY = 100;

    public HistoryDatabase(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // id is the primary key, so each row needs a distinct key. dateCreated is stored as text,
        // so every ordering below is text order, which follows time only if the stored strings
        // sort that way.
        String CREATE_HISTORY_TABLE = "CREATE TABLE " + HISTORY_TABLE + "("
                + KEY_ID + "  VARCHAR  PRIMARY KEY,  "
                + KEY_DATECREATED + " VARCHAR, "
                + KEY_VID + " INTEGER)";

        db.execSQL(CREATE_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
        onCreate(db);
    }

    /**
     * Counts rows by fetching the whole verseid column and reading the cursor's size.
     */
    private int countEntries() {
        String countQuery = "SELECT " + KEY_VID + " FROM " + HISTORY_TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns up to 50 rows with the lowest dateCreated strings. Any exception yields the list
     * built so far, which may be empty.
     */
    private List<Highlight> loadOldestEntries() {
        List<Highlight> entryList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String selectQuery = "SELECT  * FROM " + HISTORY_TABLE + " ORDER BY " + KEY_DATECREATED + " ASC LIMIT 50";
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    Highlight highlight = new Highlight();
                    highlight.setUniqueKey(cursor.getString(cursor.getColumnIndex(KEY_ID)));
                    highlight.setVid(cursor.getInt(cursor.getColumnIndex(KEY_VID)));
                    highlight.setDateCreated(cursor.getString(cursor.getColumnIndex(KEY_DATECREATED)));
                    entryList.add(highlight);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
        }
        return entryList;
    }

    private void trimToLimit() {
        // The test is strictly greater than: at 100 entries nothing is removed, while at 101 the
        // 50 oldest are deleted, leaving 51.
        if (countEntries() > MAX_HISTORY) {
            SQLiteDatabase db = this.getWritableDatabase();
            List<Highlight> highlightLoaded = loadOldestEntries();
            Highlight highlight;

            for (int i = 0; i < highlightLoaded.size(); i++) {
                try {
                    highlight = highlightLoaded.get(i);
                    // Deletes by primary key, so each loaded entry removes at most one row, and a
                    // failure for one key does not stop the loop over the rest.
                    db.delete(HISTORY_TABLE, KEY_ID + "=?", new String[]{highlight.getUniqueKey()});
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Empties the history by dropping and recreating the table, without touching the schema
     * version.
     */
    public void resetTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
        onCreate(db);
    }

    public void addEntry(final Highlight highlight) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_DATECREATED, highlight.getDateCreated());
                values.put(KEY_VID, highlight.getVid());
                values.put(KEY_ID, highlight.getUniqueKey());

                // SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so
                // a duplicate unique key leaves the existing row as it was and the call still goes
                // on to trim.
                db.insert(HISTORY_TABLE, null, values);
                /*Drop the oldest entries once the history grows past the limit*/
                trimToLimit();

            } catch (Throwable th) {
                throw th;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        } catch (Exception e) {
            throw e; // the caller learns that the entry was not saved
        } finally {
            // Closes the helper after the database itself; a later getWritableDatabase call
            // reopens it.
            close();
        }

    }

    public void updateEntry(Highlight highlight, String uniqueKey) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_DATECREATED, highlight.getDateCreated());
            // If no row carries uniqueKey, the update matches nothing and that empty change is
            // still committed.
            values.put(KEY_VID, highlight.getVid());

            // The row is matched by its unique key (the reading's session id); the key stays.
            db.update(HISTORY_TABLE, values, KEY_ID + "=?", new String[]{uniqueKey});
            // Without this mark, endTransaction rolls the update back, which is what happens when
            // the update throws; the caller then gets the exception.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public List<Highlight> loadEntries() {
        List<Highlight> entryList = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // Newest first by text order of dateCreated, so index 0 is the entry that
                // getLatestVerseId reads.
                String selectQuery = "SELECT  * FROM " + HISTORY_TABLE + " ORDER BY " + KEY_DATECREATED + " DESC";
                Cursor cursor = db.rawQuery(selectQuery, null);

                if (cursor.moveToFirst()) {
                    do {
                        Highlight highlight = new Highlight();
                        highlight.setUniqueKey(cursor.getString(cursor.getColumnIndex(KEY_ID)));
                        highlight.setVid(cursor.getInt(cursor.getColumnIndex(KEY_VID)));
                        highlight.setDateCreated(cursor.getString(cursor.getColumnIndex(KEY_DATECREATED)));
                        entryList.add(highlight);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Throwable th) {
                throw th;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        } catch (Exception e) {
            throw e; // a failed read is not passed off as the whole history
        } finally {
            // The list is returned only after both the database and the helper are closed, so
            // callers get a detached copy of the rows.
            close();
        }
        return entryList;
    }


    /**
     * Returns the verse id of the entry whose date sorts highest, or 0 when the history is empty.
     * Each loadEntries call reads the whole table again and closes the database afterwards.
     */
    public int getLatestVerseId() {

        if (loadEntries().size() > 0) {
            return loadEntries().get(0).getVid();
        }
        return 0;
    }

}
