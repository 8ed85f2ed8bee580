/*
 * Reads books and verses from a content provider through a ContentResolver and turns cursor rows
 * into Book and Verse objects or lists. Each getter builds a column projection, queries a URI and
 * where clause taken from Book or Verse, walks the cursor, and closes it in a finally block. The
 * public queryVerses and queryVersesBySelection return the open cursor instead, so their callers
 * must close it. Exceptions during a query or a read are swallowed, so callers get null, an empty
 * list or a partial list rather than an error.
 */
package com.obsavan.smartbibleNiv.providers;

import android.content.ContentResolver;
import android.database.Cursor;

import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.model.Verse;

import java.util.ArrayList;
import java.util.List;

public class BibleQueries {
  public static Book getBook (ContentResolver contentResolver, int bookId) 
  {
    Cursor cursor = null;
    Book book = null;
    
    try {
      String [] projection = {
        "id",
        "Book",
        "chapters"};
      
      // If the query returns a null cursor, the call to moveToNext throws, and the catch turns
      // that into a null result.
      cursor = contentResolver.query(Book.getContentUri(bookId),
                                             projection,
                                             Book.getWhereClause(bookId),
                                             null, 
                                             "id");
   
      // Each row overwrites book, so with rows sorted by id the last and highest id wins; no rows
      // leaves the result null.
      while (cursor.moveToNext()) 
      {
        book = new Book(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("Book")),
                        cursor.getInt(cursor.getColumnIndex("chapters")));
      }
    }
    catch (Exception ignore) {
      // a failed query yields whatever was read so far
    }
    finally {
      // Closing in finally releases the cursor even after a failed read; errors from close are
      // ignored so the method still returns.
      try { if (cursor != null) cursor.close(); } catch(Exception ignore){}
    }
    
