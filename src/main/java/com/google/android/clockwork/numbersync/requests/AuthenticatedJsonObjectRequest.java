/*
 * Volley JSON-object request that attaches an Authorization bearer header, plus any extra headers,
 * to each call and labels its body application/json. Callers set the token with setBearer before
 * the queue sends the request. One listener receives both the parsed response and errors.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.clockwork.numbersync.api.Token;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthenticatedJsonObjectRequest extends JsonObjectRequest
        implements IAuthenticatedRequest {

    private Token mBearer;
    private Map<String, String> mAdditionalHeaders;

    public AuthenticatedJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Listener<JSONObject> responseListener) {

        // The same listener object is given to Volley as both success and error listener.
        super(method, url, jsonRequest, responseListener, responseListener);
    }

    /* (non-Javadoc)
     * @see com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest#setAdditionalHeaders(java.util.Map)
     */
    @Override
    public void setAdditionalHeaders(Map<String, String> headers) {
        mAdditionalHeaders = headers;
    }

    /* (non-Javadoc)
     * @see com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest#setBearer(com.google.android.clockwork.numbersync.api.Token)
     */
    @Override
    public void setBearer(Token bearer) {
        mBearer = bearer;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // setBearer must have been called before Volley asks for headers, since the token is read
        // unconditionally.
        headers.put("Authorization", "Bearer " + mBearer.getValue());
        if (mAdditionalHeaders != null) {
            // Extra headers are applied after Authorization, so a caller-supplied Authorization
            // entry replaces the bearer value.
            headers.putAll(mAdditionalHeaders);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
