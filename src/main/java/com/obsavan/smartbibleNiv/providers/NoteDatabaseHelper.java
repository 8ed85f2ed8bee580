package com.obsavan.smartbibleNiv.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.obsavan.smartbibleNiv.model.AppPreferences;
import com.obsavan.smartbibleNiv.model.Note;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Database helper class for managing CRUD operations
 * related to notes
 */
public class NoteDatabaseHelper extends SQLiteOpenHelper
{
    private final Context context;
    private boolean includeSynced =false;
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "NewSmartBNotes";
    private static final String TABLE_NOTES = "NewSmartNotes";
    // Notes Table Columns names
    private static final String KEY_NOTE_ID = "id";
    private static final String KEY_NOTE_TITLE = "noteTitle";
    private static final String KEY_NOTE_BODY = "noteBody";
    private static final String KEY_DATE_CREATED= "dateCreated";
    private static final String KEY_DATE_MODIFIED = "lastModified";
    private static final String KEY_NOTE_PREACHER = "preacher";
    private static final String KEY_NOTE_LOCATION ="theLocation";
    private static final String KEY_NOTE_COLOR ="noteColor";
    private static final String KEY_SYNCSTATE = "syncstate";
    private static final String KEY_UNIQUE_KEY = "uniquekey";


    public NoteDatabaseHelper(Context context)
    {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context=context;
    }

