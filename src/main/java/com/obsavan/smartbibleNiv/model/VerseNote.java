/*
 * Links a note to a highlight and a verse, and carries the verse text and Bible version; getters
 * and setters only.
 */
package com.obsavan.smartbibleNiv.model;

public class VerseNote  {

    /**
     * The highlight id is a String here, while Highlight2 stores its hid as an int.
     */
    private String hid = "";//highlightID

    /**
     * Same "NotSynchronized" starting value as Highlight2.
     */
    private String Synced = "NotSynchronized";

    /**
     * The string fields start empty and vid starts at 0, so the getters return null only if a
     * setter was given null.
     */
    private int vid = 0;
    private String bibleVersion = "";
    private String verseText = "";
    private String uniqueKey = "";


    public VerseNote(){}

    public String getBibleVersion() {
        return bibleVersion;
    }

    public String getHid() {
        return hid;
    }

    public String getSynced() {
        return Synced;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getVerseText() {
        return verseText;
    }

    public int getVid() {
        return vid;
    }

    public void setBibleVersion(String bibleVersion) {
        this.bibleVersion = bibleVersion;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public void setSynced(String synced) {
        Synced = synced;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setVerseText(String verseText) {
        this.verseText = verseText;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }
}
