/*
 * Exposes BibleDatabaseHelper's database to other components through content URIs under the
 * authority com.obsavan.smartbibleNiv.bibleprovider. A static UriMatcher turns each path into an
 * integer code. query picks the table for that code, getType names its MIME type, and update
 * writes to the BibleVersions table. Verse tables are named by a version code taken from the first
 * selection argument, so that array carries a table name rather than values for the selection.
 * Inserts and deletes are accepted but change nothing.
 */
package com.obsavan.smartbibleNiv.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class BibleProvider extends ContentProvider {

    /**
     * Base URI; callers append the paths registered in the static block, such as
     * "books/#/chapters".
     */
    public static final Uri contentUri = Uri.parse("content://com.obsavan.smartbibleNiv.bibleprovider");
    /**
     * Filled by the static block at the end of the class. Java runs static initializers in textual
     * order, so this field exists before addURI is called.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private BibleDatabaseHelper dbHelper;

    public BibleProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always reports zero deleted rows.
        return 0;
    }

    /**
     * Codes 7, 10 and 14 have no case and return null, as does any unmatched URI; codes 9 and 11
     * share the single-verse type.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/vnd.smartbibleniv.testament";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.smartbibleniv.testament";
                break;
            case 3:
                type = "vnd.android.cursor.dir/vnd.smartbibleniv.book";
                break;
            case 4:
                type = "vnd.android.cursor.item/vnd.smartbibleniv.book";
                break;
            case 5:
                type = "vnd.android.cursor.dir/vnd.smartbibleniv.chapter";
                break;
            case 6:
                type = "vnd.android.cursor.item/vnd.smartbibleniv.chapter";
                break;
            case 8:
                type = "vnd.android.cursor.dir/vnd.smartbibleniv.verse";
                break;
            case 11:
                type = "vnd.android.cursor.item/vnd.smartbibleniv.verse";
                break;
            case 9:
                type = "vnd.android.cursor.item/vnd.smartbibleniv.verse";
                break;
            case 15:
                type = "vnd.android.cursor.item/vnd.smartbibleniv.footnotes";
                break;
            case 12:
                type = "vnd.android.cursor.item/vnd.smartbibleniv.image";
                break;
            case 13:
                type = "vnd.android.cursor.item/vnd.smartbibleniv.versions";
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored, and callers get null back.
        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new BibleDatabaseHelper(getContext());

        if (dbHelper.isDatabaseInstalled()) {
            try {
                dbHelper.getWritableDatabase();

            } catch (Exception ignored) {

            }
        }


        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String version;

        // selectionArgs is not bound into any query; its first element names the verse table, and
        // a null array selects the NIV table. A non-null empty array throws
        // ArrayIndexOutOfBoundsException here.
        if (selectionArgs != null) {
            version = selectionArgs[0];
        } else {
            version = "NIV";
        }

        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
                SQLiteQueryBuilder testamentsbuilder = new SQLiteQueryBuilder();
                SQLiteDatabase testamentsdb = dbHelper.getReadableDatabase();
                testamentsbuilder.setTables("Testaments");
                // null is passed for selection arguments in every branch, so the selection string
                // must hold literal values rather than ? placeholders.
                cursor = testamentsbuilder.query(testamentsdb, projection, selection, null, null, null, sortOrder);
                break;

            case 13:
                SQLiteQueryBuilder query = new SQLiteQueryBuilder();
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                query.setTables("BibleVersions");
                cursor = query.query(db, projection, selection, null, null, null, sortOrder);
                break;
            case 3:
            case 4:
                SQLiteQueryBuilder bookbuilder = new SQLiteQueryBuilder();
                SQLiteDatabase bookdb = dbHelper.getReadableDatabase();
                bookbuilder.setTables("Books");
                cursor = bookbuilder.query(bookdb, projection, selection, null, null, null, sortOrder);
                break;


            // Chapter URIs read from the footnotes table, the same table that code 15 uses.
            case 5:
            case 6:
                SQLiteQueryBuilder chapterbuilder = new SQLiteQueryBuilder();
                SQLiteDatabase chapterdb = dbHelper.getReadableDatabase();
                chapterbuilder.setTables("footnotes");
                cursor = chapterbuilder.query(chapterdb, projection, selection, null, null, null, sortOrder);
                break;

            // Count, list and single-verse URIs all run the same plain query on the version's
            // table. The numbers in the path are not applied, so the selection must name the book,
            // chapter or verse. With no selectionArgs, for example, the table becomes "NIV".
            case 7:
            case 8:
            case 9:
            case 10:
                SQLiteQueryBuilder versebuilder = new SQLiteQueryBuilder();

                SQLiteDatabase versedb = dbHelper.getReadableDatabase();
                // Quoting keeps the caller-supplied version code a single identifier.
                versebuilder.setTables(quoteIdentifier(version));
                cursor = versebuilder.query(versedb, projection, selection, null, null, null, sortOrder);
                break;
            case 11:
                SQLiteQueryBuilder versebuilder2 = new SQLiteQueryBuilder();

                SQLiteDatabase versedb2 = dbHelper.getReadableDatabase();
                versebuilder2.setTables(quoteIdentifier(version));
                cursor = versebuilder2.query(versedb2, projection, selection, null, null, null, sortOrder);
                break;

            case 15:
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                SQLiteDatabase databases = dbHelper.getReadableDatabase();
                builder.setTables("footnotes");
                cursor = builder.query(databases, projection, selection, null, null, null, sortOrder);
                break;
            // Unmatched URIs and codes 12 and 14 return null instead of a cursor.
            default:
                return null;
        }
        Context context = getContext();
        assert context != null;
        // Registers the cursor for change notifications on this URI, so update's notifyChange
        // reaches observers of the same URI.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    /**
     * Wraps a name in double quotes and doubles any inner quote, so my"v becomes "my""v"; null is
     * returned unchanged.
     */
    private static String quoteIdentifier(String name) {
        if (name == null) {
            return null;
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB;
        int rowsUpdated = 0;

        // Only codes 13 and 14 can be written; any other URI throws IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 13:
                // get access to the database and make a transaction
                sqlDB = dbHelper.getWritableDatabase();
                try {
                    sqlDB.beginTransaction();
                    // The selection and its arguments pass straight through; an exception rolls
                    // the transaction back and leaves rowsUpdated at 0.
                    rowsUpdated = sqlDB.update("BibleVersions", values, selection, selectionArgs);
                    sqlDB.setTransactionSuccessful();
                } catch (Exception ignored) {
                } finally {
                    // indicate the end of transaction
                    sqlDB.endTransaction();
                }
                break;
            case 14:
                // get access to the database and make a transaction
                sqlDB = dbHelper.getWritableDatabase();
                try {
                    sqlDB.beginTransaction();
                    // Updates BibleVersions rows with id 1 through 31102 one by one inside one
                    // transaction. rowsUpdated is overwritten on each pass, so the returned count
                    // and the notification depend only on the last id. The where clause has no
                    // placeholders, so non-empty selectionArgs make the bind fail, and the catch
                    // turns that into 0.
                    for (int c = 1; c < 31103; c++) {
                        rowsUpdated = sqlDB.update("BibleVersions", values, "id= " + c, selectionArgs);
                    }
                    sqlDB.setTransactionSuccessful();
                } catch (Exception ignored) {
                    rowsUpdated = 0; // the transaction rolls back, so nothing was updated
                } finally {
                    // indicate the end of transaction
                    sqlDB.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers of this URI are notified only when the reported count is positive.
        if (rowsUpdated > 0) {
            Context context = getContext();
            assert context != null;
            context.getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    static {
        // Code 8 is registered for two paths, "books/#/chapters/#/verses" and "verses", which
        // therefore behave the same. # matches only digits, so "books/5/chapters/count" maps to
        // the literal count path, code 7.
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "testaments", 1);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "testaments/#", 2);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "books", 3);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "books/#", 4);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "books/#/chapters", 5);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "books/#/chapters/#", 6);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "books/#/chapters/count", 7);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "book/chapter/footnote", 15);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "books/#/chapters/#/verses", 8);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "books/#/chapters/#/verses/#", 9);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "books/#/chapters/#/verses/count", 10);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "verses", 8);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "verses/#", 11);
        // Code 12 has a MIME type but no query or update branch.
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "FileProvider", 12);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "versions", 13);
        uriMatcher.addURI("com.obsavan.smartbibleNiv.bibleprovider", "delete_versions", 14);
    }
}
