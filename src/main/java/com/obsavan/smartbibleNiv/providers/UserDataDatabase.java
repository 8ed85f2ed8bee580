/*
 * Keeps the user's bookmarks, verse lists, text highlights and favorite verse ids in a local
 * SQLite database, and syncs bookmarks with Firebase Realtime Database under the signed-in user's
 * node. Each bookmark row carries a uniquekey and a syncstate. uploadBookmarks reads rows not
 * marked "Synchronized" (or every row once enableFullSync was called), writes each one under its
 * verse id and marks it synced locally. Deleted ids are queued in AppPreferences by deleteBookmark
 * and sent later by pushDeletedBookmarks. downloadBookmarks inserts remote bookmarks whose verse
 * ids are not stored locally yet, and applyHighlights turns stored highlight ranges into HTML for
 * HighlightDatabase.
 */
package com.obsavan.smartbibleNiv.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obsavan.smartbibleNiv.model.AppPreferences;
import com.obsavan.smartbibleNiv.model.Bookmark;
import com.obsavan.smartbibleNiv.model.Highlight2;
import com.obsavan.smartbibleNiv.model.VerseNote;
import com.obsavan.smartbibleNiv.model.VerseList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserDataDatabase extends SQLiteOpenHelper {
    private static final String  BOOKMARKS_TABLE = "bookmarks";
    private static final String VERSE_LIST_TABLE="verselist";
    private static final String VERSE_HIGHLIGHTS="versehighlights";
    private static final String FAVORITES_TABLE = "favorites";

    /**
     * Used for Toast messages, for building AppPreferences, for the content resolver passed to
     * BibleQueries and for creating HighlightDatabase.
     */
    private final Context context;
    /**
     * When true, getUnsyncedBookmarks returns every bookmark instead of only unsynced ones. Only
     * enableFullSync sets it, and nothing here resets it, so it stays on for the life of this
     * instance.
     */
    private boolean syncAll=false;

    public UserDataDatabase(Context context) {
        // The database is opened as version 1, and onUpgrade is empty, so raising this number
        // would run no schema migration.
        super(context, "SmartBData", null, 1);
        this.context=context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The INTEGER PRIMARY KEY id is the rowid alias, so SQLite assigns it when insertVerseList
        // leaves it out.
        String sqlcmd="CREATE TABLE "+ VERSE_LIST_TABLE+"(id INTEGER PRIMARY KEY,listName VARCHAR,listdesc VARCHAR,datecreated VARCHAR,datemodified VARCHAR,verses VARCHAR, VARCHAR,uniquekey VARCHAR,syncstate VARCHAR)";
         db.execSQL(sqlcmd);
         // Index on datecreated, the column getVerseList looks lists up by.
         sqlcmd="CREATE INDEX  IF NOT EXISTS list_date ON "+ VERSE_LIST_TABLE+" (datecreated);";
        db.execSQL(sqlcmd);
        // Bookmarks are keyed by verse id, so a verse holds at most one bookmark; a second insert
        // with the same vid is rejected by the key.
        sqlcmd="CREATE TABLE "+ BOOKMARKS_TABLE +"(vid INTEGER PRIMARY KEY,comment VARCHAR,bkmkcolor VARCHAR,datecreated VARCHAR,datemodified VARCHAR,uniquekey VARCHAR,syncstate VARCHAR)";
         db.execSQL(sqlcmd);
        sqlcmd="CREATE INDEX  IF NOT EXISTS last_modif ON "+ BOOKMARKS_TABLE +" (datemodified);";
        db.execSQL(sqlcmd);
        // One row per highlighted range: the verse id, the Bible version, and character offsets
        // into the verse text that applyHighlights turns into span tags.
        sqlcmd="CREATE TABLE "+ VERSE_HIGHLIGHTS +"(id INTEGER PRIMARY KEY,vid INTEGER,version VARCHAR,hcolor VARCHAR,startpos INTEGER,endpos INTEGER,uniquekey VARCHAR,syncstate VARCHAR)";
         db.execSQL(sqlcmd);
         // Favorites hold only a verse id, and the primary key keeps each verse listed once.
         sqlcmd="CREATE TABLE "+FAVORITES_TABLE+"(vid INTEGER PRIMARY KEY)";
         db.execSQL(sqlcmd);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Stores the remote key and the "Synchronized" state on the bookmark with this vid.
     * uploadBookmarks calls it so the next unsynced query skips that row.
     */
    private void markSynced(int vid, String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        ContentValues itemValues = new ContentValues();
        itemValues.put("uniquekey",key);
        itemValues.put("syncstate","Synchronized");
        String whereClause="vid=? ";
        try {
            db.update(BOOKMARKS_TABLE,itemValues,whereClause,new String[]{String.valueOf(vid)});
            db.setTransactionSuccessful();

        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        finally {
            db.endTransaction();
        }
    }

    // Deleted bookmark ids are kept in the preferences as a list string, e.g. "[12, 15]"
    private void addDeletedBookmark(String id){
        // The new id goes first, followed by the stored entries. For example, stored "[12, 15]"
        // and id "20": the brackets are stripped to "12, 15", the split gives ["12","15"], and
        // "[20, 12, 15]" is saved. An id already queued is added again.
        AppPreferences preferences=new AppPreferences(context);
        String deleted=preferences.getDeletedBookmarks();
        List<String> items=new ArrayList<>();
        items.add(id);
        try {
            // "[]" is the empty queue; without this check, stripping and splitting it would add an
            // empty-string entry.
            if(!deleted.equals("[]")){
                deleted=deleted.substring(1,deleted.length()-1);

                List<String> arr1=Arrays.asList(deleted.split(",\\s*"));
                items.addAll(arr1);
            }
            preferences.setDeletedBookmarks(items.toString());

        }catch (Exception e){

        }
    }

    /**
     * The columns are requested in a fixed order, so indices 0 to 6 map to id, vid, version,
     * startpos, endpos, uniquekey and syncstate. A Highlight2 is always returned. When no row
     * matches, moveToFirst fails, the first getInt throws and a Toast is shown, and the object
     * comes back with unset fields.
     */
    private Highlight2 getHighlight(int id){
        Highlight2 result=null;
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cur=db.query(VERSE_HIGHLIGHTS,new String[]{"id","vid","version","startpos","endpos","uniquekey","syncstate"},"id=?",
                new String[]{String.valueOf(id)},null,null,null,null);
        result=new Highlight2();
        if(cur!=null){
            try{
                cur.moveToFirst();
                result.setHid(cur.getInt(0));
                result.setVid(cur.getInt(1));
                result.setBibleVersion(cur.getString(2));
                result.setStartPosition(cur.getInt(3));
                result.setStopPosition(cur.getInt(4));
                result.setUniqueKey(cur.getString(5));
                result.setSynced(cur.getString(6));
                cur.close();

            }catch (Exception e){
                Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
            }

        }
        db.close();
        return result;
    }

    /**
     * Collects every highlight id so that applyHighlights can load each row in turn through
     * getHighlight.
     */
    private List<Integer> getHighlightIds(){
        List<Integer> list=new ArrayList<>();
        SQLiteDatabase db=this.getReadableDatabase();
        String sql="SELECT id  FROM "+VERSE_HIGHLIGHTS;
        try {

            Cursor c=db.rawQuery(sql,null);
            if(c.moveToFirst()){
                do{
                    if(c.getString(0)!=null)
                    {
                        list.add(c.getInt(0));}
                }while (c.moveToNext());
            }
            c.close();
        }catch (Exception e){
            Toast.makeText(context,"Error",Toast.LENGTH_SHORT).show();
        }
        return list;
    }

    /**
     * Returns every bookmarked verse id. downloadBookmarks uses it to skip remote bookmarks that
     * already exist locally.
     */
    private List<Integer> getBookmarkIds(){
        SQLiteDatabase db=this.getReadableDatabase();
        List<Integer> list=new ArrayList<>();
        try {
            String sql="SELECT vid  FROM "+ BOOKMARKS_TABLE;
            Cursor c=db.rawQuery(sql,null);
            if(c.moveToFirst()){
                do{
                    if(c.getString(0)!=null)
                    {list.add(c.getInt(0));}
                }while (c.moveToNext());
            }
            c.close();
        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        db.close();
        return list;
    }

    /**
     * Parses the deletion queue in the same way addDeletedBookmark writes it. For example, "[20,
     * 12]" gives ["20","12"], and "[]" gives an empty list.
     */
    private List<String> getDeletedBookmarks(){
        List<String> items =new ArrayList<String>();
        AppPreferences preferences=new AppPreferences(context);
        String deleted=preferences.getDeletedBookmarks();
        try {
            if(!deleted.equals("[]")){
                deleted=deleted.substring(1,deleted.length()-1);

                List<String> arr1=Arrays.asList(deleted.split(",\\s*"));
                items.addAll(arr1);
            }

        }catch (Exception e){

        }
        return items;
    }

     /**
      * In SQL, a NULL syncstate never satisfies "!=", so rows with NULL syncstate are returned
      * only in full-sync mode.
      */
     private List<Bookmark> getUnsyncedBookmarks(){
        SQLiteDatabase database=this.getWritableDatabase();
        List<Bookmark> result=new ArrayList<>();
        String sqlcmd;
        if(syncAll){
            sqlcmd="SELECT *  FROM "+ BOOKMARKS_TABLE;
        }
        else
            sqlcmd="SELECT *  FROM "+ BOOKMARKS_TABLE+" WHERE syncstate !='Synchronized'";
        try {
            // SELECT * gives no fixed column order here, so every field is read through
            // getColumnIndex.
            Cursor cursor=database.rawQuery(sqlcmd,null);
            if(cursor.moveToFirst()){
                do{
                    Bookmark item=new Bookmark();
                    item.setBkmkid(cursor.getInt(cursor.getColumnIndex("vid")));
                    item.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                    item.setDatemodified(cursor.getString(cursor.getColumnIndex("datemodified")));
                    item.setBkcolor(cursor.getString(cursor.getColumnIndex("bkmkcolor")));
                    item.setUniquekey(cursor.getString(cursor.getColumnIndex("uniquekey")));
                    item.setSynced(cursor.getString(cursor.getColumnIndex("syncstate")));
                    result.add(item);
                }while(cursor.moveToNext());

            }
            cursor.close();

        }catch (Exception e){

        }
        return result;
    }

    /**
     * Returns only the first list whose datecreated equals the argument. If there is no match, the
     * VerseList comes back with no fields set rather than null.
     */
    public VerseList getVerseList(String dateCreated){
        SQLiteDatabase db=this.getReadableDatabase();
        VerseList result=new VerseList();
        try {
            Cursor c=db.query(VERSE_LIST_TABLE,new String[]{"id", "listName", "listdesc", "datecreated", "datemodified",
                            "verses", "uniquekey", "syncstate"}, "datecreated=?", new String[]{dateCreated}, null,
                    null, null,
                    null);
            if(c.moveToFirst()){
                result.setListId(c.getInt(c.getColumnIndex("id")));
                result.setListName(c.getString(c.getColumnIndex("listName")));
                result.setListDescription(c.getString(c.getColumnIndex("listdesc")));
                result.setVerses(c.getString(c.getColumnIndex("verses")));
                result.setDateCreated(c.getString(c.getColumnIndex("datecreated")));
                result.setLastModified(c.getString(c.getColumnIndex("datemodified")));
                result.setUniqueKey(c.getString(c.getColumnIndex("uniquekey")));
                result.setSyncState(c.getString(c.getColumnIndex("syncstate")));

            }
            c.close();
        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Both bounds are inclusive, so start 10 and end 12 return any of 10, 11 and 12 that are
     * bookmarked.
     */
    public List<Integer> getBookmarkIdsInRange(int start,int end){
        SQLiteDatabase db=this.getReadableDatabase();
        List<Integer> list=new ArrayList<>();
        try {
            String sql="SELECT vid  FROM "+ BOOKMARKS_TABLE+" WHERE vid>=?  AND vid<=?";
            Cursor c=db.rawQuery(sql,new String[]{String.valueOf(start),String.valueOf(end)});

            if(c.moveToFirst()){
                do{
                    if(c.getString(0)!=null)
                    {list.add(c.getInt(0));}
                }while (c.moveToNext());
            }
            c.close();
        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        db.close();
        return list;
    }

    /**
     * Removes each queued id at FBookmarks/<id>, which is the same path uploadBookmarks writes a
     * bookmark to under its verse id.
     */
    public void pushDeletedBookmarks(){
        List<String> items=getDeletedBookmarks();
        if(items.size()>0){
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            FirebaseAuth auth=FirebaseAuth.getInstance();
            DatabaseReference ref;
            if(auth.getCurrentUser()!=null){
                String uid=auth.getCurrentUser().getUid();
                ref = database.getReference(AppPreferences.getStart()).child(uid).child("FBookmarks");
                try {

                    for (String item : items) {
                        ref.child(item).removeValue();
                    }
                }catch (Exception e){
                    return; // the list is kept, so the next push sends it again
                }

            }else return; // the list waits for a signed-in push
            // Reached only when a user is signed in and every removeValue call was issued without
            // throwing, so the queue is emptied only then.
            AppPreferences preferences=new AppPreferences(context);
            preferences.setDeletedBookmarks("[]");
        }
    }

    /**
     * A duplicate vid makes insert return -1 instead of throwing, so the transaction still commits
     * and the table is unchanged.
     */
    public void addFavorite(int vid){
        SQLiteDatabase db=this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values=new ContentValues();
            values.put("vid",vid);
            db.insert(FAVORITES_TABLE, null,values);
            db.setTransactionSuccessful();
        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        finally {
            db.endTransaction();
            db.close();
        }


    }

    /**
     * uniquekey and syncstate are not written, so a new list starts with both NULL.
     */
    public void insertVerseList(VerseList list){
        SQLiteDatabase db=this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values=new ContentValues();
            values.put("listName",list.getListName());
            values.put("listdesc",list.getListDescription());
            values.put("verses",list.getVerses());
            values.put("datecreated",list.getDateCreated());
            values.put("datemodified",list.getLastModified());
            db.insert(VERSE_LIST_TABLE,null,values);
            db.setTransactionSuccessful();
        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * downloadBookmarks also uses this for remote bookmarks, which therefore keep the uniquekey
     * and syncstate they carried remotely. datecreated is never set here.
     */
    public void insertBookmark(Bookmark item){
        SQLiteDatabase db=this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values=new ContentValues();
            values.put("vid",item.getBkmkid());
            values.put("comment",item.getComment());
            values.put("datemodified",item.getDatemodified());
            values.put("bkmkcolor",item.getBkcolor());
            values.put("uniquekey",item.getUniquekey());
            values.put("syncstate",item.getSynced());
            db.insert(BOOKMARKS_TABLE,null,values);
            db.setTransactionSuccessful();

        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        finally {
            db.endTransaction();
            db.close();
        }


    }

    /**
     * The vid is placed directly into the where clause; since it is an int, the clause only ever
     * holds a number.
     */
    public void updateBookmark(Bookmark item,int vid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("comment", item.getComment());
            values.put("datemodified", item.getDatemodified());
            values.put("bkmkcolor", item.getBkcolor());
            values.put("uniquekey", item.getUniquekey());
            values.put("syncstate", item.getSynced());
            db.update(BOOKMARKS_TABLE,values,"vid="+vid,null);
            db.setTransactionSuccessful();

        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * For every stored highlight whose Bible version is in enabledVersions, fetches that verse's
     * text, wraps the range in a yellow background span, and stores the result as a VerseNote
     * through HighlightDatabase.
     */
    public void applyHighlights(List<String> enabledVersions){
        List<Integer> ids=getHighlightIds();
            for (int id : ids) {
                Highlight2 highlight2 = getHighlight(id);
                if (highlight2 != null) {
                    try {
                        if (enabledVersions.contains(highlight2.getBibleVersion())) {
                            String verseText = BibleQueries.getVerseBySelection(context.getContentResolver(), highlight2.getVid(), highlight2.getBibleVersion()).getLang1();
                            StringBuilder builder = new StringBuilder(verseText);
                            // The closing tag is inserted before the opening tag so that startpos
                            // still points at the original text. For example, with "In the
                            // beginning", start 3 and end 6: "</span>" goes in at 6, then the
                            // opening span at 3, giving "In <span ...>the</span> beginning".
                            // Inserting the opening tag first would shift endpos by that tag's
                            // length.
                            int endpos = highlight2.getStopPosition();
                            String endHighlight = "</span>";
                            builder.insert(endpos, endHighlight);
                            String beginhighlight = "<span style='background-color:yellow'>";
                            int startpos = highlight2.getStartPosition();
                            builder.insert(startpos, beginhighlight);
                            VerseNote verseNote = new VerseNote();
                            // The note id joins the verse id and the version, so vid 1001 with
                            // version "X" gives "1001X", one note per verse and version.
                            verseNote.setHid(highlight2.getVid() + highlight2.getBibleVersion());
                            verseNote.setBibleVersion(highlight2.getBibleVersion());
                            verseNote.setVid(highlight2.getVid());
                            verseNote.setVerseText(builder.toString());
                            HighlightDatabase database = new HighlightDatabase(context);
                            database.insertHighlight(verseNote);
                        }
                    } catch (Exception e) {

                    }
                }
            }

    }

    /**
     * Uses the same inclusive range as getBookmarkIdsInRange. The inner finally closes the
     * database even when the query throws, and the outer catch then shows the Toast.
     */
    public List<Integer> getFavoriteIdsInRange(int start,int end){
        List<Integer> list=new ArrayList<>();
        try {
            SQLiteDatabase db=this.getReadableDatabase();

            try {
                String sql="SELECT vid  FROM "+FAVORITES_TABLE+" WHERE vid>=?  AND vid<=?";
                Cursor c=db.rawQuery(sql,new String[]{String.valueOf(start),String.valueOf(end)});

                if(c.moveToFirst()){
                    do{
                        if(c.getString(0)!=null)
                        {list.add(c.getInt(0));}
                    }while (c.moveToNext());
                }
                c.close();
            }finally {
                if(db!=null)
                    db.close();
            }
        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }

        return list;
    }

    /**
     * The local id list is read before the request. The listener runs later on a single
     * asynchronous read of FBookmarks and only inserts bookmarks whose verse id is missing
     * locally, so existing local rows are never overwritten from the remote copy.
     */
    public void downloadBookmarks(){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref;
        FirebaseAuth auth=FirebaseAuth.getInstance();
        if(auth.getCurrentUser()!=null){
            String uid=auth.getCurrentUser().getUid();
            ref = database.getReference(AppPreferences.getStart()).child(uid).child("FBookmarks");
            final List<Integer> idList=getBookmarkIds();
            try {
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.getValue()!=null){
                            for (DataSnapshot snap: dataSnapshot.getChildren()){
                                Bookmark bookmark=snap.getValue(Bookmark.class);
                                if(bookmark!=null){
                                    if(!idList.contains(bookmark.getBkmkid()))
                                    {
                                        insertBookmark(bookmark);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });}catch (Exception e){
                // Only covers errors thrown while attaching the listener; failures reported later
                // go to onCancelled, which does nothing.
                Toast.makeText(context,"Error Downloading Bookmarks",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The id is queued for remote deletion only when a row was actually removed, so deleting an
     * absent bookmark queues nothing.
     */
    public void deleteBookmark(int vid) {
        SQLiteDatabase db=this.getWritableDatabase();
        db.beginTransaction();
        try {
            int res = db.delete(BOOKMARKS_TABLE, "vid=?", new String[]{String.valueOf(vid)});
            if (res > 0) {
                db.setTransactionSuccessful();
                addDeletedBookmark(String.valueOf(vid));
            }
        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns an empty Bookmark rather than null when the vid has no row, so callers must check
     * its fields to see whether a bookmark exists.
     */
    public Bookmark getBookmark(int vid){
        SQLiteDatabase db=this.getWritableDatabase();
        Bookmark result=new Bookmark();
        try {
            String sql="SELECT * FROM "+ BOOKMARKS_TABLE+" WHERE vid=?";
            Cursor c=db.rawQuery(sql,new String[]{String.valueOf(vid)});
            if(c.getCount()>0){
                c.moveToFirst();
                result.setBkmkid(c.getInt(c.getColumnIndex("vid")));
                result.setComment(c.getString(c.getColumnIndex("comment")));
                result.setDatemodified(c.getString(c.getColumnIndex("datemodified")));
                result.setBkcolor(c.getString(c.getColumnIndex("bkmkcolor")));
                result.setUniquekey(c.getString(c.getColumnIndex("uniquekey")));
                result.setSynced(c.getString(c.getColumnIndex("syncstate")));
            }
            c.close();

        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
        }
        db.close();
        return result;

    }

    /**
     * Loads every bookmark with its columns looked up by name; unlike getBookmarkIds, nothing here
     * catches a database error.
     */
    public List<Bookmark> getAllBookmarks(){
        List<Bookmark> result=new ArrayList<>();
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor c=db.query(BOOKMARKS_TABLE,new String[]{"vid","comment","datemodified","bkmkcolor","uniquekey","syncstate"},null,
                null,
                null,null,null,null);
        if (c.moveToFirst()){
            do{
                Bookmark bookmark=new Bookmark();
                bookmark.setBkmkid(c.getInt(c.getColumnIndex("vid")));
                bookmark.setComment(c.getString(c.getColumnIndex("comment")));
                bookmark.setDatemodified(c.getString(c.getColumnIndex("datemodified")));
                bookmark.setBkcolor(c.getString(c.getColumnIndex("bkmkcolor")));
                bookmark.setUniquekey(c.getString(c.getColumnIndex("uniquekey")));
                bookmark.setSynced(c.getString(c.getColumnIndex("syncstate")));
                result.add(bookmark);
            }while (c.moveToNext());
        }
        c.close();
        db.close();
        return result;
    }

    /**
     * Returns every favorite verse id, with no range limit.
     */
    public List<Integer> getFavoriteIds(){
        List<Integer> list=new ArrayList<>();
        SQLiteDatabase db=this.getReadableDatabase();
        try {
            String sql="SELECT vid  FROM "+FAVORITES_TABLE;
            Cursor c=db.rawQuery(sql,null);
            if(c.moveToFirst()){
                do{
                    if(c.getString(0)!=null)
                    {list.add(c.getInt(0));}
                }while (c.moveToNext());
            }
            c.close();
        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        db.close();
        return list;
    }

    /**
     * The transaction is marked successful only when a row was deleted; otherwise nothing changed
     * and ending it leaves the table as it was.
     */
    public void deleteFavorite(int vid) {
        SQLiteDatabase db=this.getWritableDatabase();
        db.beginTransaction();
        try {
            int res = db.delete(FAVORITES_TABLE, "vid=?", new String[]{String.valueOf(vid)});
            if (res > 0) {
                db.setTransactionSuccessful();
             }
        }catch (Exception e){
            Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Makes the next uploadBookmarks resend every bookmark, including those already marked
     * "Synchronized".
     */
    public void enableFullSync(){
        syncAll=true;
    }

    /**
     * Each bookmark is written to FBookmarks/<verse id>. A uniquekey, either the existing one or a
     * new one, is stored in the bookmark but never used as the path. Nothing happens when no user
     * is signed in.
     */
    public void uploadBookmarks(){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref;
        FirebaseAuth auth=FirebaseAuth.getInstance();
        if(auth.getCurrentUser()!=null){
            String uid=auth.getCurrentUser().getUid();
            ref = database.getReference(AppPreferences.getStart()).child(uid).child("FBookmarks");
            final List<Bookmark> list=getUnsyncedBookmarks();
            try {
                for (Bookmark bk : list) {
                    String key;
                    if (!(bk.getUniquekey().equals(""))) {
                        key = bk.getUniquekey();
                        // The local row is marked synced before setValue is called, and setValue
                        // completes asynchronously, so the local state does not depend on whether
                        // the remote write succeeds.
                        markSynced(bk.getBkmkid(), key);
                        bk.setSynced("Synchronized");
                        ref.child(String.valueOf(bk.getBkmkid())).setValue(bk);
                    } else {
                        // push() only generates a new key locally; nothing is written at that
                        // child. The key is kept in the bookmark as its uniquekey.
                        DatabaseReference ref2 = ref.push();

                        key = ref2.getKey();
                        if (key != null) {
                            markSynced(bk.getBkmkid(), key);
                            bk.setSynced("Synchronized");
                            bk.setUniquekey(key);
                            ref.child(String.valueOf(bk.getBkmkid())).setValue(bk);
                        }
                    }

                }
            }catch (Exception e){

            }
        }

    }
}
