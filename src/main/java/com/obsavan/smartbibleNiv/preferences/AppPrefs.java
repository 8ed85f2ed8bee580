/*
 * Wraps the app's private "State" SharedPreferences file in typed getters and setters, so the rest
 * of the app reads and writes settings, purchase status, consent flags and timestamps through one
 * object. Every key except the notes-loading flag is looked up from string resources on each call.
 * Each setter opens an editor, writes one value and calls apply. Getters supply a default when a
 * key is unset, and the timestamp getters default to the current time. migrateLegacyPrefs rewrites
 * a block of keys into the same file and marks setup as complete.
 */
package com.obsavan.smartbibleNiv.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsavan.smartbibleNiv.R;

public class AppPrefs {

    /**
     * Opened once in the constructor; every accessor except migrateLegacyPrefs goes through this
     * instance.
     */
    private SharedPreferences prefs;
    /**
     * Kept to look up key names from resources; this object holds it for its whole life, so
     * passing an Activity keeps that Activity reachable as long as this object is.
     */
    private Context context;

    public AppPrefs(Context context) {

        this.context = context;
        prefs = this.context.getSharedPreferences(
                "State", Context.MODE_PRIVATE);

    }

    /**
     * The flag is stored as the string "true" or "false", not as a boolean, and only an exact
     * "true" counts, so an unset key reads as false. Because it is read with getString, the key
     * must never be written with another type, or SharedPreferences throws ClassCastException.
     */
    public boolean isUpgradeShown() {
        return prefs.getString(context.getResources().getString(R.string.prefs_shown_upgrade), "false").equals("true");
    }

    /**
     * With no stored base date the current time is returned and nothing is saved, so each call
     * gives a new value until resetBaseDate writes one.
     */
    public long getBaseDate() {
        long defaultVal = System.currentTimeMillis();
        long date = prefs.getLong(context.getResources().getString(R.string.prefs_base_date), defaultVal);
        return date;
    }

