/*
 * Abstract Volley JSON request base for typed responses that takes its body as a string and
 * attaches a bearer Authorization header plus optional extra headers. Subclasses supply
 * parseNetworkResponse to turn the reply into T. The token must be set through setBearer before
 * the request is sent.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonRequest;
import com.google.android.clockwork.numbersync.api.Token;

import java.util.HashMap;
import java.util.Map;

public abstract class AuthenticatedJsonRequest<T> extends JsonRequest<T> implements
        IAuthenticatedRequest {

    private Token mBearer;
    private Map<String, String> mAdditionalHeaders;

    public AuthenticatedJsonRequest(int method, String url, String requestBody,
            Listener<T> responseListener) {

        // One listener serves as both Volley's success and error listener.
        super(method, url, requestBody, responseListener, responseListener);
    }

    /* (non-Javadoc)
     * @see com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest#setBearer(com.google.android.clockwork.numbersync.api.Token)
     */
    @Override
    public void setBearer(Token value) {
        mBearer = value;
    }

    /* (non-Javadoc)
     * @see com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest#setAdditionalHeaders(java.util.Map)
     */
    @Override
    public void setAdditionalHeaders(Map<String, String> headers) {
        mAdditionalHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // The token is read without a check, so setBearer is a precondition for sending.
        headers.put("Authorization", "Bearer " + mBearer.getValue());
        if (mAdditionalHeaders != null) {
            // Applied last, so an extra Authorization entry overrides the bearer header.
            headers.putAll(mAdditionalHeaders);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
