/*
 * Manages the SQLite file SmartBibleNiv.db in the app's database directory and the per-version
 * Bible data kept with it. Version records live in the BibleVersions table, whose state column
 * marks a version as installed (1) or not (0). Each version's text lives in a table named after
 * its short code. Separate "<code>.db" files in the same directory are checked and deleted by file
 * name. Every public query method opens its own database handle and closes it before returning, so
 * calls do not rely on each other's order.
 */
package com.obsavan.smartbibleNiv.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obsavan.smartbibleNiv.model.VersionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Database Helper class
public class BibleDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used to resolve paths in the app's database directory and to delete database files.
     */
    private final Context context;

    private static final String DATABASE_NAME = "SmartBibleNiv.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade the next time an older file is
     * opened.
     */
    private static final int DATABASE_VERSION = 2;

    public BibleDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * True when "<version>.db" exists in the database directory, resolved from the absolute path
     * that getVersionFilePath returns.
     */
    private boolean versionFileExists(String version) {
        String path = getVersionFilePath(version);

        File versionFile = context.getDatabasePath(path);
        return versionFile.exists();
    }

    /**
     * Returns the fnotes value of the last row matching book, chapter and version, or the default
     * text when no row matches or the query throws, for example when the footnotes table is
     * missing. Book and chapter are ints concatenated into the SQL, while version is bound through
     * the placeholder; for book 1, chapter 3 the query reads "... bookid=1 AND chapid=3 AND
     * version=?".
     */
    public String getFootnote(int bookId, int chapter, String version) {
        String footnoteText = "This Chapter has no Notes";
        // get a read-only access to database
        SQLiteDatabase database = this.getReadableDatabase();

        // query columns
        String query = "SELECT  fnotes FROM  footnotes WHERE bookid=" + bookId + " AND chapid=" + chapter + " AND version=?";
        try {
            Cursor cursor = database.rawQuery(query, new String[]{version});
            // Each row overwrites footnoteText, so when several rows match, only the last one is
            // returned.
            if (cursor.moveToFirst()) {
                do {
                    footnoteText = cursor.getString(0);
                } while (cursor.moveToNext());
            }
            // close cursor
            cursor.close();
        } catch (Exception ignored) {
        }
        // close database
        database.close();

        return footnoteText;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are made only when the file check finds no SmartBibleNiv.db. Books may refer to
        // Testaments before that table exists, because SQLite checks foreign keys only when rows
        // are written.
        if (!isDatabaseInstalled()) {
            // create tables
            db.execSQL("CREATE TABLE Books ( id INTEGER PRIMARY KEY, Book VARCHAR(50), TestamentID INTEGER, FOREIGN KEY(TestamentID) REFERENCES Testaments(id) )");
            db.execSQL("CREATE TABLE Testaments ( id INTEGER PRIMARY KEY, Testament VARCHAR(15) )");
            db.execSQL("CREATE TABLE Verses ( id INTEGER PRIMARY KEY, BookID INTEGER, Chapter INTEGER, Verse INTEGER, VerseText TEXT, FOREIGN KEY(BookID) REFERENCES Books(id) )");
        }
    }

    /**
     * An upgrade reruns onCreate, so the same file check decides whether any table is created; no
     * existing table is dropped or altered.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Create tables again
        onCreate(db);
    }

    // delete versiondb
    public void deleteVersionDatabase(String version) {
        // Only the separate "<version>.db" file is removed; the version's table and its
        // BibleVersions state inside SmartBibleNiv.db are left as they are, and any failure is
        // ignored.
        try {
            if (versionFileExists(version)) {
                // delete database
                context.deleteDatabase(version + ".db");
            }
        } catch (Exception ignored) {
        }
    }

    // called to check database's existence
    public boolean isDatabaseInstalled() {
        // Checks for the file on disk, not for tables, so an empty file made by createDatabase
        // already counts as installed.
        String path = getDatabaseFilePath();
        File databaseFile = context.getDatabasePath(path);
        return databaseFile.exists();
    }

    // return database path
    public String getDatabaseFilePath() {
        File file = context.getDatabasePath(DATABASE_NAME);
        return file.getAbsolutePath();
    }

    /**
     * Drops the table named by the short code and sets that version's BibleVersions state to 0 in
     * one transaction, so either both changes stick or, on any exception, neither does.
     */
    public void uninstallVersion(String version) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();
        try {
            // drop version table
            database.execSQL("DROP TABLE IF EXISTS \"" + version.replace("\"", "\"\"") + "\"");

            // label it as not yet been installed
            ContentValues cv = new ContentValues();
            cv.put("state", 0); //0 for not installed
            database.update("BibleVersions", cv, "ShortCode=?", new String[]{version});
            database.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            database.endTransaction();
            // SQLite cannot VACUUM inside a transaction, so this runs after endTransaction; it
            // reclaims the dropped table's space and runs even when the transaction was rolled
            // back.
            database.execSQL("VACUUM");
            database.close();
        }

    }

    // return database directory
    public String getDatabaseDirectory() {
        File file = context.getDatabasePath(DATABASE_NAME);
        return file.getParent();
    }

    public String getVersionFilePath(String version) {
        File file = context.getDatabasePath(version + ".db");
        return file.getAbsolutePath();
    }

    // create an empty database file so the bundled copy can overwrite it
    public void createDatabase() {
        // getReadableDatabase creates the file when it is absent, and close releases the handle
        // right away.
        if (!isDatabaseInstalled()) {
            this.getReadableDatabase();
            this.close();
        }
    }

    public void deleteDatabase() {
        if (isDatabaseInstalled()) {
            // delete database
            context.deleteDatabase(DATABASE_NAME);
        }
    }

    /**
     * Marks the version's row as installed; if no row has that ShortCode, the update changes
     * nothing and raises no error.
     */
    public void activateVersion(String version) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("state", 1); //1 for installed
            database.update("BibleVersions", values, "ShortCode=?", new String[]{version});
            database.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    // return all available versions
    public List<VersionInfo> getAllVersions() {
        // get a read-only access to database
        SQLiteDatabase database = this.getReadableDatabase();

        List<VersionInfo> versions = new ArrayList<>();

        // query versions table
        String query = "SELECT  * FROM  BibleVersions ORDER BY state ASC";
        // Columns are read by position, so BibleVersions must keep the order key, short code,
        // title, description, state. ORDER BY state ASC lists versions with state 0 before those
        // with state 1.
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                VersionInfo version = new VersionInfo();
                version.setKey(cursor.getInt(0));
                version.setVersion_short_code(cursor.getString(1));
                version.setVersion_title(cursor.getString(2));
                version.setVersion_description(cursor.getString(3));
                version.pack(cursor.getInt(4) == 0); // 0 means the version is pack
                versions.add(version);
            } while (cursor.moveToNext());
        }
        // close cursor
        cursor.close();
        // close database
        database.close();

        return versions;
    }

    // return version shortcode provided that the version had been installed
    public List<String> getActiveVersionCodes() {
        // Returns an empty list when no row has state 1.
        SQLiteDatabase database = this.getReadableDatabase();
        List<String> codes = new ArrayList<String>();

        // query versions table
        String query = "SELECT  ShortCode FROM  BibleVersions WHERE state=1"; //the state also marks installed version with 1
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                codes.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();

        return codes;
    }
}