    /**
     * Retrieve unsynchronized notes from device storage (SQLITE DATABASE)
     * @return notes holding only their creation date and unique key
     */
    private List<Note> getUnsyncedNotes()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        List<Note> noteList = new ArrayList<Note>();
        String selectQuery ;
        // After setIncludeSynced is called, every later push resends all notes, since the flag is
        // never reset on this instance.
        if(includeSynced){
            // include records irrespective of sync status
            selectQuery="SELECT " + KEY_DATE_CREATED + "," + KEY_UNIQUE_KEY + " "+ " FROM " + TABLE_NOTES ;
        }else {
            // get unsynced records
            selectQuery = "SELECT " + KEY_DATE_CREATED + "," + KEY_UNIQUE_KEY + " " + " FROM " + TABLE_NOTES + " " + "WHERE" + " " + KEY_SYNCSTATE + " IS NOT 'Synchronized'";
        }
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Iterate through rows and add them to the list
            if (cursor.moveToFirst())
            {
                do
                {
                    Note unsyncedNote = new Note();
                    unsyncedNote.setDateCreated(cursor.getString(0));
                    unsyncedNote.setUniQueKEy(cursor.getString(1));
                    noteList.add(unsyncedNote); // add these to the list then later do the database upload for all.
                } while (cursor.moveToNext());
            }
            cursor.close();

        }
        catch (Exception e){
        }
        return noteList;
    }
    /* Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     */
    /**
     * Creates the table containing notes information. Also creates the index for dates
     * @param db  a database instances to alter
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String CREATE_NOTES_TABLE = "CREATE TABLE " + TABLE_NOTES + "(" + KEY_NOTE_ID + " INTEGER PRIMARY KEY," + KEY_NOTE_TITLE + " VARCHAR," + KEY_NOTE_BODY + " VARCHAR,"
                + KEY_DATE_CREATED + " VARCHAR" + "," + KEY_DATE_MODIFIED  + " VARCHAR,"+ KEY_NOTE_PREACHER + " VARCHAR," + KEY_NOTE_LOCATION + " VARCHAR,"
                + KEY_NOTE_COLOR +" VARCHAR,"+ KEY_UNIQUE_KEY + " VARCHAR,"+ KEY_SYNCSTATE + " VARCHAR)";

        db.execSQL(CREATE_NOTES_TABLE);
        db.execSQL("CREATE INDEX  IF NOT EXISTS date_created ON " +TABLE_NOTES+" ("+KEY_DATE_CREATED+");");
    }

    private void markSynced(String dateCreated, String newUniqueKey)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(KEY_UNIQUE_KEY,newUniqueKey);
        values.put(KEY_SYNCSTATE,"Synchronized");
        try
        {
            // The creation date acts as the local key for every update and delete, so two notes
            // with the same creation date are marked together.
            db.update(TABLE_NOTES, values,KEY_DATE_CREATED+"=?",new String[] { dateCreated });
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Saves id of note that was deleted on local device so that it can also be deleted
     * from remote database
     * @param uniqueKey  id of note to delete
     */
    private void addDeletedNote(String uniqueKey)
    {
        AppPreferences prefs =new AppPreferences(context);
        String storedNotes = prefs.getDeletedNotes();
        List<String> noteList = new ArrayList<>();
        // The newest key goes first, ahead of the keys already stored.
        noteList.add(uniqueKey);
        String itemString;
        try
        {
            // The list is kept as the toString form of a List, e.g. "[a, b]".
            if(!storedNotes.equals("[]")){
                itemString = storedNotes.substring(1, storedNotes.length() - 1);
                noteList.addAll(Arrays.asList(itemString.split(",\\s*")));
            }prefs.setDeletedNotes(noteList.toString());
        }catch (Exception e){
        }
    }
    /**
     * Get list of dates when notes were created. Used to determine whether to add
     * a new note after comparing with a list from the remote object
     * @return creation dates of all stored notes
     */
    public List<String> getDateCreatedList()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        List<String> dateList = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT dateCreated FROM NewSmartNotes", null);

        if (cursor.moveToFirst())
        {
            do
            {
                if (cursor.getString(0) != null)
                {
                    dateList.add(cursor.getString(0));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return dateList;
    }

    /**
     * Return a single Note from SQLITE database
     * @param noteDate timestamp of a note to retrieve
     * @return desired Note
     */
    public Note getNote(String noteDate)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NOTES, new String[] { KEY_NOTE_ID, KEY_NOTE_TITLE, KEY_NOTE_BODY,
                KEY_DATE_CREATED, KEY_DATE_MODIFIED,KEY_NOTE_PREACHER,KEY_NOTE_LOCATION ,KEY_NOTE_COLOR,KEY_UNIQUE_KEY,KEY_SYNCSTATE}, KEY_DATE_CREATED + "=?",
                new String[] { noteDate }, null, null, null, null);
        Note note=new Note();
        if(cursor != null)
        {
            try
            {
                cursor.moveToFirst();
                note.setNoteId(cursor.getInt(0));
                note.setNoteTitle(cursor.getString(1));
                note.setNoteBody(cursor.getString(2));
                note.setDateCreated(cursor.getString(3));
                note.setDateModified(cursor.getString(4));
                note.setNotePreacher(cursor.getString(5));
                note.setNoteLocation(cursor.getString(6));
                note.setNoteColor(cursor.getString(7));
                note.setUniQueKEy(cursor.getString(8));
                note.setSyncState(cursor.getString(9));

            }
            catch(Exception e)
            {
            }
            finally
            {
                cursor.close();
            }
        }
        db.close();

        return note;
    }

    /**
     * convert \n to <br/> so that it can be displayed well on the HTMLTextview widget
     */
    public void convertLineBreaksToHtml()
    {
        List<String> dateCreatedList = getDateCreatedList();
        for(String creationDate:dateCreatedList){
            String brTagInserted = "";
            Note noteObj = getNote(creationDate);
            // Each note is read and rewritten one at a time by creation date, and every rewrite
            // goes through updateNote, which resets the sync state to NotSynchronized so the
            // converted bodies are uploaded on the next push.
            brTagInserted = noteObj.getNoteBody().replaceAll("\n","<br/>");
            brTagInserted = brTagInserted.replaceAll("\r","<br/>");
            noteObj.setNoteBody(brTagInserted);
            updateNote(noteObj,creationDate);
        }

    }

    /**
     * Adds a new record for a note
     *
     * @param newNote the note object
     */
    public void insertNote(Note newNote)
    {
        SQLiteDatabase db = NoteDatabaseHelper.this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            String noteBody = newNote.getNoteBody();
            // Line breaks become <br/> only on insert; updateNote does not convert them, which is
            // why convertLineBreaksToHtml exists for rows already stored.
            noteBody = noteBody.replaceAll("\n","<br/>");
            noteBody = noteBody.replaceAll("\r","<br/>");
            noteBody = noteBody.replaceAll("“","&#34;");
            noteBody = noteBody.replaceAll("”","&#34;");
            noteBody = noteBody.replaceAll("’","&#39;");
            noteBody = noteBody.replaceAll("‘","&#39;");
            ContentValues values = new ContentValues();
            values.put(KEY_NOTE_TITLE,newNote.getNoteTitle());
            values.put(KEY_NOTE_PREACHER,newNote.getNotePreacher());
            values.put(KEY_NOTE_BODY,noteBody);
            values.put(KEY_NOTE_LOCATION,newNote.getNoteLocation());
            values.put(KEY_DATE_CREATED,newNote.getDateCreated());
            values.put(KEY_DATE_MODIFIED,newNote.getDateModified());
            values.put(KEY_NOTE_COLOR,newNote.getNoteColor());
            values.put(KEY_UNIQUE_KEY,newNote.getUniQueKEy());
            values.put(KEY_SYNCSTATE,newNote.getSyncState());
            db.insert(TABLE_NOTES,null,values);
            db.setTransactionSuccessful();
        }
        catch (Exception e){ }
        finally {
                db.endTransaction();
                db.close();
        }
    }

    /**
     * Save edits made to a single note in local device storage
     *
     * @param notePos the note holding the new values
     * @param dateCreated timestamp of note
     */
    public void updateNote(Note note,String dateCreated)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String body= note.getNoteBody();

        body=body.replaceAll("”","&#34;");
        body=body.replaceAll("“","&#34;");

        body =body.replaceAll("’","&#39;");
        body =body.replaceAll("‘","&#39;");
        db.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put(KEY_NOTE_TITLE, note.getNoteTitle());
            values.put(KEY_NOTE_PREACHER, note.getNotePreacher());
            values.put(KEY_NOTE_BODY, body);
            values.put(KEY_NOTE_LOCATION, note.getNoteLocation());
            values.put(KEY_DATE_CREATED,note.getDateCreated());
            values.put(KEY_DATE_MODIFIED, note.getDateModified());
            values.put(KEY_NOTE_COLOR, note.getNoteColor());
            values.put(KEY_UNIQUE_KEY, note.getUniQueKEy());
            // Any edit flags the row as unsynced so getUnsyncedNotes picks it up on the next push,
            // whatever sync state the passed note carries.
            values.put(KEY_SYNCSTATE, "NotSynchronized");
            // Rows are matched by creation date, not by id; the new creation date from the note is
            // written too, so passing a different date moves the note's key.
            db.update(TABLE_NOTES, values, KEY_DATE_CREATED + "=?", new String[] { dateCreated });
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Add a chunk of text at the end of existing text of a note
     *
     * @param newBody The text to be appended
     * @param dateCreated timestamp of the note to be updated
     */
    public void appendNoteBody(String newBody, String dateCreated)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String existingBody = loadNoteBody(dateCreated);
        // A missing row leaves the existing body as "", so appending to a note that does not exist
        // builds a body but the update below matches no row and nothing is stored.
        String updatedBody = existingBody+newBody;
        // Curly quotes are turned into HTML entities here as in insertNote and updateNote, so
        // every write path stores the same encoding.
        updatedBody=updatedBody.replaceAll("”","&#34;");
        updatedBody=updatedBody.replaceAll("“","&#34;");

        updatedBody=updatedBody.replaceAll("’","&#39;");
        updatedBody=updatedBody.replaceAll("‘","&#39;");
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(KEY_NOTE_BODY, updatedBody);
        values.put(KEY_SYNCSTATE,"NotSynchronized");
        try
        {
            db.update(TABLE_NOTES,values,KEY_DATE_CREATED+"=?",new String[] { dateCreated });
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    private String loadNoteBody(String dateCreated)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The note body is read through the readable handle while the caller already holds a
        // writable one; both come from the same helper, so the read sees the current row.
        Cursor cursor = db.query(TABLE_NOTES, new String[] { KEY_NOTE_BODY}, KEY_DATE_CREATED + "=?",
                new String[] { dateCreated }, null, null, null, null);
        String preExistingBody = "";
        if (cursor != null)
        {
            try
            {
                cursor.moveToFirst();
                preExistingBody = cursor.getString(0);
            }
            catch(Exception e){
            }
        }
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        return preExistingBody;
    }


    public void pushDeletedNotes()
    {
        List<String> noteList = getDeletedNotes();
        if (noteList.size()>0)
        {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            SharedPreferences mPrefs = context.getSharedPreferences("State", Context.MODE_PRIVATE);
            String migrated = mPrefs.getString("Migrated", "false");
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            for (String noteKey : noteList) {
                try{
                    if (mAuth.getCurrentUser() != null)
                    {
                        if (migrated.equals("false"))
                        {
                            if (mAuth.getCurrentUser().getPhoneNumber() != null)
                            {
                                // Users not migrated keep notes under their own top node; migrated
                                // users keep them under the shared start node and their user id.
                                database.getReference(mAuth.getCurrentUser().getPhoneNumber()).child(AppPreferences.getNotes()).child(noteKey).removeValue();
                            }
                        }
                        else
                        {
                            if (mAuth.getCurrentUser().getEmail() != null)
                            {
                                database.getReference(AppPreferences.getStart()).child(mAuth.getCurrentUser().getUid()).child("Notes").child(noteKey).removeValue();
                            }
                        }
                    }
                    else return; // the queue waits for a signed-in push
                }catch(Exception e)
                {
                    return; // the queue is kept, so the next push sends it again
                }

            }new AppPreferences(this.context).setDeletedNotes("[]");
        }
    }
    /**
     * Retrieve list of deleted notes from the Queue
     * These were first created on the SQLITE storage
     * @return unique keys of notes waiting to be deleted remotely
     */
    private List<String> getDeletedNotes()
    {
        List<String> noteList = new ArrayList<>();
        String itemString;
        AppPreferences prefs = new AppPreferences(context);
        String storedNotes = prefs.getDeletedNotes();
        try
        {
            if(!storedNotes.equals("[]")){
                itemString = storedNotes.substring(1, storedNotes.length() - 1);
               // Arrays.asList gives a fixed-size list; callers must not add to it.
               noteList = Arrays.asList(itemString.split(",\\s*"));
            }

        }catch (Exception e)
        {
        }
      return noteList;
    }



    public void pushUnsyncedNotes(String userid)
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference databaseRef = database.getReference(userid).child(AppPreferences.getNotes());
        List<Note> unsyncedNotesList = getUnsyncedNotes();
        String uniqueKey;//a variable to take newly random-generated and include in payload
        for(Note note:unsyncedNotesList){
            if(note.getUniQueKEy()!=null)//A unique key exists, thus the note exists in remote
            {
                uniqueKey=note.getUniQueKEy();//unique key for the note
                // The row is marked synced before the upload; if the remote write later fails the
                // note stays marked and is not retried.
                markSynced(note.getDateCreated(),uniqueKey);//mark in the device as synced
                // The full row is reloaded because getUnsyncedNotes returns notes holding only
                // their creation date and unique key.
                note = getNote(note.getDateCreated());//used to transfer to remote
                note.setSyncState("Synchronized");
            }else
            {
                /* unique key does not exist,thus note does not exist in remote. Get new key, mark the key in local, save in firebase */
                uniqueKey = databaseRef.push().getKey();
                markSynced(note.getDateCreated(),uniqueKey);//mark in the device as synced.
                note= getNote(note.getDateCreated());
                note.setSyncState("Synchronized");
                note.setUniQueKEy(uniqueKey);
            }
            // The note is written under its key, so a note pushed twice overwrites the same remote
            // child instead of adding a copy.
            databaseRef.child(uniqueKey).setValue(note);
        }
    }

    /**
     * Delete a single note
     * @param noteDate timestamp of the note to be deleted
     * @param idKey unique key of the note in the remote database, empty if it has none
     */
    public void deleteNote(String noteDate,String idKey)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            int rows = db.delete(TABLE_NOTES, KEY_DATE_CREATED + "=?", new String[] { noteDate });//delete note
            if (rows > 0) {       /* WE have successfully deleted the note */
                // The transaction is committed only when a row was actually deleted, so an unknown
                // date queues nothing.
                db.setTransactionSuccessful();
                // Only notes that already have a remote key are queued for remote deletion;
                // local-only notes need nothing remote.
                if (!idKey.equals("")) {
                    /* the unique key exists in the firebase, we can start saving the delete note(id) to be deleted at the next sync.
                    * essentially saving to sharedPreferences as a String array  */
                    addDeletedNote(idKey);
                }
            }
        }catch (Exception z)
        {
        }finally
        {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Retrieve list of all notes as list of Note objects
     * @return all notes with shortened title and body
     */
    public List<Note> getAllNotes()
    {
        List<Note> noteList = new ArrayList<Note>();
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NOTES, new String[]{KEY_NOTE_ID, KEY_NOTE_TITLE, KEY_NOTE_BODY, KEY_DATE_CREATED, KEY_NOTE_LOCATION, KEY_NOTE_PREACHER, KEY_SYNCSTATE, KEY_UNIQUE_KEY}, null, null, null, null, null, null);

            if (cursor.moveToFirst())
            {
                do
                {
                    Note note = new Note();
                    note.setNoteId(cursor.getInt(0));
                    // Title and body are stripped of HTML before shortening, e.g. a 130-character
                    // body shows its first 100 characters plus "....".
                    String title = Html.fromHtml(cursor.getString(1)).toString();
                    if (title.length() > 25) //cut it short, add "..."
                        title = title.substring(0, 25)+"....";
                    note.setNoteTitle(title);
                    String body = Html.fromHtml(cursor.getString(2)).toString();
                    if (body.length() > 100) //cut it short, add "..."
                        body = body.substring(0, 100)+"....";
                    note.setNoteBody(body);
                    note.setDateCreated(cursor.getString(3));
                    note.setNotePreacher(cursor.getString(5));
                    note.setNoteLocation(cursor.getString(4));
                    note.setSyncState(cursor.getString(6));
                    note.setUniQueKEy(cursor.getString(7));
                    noteList.add(note);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        //return note list
        return noteList;
    }

    /**
     * Downloads a list of notes from the remote object and compare to list of available
     * unique keys/id (on local device) or date note created. Will add the new notes to
     * the database
     */
    public void pullNotes(String userid)
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        Query notesRef = database.getReference(userid).child("Notes");
        // Local keys and dates are captured before the listener runs, so notes inserted during
        // this callback are not rechecked against each other.
        final List<String> uniqueKeys = getUniqueKeys();
        final List<String> dateCreateds = getDateCreatedList();
        //--simple synchronization state management--//
        SharedPreferences mPrefs =context.getSharedPreferences("State", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("Synchronizing",true);
        editor.apply();
        try
        {
            // The listener runs asynchronously, so the Synchronizing flag below is cleared before
            // the remote data arrives; it only marks the request being issued.
            notesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    // if there are no remote notes, our DB returns a null snap

                    if (dataSnapshot.getValue() != null)
                    {  //check if there are no unique keys retrieved
                        if (uniqueKeys.size() == 0)
                        { // no local note has a key yet, so take every remote note not stored by date
                            for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                Note note = snap.getValue(Note.class);
                                if (!dateCreateds.contains(note.getDateCreated())) insertNote(note);
                            }
                        } else
                        { // a note whose key is in our list already exists in our db.
                            for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                String uniqueKey = snap.getKey();
                                if (!uniqueKeys.contains(uniqueKey))
                                {   // we don't have that one in our list. must add!!!
                                    Note note = snap.getValue(Note.class);
                                    // A remote note whose key is unknown is still skipped when a
                                    // local note has the same creation date, covering local notes
                                    // uploaded before their key was saved.
                                    if (!dateCreateds.contains(note.getDateCreated())) { // make sure we don't have a missing note that is created using creation date match.
                                        insertNote(note);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError)
                {

                }
            });

        }catch (Exception e){
        }
        //--mark and save that the sync has been completed..
        editor.putBoolean("Synchronizing",false);
        editor.apply();
    }

    /*  The database version code must be increased when the database schema changes */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Upgrades only add the date index; the table is never dropped, so existing notes survive
        // a version bump.
        db.execSQL("CREATE INDEX  IF NOT EXISTS date_created ON "+TABLE_NOTES+" ("+KEY_DATE_CREATED+");");
    } /* Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     */

    /**
     * Get number of all notes saved in the Database
     * @return number of notes
     */
    public int getNoteCount()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        // Every row is loaded just to count it.
        Cursor cursor = db.rawQuery("SELECT  * FROM "+TABLE_NOTES, null);
        // A count of zero still returns 0 with an empty cursor.
        count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }
    public void setIncludeSynced(){
        includeSynced = true;
    }

    /**
     * Get list of unique note ids stored on local device
     * @return unique keys of the stored notes
     */
    private List<String> getUniqueKeys()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        List<String> uniqueIds = new ArrayList<String>();

        Cursor cursor = db.rawQuery("SELECT "+KEY_UNIQUE_KEY+"  FROM "+TABLE_NOTES, null);

        if (cursor.moveToFirst())
        {
            do
            {
                if (cursor.getString(0) != null)
                {
                    uniqueIds.add(cursor.getString(0));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return uniqueIds;
    }
    /**
     * Tests whether the old database still exists. Old database
     * should be moved to the new database and then deleted.
     * @return  true if old database still exists
     */
    private boolean legacyDatabaseExists()
    {
        String legacyDb = getLegacyDatabasePath();

        File dbFile = context.getDatabasePath(legacyDb);

        return dbFile.exists();
    }

    private String getLegacyDatabasePath(){
        return context.getDatabasePath("SmartBNotes").getAbsolutePath();
    }
    private void deleteLegacyDatabase() {
        try
        {   if(legacyDatabaseExists()){//check if the database exists. if it exists, the below line will forcefully delete it.
                context.deleteDatabase("SmartBNotes");
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Import the legacy database and delete after importing it.
     */
    public void importLegacyDatabase(){
        if(legacyDatabaseExists()){
            String path = getLegacyDatabasePath();
            if(!path.equals("")){
                try {
                    // The old database is opened read-only and its rows are copied through
                    // insertNote, which assigns new ids and leaves unique key and sync state
                    // unset.
                    SQLiteDatabase database =  SQLiteDatabase.openDatabase(path, null,SQLiteDatabase.OPEN_READONLY);
                    try {
                        String selectQuery = "SELECT  * FROM " + TABLE_NOTES;
                        Cursor cursor = database.rawQuery(selectQuery, null);
                        // copy every row into the new database
                        if (cursor.moveToFirst()) {
                            do {
                                Note note = new Note();
                                note.setNoteId(cursor.getInt(0));
                                note.setNoteTitle(cursor.getString(1));
                                note.setNoteBody(cursor.getString(2));
                                note.setDateCreated(cursor.getString(3));
                                note.setDateModified(cursor.getString(4));
                                note.setNotePreacher(cursor.getString(5));
                                note.setNoteLocation(cursor.getString(6));
                                note.setNoteColor(cursor.getString(7));
                                insertNote(note);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    } finally {
                        if (database != null) {
                            database.close();
                        }
                    }
                    // The old file is deleted only after every row was copied without an
                    // exception.
                    deleteLegacyDatabase();

                } catch (Exception e) {
                }


            }

        }
    }

    /**
     * Uploads unsynchronized notes under the signed-in user's node.
     */
    public void pushUnsyncedNotesForUser()
    {
        FirebaseAuth mAuth =FirebaseAuth.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        try
        {
            if (mAuth.getCurrentUser()!=null) {
                String userid = mAuth.getCurrentUser().getUid();
                DatabaseReference databaseRef = database.getReference(AppPreferences.getStart()).child(userid).child("Notes");
                List<Note> unsyncedNotesList = getUnsyncedNotes();
                String uniqueKey;//a variable to take newly random-generated and include in payload
                for (Note note : unsyncedNotesList) {
                    if (note.getUniQueKEy() != null)//A unique key exists, thus the note exists in remote
                    {
                        uniqueKey = note.getUniQueKEy();//unique key for the note
                        markSynced(note.getDateCreated(), uniqueKey);//mark in the device as synced
                        note = getNote(note.getDateCreated());//used to transfer to remote
                        note.setSyncState("Synchronized");
                    } else {
                        /* unique key does not exist,thus note does not exist in remote. Get new key, mark the key in local, save in firebase */
                        uniqueKey = databaseRef.push().getKey();
                        markSynced(note.getDateCreated(), uniqueKey);//mark in the device as synced.
                        note = getNote(note.getDateCreated());
                        note.setSyncState("Synchronized");
                        note.setUniQueKEy(uniqueKey);
                    }
                    databaseRef.child(uniqueKey).setValue(note);
                }
            }
        }catch (Exception e)
        {
        }

    }

    public void pullNotesForUser()
    {
        SharedPreferences mPrefs =context.getSharedPreferences("State", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("Synchronizing",true);
        editor.apply();
        try
        {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            if (mAuth.getCurrentUser()!=null)
            {
                String userid = mAuth.getCurrentUser().getUid();
                Query notesRef = database.getReference(AppPreferences.getStart()).child(userid).child("Notes");

                final List<String> uniqueKeys = getUniqueKeys();
                final List<String> dateCreateds = getDateCreatedList();

                notesRef.addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        // if there are no remote notes, our DB returns a null snap
                        if (dataSnapshot.getValue() != null) {  //check if there are no unique keys retrieved
                            if (uniqueKeys.size() == 0) { // no local note has a key yet, so take every remote note not stored by date
                                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                    Note note = snap.getValue(Note.class);
                                    if (!dateCreateds.contains(note.getDateCreated())) insertNote(note);
                                }
                            } else { // a note whose key is in our list already exists in our db.
                                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                    String uniqueKey = snap.getKey();
                                    if (!uniqueKeys.contains(uniqueKey)) {   // we don't have that one in our list. must add!!!
                                        Note note = snap.getValue(Note.class);
                                        if (!dateCreateds.contains(note.getDateCreated())) { // make sure we don't have a missing note that is created using creation date match.
                                            insertNote(note);
                                        }
                                    }
                                }
                            }
                            new AppPrefs(context).setLoadNotes(true); // the notes list reloads
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError)
                    {

                    }
                });
            }
        }catch(Exception e){
        }

        //--mark and save that the sync has been completed..
        editor.putBoolean("Synchronizing",false);
        editor.apply();
    }
}