    public void setNotesFont(int font) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getResources().getString(R.string.prefs_notes_font),
                font);
        // apply returns before the disk write finishes, but the in-memory copy is updated at once,
        // so a getter called right after already sees the new value.
        editor.apply();
    }

    public void setVerseUserPoints(long points) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(context.getResources().getString(R.string.prefs_verse_user_points), points);
        editor.apply();
    }

    public void setKey(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_key), key);
        editor.apply();
    }

    public void setEuConsentRequested(boolean requested) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getResources().getString(R.string.prefs_eu_consent_requested), requested);
        editor.apply();
    }

    /**
     * An unset key means the NIV text is current.
     */
    public String getCurVersion() {
        String defaultVal = "NIV";
        String version = prefs.getString(context.getResources().getString(R.string.prefs_cur_version), defaultVal);
        return version;
    }

    public void setNotesFontSize(int size) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getResources().getString(R.string.prefs_notes_font_size), size);
        editor.apply();
    }

    public void setCurVersion(String version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_cur_version),
                version);
        editor.apply();
    }

    public void setLoadNotes(boolean load) {
        SharedPreferences.Editor editor = prefs.edit();
        // Literal key rather than a string resource, and isLoadNotes must use the same literal.
        editor.putBoolean("LoadNotes", load);
        editor.apply();
    }

    /**
     * Returns the time stored by touchLastSave, which lies seven minutes after the moment of
     * saving; with nothing stored it returns now.
     */
    public long getLastSave() {
        long base = System.currentTimeMillis();
        long lastSaved = prefs.getLong(context.getResources().getString(R.string.prefs_last_save),
                base);
        return lastSaved;
    }

    public void setTimesOpened(int numTimes) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getResources().getString(R.string.prefs_times_opened), numTimes);
        editor.apply();
    }

    public void setPaidSkus(String skus) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_paid_skus), skus);
        editor.apply();
    }

    public void setNightMode(boolean night) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getResources().getString(R.string.prefs_night_mode), night);
        editor.apply();
    }

    public int getNotesFont() {

        // An unset notes font reads as 4 and, in getNotesFontSize, an unset size as 14, the same
        // defaults as the verse font getters.
        return prefs.getInt(context.getResources().getString(R.string.prefs_notes_font), 4);
    }

    public void setVerseFont(int font) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getResources().getString(R.string.prefs_verse_font),
                font);
        editor.apply();
    }

    public void setStatus(String status) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_status), status);
        editor.apply();
    }

    public void setEuConsent(boolean consent) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getResources().getString(R.string.prefs_eu_consent), consent);
        editor.apply();
    }

    public int getNotesFontSize() {

        return prefs.getInt(context.getResources().getString(R.string.prefs_notes_font_size), 14);
    }

    public void setVerseFontSize(int size) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getResources().getString(R.string.prefs_verse_font_size), size);
        editor.apply();
    }

    public void setRatedApp(boolean rated) {
        SharedPreferences.Editor editor = prefs.edit();

        // Stored as a string to match how isRatedApp and migrateLegacyPrefs read this key.
        if (rated) editor.putString(context.getResources().getString(R.string.prefs_rated_app), "true");
        else editor.putString(context.getResources().getString(R.string.prefs_rated_app), "false");
        editor.apply();
    }

    public String getPaidSkus() {
        // An unset key returns the two-character text "[]".
        return prefs.getString(context.getResources().getString(R.string.prefs_paid_skus), "[]");
    }

    public void setUpgradeShown(boolean isShown) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_shown_upgrade), "true");
        editor.apply();
    }

    public long getVerseUserPoints() {
        // Zero until setVerseUserPoints is called.
        return prefs.getLong(context.getResources().getString(R.string.prefs_verse_user_points), 0);
    }

    public void setBooksStaggered(boolean staggered) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getResources().getString(R.string.prefs_books_staggered), staggered);
        editor.apply();
    }

    public String getStatus() {
        // An unset status reads as "Free", the same default migrateLegacyPrefs uses.
        return prefs.getString(context.getResources().getString(R.string.prefs_status), "Free");
    }

    public int getTimesOpened() {
        return prefs.getInt(context.getResources().getString(R.string.prefs_times_opened), 0);
    }

    public int getVerseFont() {
        return prefs.getInt(context.getResources().getString(R.string.prefs_verse_font), 4);
    }

    public int getVerseFontSize() {
        return prefs.getInt(context.getResources().getString(R.string.prefs_verse_font_size), 14);
    }

    public int getVersionNum() {
        // An unset value reads as 3; migrateLegacyPrefs writes 9.
        return prefs.getInt(context.getResources().getString(R.string.version_num), 3);
    }

    /**
     * Boxed Long. As with getBaseDate, an unset value gives the current time without saving it, so
     * the install date only becomes fixed once migrateLegacyPrefs stores it.
     */
    public Long getDateInstalled() {
        Long defValue = System.currentTimeMillis();
        return prefs.getLong(context.getResources().getString(R.string.prefs_date_installed), defValue);
    }

    public boolean hasV10() {
        // Same string-flag rule as isUpgradeShown; markV10Upgraded is the only method in this
        // class that sets it, and nothing in this class writes the v9 flag read below.
        return prefs.getString(context.getResources().getString(R.string.prefs_has_v10), "false").equals("true");
    }

    public boolean hasV9() {
        return prefs.getString(context.getResources().getString(R.string.prefs_has_v9), "false").equals("true");
    }

    /**
     * Reads each listed key with its default and writes it straight back, so missing keys become
     * stored with those defaults: an absent status is stored as "Free" and an absent times-opened
     * count as 0. It also sets the version number to 9, marks setup complete and stamps the
     * install date with the current time, replacing any earlier date. All writes share one editor
     * and a single apply, so they are committed together.
     */
    public void migrateLegacyPrefs() {
        // Same "State" file as the field, fetched again into a local that shadows it.
        SharedPreferences prefs = context.getSharedPreferences(
                "State", Context.MODE_PRIVATE);
        long date = System.currentTimeMillis();
        String phone = prefs.getString(context.getResources().getString(R.string.prefs_phone_number), "");
        String email = prefs.getString(context.getResources().getString(R.string.prefs_email), "");
        String name = prefs.getString(context.getResources().getString(R.string.prefs_name), "");

        String status = prefs.getString(context.getResources().getString(R.string.prefs_status), "Free");

        String key = prefs.getString(context.getResources().getString(R.string.prefs_key), "");
        String userId = prefs.getString(context.getResources().getString(R.string.prefs_user_id), "");
        // An absent migrated marker is written as "true".
        String migrated = prefs.getString(context.getResources().getString(R.string.prefs_migrated), "true");
        String ratedApp = prefs.getString(context.getResources().getString(R.string.prefs_rated_app), "false");
        int timesOpened = prefs.getInt(context.getResources().getString(R.string.prefs_times_opened), 0);
        String paidSkus = prefs.getString(context.getResources().getString(R.string.prefs_paid_skus), "");

        SharedPreferences.Editor stateEditor = prefs.edit();
        stateEditor.putString(context.getResources().getString(R.string.prefs_phone_number), phone);
        stateEditor.putString(context.getResources().getString(R.string.prefs_email), email);
        stateEditor.putString(context.getResources().getString(R.string.prefs_name), name);
        stateEditor.putString(context.getResources().getString(R.string.prefs_status), status);
        stateEditor.putString(context.getResources().getString(R.string.prefs_key), key);
        stateEditor.putString(context.getResources().getString(R.string.prefs_user_id), userId);
        stateEditor.putString(context.getResources().getString(R.string.prefs_migrated), migrated);
        stateEditor.putString(context.getResources().getString(R.string.prefs_rated_app), ratedApp);
        stateEditor.putInt(context.getResources().getString(R.string.prefs_times_opened), timesOpened);

        stateEditor.putInt(context.getResources().getString(R.string.version_num), 9);
        stateEditor.putBoolean(context.getResources().getString(R.string.prefs_setup_complete), true);

        stateEditor.putString(context.getResources().getString(R.string.prefs_paid_skus), paidSkus);

        stateEditor.putLong(context.getResources().getString(R.string.prefs_date_installed), date);

        stateEditor.apply();

    }

    public boolean getEuConsent() {
        // An unset consent reads as granted; isEuConsentRequested reports separately whether the
        // user was asked.
        boolean consent = prefs.getBoolean(context.getResources().getString(R.string.prefs_eu_consent), true);
        return consent;
    }

    public boolean isEuConsentRequested() {
        boolean requested = prefs.getBoolean(context.getResources().getString(R.string.prefs_eu_consent_requested), false);
        return requested;
    }

    public boolean isNightMode() {
        boolean night = prefs.getBoolean(context.getResources().getString(R.string.prefs_night_mode), false);
        return night;
    }

    public boolean isRatedApp() {
        return prefs.getString(context.getResources().getString(R.string.prefs_rated_app), "false").equals("true");
    }

    public boolean isSetupComplete() {
        // False until migrateLegacyPrefs has run, since it is the only writer of this key in this
        // class.
        boolean complete = prefs.getBoolean(context.getResources().getString(R.string.prefs_setup_complete), false);
        return complete;
    }

    public boolean isLoadNotes() {
        boolean load = prefs.getBoolean("LoadNotes", false);
        return load;
    }

    public void resetBaseDate() {
        // Stores the current time, so getBaseDate stops returning a moving default.
        long date = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(context.getResources().getString(R.string.prefs_base_date), date);
        editor.apply();
    }

    public void markV10Upgraded() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_has_v10), "true");
        editor.apply();
    }

    public void touchLastSave() {
        // Stores a time ahead of now: at now = 1,000,000 ms it writes 1,420,000, so getLastSave
        // later reports a moment seven minutes past the real save.
        long offset = 420000;                                                   //  milliseconds in 7  minutes
        long curDate = System.currentTimeMillis();
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.putLong(context.getResources().getString(R.string.prefs_last_save), curDate + offset);
        editor2.apply();
    }

    public boolean getBooksStaggered() {
        // An unset key means the staggered book layout is on.
        return prefs.getBoolean(context.getResources().getString(R.string.prefs_books_staggered), true);
    }
}
