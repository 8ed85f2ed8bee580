/*
 * Holds one note's title, body, dates, preacher, location, color, id, unique key and sync state.
 * Null handling differs by field. The constructor keeps "" for a null title or body, several
 * setters replace null with a default, and several getters return "" for a null field, so callers
 * of those getters never receive null.
 */
package com.obsavan.smartbibleNiv.model;

public class Note {
    /**
     * Default sync state that setSyncState stores in place of null.
     */
    private static final String NOT_SYNCED = "NotSynchronized";
    private String noteTitle = "";
    private String noteBody = "";
    private int noteId = 0;
    private String dateCreated;
    private String dateModified;
    private String notePreacher;
    private String noteLocation;
    private String noteColor;
    private String uniQueKEy;
    private String syncState;

    public Note(String noteTitle, String noteBody, String dateCreated, String dateModified, String notePreacher,
                String noteLocation, String noteColor, int noteId, String uniQueKEy, String syncState) {

        // A null title or body leaves the "" default in place; every other field is stored as
        // given, nulls included.
        if (noteTitle != null) {
            this.noteTitle = noteTitle;
        }
        if (noteBody != null) {
            this.noteBody = noteBody;
        }
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.notePreacher = notePreacher;
        this.noteLocation = noteLocation;
        this.noteColor = noteColor;
        this.noteId = noteId;
        this.uniQueKEy = uniQueKEy;
        this.syncState = syncState;

    }

    public Note() {
        // create an empty object
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDateModified() {
        return dateModified;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    public String getNoteBody() {
        return noteBody;
    }

    public void setNoteBody(String noteBody) {
        this.noteBody = noteBody;
    }

    /**
     * No null check here, so a null passed to the constructor comes back as null; only
     * setNoteColor replaces null with "".
     */
    public String getNoteColor() {
        return noteColor;
    }

    public void setNoteColor(String noteColor) {
        if (noteColor == null) {
            noteColor = "";
        }

        this.noteColor = noteColor;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public String getNoteLocation() {
        return noteLocation != null ? noteLocation : "";
    }

    public void setNoteLocation(String noteLocation) {
        if (noteLocation == null) {
            noteLocation = "";
        }

        this.noteLocation = noteLocation;
    }

    public String getNotePreacher() {
        return notePreacher != null ? notePreacher : "";
    }

    public void setNotePreacher(String notePreacher) {
        if (notePreacher == null) {
            notePreacher = "";
        }

        this.notePreacher = notePreacher;
    }

    public String getNoteTitle() {
        return noteTitle != null ? noteTitle : "";
    }

    /**
     * May store null, but getNoteTitle still returns "" in that case.
     */
    public void setNoteTitle(String noteTitle) {
        this.noteTitle = noteTitle;
    }

    /**
     * A null from the constructor reads as "" here, while setSyncState stores NOT_SYNCED in place
     * of null.
     */
    public String getSyncState() {
        return syncState != null ? syncState : "";
    }

    public void setSyncState(String syncState) {
        if (syncState == null) {
            syncState = NOT_SYNCED;
        }

        this.syncState = syncState;
    }

    public String getUniQueKEy() {
        return uniQueKEy;
    }

    public void setUniQueKEy(String uniQueKEy) {
        this.uniQueKEy = uniQueKEy;
    }

}
