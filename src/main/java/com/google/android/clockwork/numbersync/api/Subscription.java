/*
 * Holds a notification subscription: its callback URL, server resource URL, restart token and
 * index, plus the duration and expiration kept by the Refreshable base. A subscription starts
 * either from a channel, before the server has assigned a resource URL, or from a server JSON
 * response. It is turned back into JSON either to create a subscription or to renew one. The
 * notification type decides which key names the callback URL in both directions.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.SharedPreferences;

import com.google.android.clockwork.numbersync.IHasResourceUrl;
import com.google.android.clockwork.numbersync.Refreshable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification subscription resource.
 */
public class Subscription extends Refreshable implements IHasResourceUrl {
    private String mCallbackUrl;
    private String mResourceUrl;
    private String mRestartToken;

    // Index reported by the server; -1 when absent.
    private int mIndex;

    public Subscription() {
    }

    public Subscription(String callbackUrl, String resourceUrl, long durationMillis,
            long expirationMillis) {
        // expirationMillis is an absolute wall-clock time, while durationMillis is a length of
        // time.
        super(durationMillis, expirationMillis);
        mCallbackUrl = callbackUrl;
        mResourceUrl = resourceUrl;
    }

    public String getRestartToken() {
        return mRestartToken;
    }

    public void setRestartToken(String token) {
        mRestartToken = token;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    @Override
    public String getResourceUrl() {
        return mResourceUrl;
    }

    @Override
    public boolean preferUpdate() {
        return goodEnoughToUse();
    }

    @Override
    public void saveToSharedPrefs(String tag, SharedPreferences.Editor editor) {
        editor.putString(tag + "_callback_url", mCallbackUrl);
        editor.putString(tag + "_resource_url", mResourceUrl);
        // The base class's keys are written under the same tag, so the whole subscription sits
        // under one prefix.
        super.saveToSharedPrefs(tag, editor);
    }

    @Override
    public boolean fillFromSharedPrefs(String tag, SharedPreferences prefs) {
        mCallbackUrl = prefs.getString(tag + "_callback_url", null);
        mResourceUrl = prefs.getString(tag + "_resource_url", null);
        // Both URLs must be present as well as the base fields. The fields are overwritten
        // whatever the result.
        return super.fillFromSharedPrefs(tag, prefs) && mCallbackUrl != null
                && mResourceUrl != null;
    }

    @Override
    public void removeFromSharedPrefs(String tag, SharedPreferences.Editor editor) {
        super.removeFromSharedPrefs(tag, editor);
        editor.remove(tag + "_callback_url");
        editor.remove(tag + "_resource_url");
    }

    public static Subscription forChannel(Channel channel) {
        // The resource URL is null because none has been assigned yet; the remaining time and the
        // expiration are taken from the channel.
        return new Subscription(channel.getCallbackUrl(), null, channel.getRemainingMillis(),
                channel.getExpirationMillis());
    }

    public static Subscription fromJSONObject(JSONObject json, int notificationType)
            throws JSONException {
        JSONObject callbackRef = json.getJSONObject("callbackReference");
        // The wire duration is in seconds: 3600 becomes 3,600,000 ms, and the expiration is the
        // current time plus that. A missing duration gives 0, so the expiration is the current
        // time.
        int seconds = json.optInt("duration", 0);
        long millis = seconds * 1000L;
        Subscription subscription = new Subscription(
                callbackRef.getString(callbackUrlFieldFor(notificationType)),
                json.getString("resourceURL"),
                millis,
                System.currentTimeMillis() + millis);
        // optString stores a missing restartToken as an empty string, not null.
        subscription.setRestartToken(json.optString("restartToken"));
        subscription.setIndex(json.optInt("index", -1));
        return subscription;
    }

    /**
     * putOpt skips null values, so a subscription built from a channel is sent without
     * resourceURL. The duration goes back to whole seconds by truncation, e.g. 90,500 ms gives 90.
     */
    public JSONObject toJSONObject(int notificationType) throws JSONException {
        return new JSONObject()
                .put("callbackReference", new JSONObject().put(
                        callbackUrlFieldFor(notificationType), mCallbackUrl))
                .put("duration", getDurationMillis() / 1000)
                .putOpt("resourceURL", mResourceUrl)
                .putOpt("restartToken", mRestartToken);
    }

    /**
     * Carries only the restart token and the duration. If the token is null, put drops the
     * restartToken key.
     */
    public JSONObject toUpdatedJSONObject() throws JSONException {
        return new JSONObject()
                .put("restartToken", mRestartToken)
                .put("duration", getDurationMillis() / 1000);
    }

    /**
     * Type 1 uses the key notifyURL and every other type uses callbackURL. The NMS subscription
     * passes 1; the twinning and voicemail subscriptions pass 0, so their bodies use callbackURL.
     */
    private static String callbackUrlFieldFor(int notificationType) {
        switch (notificationType) {
            case 1:
                return "notifyURL";
            default:
                return "callbackURL";
        }
    }
}
