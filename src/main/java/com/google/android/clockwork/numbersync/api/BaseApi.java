/*
 * Shares the sending of authenticated requests among the API classes. A subclass stores its
 * default token source with setDefaultToken. makeAuthenticatedRequest then fetches a token
 * asynchronously from a RefreshCycle, sets it as the request's bearer and lets
 * setAdditionalHeaders add more before queueing.
 */
package com.google.android.clockwork.numbersync.api;

import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.AsyncGetter;
import com.google.android.clockwork.numbersync.RefreshCycle;
import com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest;

/**
 * Base class for apis to share a little initialization behavior.
 */
public class BaseApi<T extends Token> {
    protected final ApiContext mContext;
    private final RequestQueue mDefaultQueue;
    /**
     * Null until setDefaultToken is called, so the one-argument makeAuthenticatedRequest needs it
     * set first.
     */
    private RefreshCycle<T> mDefaultToken;

    private Handler mHandler = new Handler();

    public BaseApi(ApiContext context, RequestQueue defaultQueue) {
        mContext = context;
        mDefaultQueue = defaultQueue;
    }

    protected void setDefaultToken(RefreshCycle<T> defaultToken) {
        mDefaultToken = defaultToken;
    }

    protected <R extends Request & IAuthenticatedRequest>
            void makeAuthenticatedRequest(R request) {
        makeAuthenticatedRequest(mDefaultQueue, mDefaultToken, request);
    }

    protected <R extends Request & IAuthenticatedRequest>
            void makeAuthenticatedRequest(final RequestQueue queue,
                                                 final RefreshCycle<T> token,
                                                 final R request) {
        token.getObject(new AsyncGetter<T>() {
            @Override
            public void onResult(T result) {
                // With no token the request is never queued; its error is delivered directly, so
                // its listener still gets an answer.
                if (result == null) {
                    request.deliverError(
                        new VolleyError("Empty token: " + token));
                } else {
                    request.setBearer(result);
                    // Runs after setBearer, so an override sees the request with the token already
                    // set.
                    setAdditionalHeaders(request);
                    queue.add(request);
                }
            }
        });
    }

    protected void setAdditionalHeaders(IAuthenticatedRequest request) {
        // here for subclass to override
    }
}
