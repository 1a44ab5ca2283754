/*
 * A Volley request whose outcome depends only on the HTTP status code. A status in the expected
 * list produces a null success result, and any other status produces an error. Statuses that
 * Volley itself reports as errors are checked again in deliverError, so an expected error code is
 * still delivered through onResponse(null). The superclass constructor also registers the same
 * Listener as the error listener, so unexpected codes reach its onErrorResponse.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Arrays;

/**
 * Volley request that allows for handling requests where only status codes are
 * relevant and the response body can be ignored.
 */
public class StatusCodeRequest extends Request<Object> {
    private int[] mExpectedCodes;
    private Listener mListener;

    public StatusCodeRequest(int method, String url, Listener listener, int... expectedCodes) {
        super(method, url, listener);

        mListener = listener;
        mExpectedCodes = expectedCodes;
    }

    @Override
    protected void deliverResponse(Object response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError volleyError) {
        // Errors without a network response, such as a failed connection, cannot match a code and
        // always go to the error path.
        if (volleyError.networkResponse != null) {
            for (int i = 0; i < mExpectedCodes.length; i++) {
                if (volleyError.networkResponse.statusCode == mExpectedCodes[i]) {
                    mListener.onResponse(null);
                    return;
                }
            }
        }

        super.deliverError(volleyError);
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        // Example: with expected codes {200, 204}, a 204 returns success with a null body, while a
        // 201 returns an error whose message contains [200, 204] and 201.
        for (int i = 0; i < mExpectedCodes.length; i++) {
            if (response.statusCode == mExpectedCodes[i]) {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }
        }

        return Response
                .error(new VolleyError("Server did not response with a " +
                        Arrays.toString(mExpectedCodes) + " != " + response.statusCode));
    }
}
