/*
 * Makes the authenticated REST calls that read, create, change the status of and delete a twinning
 * relationship, and that create and delete twinning notification subscriptions. Each method builds
 * an optional JSON body and wraps the caller's listener to adapt errors or convert the response.
 * It then hands the request to BaseApi's makeAuthenticatedRequest. onRefreshablesLoaded supplies
 * the default twinning token, and setAdditionalHeaders adds service headers to the requests.
 */
package com.google.android.clockwork.numbersync.api;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.requests.AuthenticatedJsonObjectRequest;
import com.google.android.clockwork.numbersync.requests.AuthenticatedRelationshipRequest;
import com.google.android.clockwork.numbersync.requests.AuthenticatedStatusCodeRequest;
import com.google.android.clockwork.numbersync.requests.AuthenticatedSubscriptionRequest;
import com.google.android.clockwork.numbersync.requests.ConversionResult;
import com.google.android.clockwork.numbersync.requests.ConvertingListener;
import com.google.android.clockwork.numbersync.requests.ForwardingListener;
import com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest;
import com.google.android.clockwork.numbersync.requests.Listener;
import com.google.android.clockwork.numbersync.requests.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interface to the AT&T twinning service, including both management of the twinning
 * relationship and subscriptions to twinning-related notifications.
 */
public class TwinningApi extends BaseApi<Token> {
    public static final String[] RETRIABLE_ERRORS =
            { "SVC9100", "SVC9103", "SVC9104", "SVC9105", "SVC9107", "SVC9106", "POL0001" };

    public TwinningApi(ApiContext context) {
        super(context, context.getRequestQueue());
    }

    /**
     * Call this after the refreshables load; it installs the twinning token, not the PD token used
     * by VoicemailNotificationApi.
     */
    public void onRefreshablesLoaded() {
        setDefaultToken(mContext.getRefreshables().getTwinningToken());
    }

    /**
     * Fetch an existing twinning relationship (if any).
     *
     * @param listener a listener for results from the relationship query.
     */
    public void requestRelationship(Listener<Relationship> listener) {
        // Error SVC9109 is reported to the listener as an empty successful result.
        ForwardingListener<Relationship> localListener =
                new ForwardingListener<Relationship>(listener) {
            @Override
            protected boolean onAttException(String attErrorCode) {
                // For this code, onResponse(null) delivers the empty result before the error is
                // reported as handled; any other code returns false.
                if ("SVC9109".equals(attErrorCode)) {
                    onResponse(null);
                    return true;
                }
                return false;
            }
        };

        LogUtil.d("TwinningApi", "requesting relationships");
        makeAuthenticatedRequest(new AuthenticatedRelationshipRequest(Request.Method.GET,
                mContext.getUrls().getTwinningRelationshipEndpoint(), null, localListener) {
            @Override
            protected JSONObject getRelationshipNode(JSONObject result) {
                // The reply nests the relationship at twinningList.twinning; if either level is
                // missing, this returns null.
                JSONObject relationshipList = result.optJSONObject("twinningList");
                return relationshipList != null ? relationshipList.optJSONObject("twinning") : null;
            }
        });
    }

    /**
     * Create a new twinning relationship.
     *
     * @param listener a listener for the result of the creation request.
     */
    public void createRelationship(Listener<Relationship> listener) {
        final JSONObject body;
        try {
            // The body always asks for the role "Secondary", the same wire string as
            // Relationship.Role.SECONDARY.
            body = new JSONObject().put("twinningActivationReq",
                        new JSONObject().put("role", "Secondary"));
            LogUtil.d("TwinningApi", "creating relationship", body);
        } catch (JSONException e) {
            // This should never happen thanks to compile-time constant strings.
            throw new RuntimeException(e);
        }
        makeAuthenticatedRequest(new AuthenticatedRelationshipRequest(Request.Method.POST,
                mContext.getUrls().getTwinningRelationshipEndpoint(), body, listener));
    }

