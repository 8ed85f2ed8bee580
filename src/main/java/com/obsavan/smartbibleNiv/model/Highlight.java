/*
 * Holds one highlight: the verse id it marks, a unique key and a creation date.
 */
package com.obsavan.smartbibleNiv.model;

public class Highlight {
    private int vid;
    private String uniqueKey;
    private String dateCreated;

    public Highlight(String uniqueKey, int vid, String dateCreated) {
        this.vid = vid;
        this.uniqueKey = uniqueKey;
        this.dateCreated = dateCreated;
    }

    /**
     * Leaves uniqueKey and dateCreated null and vid 0 until the setters run.
     */
    public Highlight() {

    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public int getVid() {
        return vid;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }
}
