/*
 * Keeps verse highlights in a local SQLite table and mirrors them to a Firebase Realtime Database
 * node for each signed-in user. Local edits mark a row NotSynchronized. pushUnsyncedHighlights
 * uploads such rows under their local id and marks them Synchronized. pullRemoteHighlights inserts
 * remote entries whose keys are not already local ids. deleteHighlight records each removed id as
 * a bracketed comma list in AppPreferences; syncDeletedHighlights later removes those ids remotely
 * and resets the list. Several public methods close the database after use, and SQLiteOpenHelper
 * reopens it on the next getReadableDatabase or getWritableDatabase call.
 */
package com.obsavan.smartbibleNiv.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.obsavan.smartbibleNiv.model.AppPreferences;
import com.obsavan.smartbibleNiv.model.VerseNote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HighlightDatabase extends SQLiteOpenHelper {

    /**
     * Used for error toasts and to build AppPreferences and SharedPreferences instances.
     */
    private final Context context;
    /**
     * When true, getUnsyncedHighlights returns every row rather than only rows not yet
     * Synchronized; nothing in this class sets it back to false.
     */
    private boolean includeSynced = false;

    public HighlightDatabase(Context context) {
        // Opens or creates the database file named "highlights" at schema version 1, so onCreate
        // runs only when the file does not yet exist.
        super(context, "highlights", null, 1);
        this.context = context;
    }

    /**
     * Writes the remote key and the Synchronized state together in one transaction. If the update
     * throws, setTransactionSuccessful is skipped and endTransaction rolls both columns back.
     */
    private void updateUniqueKey(String highlightId, String uniqueKey) {
        SQLiteDatabase dbase = this.getWritableDatabase();
        dbase.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("uniquekey", uniqueKey);
        values.put("syncstate", "Synchronized");

        try {
            dbase.update("vshighlights", values, "id=?", new String[]{highlightId});
            dbase.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            dbase.endTransaction();
        }
    }

    /**
     * The stored value has the form List.toString produces, for example "[h1, h2]". Adding "h3"
     * puts the new id first and gives "[h3, h1, h2]".
     */
    private void addDeletedHighlight(String highlightID) {
        AppPreferences appPreferences = new AppPreferences(context);
        String list_string = appPreferences.getDeletedHighlights();
        //create a new ArrayList
        List<String> list = new ArrayList<>();
        list.add(highlightID);
        //put all previous items
        try {
            // "[]" means the list is empty; parsing it would strip the brackets and add one
            // empty-string id.
            if (!list_string.equals("[]")) {
                // Strips the brackets and splits on a comma followed by any whitespace, undoing
                // the ", " separator that toString writes.
                list.addAll(Arrays.asList(list_string.substring(1, list_string.length() - 1).split(",\\s*")));
            }
            // If the stored string is null, equals throws before this write, and the catch leaves
            // the preference unchanged.
            appPreferences.setDeletedHighlights(list.toString());
        } catch (Exception ignored) {

        }
    }

    /**
     * Collects every non-null id in the table; on a query failure it shows a generic toast and
     * returns whatever was read so far.
     */
    private List<String> getAllHighlightIds() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<String> elemList = new ArrayList<>();
        String query = "SELECT id  FROM vshighlights";

        try {
            Cursor cur = db.rawQuery(query, null);
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(0) != null) {
                        elemList.add(cur.getString(0));
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        }

        return elemList;
    }

    /**
     * Parses the same bracketed format that addDeletedHighlight writes, so "[h3, h1]" gives ["h3",
     * "h1"] and "[]" gives an empty list.
     */
    private List<String> getDeletedHighlightIds() {
        List<String> elemList = new ArrayList<>();
        AppPreferences appPreferences = new AppPreferences(context);
        String list_string = appPreferences.getDeletedHighlights();

        try {
            if (!list_string.equals("[]")) {
                // Arrays.asList returns a fixed-size list, so callers can read it but cannot add
                // or remove items.
                elemList = Arrays.asList(list_string.substring(1, list_string.length() - 1).split(",\\s*"));
            }
        } catch (Exception ignored) {

        }

        return elemList;
    }

    /**
     * Runs the same id query as getAllHighlightIds but opens a writable handle and shows the
     * exception's own message on failure.
     */
    private List<String> getHighlightIds() {
        SQLiteDatabase dbase = this.getWritableDatabase();

        List<String> elemList = new ArrayList<>();

        String query = "SELECT id  FROM vshighlights";

        try {
            Cursor cur = dbase.rawQuery(query, null);
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(0) != null) {
                        elemList.add(cur.getString(0));
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        return elemList;
    }

    /**
     * Reads columns by name, so the result does not depend on column order. Any exception is
     * swallowed and the rows read so far are returned.
     */
    private List<VerseNote> getUnsyncedHighlights() {
        SQLiteDatabase dbase = this.getWritableDatabase();

        List<VerseNote> elemList = new ArrayList<>();

        String query;
        if (includeSynced) {
            query = "SELECT *  FROM vshighlights";
        } else {
            // Rows whose syncstate is NotSynchronized, or any value other than Synchronized, are
            // selected for upload.
            query = "SELECT *  FROM vshighlights WHERE syncstate !='Synchronized'";
        }

        try {
            Cursor cur = dbase.rawQuery(query, null);
            if (cur.moveToFirst()) {
                do {
                    VerseNote highlight = new VerseNote();

                    highlight.setHid(cur.getString(cur.getColumnIndex("id")));
                    highlight.setVid(cur.getInt(cur.getColumnIndex("vid")));
                    highlight.setBibleVersion(cur.getString(cur.getColumnIndex("version")));
                    highlight.setVerseText(cur.getString(cur.getColumnIndex("versetext")));
                    highlight.setUniqueKey(cur.getString(cur.getColumnIndex("uniquekey")));
                    highlight.setSynced(cur.getString(cur.getColumnIndex("syncstate")));

                    elemList.add(highlight);
                } while (cur.moveToNext());
            }

            cur.close();
        } catch (Exception ignored) {

        }

        return elemList;
    }

    /**
     * Both bounds are inclusive. For example, startVid 10 and endVid 12 return highlights on vids
     * 10, 11 and 12 of the given version only.
     */
    public List<String> getHighlightIdsInRange(int startVid, int endVid, String version) {
        SQLiteDatabase dbase = this.getReadableDatabase();

        List<String> idsInRange = new ArrayList<>();

        String query = "SELECT id  FROM vshighlights WHERE vid>=?  AND vid<=? AND version=?";

        try {
            // The bounds are bound as strings, but vid has INTEGER affinity, so SQLite compares
            // them as numbers.
            Cursor cur = dbase.rawQuery(query, new String[]{String.valueOf(startVid), String.valueOf(endVid),
                    version});
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(0) != null) {
                        idsInRange.add(cur.getString(0));
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        dbase.close();

        return idsInRange;
    }

    /**
     * Removes each recorded deleted id under the user's "FBHighlights" node, then empties the
     * stored list. With no user signed in, or on an exception, the list is kept for a later
     * attempt.
     */
    public void syncDeletedHighlights() {
        List<String> deletedHighlights;
        deletedHighlights = this.getDeletedHighlightIds();

        // With an empty list, neither Firebase nor the preferences are touched.
        if (deletedHighlights.size() > 0) {

            FirebaseAuth auth = FirebaseAuth.getInstance();
            //Get reference to firebase DB
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            try {
                if (auth.getCurrentUser() != null) {

                    String userId = auth.getCurrentUser().getUid();

                    DatabaseReference databaseReference =
                            firebaseDatabase.getReference(AppPreferences.getStart())
                                    .child(userId).child("FBHighlights");

                    for (String id : deletedHighlights) {
                        // Each removeValue call is issued without waiting for it to finish, and
                        // the stored list is reset once all of them have been issued.
                        databaseReference.child(id).removeValue();
                    }
                } else return;

                AppPreferences appPreferences = new AppPreferences(context);
                appPreferences.setDeletedHighlights("[]");

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when the id already exists, so a
     * duplicate leaves the existing row as it is and the transaction still commits.
     */
    public void insertHighlight(VerseNote highlight) {
        SQLiteDatabase dbase = this.getWritableDatabase();
        dbase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("id", highlight.getHid());
            values.put("vid", highlight.getVid());
            values.put("version", highlight.getBibleVersion());
            values.put("versetext", highlight.getVerseText());
            values.put("uniquekey", highlight.getUniqueKey());
            // The caller's sync state is stored unchanged, so rows pulled from Firebase keep the
            // state they had when they were pushed.
            values.put("syncstate", highlight.getSynced());

            dbase.insert("vshighlights", null, values);
            dbase.setTransactionSuccessful();

        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            dbase.endTransaction();
            dbase.close();
        }
    }

    public void updateHighlightText(VerseNote verseNote, String highlightId) {
        SQLiteDatabase dbase = this.getWritableDatabase();
        dbase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("versetext", verseNote.getVerseText());
            // Any edit to the text sets the row back to NotSynchronized, so the next push uploads
            // it again.
            values.put("syncstate", "NotSynchronized");

            dbase.update("vshighlights", values, "id=?", new String[]{highlightId});
            dbase.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(context, "Error While Highlighting", Toast.LENGTH_SHORT).show();
        } finally {
            dbase.endTransaction();
            dbase.close();
        }
    }

    public void deleteHighlight(String highlightId) {
        SQLiteDatabase dbase = this.getWritableDatabase();
        dbase.beginTransaction();

        try {
            // Delete Row
            if (dbase.delete("vshighlights", "id=?", new String[]{highlightId}) > 0) {
                dbase.setTransactionSuccessful();
                addDeletedHighlight(highlightId);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            dbase.endTransaction();
            dbase.close();
        }
    }

    public VerseNote getHighlight(String id) {
        SQLiteDatabase dbase = this.getWritableDatabase();

        // The column order in this projection is what the numeric indexes below rely on, from 0
        // for id to 5 for syncstate.
        Cursor cursor = dbase.query("vshighlights", new String[]{"id", "vid",
                        "version", "versetext", "uniquekey", "syncstate"},
                        "id=?",
                new String[]{id}, null, null, null, null);

        // When no row matches, the caller receives this VerseNote with its fields still at their
        // defaults rather than null.
        VerseNote highlight = new VerseNote();

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                highlight.setHid(cursor.getString(0));
                highlight.setVid(cursor.getInt(1));
                highlight.setBibleVersion(cursor.getString(2));
                highlight.setVerseText(cursor.getString(3));
                highlight.setUniqueKey(cursor.getString(4));
                highlight.setSynced(cursor.getString(5));
            }
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        dbase.close();

        return highlight;
    }

    public List<VerseNote> getAllHighlights() {
        SQLiteDatabase dbase = this.getReadableDatabase();
        List<VerseNote> elemList = new ArrayList<>();

        String query = "SELECT *  FROM vshighlights";

        try {
            Cursor cur = dbase.rawQuery(query, null);
            if (cur.moveToFirst()) {
                do {

                    VerseNote highlight = new VerseNote();
                    // The indexes follow the column order in onCreate, because SELECT * returns
                    // columns in table order.
                    highlight.setHid(cur.getString(0));
                    highlight.setVid(cur.getInt(1));
                    highlight.setBibleVersion(cur.getString(2));
                    highlight.setVerseText(cur.getString(3));
                    highlight.setUniqueKey(cur.getString(4));
                    highlight.setSynced(cur.getString(5));

                    elemList.add(highlight);
                } while (cur.moveToNext());
            }

            cur.close();
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        dbase.close();

        return elemList;
    }

    /**
     * Setting this makes the next push upload every local highlight, including ones already marked
     * Synchronized.
     */
    public void includeSyncedHighlights() {
        includeSynced = true;
    }

    public void pushUnsyncedHighlights() {
        FirebaseAuth auth = FirebaseAuth.getInstance();

        //Get reference to firebase DB
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        try {
            // Sync highlights to firebase if Logged in
            if (auth.getCurrentUser() != null) {
                String userId = auth.getCurrentUser().getUid();
                DatabaseReference databaseReference;

                databaseReference = firebaseDatabase.getReference(AppPreferences.getStart())
                        .child(userId).child("FBHighlights");

                // This list is read before any row is updated, so changing row states inside the
                // loop does not affect which notes are uploaded.
                List<VerseNote> unsyncedHighlights = this.getUnsyncedHighlights();

                String key;
                for (VerseNote verseNote : unsyncedHighlights) {
                    // A note that already has a remote key keeps it. Only notes with an empty key
                    // get a new key generated by push.
                    if (!verseNote.getUniqueKey().equals("")) {
                        key = verseNote.getUniqueKey();

                        this.updateUniqueKey(verseNote.getHid(), key);
                        verseNote.setSynced("Synchronized");

                        // The remote child is named by the local id, not the unique key, so
                        // pushing again overwrites the same entry instead of creating a duplicate.
                        key = verseNote.getHid();
                    } else {
                        // push().getKey() only generates a key on the client; nothing is written
                        // at that location.
                        key = databaseReference.push().getKey();
                        this.updateUniqueKey(verseNote.getHid(), key);

                        verseNote.setSynced("Synchronized");
                        verseNote.setUniqueKey(key);

                        key = verseNote.getHid();
                    }

                    // The note object was changed to Synchronized, with its key, before this
                    // write, so the remote copy records the same state as the local row.
                    databaseReference.child(key).setValue(verseNote);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Error Synchronizing", Toast.LENGTH_SHORT).show();
        }
    }

    public void pullRemoteHighlights() {
        String pref = "State";
        //Mark sync in progress
        SharedPreferences.Editor preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        // Writes a Synchronizing flag to the "State" preferences for other code to read.
        preferences.putBoolean("Synchronizing", true);
        preferences.apply();

        FirebaseAuth auth = FirebaseAuth.getInstance();
        //Get reference to firebase DB
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();

        Query databaseReference;
        // Fetch highlights from firebase if Logged in
        if (auth.getCurrentUser() != null) {
            String userId = auth.getCurrentUser().getUid();

            databaseReference = firebaseDatabase.getReference(AppPreferences.getStart())
                    .child(userId).child("FBHighlights");
            // Get local highlight IDs
            final List<String> highlightIds = this.getHighlightIds();
            this.getAllHighlightIds();
            try {
                // The callback runs later, once the read completes, so the code after this block
                // runs before any remote rows are inserted.
                databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A null value means the user's node has no data, so nothing is inserted.
                        if (dataSnapshot.getValue() == null) {

                        } else {

                            if (highlightIds.size() != 0) {

                                for (DataSnapshot child : dataSnapshot.getChildren()) {

                                    String key = child.getKey();

                                    // Only remote entries whose key is not a local id are
                                    // inserted; existing local rows are never overwritten by
                                    // remote data.
                                    if (!highlightIds.contains(key)) {
                                        VerseNote verseNote = child.getValue(VerseNote.class);
                                        insertHighlight(verseNote);
                                    }
                                }
                            } else {
                                // With no local ids, every remote child is inserted without
                                // checking.
                                for (DataSnapshot child : dataSnapshot.getChildren()) {
                                    VerseNote verseNote = child.getValue(VerseNote.class);
                                    insertHighlight(verseNote);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                    }
                });
            } catch (Exception e) {
                Toast.makeText(context, "Error Synchronizing", Toast.LENGTH_SHORT).show();
            }
        }
        // The flag is reset as soon as the read has been requested, not when onDataChange
        // finishes.
        preferences.putBoolean("Synchronizing", false);
        preferences.apply();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id primary key makes each highlight unique; syncstate holds Synchronized or
        // NotSynchronized as written by this class.
        String CREATE_HIGHLIGHTS_TABLE = "CREATE TABLE vshighlights"
                + "(id VARCHAR PRIMARY KEY,vid INTEGER"
                + ",version VARCHAR,versetext VARCHAR,"
                + "uniquekey VARCHAR,"
                + "syncstate VARCHAR" + ")";

        db.execSQL(CREATE_HIGHLIGHTS_TABLE);

    }

    /**
     * The schema is at version 1 and this does nothing, so raising the version leaves the existing
     * table and its data unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
