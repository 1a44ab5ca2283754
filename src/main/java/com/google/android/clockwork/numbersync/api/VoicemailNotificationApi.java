/*
 * Creates and deletes voicemail notification subscriptions with authenticated requests sent
 * through BaseApi, using the PD token that onRefreshablesLoaded installs. It follows TwinningApi's
 * subscription methods but uses a different endpoint and JSON key. Service headers are added to
 * its requests the same way.
 */
package com.google.android.clockwork.numbersync.api;

import com.android.volley.Request;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.requests.AuthenticatedStatusCodeRequest;
import com.google.android.clockwork.numbersync.requests.AuthenticatedSubscriptionRequest;
import com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest;
import com.google.android.clockwork.numbersync.requests.Listener;
import com.google.android.clockwork.numbersync.requests.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for creating and deleting interest subscriptions for AT&T's
 * channel-based voicemail notification service.
 */
public class VoicemailNotificationApi extends BaseApi<PdToken> {
    public VoicemailNotificationApi(ApiContext context) {
        super(context, context.getRequestQueue());
    }

    public void onRefreshablesLoaded() {
        // Call this after the refreshables load; this API signs in with the PD token rather than
        // the twinning token.
        setDefaultToken(mContext.getRefreshables().getPdToken());
    }

    public void createSubscription(Channel channel, Listener<Subscription> listener) {
        // The subscription has the channel's callback URL and remaining time but no resource URL
        // yet.
        final Subscription subscription = Subscription.forChannel(channel);
        JSONObject body;
        try {
            body = new JSONObject().put("voicemailSubscription",
                    subscription.toJSONObject(0));
        } catch (JSONException e) {
            // On a JSONException the request is dropped and the listener is never called.
            return;
        }

        AuthenticatedSubscriptionRequest request = new AuthenticatedSubscriptionRequest(
                0, Request.Method.POST,
                mContext.getUrls().getVoicemailSubscriptionEndpoint(), body, listener) {
            @Override
            protected JSONObject getSubscriptionNode(JSONObject result) {
                // The created subscription is read from the reply's voicemailSubscription node.
                return result.optJSONObject("voicemailSubscription");
            }
        };
        makeAuthenticatedRequest(request);
    }

    public void deleteSubscription(Subscription subscription, Listener listener) {
        LogUtil.d("VMNotificationApi", "deleting subscription %s", subscription.getResourceUrl());
        // Sends a DELETE to the subscription's own resource URL and passes the caller's listener
        // straight through.
        makeAuthenticatedRequest(AuthenticatedStatusCodeRequest.create204Request(
                Request.Method.DELETE, subscription.getResourceUrl(), listener));
    }

    @Override
    protected void setAdditionalHeaders(IAuthenticatedRequest request) {
        request.setAdditionalHeaders(RequestUtils.getAttHeaders(mContext));
    }
}
