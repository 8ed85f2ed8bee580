/*
 * Plain data holder for one highlight: a character range within a verse, drawn in a color and
 * tagged with a Bible version, a unique key and a sync status string. It has only getters, setters
 * and a toString, and no method checks the values.
 */
package com.obsavan.smartbibleNiv.model;

public class Highlight2 {

    private int hid; // highlightID
    private int vid; // verseID
    private String bibleVersion;

    /**
     * Start and stop offsets are stored as given; nothing here orders them or bounds them.
     */
    private int startPosition;
    private int stopPosition;
    private String color;

    /**
     * An empty string, not null, until a key is set.
     */
    private String uniqueKey = "";


    /**
     * New objects start as "NotSynchronized"; setSynced writes to this capitalised field.
     */
    private String Synced = "NotSynchronized";

    public Highlight2() {
    }

    public String getBibleVersion() {
        return bibleVersion;
    }

    public String getColor() {
        return color;
    }

    public int getHid() {
        return hid;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getStopPosition() {
        return stopPosition;
    }

    public String getSynced() {
        return Synced;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public int getVid() {
        return vid;
    }

    public void setBibleVersion(String bibleVersion) {
        this.bibleVersion = bibleVersion;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setHid(int hid) {
        this.hid = hid;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setStopPosition(int stopPosition) {
        this.stopPosition = stopPosition;
    }

    public void setSynced(String synced) {
        Synced = synced;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }

    @Override
    public String toString() {
        // The output is labelled "VHighlight", not the class name, which matters when searching
        // logs.
        return "VHighlight{" +
                "hid=" + hid +
                ", vid=" + vid +
                ", bibleVersion='" + bibleVersion + '\'' +
                ", startPosition=" + startPosition +
                ", stopPosition=" + stopPosition +
                ", color='" + color + '\'' +
                ", uniqueKey='" + uniqueKey + '\'' +
                ", Synced='" + Synced + '\'' +
                '}';
    }
}
