/*
 * Holds one user's account details and app-usage settings as mutable fields with getters and
 * setters, and no logic. Flags such as migrated and ratedApp are stored as strings, not booleans,
 * so callers compare text.
 */
package com.obsavan.smartbibleNiv.model;

public class UserSettings {

    private String key;
    private String status;
    /**
     * Starts as the string "false"; any other text passed to the setter is stored unchanged.
     */
    private String migrated = "false";
    private String email;
    private String phone;
    private String userName;
    /**
     * Like status, key and the contact fields, this has no default and stays null until it is set.
     */
    private String showPromoted;
    private String userId;
    private String ratedApp = "false";
    /**
     * Starts at zero. Nothing here increments it, so callers read it, add to it and set it back.
     */
    private int timesOpened = 0;

    public UserSettings(){}

    public String getEmail() {
        return email;
    }

    public String getKey() {
        return key;
    }

    public String getMigrated() {return migrated;}

    public String getPhone() {
        return phone;
    }

    public String getRatedApp() {return ratedApp;}

    public String getShowPromoted() {
        return showPromoted;
    }

    public String getStatus() {
        return status;
    }

    public int getTimesOpened() {return timesOpened;}

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMigrated(String migrated) {
        this.migrated = migrated;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRatedApp(String ratedApp) {this.ratedApp = ratedApp;}

    public void setShowPromoted(String showPromoted) {
        this.showPromoted = showPromoted;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimesOpened(int timesOpened) {this.timesOpened = timesOpened;}

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