    return book;
  } 
  
  
  public static Verse getVerse (ContentResolver contentResolver, int bookId, int chapter, int verse) 
  {
    Cursor cursor = null;
    Verse v = null;
    
    try {
      String [] projection = {
        "id",
        "Verse",
        "verseText",
        "BookID",
        "Chapter"};

        
      // No selection arguments are passed here, unlike the versioned verse queries below.
      cursor = contentResolver.query(Verse.getContentUri(bookId, chapter, verse),
                                             projection,
                                             Verse.getWhereClause(bookId, chapter, verse),
                                             null, 
                                             "BookID ASC, Chapter ASC, Verse ASC");

      // Each row replaces v, so with several matches the result is the last row by book, chapter
      // and verse order; no match gives null.
      while (cursor.moveToNext()) 
      {
        v = new Verse(
             cursor.getInt(cursor.getColumnIndex("id")),
             cursor.getInt(cursor.getColumnIndex("Verse")),
             cursor.getString(cursor.getColumnIndex("verseText")),
             cursor.getInt(cursor.getColumnIndex("BookID")),
             cursor.getInt(cursor.getColumnIndex("Chapter"))); 
      }
    }  
    catch (Exception ignore) {
      // a failed query yields whatever was read so far
    }
    finally {
      try { if (cursor != null) cursor.close(); } catch (Exception ignore){}
    }

    return v;
  }

  /**
   * Looks up a single verse by its id in the given version, with the same last-row-wins and
   * null-on-failure behaviour as getVerse.
   */
  public static Verse getVerseBySelection(ContentResolver contentResolver, int verseId, String version) 
  {
    Cursor cursor = null;
    Verse v = null;
    
    try {
      String[] projection = {
        "id",
        "Verse",
        "verseText",
        "BookID",
        "Chapter"};

        
      // The version goes to the provider as the single selection argument, which the provider
      // takes as the name of the table to read.
      cursor = contentResolver.query(Verse.getContentUri(verseId),
                                             projection,
                                             Verse.getWhereClause(verseId),
                                             new String[]{version}, 
                                             "BookID ASC, Chapter ASC, Verse ASC");

      // An exception mid-loop leaves v as the last verse fully read, or null if none was.
      while (cursor.moveToNext()) 
      {
        v = new Verse(
             cursor.getInt(cursor.getColumnIndex("id")),
             cursor.getInt(cursor.getColumnIndex("Verse")),
             cursor.getString(cursor.getColumnIndex("verseText")),
             cursor.getInt(cursor.getColumnIndex("BookID")),
             cursor.getInt(cursor.getColumnIndex("Chapter")));       
      }
    }  
    catch (Exception ignore) {
      // a failed query yields whatever was read so far
    }
    finally {
      try {
        if (cursor != null) 
          cursor.close(); 
      } 
      catch (Exception ignore){}
    }

    return v;
  }

  public static List<Book> getBooks(ContentResolver contentResolver)
  {
    Cursor cursor = null;
    List<Book> books = new ArrayList<Book>();
    
    try {
      cursor = queryBooks(contentResolver);
   
      // Rows are appended in id order; if a read fails partway, the books already added are still
      // returned.
      while (cursor.moveToNext()) {
        books.add(new Book(cursor.getInt(cursor.getColumnIndex("id")),
                           cursor.getString(cursor.getColumnIndex("Book")),
                           cursor.getInt(cursor.getColumnIndex("chapters"))));
      }
    }
    catch (Exception ignore) {
      // a failed query yields whatever was read so far
    }
    finally {
      try { if (cursor != null) cursor.close(); } catch(Exception ignore){}
    }

    return books;
  }

  /**
   * Collects the verses of one chapter through queryVerses in ascending verse order, returning an
   * empty list when nothing matches or the query fails.
   */
  public static List<Verse> getVerses(ContentResolver contentResolver, int bookId, int chapter, String version)
  {
    Cursor cursor = null;
    List<Verse> verses = new ArrayList<Verse>();
    
    try { 
      // The version goes to the provider as the selection argument and names the table to read.
      cursor = queryVerses(contentResolver, bookId, chapter, version);            
      
      while (cursor.moveToNext()) {
          verses.add(new Verse(
                cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getInt(cursor.getColumnIndex("Verse")),
                cursor.getString(cursor.getColumnIndex("verseText")),
                cursor.getInt(cursor.getColumnIndex("BookID")),
                cursor.getInt(cursor.getColumnIndex("Chapter"))));       
      }
    }
    catch (Exception ignore) {
      // a failed query yields whatever was read so far
    }
    finally {
      try {
        if (cursor != null) 
          cursor.close();
      } 
      catch (Exception ignore){}
    }

    return verses;
  }

  /**
   * The version goes to the provider as the single selection argument, which the provider takes as
   * the table name.
   */
  public static List<Verse> getVersesBySelection(ContentResolver contentResolver, String selection, String version)
  {
    Cursor cursor = null;
    List<Verse> verses = new ArrayList<Verse>();
    
    try {
      // The caller's selection string reaches the provider unchanged, with the version as its only
      // argument.
      cursor = queryVersesBySelection(contentResolver, selection, version);            
      
      while (cursor.moveToNext()) {
        verses.add(new Verse(
              cursor.getInt(cursor.getColumnIndex("id")),
              cursor.getInt(cursor.getColumnIndex("Verse")),
              cursor.getString(cursor.getColumnIndex("verseText")),
              cursor.getInt(cursor.getColumnIndex("BookID")),
              cursor.getInt(cursor.getColumnIndex("Chapter"))));
      }
    }
    catch(Exception e)
    {
      // a failed query yields whatever was read so far
    }
    finally {
      // Unlike the other getters, close is not wrapped in its own try, so an exception from close
      // propagates to the caller.
      if (cursor != null) 
        cursor.close();
    }

    return verses;
  }

  /**
   * The selection is null, so every book row is returned in id order; the caller owns the returned
   * cursor and must close it.
   */
  private static Cursor queryBooks(ContentResolver contentResolver) 
  {
    String[] projection = {
      "id",
      "Book",
      "chapters"};

  return contentResolver.query(Book.CONTENT_URI,
                               projection,
                               null,
                               null, 
                               "id");
  }

  /**
   * Returns the open cursor for all verses of one chapter, sorted by verse; the caller is
   * responsible for closing it.
   */
  public static Cursor queryVerses(ContentResolver contentResolver, int bookId, int chapter, String version) 
  {
    String [] projection = {
      "id",
      "Verse",
      "verseText",
      "BookID",
      "Chapter"};
  
    return contentResolver.query(Verse.getContentUri(bookId, chapter),
                                 projection,
                                 Verse.getWhereClause(bookId, chapter),
                                 new String [] {version}, 
                                 "BookID ASC, Chapter ASC, Verse ASC");
  }

  /**
   * Verse.getContentUri() is called without arguments, so which rows match rests entirely on the
   * caller's selection string.
   */
  public static Cursor queryVersesBySelection(ContentResolver contentResolver, String selection, String version) 
  {
    String [] projection = {
      "id",
      "Verse",
      "verseText",
      "BookID",
      "Chapter"};

    return contentResolver.query(Verse.getContentUri(),
      projection,
      selection,
      new String [] {version}, 
      "BookID ASC, Chapter ASC, Verse ASC");
  }


  /**
   * Reads only the name column from queryBooks, so names come back in id order; an empty list
   * means no books or a failed query.
   */
  public static List<String> getBookNames (ContentResolver contentResolver)
  {
    Cursor cursor = null;
    List<String> books = new ArrayList<String>();
    
    try {
      cursor = queryBooks(contentResolver);
    
      while (cursor.moveToNext()) 
        books.add(cursor.getString(cursor.getColumnIndex("Book")));
    }
    catch (Exception ignore) {
      // a failed query yields whatever was read so far
    }
    finally {
      try { if (cursor != null) cursor.close(); } catch(Exception ignore){}
    }

    return books;
  }
}
