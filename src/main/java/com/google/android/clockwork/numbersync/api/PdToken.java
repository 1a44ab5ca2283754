/*
 * A Token that can also carry a refresh token, which is persisted under prefix + "_refresh_token".
 * The token prefers an update over a new fetch when it is still usable and a refresh token is
 * present. Unlike the other persisted fields, the refresh token is optional when loading.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.SharedPreferences;

public class PdToken extends Token {
    private String mRefreshToken;

    public PdToken() {
    }

    /**
     * Basic constructor - sets the access token; the expiration time comes from the time to live
     */
    public PdToken(String accessToken, long timeToLive, String refreshToken) {
        // The expiration time is derived from the current time; a time to live of 60000 ms created
        // at T expires at T + 60000.
        this(accessToken, timeToLive, System.currentTimeMillis() + timeToLive, refreshToken);
    }

    /**
     * Full constructor: stores all parameters
     */
    public PdToken(String accessToken, long timeToLive, long expirationTime, String refreshToken) {
        super(accessToken, timeToLive, expirationTime);
        mRefreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * For PD tokens, we prefer an update when the token is good enough to use and a refresh
     * token is available.
     */
    @Override
    public boolean preferUpdate() {
        // Returns false whenever the refresh token is null, even if the token is still good enough
        // to use.
        return goodEnoughToUse() &&  mRefreshToken != null;
    }

    @Override
    public void saveToSharedPrefs(String prefix, SharedPreferences.Editor editor) {
        editor.putString(prefix + "_refresh_token", mRefreshToken);
        super.saveToSharedPrefs(prefix, editor);
    }

    @Override
    public boolean fillFromSharedPrefs(String prefix, SharedPreferences sp) {
        mRefreshToken = sp.getString(prefix + "_refresh_token", null);
        // A missing refresh token does not make loading fail; only the superclass result decides
        // it.
        return super.fillFromSharedPrefs(prefix, sp);
    }

    @Override
    public void removeFromSharedPrefs(String prefix, SharedPreferences.Editor editor) {
        super.removeFromSharedPrefs(prefix, editor);
        // The refresh token key is removed after the base keys, on the same editor, so one commit
        // or apply removes all of them.
        editor.remove(prefix + "_refresh_token");
    }

    @Override
    public String toString() {
        return super.toString() + "; refresh token: " + mRefreshToken;
    }
}
