/*
 * Token credentials that also carry the NMS host used to build server URLs. The host is persisted
 * in SharedPreferences next to the base token fields under prefix + "_nms_host". Loading counts as
 * successful only when the base token loads and a host is present.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.SharedPreferences;

/**
 * NMS access credentials
 */
public class NmsCredentials extends Token {

    private String mNmsHost;

    /**
     * Basic constructor: builds empty credentials.
     */
    public NmsCredentials() {
    }

    /**
     * Basic credentials constructor (sets a PAT and a host; the expiration time is computed from
     * the duration)
     */
    public NmsCredentials(String pat, String nmsHost, long durationMillis) {
        // The expiration time is derived from the current time, so a duration of 3600000 ms
        // created at time T expires at T + 3600000.
        this(pat, nmsHost, durationMillis, System.currentTimeMillis() + durationMillis);
    }

    /**
     * Full credentials constructor
     */
    public NmsCredentials(String pat, String nmsHost, long durationMillis, long expirationTime) {
        super(pat, durationMillis, expirationTime);
        mNmsHost = nmsHost;
    }

    public String getNmsHost() {
        return mNmsHost;
    }

    @Override
    public void saveToSharedPrefs(String prefix, SharedPreferences.Editor editor) {
        // With prefix "nms" the host is stored under the key "nms_nms_host".
        editor.putString(prefix + "_nms_host", mNmsHost);
        super.saveToSharedPrefs(prefix, editor);
    }

    @Override
    public boolean fillFromSharedPrefs(String prefix, SharedPreferences sp) {
        mNmsHost = sp.getString(prefix + "_nms_host", null);
        // The host is assigned before the superclass loads its fields, so mNmsHost may be set even
        // when the method returns false.
        return super.fillFromSharedPrefs(prefix, sp) && mNmsHost != null;
    }

    @Override
    public void removeFromSharedPrefs(String prefix, SharedPreferences.Editor editor) {
        editor.remove(prefix + "_nms_host");
        super.removeFromSharedPrefs(prefix, editor);
    }

    @Override
    public String toString() {
        return super.toString() + " nmsHost:" + mNmsHost;
    }
}
