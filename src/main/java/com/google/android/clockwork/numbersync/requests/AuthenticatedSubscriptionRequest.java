/*
 * Sends an authenticated JSON request and parses the reply into a Subscription taken from the node
 * that the subclass names. The notification type picks the callback field the node holds:
 * callbackURL for type 0, notifyURL for type 1. Charset and JSON failures, and a reply without the
 * node, become ParseError responses, so a failed call never clears a cached subscription.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.clockwork.numbersync.api.Subscription;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthenticatedSubscriptionRequest
        extends AuthenticatedJsonRequest<Subscription> {
    private final int mNotificationType;

    public AuthenticatedSubscriptionRequest(int notificationType, int method, String url,
            JSONObject body, Listener<Subscription> responseListener) {
        super(method, url, body.toString(), responseListener);
        mNotificationType = notificationType;
    }

    /** Returns the node of the reply that holds the subscription, or null when it has none. */
    protected abstract JSONObject getSubscriptionNode(JSONObject root);

    @Override
    protected Response<Subscription> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject node = getSubscriptionNode(new JSONObject(jsonString));
            if (node == null) {
                return Response.error(new ParseError(
                        new JSONException("No subscription in " + jsonString)));
            }
            return Response.success(Subscription.fromJSONObject(node, mNotificationType),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
