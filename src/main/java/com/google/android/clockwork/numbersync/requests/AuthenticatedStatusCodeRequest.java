/*
 * Status-code request that adds a bearer Authorization header and any extra headers to every call.
 * The expected status codes are handed unchanged to StatusCodeRequest. create204Request is a
 * shortcut for calls whose only expected reply is 204 No Content.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.AuthFailureError;
import com.google.android.clockwork.numbersync.api.Token;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class AuthenticatedStatusCodeRequest extends StatusCodeRequest
        implements IAuthenticatedRequest {

    private Token mBearer;
    private Map<String, String> mAdditionalHeaders;

    public static AuthenticatedStatusCodeRequest create204Request(int method, String url,
            Listener listener) {
        // HTTP_NO_CONTENT is 204, the sole expected code passed to the constructor.
        return new AuthenticatedStatusCodeRequest(method, url, listener, HttpURLConnection.HTTP_NO_CONTENT);
    }

    public AuthenticatedStatusCodeRequest(int method, String url, Listener listener,
            int... expectedCodes) {
        super(method, url, listener, expectedCodes);
    }

    /* (non-Javadoc)
     * @see com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest#setBearer(com.google.android.clockwork.numbersync.api.Token)
     */
    @Override
    public void setBearer(Token bearer) {
        mBearer = bearer;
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
        // setBearer must be called before the request is queued, because the token is dereferenced
        // here.
        headers.put("Authorization", "Bearer " + mBearer.getValue());
        if (mAdditionalHeaders != null) {
            // Extra headers go in after Authorization and replace it if they share the key.
            headers.putAll(mAdditionalHeaders);
        }
        return headers;
    }

}
