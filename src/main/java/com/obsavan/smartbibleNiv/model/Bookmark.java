/*
 * Holds one bookmark's comment, color, modified date, sync value, unique key and id. Every string
 * starts as "" and the id as 0, so a new object returns no nulls until a setter is given one.
 */
package com.obsavan.smartbibleNiv.model;

public class Bookmark {
    private String comment = "";
    private String datemodified = "";
    private String bkcolor = "";
    private String synced = "";
    private String uniquekey = "";

    /**
     * Stays 0 until setBkmkid is called.
     */
    private int bkmkid = 0;

    public String getBkcolor() {
        return bkcolor;
    }

    public void setBkcolor(String bkcolor) {
        this.bkcolor = bkcolor;
    }

    public int getBkmkid() {
        return bkmkid;
    }

    public void setBkmkid(int bkmkid) {
        this.bkmkid = bkmkid;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDatemodified() {
        return datemodified;
    }

    public void setDatemodified(String datemodified) {
        this.datemodified = datemodified;
    }

    public String getSynced() {
        return synced;
    }

    public void setSynced(String synced) {
        this.synced = synced;
    }

    public String getUniquekey() {
        return uniquekey;
    }

    public void setUniquekey(String uniquekey) {
        this.uniquekey = uniquekey;
    }

}
