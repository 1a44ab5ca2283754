/*
 * Creates, updates, checks and deletes NMS notification subscriptions, authenticating with the
 * PdToken from the refreshables. Create and update wrap the subscription's JSON under a fixed key
 * and POST it. The response's "nmsSubscription" node is handed back to
 * AuthenticatedSubscriptionRequest through the getSubscriptionNode override. Checks and deletes
 * are plain status-code requests against the subscription's resource URL.
 */
package com.google.android.clockwork.numbersync.api;

import com.android.volley.Request.Method;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.requests.AuthenticatedStatusCodeRequest;
import com.google.android.clockwork.numbersync.requests.AuthenticatedSubscriptionRequest;
import com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest;
import com.google.android.clockwork.numbersync.requests.Listener;
import com.google.android.clockwork.numbersync.requests.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NmsNotificationApi extends BaseApi<PdToken> {

    private static final String TAG = "NmsNotificationApi";

    public NmsNotificationApi(ApiContext context) {
        super(context, context.getRequestQueue());
    }

    public void onRefreshablesLoaded() {
        // Subscription calls authenticate with the PdToken, not with the NMS credentials that
        // NmsApi uses.
        setDefaultToken(mContext.getRefreshables().getPdToken());
    }

    /**
     * Checks NMS subscription
     */
    public void checkSubscriptionHasExpired(Subscription sub, final Listener listener) {
        // Passes 404 and 410 as the expected status codes, so the listener's success path matches
        // a subscription resource that is missing or gone.
        makeAuthenticatedRequest(
                new AuthenticatedStatusCodeRequest(Method.GET, sub.getResourceUrl(), listener, 404, 410));
    }

    /**
     * Creates NMS subscription
     *
     * @param channel    channel which notifications will be sent to
     * @param listener   listener which will receive subscription response
     */
    public void createSubscription(Channel channel, String optionalRestartToken,
            final Listener<Subscription> listener) {

        Subscription sub = Subscription.forChannel(channel);
        // The restart token is set before serialization so that toJSONObject can include it; it
        // may be null.
        sub.setRestartToken(optionalRestartToken);

        JSONObject body;
        try {
            body = new JSONObject().put("nmsSubscription", sub.toJSONObject(1));
            LogUtil.d(TAG, "Creating subscription", body);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Posts to the subscription endpoint from Urls. The override below tells the request where
        // the created subscription sits in the response.
        makeAuthenticatedRequest(new AuthenticatedSubscriptionRequest(
                        1,
                        Method.POST,
                        mContext.getUrls().getNmsSubscriptionEndpoint(),
                        body,
                        listener) {

                    @Override
                    protected JSONObject getSubscriptionNode(JSONObject response) {
                        // optJSONObject returns null instead of throwing when the response has no
                        // "nmsSubscription" member.
                        return response.optJSONObject("nmsSubscription");
                    }
                });
    }

    /**
     * Updates NMS subscription
     *
     * @param sub    subscription that needs to be updated
     * @param optionalRestartToken - Note this field can be empty, if updating subscription end point validity
     * @param listener   listener which will receive subscription response
     */
    public void updateSubscription(Subscription sub, String optionalRestartToken,
            final Listener<Subscription> listener) {

        // This changes the caller's Subscription object in place, before the request is sent.
        sub.setRestartToken(optionalRestartToken);

        JSONObject body;
        try {
            // The request body uses the "nmsSubscriptionUpdate" key, but the response is still
            // read from "nmsSubscription".
            body = new JSONObject().put("nmsSubscriptionUpdate", sub.toUpdatedJSONObject());
            LogUtil.d(TAG, "Updating subscription", body);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Updates are posted to the subscription's own resource URL rather than to the create
        // endpoint.
        makeAuthenticatedRequest(new AuthenticatedSubscriptionRequest(
                        1,
                        Method.POST,
                        sub.getResourceUrl(),
                        body,
                        listener) {

                    @Override
                    protected JSONObject getSubscriptionNode(JSONObject response) {
                        return response.optJSONObject("nmsSubscription");
                    }
                });
    }

    public void deleteSubscription(Subscription subscription, Listener listener) {
        deleteSubscription(subscription.getResourceUrl(), listener);
    }

    public void deleteSubscription(String subscriptionResourceUrl, Listener listener) {
        LogUtil.d(TAG, "deleting subscription %s", subscriptionResourceUrl);
        // create204Request makes 204 the only expected status for a successful delete.
        makeAuthenticatedRequest(
                AuthenticatedStatusCodeRequest.create204Request(Method.DELETE,
                        subscriptionResourceUrl,
                        listener));
    }

    @Override
    protected void setAdditionalHeaders(IAuthenticatedRequest request) {
        // Uses RequestUtils.getAttHeaders, which is not the client-type variant used by NmsApi.
        request.setAdditionalHeaders(RequestUtils.getAttHeaders(mContext));
    }
}
