/*
 * Volley request that returns the raw bytes of the response body, such as a media payload part,
 * and adds a bearer Authorization header plus optional extra headers. setBearer must be called
 * before the request is queued.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.clockwork.numbersync.api.Token;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatedDataRequest extends Request<byte[]> implements IAuthenticatedRequest {
    private final Listener<byte[]> mListener;
    private Token mBearer;
    private Map<String, String> mAdditionalHeaders;

    public AuthenticatedDataRequest(int method, String url, Listener<byte[]> listener) {
        // The listener is registered as both the success and the error callback.
        super(method, url, listener);
        mListener = listener;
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
            headers.putAll(mAdditionalHeaders);
        }
        return headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] data) {
        mListener.onResponse(data);
    }
}
