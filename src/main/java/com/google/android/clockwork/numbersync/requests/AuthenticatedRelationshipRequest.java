/*
 * Sends an authenticated JSON request and parses the reply into a Relationship taken from the
 * response's "twinning" object. Token values from two response headers are copied onto that
 * relationship. Charset and JSON failures become ParseError responses, while a body without the
 * node succeeds with a null value.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.api.Relationship;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response without a relationship node yields a null relationship.
 */
public class AuthenticatedRelationshipRequest extends AuthenticatedJsonRequest<Relationship> {

    public AuthenticatedRelationshipRequest(int method, String url, JSONObject json,
            Listener<Relationship> responseListener) {
        // A null JSON argument becomes a null body string, so the request carries no content.
        super(method, url, (json != null) ? json.toString() : null, responseListener);
    }

    /**
     * Protected so a subclass can read the relationship from another node. optJSONObject yields
     * null when the key is missing or is not an object.
     */
    protected JSONObject getRelationshipNode(JSONObject root) {
        return root.optJSONObject("twinning");
    }

    @Override
    protected Response<Relationship> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject json = new JSONObject(jsonString);
            LogUtil.d("AuthRelationRequest", "got relationship", json);

            Relationship relationship = null;
            JSONObject relnode = getRelationshipNode(json);
            if (relnode != null) {
                relationship = Relationship.fromJSONObject(relnode);
                // Map.get returns null for a missing header, and such nulls are stored on the
                // relationship unchanged.
                relationship.setTguardTokenValue(response.headers.get("x-att-ats-token"));
                relationship.setTguardTokenType(response.headers.get("x-att-ats-token-type"));
                LogUtil.d("AuthRelationRequest", "tguard token type: %s",
                        relationship.getTguardTokenType());
            }

            // The cache entry is derived from the response headers, and the value may be null as
            // described above.
            return Response.success(relationship, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

}