    /**
     * Update a twinning relationship's status.
     *
     * @param relationship the relationship to update.
     * @param newStatus the new desired status.
     * @param listener a listener for the result of the update request.
     */
    public void updateRelationshipStatus(final Relationship relationship,
                                         final Relationship.Status newStatus,
                                         Listener<Relationship> listener) {
        LogUtil.d("TwinningApi", "updating relationship status to " + newStatus.name());
        JSONObject body = null;
        try {
            // Sends the wire string of the new status, e.g. ON becomes "On". If a JSONException
            // occurs, the method returns without calling the listener.
            body = new JSONObject().put("status", new JSONObject().put(
                    "twinningStatus", newStatus.toAttString()));
        } catch (JSONException e) {
            // This should never happen thanks to compile-time constant strings.
            return;
        }
        ConvertingListener<JSONObject, Relationship> localListener =
                new ConvertingListener<JSONObject, Relationship>(listener) {
            @Override
            protected ConversionResult<Relationship> convert(JSONObject attResponse) {
                // Reads status.twinningStatus from the reply and writes it into the passed
                // relationship in place, so the caller's own instance changes and is also the
                // success value. If there is no status node, the listener gets a VolleyError.
                JSONObject statusNode = attResponse.optJSONObject("status");
                if (statusNode != null) {
                    String statusAttString = statusNode.optString("twinningStatus");
                    if (statusAttString != null) {
                        Relationship.Status serverStatus =
                                Relationship.Status.fromAttString(statusAttString);
                        if (serverStatus != null) {
                            relationship.setStatus(serverStatus);
                            return ConversionResult.success(relationship);
                        }
                    }
                }
                return ConversionResult.fail(new VolleyError("Invalid response from server."));
            }
        };
        // The status sub-resource is reached by adding "/status" to the relationship's resource
        // URL.
        makeAuthenticatedRequest(new AuthenticatedJsonObjectRequest(Request.Method.PUT,
                relationship.getResourceUrl() + "/status", body, localListener));
    }

    /**
     * Delete a twinning relationship.
     *
     * @param relationship the relationship to delete.
     * @param listener a listener for the result of the deletion request.
     */
    public void deleteRelationship(Relationship relationship, Listener listener) {
        LogUtil.d("TwinningApi", "deleting relationship %s", relationship.getResourceUrl());
        makeAuthenticatedRequest(AuthenticatedStatusCodeRequest.create204Request(Request.Method.DELETE,
                relationship.getResourceUrl(), listener));
    }

    /**
     * Create a twinning notification subscription.
     *
     * @param channel the channel which AT&T will send notifications over.
     * @param listener a listener for the result of the subscription creation request.
     */
    public void createSubscription(Channel channel, Listener<Subscription> listener) {
        final JSONObject body;
        try {
            // The body carries the channel's callback URL under callbackURL and its remaining time
            // in seconds; resourceURL is left out because the new subscription has none.
            body = new JSONObject().put("twinningSubscription",
                    Subscription.forChannel(channel).toJSONObject(0));
            LogUtil.d("TwinningApi", "creating subscription", body);
        } catch (JSONException e) {
            // This should never happen thanks to compile-time constant strings.
            throw new RuntimeException(e);
        }
        AuthenticatedSubscriptionRequest request =
                new AuthenticatedSubscriptionRequest(0, Request.Method.POST,
                        mContext.getUrls().getTwinningSubscriptionEndpoint(), body, listener) {
            @Override
            protected JSONObject getSubscriptionNode(JSONObject result) {
                // The created subscription is read from the reply's twinningSubscription node.
                return result.optJSONObject("twinningSubscription");
            }
        };
        makeAuthenticatedRequest(request);
    }

    /**
     * Delete a twinning notification subscription.
     * @param subscription the subscription to delete.
     * @param listener a listener for the result of the subscription deletion request.
     */
    public void deleteSubscription(Subscription subscription, Listener listener) {
        LogUtil.d("TwinningApi", "deleting twinning subscription %s", subscription.getResourceUrl());
        makeAuthenticatedRequest(AuthenticatedStatusCodeRequest.create204Request(Request.Method.DELETE,
                subscription.getResourceUrl(), listener));
    }

    /**
     * Set additional headers required for AT&T.
     */
    @Override
    protected void setAdditionalHeaders(IAuthenticatedRequest request) {
        request.setAdditionalHeaders(RequestUtils.getAttHeaders(mContext));
    }
}
