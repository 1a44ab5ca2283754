/*
 * Wraps a caller's Listener so that one logical request can be attempted several times through
 * makeRequest, with each attempt scheduled as message 0 on a Handler. start posts the first
 * message after a delay. Each message calls makeRequest with the internal listener, which forwards
 * a success, posts another message after the next delay in the retry scheme, or forwards the final
 * error. The caller's listener is cleared after its first delivery or after cancel, so it hears at
 * most one outcome.
 */
package com.google.android.clockwork.numbersync.requests;

import android.os.Handler;
import android.os.Message;

import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.LogUtil;

/**
 * Executes a request, retrying it on errors if needed.
 *
 * Note that you can only make one request using a given {@link RetriableRequest} object. If you
 * need to issue multiple requests, create more {@link RetriableRequest}s.
 */
public abstract class RetriableRequest<T> {
    private String mId;
    private Listener<T> mListener;
    /**
     * Millisecond delays before each retry. The array length is the number of retries allowed
     * after the first attempt, so an empty array means a single attempt.
     */
    private long[] mRetryScheme;

    /**
     * Number of retries already attempted. This is not thread safe, so it should only be
     * accessed or written from within the handler's thread.
     */
    private int mIndex;

    /**
     * Instantiates a new retriable request w/ given parameters. A listener and backoff scheme
     * must be provided. The backoff scheme is an array of wait times in milliseconds between
     * each retry attempt.
     */
    public RetriableRequest(String id, Listener<T> listener, long[] retryScheme) {
        mRetryScheme = retryScheme;
        mListener = listener;
        mId = id;
    }

    /**
     * Start making the request
     */
    public RetriableRequest start(long delay) {
        mHandler.sendEmptyMessageDelayed(0, delay);
        return this;
    }

    /**
     * Cancel a pending request or retry attempt
     */
    public void cancel() {
        LogUtil.d("NumberSync", "%s cancelled", mId);
        // Removes any queued message 0, which is either the scheduled first attempt or a scheduled
        // retry.
        mHandler.removeMessages(0);

        if (mListener != null) {
            // The client is still waiting for a result, synthesize a cancellation error; going
            // through onErrorResponse runs the caller's onCompleted too.
            mListener.onErrorResponse(new VolleyError("Cancelled"));
            mListener = null; // for GC, and to ensure listener is called only once
            LogUtil.d("NumberSync", "%s synthesized cancellation error", mId);
        }
    }

    /**
     * Override this method to create and enqueue a Volley request all in one when it's time to make
     * the request. If the request failed due to a generic or retriable error, retry scheme will be
     * used to enqueue the request again after a wait time. If this is the successful or final retry
     * attempt, then the listener will be called with the response or final error. User must
     * guarantee the listener passed in can be invoked only once. In other words, it's the
     * responsibility of the user to wrap the original listener if it's called multiple times in
     * the individual Volley requests.
     */
    protected abstract void makeRequest(Listener<T> listener);

    private Listener<T> mInternalListener = new Listener<T>() {
        @Override
        public void onSuccessfulResponse(T response) {
            // Null once cancel or an earlier outcome has already been delivered, so later results
            // are dropped. Going through onResponse runs both the caller's onSuccessfulResponse
            // and onCompleted.
            if (mListener != null) {
                mListener.onResponse(response);
                mListener = null; // for GC, and to ensure listener is called only once
            }
        }

        // The default onAttException returns false, so every error a Volley request reports
        // through this listener arrives here.
        @Override
        public void onGenericError(VolleyError error) {
            // Example with a scheme of {1000, 5000}: the first failure retries after 1000 ms, the
            // second after 5000 ms, and the third, with mIndex now 2, goes to the caller. A
            // NonRetryableVolleyError goes straight to the caller whatever retries are left, and
            // after cancel or an earlier outcome nothing is retried or delivered.
            if (mListener != null && !(error instanceof NonRetryableVolleyError) &&
                    mIndex < mRetryScheme.length) {
                LogUtil.d("NumberSync", "%s failed to request, retrying", mId);
                mHandler.sendEmptyMessageDelayed(0, mRetryScheme[mIndex]);
                mIndex++;

            } else {
                if (mListener != null) {
                    // As on success, the caller's ATT exception dispatch and onCompleted run too.
                    mListener.onErrorResponse(error);
                    mListener = null; // for GC, and to ensure listener is called only once
                }
            }
        }
    };

    /**
     * new Handler() binds to the looper of the thread that constructs this object, so every
     * attempt and all mIndex updates run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            makeRequest(mInternalListener);
        }
    };

    /**
     * Error to report when a further retry attempt won't succeed.
     */
    public static class NonRetryableVolleyError extends VolleyError {
        public NonRetryableVolleyError(String exceptionMessage) {
            super(exceptionMessage);
        }
    }
}
