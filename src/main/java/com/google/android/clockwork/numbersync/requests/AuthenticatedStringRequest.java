/*
 * Volley string request that returns the raw response body and adds a bearer Authorization header
 * plus optional extra headers. setBearer must be called before the request is queued.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.clockwork.numbersync.api.Token;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatedStringRequest extends StringRequest implements IAuthenticatedRequest {
    private Token mBearer;
    private Map<String, String> mAdditionalHeaders;

    public AuthenticatedStringRequest(int method, String url, Listener<String> listener) {
        // The listener is registered as both the success and the error callback.
        super(method, url, listener, listener);
    }

    @Override
    public void setBearer(Token bearer) {
        mBearer = bearer;
    }

    @Override
    public void setAdditionalHeaders(Map<String, String> headers) {
        mAdditionalHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + mBearer.getValue());
        if (mAdditionalHeaders != null) {
            // Merged after Authorization, so an extra entry with that key wins.
            headers.putAll(mAdditionalHeaders);
        }
        return headers;
    }

}
