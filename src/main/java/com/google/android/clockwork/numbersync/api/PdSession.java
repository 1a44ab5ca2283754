/*
 * A Refreshable that holds a pd id and a session id alongside the base lifetime fields. The two
 * ids are persisted under prefix + "_pd_id" and prefix + "_session_id". Loading counts as
 * successful only when the base fields load and both ids are present.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.SharedPreferences;

import com.google.android.clockwork.numbersync.Refreshable;

public class PdSession extends Refreshable {

    private String mPdId;
    private String mSessionId;

    public PdSession() {
    }

    /**
     * The time-to-live and the absolute expiration time are passed unchanged to Refreshable.
     */
    public PdSession(String pdId, String sessionId, long durationMillis, long expirationMillis) {
        super(durationMillis, expirationMillis);
        mPdId = pdId;
        mSessionId = sessionId;
    }

    public String getPdId() {
        return mPdId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public void saveToSharedPrefs(String prefix, SharedPreferences.Editor editor) {
        editor.putString(prefix + "_pd_id", mPdId);
        editor.putString(prefix + "_session_id", mSessionId);
        super.saveToSharedPrefs(prefix, editor);
    }

    @Override
    public boolean fillFromSharedPrefs(String prefix, SharedPreferences sp) {
        mPdId = sp.getString(prefix + "_pd_id", null);
        mSessionId = sp.getString(prefix + "_session_id", null);
        // Both ids are assigned before the superclass check, so they may hold values even when the
        // method returns false.
        return super.fillFromSharedPrefs(prefix, sp) && mPdId != null && mSessionId != null;
    }

    @Override
    public void removeFromSharedPrefs(String prefix, SharedPreferences.Editor editor) {
        editor.remove(prefix + "_pd_id");
        editor.remove(prefix + "_session_id");
        super.removeFromSharedPrefs(prefix, editor);
    }

    @Override
    public String toString() {
        return super.toString() + ": pdId: " + mPdId + " sessionId:" + mSessionId;
    }
}
