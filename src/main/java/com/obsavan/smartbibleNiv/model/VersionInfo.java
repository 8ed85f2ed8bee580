/*
 * Holds one Bible version's title, short code, description, integer key and packed flag.
 */
package com.obsavan.smartbibleNiv.model;

public class VersionInfo {
    private String version_title;
    private String version_short_code;
    private String version_description;
    /**
     * Read and written through getKey and setKey rather than under its field name.
     */
    private int mykey;
    /**
     * Read through ispacked and set through pack; it stays false until pack(true) is called.
     */
    private boolean isPacked;


    public int getKey() {
        return mykey;
    }

    public void setKey(int value) {
        this.mykey = value;
    }

    public String getVersion_description() {
        return version_description;
    }

    public void setVersion_description(String version_description) {
        this.version_description = version_description;
    }

    public String getVersion_short_code() {
        return version_short_code;
    }

    public void setVersion_short_code(String version_short_code) {
        this.version_short_code = version_short_code;
    }

    public boolean ispacked() {
        return isPacked;
    }

    public void pack(boolean packed) {
        isPacked = packed;
    }

    public String getVersion_title() {
        return version_title;
    }

    public void setVersion_title(String version_title) {
        this.version_title = version_title;
    }
}
