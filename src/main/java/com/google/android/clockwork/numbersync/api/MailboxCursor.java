/*
 * Holds a mailbox cursor as a restart token plus an expected index. It saves, loads and deletes
 * both values in SharedPreferences under keys built from a prefix supplied by the caller. The same
 * prefix must be used for save, fill and remove so that the "_restart_token" and "_expected_index"
 * keys line up.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.SharedPreferences;

import com.google.android.clockwork.numbersync.IPersistable;

/**
 * Represents an inbox Cursor. Persistable so we can store it locally
 */
public class MailboxCursor implements IPersistable {

    /**
     * Leaves the token null and the index 0 until fillFromSharedPrefs runs.
     */
    public MailboxCursor() {
    }

    public MailboxCursor(String restartToken, int expectedIndex) {
        mRestartToken = restartToken;
        mExpectedIndex = expectedIndex;
    }

    public String getRestartToken() {
        return mRestartToken;
    }

    public int getExpectedIndex() {
        return mExpectedIndex;
    }

    /** Writes this object's fields to the editor under keys starting with the key parameter
     * @param key The prefix of the keys this object's fields are stored under
     * @param editor an open SharedPreferences editor to put things in*/
    @Override
    public void saveToSharedPrefs(String key, SharedPreferences.Editor editor) {
        editor.putString(key + "_restart_token", mRestartToken);
        editor.putInt(key + "_expected_index", mExpectedIndex);
    }

    /** Reads this object's fields from sharedPrefs under keys starting with the key parameter
     * @param key The prefix of the keys this object's fields are stored under
     * @param sharedPreferences the SharedPreferences to read from
     * @return whether or not the read was a success */
    @Override
    public boolean fillFromSharedPrefs(String key, SharedPreferences sharedPreferences) {
        mRestartToken = sharedPreferences.getString(key + "_restart_token", null);
        // A missing index falls back to 1, and only the restart token decides success, so a stored
        // token with no stored index still loads with index 1.
        mExpectedIndex = sharedPreferences.getInt(key + "_expected_index", 1);
        return mRestartToken != null;

    }

    /** Removes this object's fields from sharedPrefs (if they exist)
     * @param key The prefix of the keys this object's fields are stored under
     * @param editor an open SharedPreferences editor to remove things from*/
    @Override
    public void removeFromSharedPrefs(String key, SharedPreferences.Editor editor) {
        editor.remove(key + "_restart_token");
        editor.remove(key + "_expected_index");
    }

    @Override
    public String toString() {
        // For example, a cursor built with token "abc" and index 3 prints "expectedIndex: 3
        // restartToken: abc".
        return "expectedIndex: " + mExpectedIndex + " restartToken: "
                + mRestartToken;
    }
    private String mRestartToken;
    private int mExpectedIndex;
}
