/*
 * A cached object with a lifetime: a duration and an absolute expiration time. RefreshCycle uses
 * them to judge whether the object is still usable and when to schedule its next refresh. Both
 * values are saved to and restored from shared preferences, under keys built from a prefix the
 * caller gives.
 */
package com.google.android.clockwork.numbersync;

import android.content.SharedPreferences;

public class Refreshable implements IPersistable {
    private long mDurationMillis;
    private long mExpirationMillis;

    public Refreshable() {
    }

    public Refreshable(long durationMillis, long expirationMillis) {
        mDurationMillis = durationMillis;
        mExpirationMillis = expirationMillis;
    }

    /**
     *  Returns the timestamp in the absolute time defined by {@link System#currentTimeMillis()}
     *  after which this cached object is no longer considered usable.
     */
    public long getExpirationMillis() {
        return mExpirationMillis;
    }

    /**
     *  Returns the amount of time in milliseconds it takes for this Refreshable to expire.
     */
    public long getDurationMillis() {
        return mDurationMillis;
    }

    /**
     * Returns whether the object is still within the time bounds for it to be considered
     * usable.
     */
    public boolean goodEnoughToUse() {
        return System.currentTimeMillis() < mExpirationMillis;
    }

    /**
     * Subclasses return true to make RefreshCycle use its update request instead of a full fetch,
     * when the cycle supports updates.
     */
    public boolean preferUpdate() {
        return false;
    }

    @Override
    public void saveToSharedPrefs(String prefix, SharedPreferences.Editor editor) {
        editor.putLong(prefix + "_duration", mDurationMillis);
        editor.putLong(prefix + "_expiration", mExpirationMillis);
    }

    @Override
    public boolean fillFromSharedPrefs(String prefix, SharedPreferences prefs) {
        mDurationMillis = prefs.getLong(prefix + "_duration", 0);
        mExpirationMillis = prefs.getLong(prefix + "_expiration", 0);
        // Reports failure if either stored value is missing or zero. For example, prefix "p" reads
        // "p_duration" and "p_expiration", and a missing key reads as 0, so the method returns
        // false.
        return mDurationMillis != 0 && mExpirationMillis != 0;
    }

    @Override
    public void removeFromSharedPrefs(String prefix, SharedPreferences.Editor editor) {
        editor.remove(prefix + "_duration");
        editor.remove(prefix + "_expiration");
    }

    @Override
    public String toString() {
        return "Expires at " + mExpirationMillis + " (duration: " + mDurationMillis + ")";
    }
}
