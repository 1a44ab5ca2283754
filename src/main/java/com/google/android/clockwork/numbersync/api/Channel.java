/*
 * Holds a notification channel's callback and resource URLs on top of the lifetime and expiration
 * data kept by Refreshable. Instances come either from fromJSONObject, which parses a server reply
 * and sets an expiration relative to the current clock, or from the SharedPreferences round trip.
 * In that round trip each persistence method first delegates to the superclass and then handles
 * the two URL keys under the same prefix.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.SharedPreferences;

import com.google.android.clockwork.numbersync.IHasResourceUrl;
import com.google.android.clockwork.numbersync.Refreshable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a channel
 */
public class Channel extends Refreshable implements IHasResourceUrl {

    public Channel() {
        super();
    }

    public Channel(String callbackUrl, String resourceUrl, long lifetimeMillis,
            long expirationTimeMillis) {
        super(lifetimeMillis, expirationTimeMillis);
        mCallbackUrl = callbackUrl;
        mResourceUrl = resourceUrl;
    }

    public String getCallbackUrl() {
        return mCallbackUrl;
    }

    @Override
    public String getResourceUrl() {
        return mResourceUrl;
    }

    public long getRemainingMillis() {
        // Gives the time left before expiration, clamped so an already expired channel returns 0
        // rather than a negative value.
        long remainingMillis = getExpirationMillis() - System.currentTimeMillis();
        if (remainingMillis < 0) {
            remainingMillis = 0;
        }
        return remainingMillis;
    }

    private String mCallbackUrl;
    private String mResourceUrl;

    /**
     * Writes this object's data to sharedPrefs.
     *
     * @param key The prefix of the keys this object's fields are stored under
     * @param editor an open SharedPreferences editor to put things in
     */
    @Override
    public void saveToSharedPrefs(String key, SharedPreferences.Editor editor) {
        super.saveToSharedPrefs(key, editor);
        editor.putString(key + "_callback_url", mCallbackUrl);
        editor.putString(key + "_resource_url", mResourceUrl);
    }

    /**
     * Fills this object with data from sharedPrefs.
     *
     * @param key The prefix of the keys this object's fields are stored under
     * @param sharedPreferences the SharedPreferences to read from
     * @return whether or not the read was a success
     */
    @Override
    public boolean fillFromSharedPrefs(String key, SharedPreferences sharedPreferences) {
        // Both URLs are read before the superclass check and stay assigned even when the read
        // fails; the result is true only if the superclass read succeeded and neither key was
        // missing.
        mCallbackUrl = sharedPreferences.getString(key + "_callback_url", null);
        mResourceUrl = sharedPreferences.getString(key + "_resource_url", null);
        return super.fillFromSharedPrefs(key, sharedPreferences) && mCallbackUrl != null && mResourceUrl != null;
    }

    /**
     * Deletes this object's data from sharedPrefs.
     *
     * @param key The prefix of the keys this object's fields are stored under
     * @param editor an open SharedPreferences editor to remove things from
     */
    @Override
    public void removeFromSharedPrefs(String key, SharedPreferences.Editor editor) {
        super.removeFromSharedPrefs(key, editor);
        editor.remove(key + "_callback_url");
        editor.remove(key + "_resource_url");
    }

    public static Channel fromJSONObject(JSONObject obj, int defaultLifetimeSeconds)
            throws JSONException {
        // Fails the parse if the channel type is missing
        obj.getString("channelType");
        // A reply without channelLifetime falls back to the caller's default, which is in seconds.
        int duration = obj.optInt("channelLifetime", defaultLifetimeSeconds);
        // The long literal makes the multiplication run in long so large second counts don't
        // overflow int; for example 3600 seconds becomes 3,600,000 ms, and the expiration is set
        // that far past the current time.
        long durationMillis = duration * 1000L;
        return new Channel(obj.getString("callbackURL"),
                obj.getString("resourceURL"), durationMillis,
                System.currentTimeMillis() + durationMillis);
    }
}
