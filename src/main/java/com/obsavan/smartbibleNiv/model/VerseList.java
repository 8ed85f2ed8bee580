/*
 * Describes a user-made list of verses: its name, description, numeric id, unique key, sync state,
 * and created and modified times, with getters and setters only.
 */
package com.obsavan.smartbibleNiv.model;

public class VerseList {

    /**
     * No default, so it is null until set, unlike Highlight2 and VerseNote, which start as
     * "NotSynchronized".
     */
    private String syncState;

    private String listName;
    private String listDescription;

    private int listId;
    /**
     * All verses of the list are held in one string, in whatever format the code that writes it
     * uses.
     */
    private String verses;
    private String uniqueKey;


    /**
     * Both times are kept as strings, and nothing here parses or compares them.
     */
    private String dateCreated;
    private String lastModified;

    public VerseList(){}

    public String getDateCreated() {
        return dateCreated;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getListDescription() {
        return listDescription;
    }

    public int getListId() {
        return listId;
    }

    public String getListName() {
        return listName;
    }

    public String getSyncState() {
        return syncState;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getVerses() {
        return verses;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setListDescription(String listDescription) {
        this.listDescription = listDescription;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public void setSyncState(String syncState) {
        this.syncState = syncState;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setVerses(String verses) {
        this.verses = verses;
    }
}
