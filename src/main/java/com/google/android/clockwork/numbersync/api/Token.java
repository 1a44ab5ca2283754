/*
 * Pairs a token string with the lifetime tracked by the Refreshable base, and stores both under
 * one tag prefix.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.SharedPreferences;

import com.google.android.clockwork.numbersync.Refreshable;

/**
 * An access token with an expiration time.
 */
public class Token extends Refreshable {
    private String mValue;

    public Token() {
    }

    public Token(String value, long durationMillis) {
        // The absolute expiry is now plus the duration: a token with 3,600,000 ms created at time
        // T expires at T + 3,600,000.
        this(value, durationMillis, System.currentTimeMillis() + durationMillis);
    }

    public Token(String value, long durationMillis, long expirationMillis) {
        super(durationMillis, expirationMillis);
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public void saveToSharedPrefs(String tag, SharedPreferences.Editor editor) {
        editor.putString(tag + "_value", mValue);
        super.saveToSharedPrefs(tag, editor);
    }

    @Override
    public boolean fillFromSharedPrefs(String tag, SharedPreferences prefs) {
        mValue = prefs.getString(tag + "_value", null);
        // Valid only when the base fields load and a value was stored; mValue is overwritten
        // either way.
        return super.fillFromSharedPrefs(tag, prefs) && mValue != null;
    }

    @Override
    public void removeFromSharedPrefs(String tag, SharedPreferences.Editor editor) {
        super.removeFromSharedPrefs(tag, editor);
        editor.remove(tag + "_value");
    }

    @Override
    public String toString() {
        return super.toString() + ": " + mValue;
    }
}
